/*
 * Robolectric tests of setting up a new camera's Wi-Fi through its hotspot. The first test starts
 * on the home network and goes from login to the selection screen. It fills in the Wi-Fi password,
 * declines the 5 GHz warning and moves through the guide, switching the phone to the camera's
 * hotspot. On the binding screen it waits for the succeed screen, names the camera and hands each
 * screen's result back up the chain, last screen first, before checking the list and the cloud.
 * The second test opens the binding screen directly with a wrong password and expects the failed
 * screen, with nothing bound.
 */
package com.soldavio.lianya.AddDevice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.TabbarMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import object.p2pipcam.utils.LuDefaultSetting;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;
import stubs.host.Phone;

import static com.soldavio.lianya.HostSupport.alertText;
import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static stubs.camera.ShadowNativeCaller.NEW_CAM;

/** Wi-Fi setup of a new camera through its hotspot, then naming it, or the failed screen. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceBindingActivityTest {

	@Before
	public void setUp() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		// The region is stored before any screen is built.
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
	}

	@After
	public void tearDown() {
		endApp();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Runs the whole lifecycle up to a visible activity for the given start intent.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands the finished screen's result to the screen that started it, as the system does. */
	private static void returnTo(Activity parent, Intent started, Activity child) {
		// This passes both the child's result code and its result intent to the parent, keyed by
		// the intent that started the child.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Runs the app's clock a quarter second per step until it starts a screen (the setup gives up after 100 s). */
	private static Intent nextStartedWithin100s() throws InterruptedException {
		// The loop runs at most 440 steps, each advancing the main looper by 250 ms, so it covers
		// 440 × 250 ms = 110 s of app time, which is past the 100 s give-up. The 25 ms real sleep
		// in each step lets background threads progress between steps. The loop stops early as
		// soon as a started activity is queued.
		for (int step = 0; step < 440 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; step++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		// This consumes the intent, so the caller's next nextStartedActivity call sees the
		// following one.
		return nextStartedActivity();
	}

	@Test
	public void newCameraJoinsTheWiFiAndIsNamed() throws Exception {
		// The phone is joined to the home network before the Wi-Fi screen opens, so that screen
		// can fill in its SSID, "HomeNet".
		Phone.joinWifi(Phone.HOME_WIFI);
		LuLoginActivity login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_account)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_login).performClick();
		TabbarMainActivity main = open(TabbarMainActivity.class, nextStartedActivity());
		main.findViewById(R.id.iv_tabbar_add).performClick();
		AddDeviceSelectionActivity selection = open(AddDeviceSelectionActivity.class, nextStartedActivity());
		// The hotspot option leads to the Wi-Fi password screen.
		selection.findViewById(R.id.ll_ap).performClick();
		Intent toWiFi = nextStartedActivity();
		AddDeviceByInputWiFiPasswdActivity wifi = open(AddDeviceByInputWiFiPasswdActivity.class, toWiFi);

		// the system asks the user for Wi-Fi and location, who allows them; the phone's network is filled in
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStartedActivity().getAction());
		// The permission grant is replayed with an all-zero, meaning all-granted, result array.
		ShadowActivity.PermissionsRequest asked = shadowOf(wifi).getLastRequestedPermission();
		shadowOf(wifi.getApplication()).grantPermissions(asked.requestedPermissions);
		wifi.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		// The screen fills in the SSID in work posted to the main looper, so the looper is idled
		// before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("HomeNet", ((TextView) wifi.findViewById(R.id.wifi_ssid_et)).getText().toString());
		((TextView) wifi.findViewById(R.id.pwd_et)).setText("home-secret");
		// the home network's 5 GHz band, which the camera cannot join, is warned of first
		((TextView) wifi.findViewById(R.id.wifi_ssid_et)).setText(Phone.HOME_WIFI_5G);
		// With the 5 GHz SSID typed, Next shows a warning dialog instead of moving on, and
		// cancelling it keeps the user on this screen.
		wifi.findViewById(R.id.next_btn).performClick();
		assertEquals(wifi.getString(R.string.config_net_maybe_5g), alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		((TextView) wifi.findViewById(R.id.wifi_ssid_et)).setText(Phone.HOME_WIFI);
		// Once the SSID is back on the 2.4 GHz home network, Next starts the guide screen.
		wifi.findViewById(R.id.next_btn).performClick();
		Intent toGuide = nextStartedActivity();
		AddDeviceAPGuideActivity guide = open(AddDeviceAPGuideActivity.class, toGuide);

		// the phone joins the camera's hotspot; the camera stand-in listens on this machine
		Phone.joinWifi(Phone.CAMERA_HOTSPOT);
		// The guide's Next is pressed only after the phone is on the camera's hotspot.
		guide.findViewById(R.id.next_btn).performClick();
		Intent toBinding = nextStartedActivity();
		AddDeviceBindingActivity binding = open(AddDeviceBindingActivity.class, toBinding);
		// The binding screen works in the background, so the looper is advanced until it starts
		// its next screen.
		Intent toSucceed = nextStartedWithin100s();
		assertEquals(AddDeviceSucceedActivity.class.getName(), toSucceed.getComponent().getClassName());
		// The JSON that ShadowNativeCaller holds for NEW_CAM under 1050 must carry the home Wi-Fi
		// password entered earlier.
		assertEquals("home-secret", new JSONObject(ShadowNativeCaller.config(NEW_CAM, 1050)).getString("Password"));

		AddDeviceSucceedActivity succeed = open(AddDeviceSucceedActivity.class, toSucceed);
		assertEquals(NEW_CAM, ((TextView) succeed.findViewById(R.id.tv_devid)).getText().toString());
		((TextView) succeed.findViewById(R.id.et_alias)).setText("Hall");
		succeed.findViewById(R.id.next_btn).performClick();
		// Saving the name is not done within the click, so the test waits until the succeed screen
		// closes.
		runUntil("the name to be saved", succeed::isFinishing);
		// The results are returned innermost first, so that each screen has its child's result
		// before it hands its own to its parent.
		returnTo(binding, toSucceed, succeed);
		returnTo(guide, toBinding, binding);
		returnTo(wifi, toGuide, guide);
		returnTo(selection, toWiFi, wifi);
		// The result code of 1 from the wifi screen ends at the selection screen.
		assertEquals(1, shadowOf(selection).getResultCode());
		runUntil("the device list to show it", () -> main.<ListView>findViewById(R.id.listview).getAdapter().getCount() == 1);

		// The list is reloaded from the cloud, so the name checked next is the one the server
		// stored and not only a local copy.
		BridgeService.mSelf.loadServerCameraList(); // what the cloud keeps
		assertEquals("Hall", BridgeService.mSelf.getCamera(NEW_CAM).getName());
	}

	@Test
	public void cameraHandedAWrongWiFiPasswordEndsOnTheFailedScreen() throws Exception {
		// This test signs in through BridgeService and starts straight at the binding screen.
		assertEquals(200, BridgeService.mSelf.loginServer("ann@example.com", "secret1"));
		// the camera takes the settings but cannot join the home Wi-Fi with them, so it never comes online
		Phone.joinWifi(Phone.CAMERA_HOTSPOT);
		// The extras carry "HomeNet" as "cameraid" and a wrong password as "camera_pwd".
		Intent toBinding = new Intent(RuntimeEnvironment.getApplication(), AddDeviceBindingActivity.class)
				.putExtra("cameraid", "HomeNet").putExtra("camera_pwd", "wrong-pass");
		AddDeviceBindingActivity binding = open(AddDeviceBindingActivity.class, toBinding);

		// Without a working join, the screen gives up and starts the failed screen within the
		// looper window.
		Intent toFailed = nextStartedWithin100s();
		assertEquals(AddDeviceFailedActivity.class.getName(), toFailed.getComponent().getClassName());
		AddDeviceFailedActivity failed = open(AddDeviceFailedActivity.class, toFailed);
		// Next on the failed screen closes it with a result that the binding screen passes on as
		// 1.
		failed.findViewById(R.id.next_btn).performClick();
		returnTo(binding, toFailed, failed);
		assertEquals(1, shadowOf(binding).getResultCode());
		// The camera's 1050 config must not mention HomeNet, and no camera record may exist for
		// NEW_CAM.
		assertFalse(ShadowNativeCaller.config(NEW_CAM, 1050).contains("HomeNet"));
		assertNull(BridgeService.mSelf.getCamera(NEW_CAM));
	}
}
