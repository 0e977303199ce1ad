/*
 * Robolectric tests of the main screen's device list. signInWith logs in on the login screen, then
 * binds cameras given as did and password pairs on a separate thread, and joins that thread before
 * the main screen is built. Rows are read after populateItems, and waitForState polls a row's
 * state text. The first test covers row order and the title count, a doorbell call that leaves a
 * thumbnail, the refresh cycle, each row button and the tip dialog. The other tests cover
 * re-entering a wrong camera password and an offline tap, and deleting a camera with a reload from
 * the cloud.
 */
package com.soldavio.lianya.Fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.soldavio.lianya.AddDevice.AddDeviceSelectionActivity;
import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.Liveview.LuLiveviewActivity;
import com.soldavio.lianya.LocalAlbum.LuLocalAlbumActivity;
import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.LuDoorbellLiveActivity;
import com.soldavio.lianya.Message.LuMessageActivity;
import com.soldavio.lianya.Playback.LuRulerPlaybackActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.Setting.LuHumanAlarmConfigActivity;
import com.soldavio.lianya.Setting.LuRootSettingActivity;
import com.soldavio.lianya.Setting.LuShareQRCodeActivity;
import com.soldavio.lianya.TabbarMainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's device list, with the states the camera stand-in reports. */
@RunWith(RobolectricTestRunner.class)
public class LuDeviceListFragmentTest {

