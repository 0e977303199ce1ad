/*
 * Follows a tapped push notification from screen to screen. setUp creates an account on
 * CloudServer, signs in and binds HOME_CAM. The test then starts PushActivity with the camera id
 * and a JSON device report. Each next screen is built from the intent the previous one started:
 * login, then TabbarMainActivity. The chain ends in a playback intent whose extras carry the
 * camera and the alarm time.
 */
package com.soldavio.lianya;

import android.content.Intent;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.Playback.LuRulerPlaybackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import object.p2pipcam.utils.LuDefaultSetting;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;

/** Tapping a push opens PushActivity, then sign-in, then that camera's recording at the alarm time. */
@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {

	@Before
	public void setUp() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		// Both calls must answer 200, so the camera is bound to the account before the push is
		// tapped.
		assertEquals(200, BridgeService.mSelf.loginServer("ann@example.com", "secret1"));
		assertEquals(200, BridgeService.mSelf.addCamera("Home", ShadowNativeCaller.HOME_CAM, "admin", "admin"));
	}

	@After
	public void tearDown() {
		endApp();
	}

	@Test
	public void tappedPushLeadsThroughSignInToThatCamerasRecording() {
		// The report's date 20240502 and time 123045000 must come out as 2024-05-02 12:30:45; the
		// last three digits of the time do not appear in the result.
		String report = "{\"did\":\"" + ShadowNativeCaller.HOME_CAM + "\",\"date\":\"20240502\",\"time\":\"123045000\"}";
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), PushActivity.class)
				.putExtra("devid", ShadowNativeCaller.HOME_CAM).putExtra("deviceReport", report);
		Robolectric.buildActivity(PushActivity.class, tap).setup();

		Intent toLogin = nextStartedActivity();
		// The first screen PushActivity starts is the login screen.
		assertEquals(LuLoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LuLoginActivity login = Robolectric.buildActivity(LuLoginActivity.class, toLogin).setup().get();
		((TextView) login.findViewById(R.id.et_account)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		// The privacy box is ticked before login is pressed, in the order a user would do it.
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_login).performClick();

		Intent toMain = nextStartedActivity();
		// The camera id is carried to the main screen as devid.
		assertEquals(ShadowNativeCaller.HOME_CAM, toMain.getStringExtra("devid"));
		Robolectric.buildActivity(TabbarMainActivity.class, toMain).setup();

		Intent toPlayback = nextStartedActivity();
		assertEquals(LuRulerPlaybackActivity.class.getName(), toPlayback.getComponent().getClassName());
		assertEquals(ShadowNativeCaller.HOME_CAM, toPlayback.getStringExtra("cameraid"));
		// The alarm time reaches playback already formatted as yyyy-MM-dd HH:mm:ss.
		assertEquals("2024-05-02 12:30:45", toPlayback.getStringExtra("defaultPlaybackDatetime"));
	}
}
