/*
 * Robolectric tests of adding a camera by its ID on the add-by-ID screen. setUp gives each test a
 * fresh cloud with one account, and tearDown ends the app. The first test walks the whole user
 * path: it signs in, opens the add screens, grants the camera permission and scans a PNG that
 * createQRCode rendered from LITE_CAM. It then saves an alias and password and follows the result
 * back to the main list. The second test signs in through BridgeService directly and checks that
 * each of three bad IDs gets its own toast, while the screen stays open and the camera list is
 * unchanged.
 */
package com.soldavio.lianya.AddDevice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.Setting.LuShareQRCodeActivity;
import com.soldavio.lianya.TabbarMainActivity;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import object.p2pipcam.utils.LuDefaultSetting;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static stubs.camera.ShadowNativeCaller.HOME_CAM;
import static stubs.camera.ShadowNativeCaller.LITE_CAM;

/** Adding a camera by its ID, typed or scanned from its QR code. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

	@Before
	public void setUp() {
		// The cloud is reset before the account is added, so the account lands in the fresh cloud.
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		// The login region is stored before any activity is built, so every screen a test builds
		// later sees it from the start.
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
	}

	@After
	public void tearDown() {
		endApp();
	}

	/** The system asks for what the screen wants, and the user allows it. */
	private static void allow(Activity activity) {
		// This must be called right after the tap that asked for the permission, because it first
		// consumes that request as the next started intent. It then grants exactly the last
		// requested permissions and replays onRequestPermissionsResult with a zero-filled array,
		// since 0 is PackageManager.PERMISSION_GRANTED.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStartedActivity().getAction());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
	}

	/**
	 * Sets the field's text directly instead of sending key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	@Test
	public void scannedCameraIsAddedWithItsPasswordAndListed() throws Exception {
		LuLoginActivity login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		type(login, R.id.et_account, "ann@example.com");
		type(login, R.id.et_password, "secret1");
		// The privacy box is clicked before the login button, as a user would do it.
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_login).performClick();
		TabbarMainActivity main = Robolectric.buildActivity(TabbarMainActivity.class, nextStartedActivity()).setup().get();
		main.findViewById(R.id.iv_tabbar_add).performClick();
		AddDeviceSelectionActivity selection = Robolectric.buildActivity(AddDeviceSelectionActivity.class, nextStartedActivity()).setup().get();
		// a new user is asked for the camera first, and taps again once it is allowed
		selection.findViewById(R.id.ll_scan).performClick();
		allow(selection);
		// This second tap, made after the permission is granted, is the one that starts the add
		// screen.
		selection.findViewById(R.id.ll_scan).performClick();
		Intent addIntent = nextStartedActivity();
		assertEquals(AddDeviceActivity.class.getName(), addIntent.getComponent().getClassName());
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, addIntent).setup().get();

		// the camera's label: a picture of the QR code of its ID
		File label = new File(RuntimeEnvironment.getApplication().getCacheDir(), "label.png");
		// The label is written to the app's cache directory, and the scanner reads it from there
		// instead of from a camera.
		try (FileOutputStream out = new FileOutputStream(label)) {
			// The 400-pixel QR bitmap of LITE_CAM is saved as a PNG; the quality value of 100 has
			// no effect on the PNG format.
			LuShareQRCodeActivity.createQRCode(LITE_CAM, 400).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		add.findViewById(R.id.btn_scan).performClick();
		// The image path is added to the intent that the add screen started, so the
		// CaptureActivity built from it decodes the file.
		Intent scan = nextStartedActivity().putExtra(CaptureActivity.EXTRA_IMAGE_PATH, label.getPath());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// The scanner's result code and intent are handed back to the add screen, as the system
		// would do when the scanner closes, and the ID field should then hold the decoded ID.
		shadowOf(add).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals(LITE_CAM, ((TextView) add.findViewById(R.id.et_devid)).getText().toString());

		type(add, R.id.et_alias, "Garden");
		type(add, R.id.et_pwd, "888888");
		add.findViewById(R.id.right_text_button).performClick(); // Save

		// Saving does not finish within the click, so the test waits for the screen to close
		// before reading the toast.
		runUntil("the camera to be added", add::isFinishing);
		assertEquals(add.getString(R.string.lianya_add_succeed), ShadowToast.getTextOfLatestToast());
		// The selection screen receives the add screen's result code with no data, and it passes
		// on 1 as its own result.
		shadowOf(selection).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
		assertEquals(1, shadowOf(selection).getResultCode());
		assertEquals("Garden", BridgeService.mSelf.getCamera(LITE_CAM).getName());
		// The label passed to runUntil says that state 2 is what the camera reaches after logging
		// in with the saved password.
		runUntil("the camera to log in with that password", () -> LuDeviceStateCenter.getInstance().stateForDevID(LITE_CAM) == 2);
		runUntil("the device list to show it", () -> main.<ListView>findViewById(R.id.listview).getAdapter().getCount() == 1);
	}

	@Test
	public void emptyInvalidOrExistingIdIsRefused() {
		// This test skips the login screen: it signs in and binds HOME_CAM through BridgeService,
		// and both calls must return 200.
		assertEquals(200, BridgeService.mSelf.loginServer("ann@example.com", "secret1"));
		assertEquals(200, BridgeService.mSelf.addCamera(HOME_CAM, HOME_CAM, "admin", "admin"));
		// The screen is built without a start intent, so its ID field begins empty.
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();

		// Each row pairs an ID with the toast it must produce: an empty ID, one that fails the
		// format check, and HOME_CAM, which is already bound.
		String[][] refused = {{"", add.getString(R.string.lianya_add_input_did_placehold)},
				{"ABC1234567890", add.getString(R.string.global_invalid_id)},
				{HOME_CAM, add.getString(R.string.lianya_add_camera_exist)}};
		// The same screen is reused for each row, and each tap replaces the latest toast, so every
		// row's assertion reads its own message.
		for (String[] id : refused) {
			type(add, R.id.et_devid, id[0]);
			add.findViewById(R.id.right_text_button).performClick();
			assertEquals(id[1], ShadowToast.getTextOfLatestToast());
		}

		// None of the refused saves closed the screen or added a camera, so the list still holds
		// only HOME_CAM.
		assertFalse(add.isFinishing());
		assertEquals(1, BridgeService.mSelf.getCameraList().size());
	}
}