	/**
	 * The camera IDs are written out here rather than taken from ShadowNativeCaller's constants.
	 */
	private static final String HOME = "IPCKF101HOMECAMA", DOOR = "IPCKF102DOORBELL";
	/**
	 * Both are set by signInWith and read by every helper, so signInWith must run first.
	 */
	private TabbarMainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		// The region is stored before the login screen is built.
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
	}

	@After
	public void tearDown() {
		endApp();
	}

	/** Signs in from the login screen with these cameras bound to the account (did, password pairs). */
	private void signInWith(String... cameras) throws Exception {
		// The arguments must come in pairs, because an odd count makes cameras[i + 1] go out of
		// range.
		LuLoginActivity login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_account)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_login).performClick();
		Intent intent = nextStartedActivity();
		Thread bind = new Thread(() -> {
			for (int i = 0; i < cameras.length; i += 2) {
				BridgeService.mSelf.addCamera(cameras[i], cameras[i], "admin", cameras[i + 1]);
			}
		});
		// The thread is joined before the main screen is built, so all bindings exist when the
		// list first loads.
		bind.start();
		bind.join();
		main = Robolectric.buildActivity(TabbarMainActivity.class, intent).setup().get();
		list = main.findViewById(R.id.listview);
	}

	private View row(int position) {
		// populateItems lays out the list's children, so getChildAt finds the row; the position is
		// a child index, which matches the data position only while every row is laid out.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private String state(int position) {
		return ((TextView) row(position).findViewById(R.id.tv_state)).getText().toString();
	}

	private void waitForState(int position, int state) {
		// The count check comes first, so the row is read only once it exists, and the state's own
		// text serves as the wait's description.
		runUntil(main.getString(state), () -> list.getCount() > position && main.getString(state).equals(state(position)));
	}

	private String opens(int position, int button) {
		row(position).findViewById(button).performClick();
		Intent intent = nextStartedActivity();
		// Every row button must pass the camera through either a "cameraid" or a "devid" extra.
		assertTrue(intent.getStringExtra("cameraid") != null || intent.getStringExtra("devid") != null);
		return intent.getComponent().getClassName();
	}

	@Test
	public void listShowsTheAccountsCamerasWithStateThumbnailAndActions() throws Exception {
		signInWith(HOME, "admin", DOOR, "admin");
		waitForState(0, R.string.global_online);
		waitForState(1, R.string.global_online);
		// "My cameras(2)" shows the bound count in the title.
		assertEquals("My cameras(2)", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		// The list shows the camera added last first: DOOR is in row 0 and HOME is in row 1.
		assertEquals(DOOR, ((TextView) row(0).findViewById(R.id.tv_alias)).getText().toString());
		assertEquals(HOME, ((TextView) row(1).findViewById(R.id.tv_alias)).getText().toString());

		// a doorbell call, answered and hung up, leaves its last picture as the doorbell's thumbnail
		assertTrue(ShadowNativeCaller.pressDoorbell(DOOR));
		// The doorbell press starts the call screen, which is built from that intent.
		LuDoorbellLiveActivity call = Robolectric.buildActivity(LuDoorbellLiveActivity.class, nextStartedActivity()).setup().get();
		call.findViewById(R.id.accept_video_btn).performClick();
		// Hiding the connect layout is how the test knows pictures have arrived.
		runUntil("pictures", () -> call.findViewById(R.id.connect_layout).getVisibility() == View.GONE);
		call.findViewById(R.id.hangup_btn).performClick();
		// the refresh reconnects: Connecting lasts only until the stand-in's login, so a thread of
		// its own watches for it from before the pull, as the list's next draw can come too late
		AtomicBoolean connecting = new AtomicBoolean();
		// The watcher stops after 20 s of real time, even if state 0 never shows.
		long end = System.currentTimeMillis() + 20000;
		new Thread(() -> {
			while (!connecting.get() && System.currentTimeMillis() < end) {
				// The watcher busy-polls and keeps the first sighting of HOME in state 0, which
				// this test treats as Connecting.
				connecting.set(LuDeviceStateCenter.getInstance().stateForDevID(HOME) == 0);
			}
		}).start();
		SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
		// The refresh is started in code instead of by a pull gesture.
		refresh.autoRefresh();
		// The refresh shows the LuDialog spinner, and the waits that follow need the spinner
		// shown, then the Connecting state, then the spinner gone.
		runUntil("the refresh", () -> LuDialog.getInstance().isShowing());
		runUntil("Connecting", connecting::get);
		runUntil("the refresh to end", () -> !LuDialog.getInstance().isShowing());
		waitForState(1, R.string.global_online);
		ImageView preview = row(0).findViewById(R.id.iv_preview);
		// Row 0, the doorbell, should lose its default preview once the last picture of the call
		// is stored.
		runUntil("the thumbnail", () -> shadowOf(preview.getDrawable()).getCreatedFromResId() != R.mipmap.lianya_device_preview);
		// HOME had no call, so it keeps the default preview.
		assertEquals(R.mipmap.lianya_device_preview, shadowOf(((ImageView) row(1).findViewById(R.id.iv_preview)).getDrawable()).getCreatedFromResId());

		// Each button of HOME's row must open its own screen with the camera ID.
		assertEquals(LuMessageActivity.class.getName(), opens(1, R.id.btn_message));
		assertEquals(LuShareQRCodeActivity.class.getName(), opens(1, R.id.btn_share));
		assertEquals(LuLocalAlbumActivity.class.getName(), opens(1, R.id.btn_local));
		assertEquals(LuRulerPlaybackActivity.class.getName(), opens(1, R.id.btn_sdcard));
		assertEquals(LuRootSettingActivity.class.getName(), opens(1, R.id.btn_setting));
		assertEquals(LuHumanAlarmConfigActivity.class.getName(), opens(1, R.id.btn_alarm));
		row(0).findViewById(R.id.btn_local_sd).performClick();
		// The doorbell row's SD button starts a screen with "isSDFiles" set to true.
		assertTrue(nextStartedActivity().getBooleanExtra("isSDFiles", false));

		shadowOf(list).performItemClick(1);
		// The tip dialog is shown through the main looper, so the looper is idled before the
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		// the default-password tip shows the whole of its "Change password" button
		TextView change = ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm);
		// The text's laid-out height plus its padding must fit within the button's height, so the
		// button's whole label is shown.
		assertTrue(change.getLayout().getHeight() + change.getTotalPaddingTop() + change.getTotalPaddingBottom() <= change.getHeight());
		// Cancelling the tip goes on to the live view.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertEquals(LuLiveviewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		shadowOf(list).performItemClick(0);
		// The doorbell row shows a tip too, and cancelling it opens the doorbell live screen
		// instead.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertEquals(LuDoorbellLiveActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.iv_tabbar_add).performClick();
		assertEquals(AddDeviceSelectionActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongCameraPasswordIsAskedForAndTheCameraComesOnline() throws Exception {
		// HOME is bound with a wrong password, so its row ends up showing the invalid-password
		// state.
		signInWith(HOME, "wrong");
		waitForState(0, R.string.global_invalid_pwd);
		// Tapping a row in that state opens a dialog that asks for the password.
		shadowOf(list).performItemClick(0);
		Dialog ask = ShadowDialog.getLatestDialog();
		((TextView) ask.findViewById(R.id.et_content)).setText("admin");
		ask.findViewById(R.id.btn_confirm).performClick();
		waitForState(0, R.string.global_online);
		// The password entered in the dialog is stored on the camera.
		assertEquals("admin", BridgeService.mSelf.getCamera(HOME).pwd);

		BridgeService.mSelf.disConnectCamera(HOME);
		// A tap on the offline camera's settings only shows the offline toast.
		row(0).findViewById(R.id.btn_setting).performClick();
		assertEquals(main.getString(R.string.global_offline), ShadowToast.getTextOfLatestToast());
		// After the disconnect, the test waits until the row shows online again.
		waitForState(0, R.string.global_online);
	}

	@Test
	public void deletedCameraLeavesTheListAndTheAccount() throws Exception {
		signInWith(HOME, "admin", DOOR, "admin");
		waitForState(1, R.string.global_online);
		// The delete button on row 0 removes DOOR once the dialog is confirmed.
		row(0).findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// The removal completes after the click, so the test waits for the list to shrink.
		runUntil("the removal", () -> list.getCount() == 1);
		assertEquals(HOME, ((TextView) row(0).findViewById(R.id.tv_alias)).getText().toString());
		assertEquals("My cameras(1)", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(main.getString(R.string.lu_setting_delete_device_ok), ShadowToast.getTextOfLatestToast());

		// The cloud list is reloaded on a separate thread that is joined, and it must then hold
		// only HOME.
		Thread reload = new Thread(BridgeService.mSelf::loadServerCameraList);
		reload.start();
		reload.join();
		assertEquals(1, BridgeService.mSelf.getCameraList().size());
		assertEquals(HOME, BridgeService.mSelf.getCameraList().get(0).did);
	}
}
