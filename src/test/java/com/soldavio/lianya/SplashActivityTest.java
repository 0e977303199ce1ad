/*
 * Tests SplashActivity under Robolectric on a first run and on later runs. On a first run it shows
 * a privacy dialog; the tests accept it, reject it and follow its two links. On a later run, set
 * up by clearing the LuDefaultSetting flag, no dialog appears and login opens after a delay. A
 * later run also forwards a push payload to login. Started activities are read through
 * nextStarted, which drains the main looper first so that starts posted to it are seen.
 */
package com.soldavio.lianya;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.More.LuPrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import object.p2pipcam.utils.LuDefaultSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch screen, its privacy dialog on the first run and the delayed start later. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Idles the main looper before the shadow application is asked for the next started activity,
	 * so a start that was queued on the looper has already run; the result is null when nothing
	 * started.
	 */
	private Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void firstRunAcceptStoresConsentAndOpensLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.confirm_button).performClick();

		// Accepting clears the flag, so a later launch skips the dialog.
		assertFalse(LuDefaultSetting.isNeedShowPrivacy(splash));
		assertEquals(LuLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstRunRejectExitsTheApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();

		assertTrue(splash.isFinishing());
		// Rejecting leaves the flag set, so the dialog shows again on the next launch.
		assertTrue(LuDefaultSetting.isNeedShowPrivacy(splash));
		assertNull(nextStarted());
	}

	@Test
	public void privacyLinksOpenTheTwoDocuments() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.privacy_textview);
		Spanned spanned = (Spanned) text.getText();
		URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
		assertEquals(2, links.length);

		// Spans are taken in text order: link 1 must start LuPrivacyActivity with type 1, and link
		// 2 with type 2. A missing extra reads as the default 0 and fails.
		for (int type = 1; type <= 2; type++) {
			links[type - 1].onClick(text);
			Intent intent = nextStarted();
			assertEquals(LuPrivacyActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(type, intent.getIntExtra("type", 0));
		}
	}

	@Test
	public void laterRunOpensLoginAfterOneAndAHalfSeconds() {
		LuDefaultSetting.setNeedShowPrivacy(RuntimeEnvironment.getApplication(), false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());

		// After 1400 ms nothing has started; another 200 ms, 1600 ms in all, brings the login
		// start. The delay therefore lies between those two times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent intent = nextStarted();
		assertNotNull(intent);
		assertEquals(LuLoginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(splash.isFinishing());
	}

	/**
	 * Clears the flag so no dialog appears, then idles 1600 ms, past the delay, and returns the
	 * login intent.
	 */
	private Intent loginAfterSplash(Intent launch) {
		LuDefaultSetting.setNeedShowPrivacy(RuntimeEnvironment.getApplication(), false);
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		return nextStarted();
	}

	@Test
	public void pushPayloadReachesLoginInEitherShapeAndOnlyWithADid() {
		String report = "{\"did\":\"IPCKF102DOORBELL\",\"msgType\":\"db\"}";
		// The report sits as a JSON string inside the "extra" object, and a plain deviceReport
		// naming "other" is also present. The expected devid IPCKF102DOORBELL shows the "extra"
		// copy takes precedence.
		Intent fromExtra = loginAfterSplash(new Intent().putExtra("extra", "{\"deviceReport\":" + org.json.JSONObject.quote(report) + "}")
				.putExtra("deviceReport", "{\"did\":\"other\"}"));
		assertEquals("IPCKF102DOORBELL", fromExtra.getStringExtra("devid"));
		assertEquals(report, fromExtra.getStringExtra("deviceReport"));

		Intent plain = loginAfterSplash(new Intent().putExtra("deviceReport", report));
		assertEquals("IPCKF102DOORBELL", plain.getStringExtra("devid"));

		// Without a did, login receives neither devid nor deviceReport.
		Intent noDid = loginAfterSplash(new Intent().putExtra("deviceReport", "{\"msgType\":\"db\"}"));
		assertNull(noDid.getStringExtra("devid"));
		assertFalse(noDid.hasExtra("deviceReport"));
	}
}
