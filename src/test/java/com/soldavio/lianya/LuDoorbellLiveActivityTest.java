/*
 * Plays a doorbell call end to end under Robolectric. setUp signs in through the bridge directly,
 * binds the DOORBELL camera from the native stub, waits until it reports status 2, and prepares
 * the phone's ringer. A simulated press makes the running main screen start
 * LuDoorbellLiveActivity. That activity rings, is answered, shows video, plays sound, sends talk
 * audio while the speak button is held, and finishes on hang-up. A second test shows that a press
 * while the doorbell is already being watched starts no new call.
 */
package com.soldavio.lianya;

import android.Manifest;
import android.content.Intent;
import android.media.Ringtone;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.soldavio.lianya.DataCenter.BridgeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;
import stubs.host.Phone;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static com.soldavio.lianya.HostSupport.showsCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.camera.ShadowNativeCaller.DOORBELL;

/** A press on the doorbell opens its call, which is answered, talked in and hung up. */
@RunWith(RobolectricTestRunner.class)
public class LuDoorbellLiveActivityTest {

	/**
	 * Read when the test instance is created, before setUp runs.
	 */
	private final BridgeService bridge = BridgeService.mSelf;

	@Before
	public void setUp() throws Exception {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		// Signs in by calling the bridge directly, so no login screen is involved. A success is
		// returned as 200.
		assertEquals(200, bridge.loginServer("ann@example.com", "secret1"));
		bridge.addCamera("Front Door", DOORBELL, "admin", "admin");
		// The camera counts as online once its status is 2, as the label says.
		runUntil("the doorbell online", () -> bridge.getCamera(DOORBELL).getStatus() == 2);
		// the ring: the phone's ringer is up, and its media player plays the ring
		Phone.setUp();
	}

	@After
	public void tearDown() {
		endApp();
	}

	/**
	 * Sends one touch event at (1,1) with the given action, with its down time and event time both
	 * set to now.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void pressRingsAndOpensTheCallThatIsAnsweredAndHungUp() {
		// The main screen is built first, so a running main screen is there to react when the
		// press arrives.
		Robolectric.buildActivity(TabbarMainActivity.class).setup();
		assertTrue(ShadowNativeCaller.pressDoorbell(DOORBELL));

		Intent intent = nextStartedActivity();
		assertEquals(LuDoorbellLiveActivity.class.getName(), intent.getComponent().getClassName());
		LuDoorbellLiveActivity call = Robolectric.buildActivity(LuDoorbellLiveActivity.class, intent).setup().get();
		assertNull("the call fills the screen without a title bar", call.getSupportActionBar());
		// The ringtone is created and played asynchronously, so the test waits for it before
		// checking the accept button.
		runUntil("the ring", () -> call.mRingtone != null && call.mRingtone.isPlaying());
		Ringtone ring = call.mRingtone;
		assertEquals(View.VISIBLE, call.findViewById(R.id.accept_video_btn).getVisibility());

		// Adds up the bytes written to any AudioTrack, which shows that call sound reaches the
		// speaker.
		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		call.findViewById(R.id.accept_video_btn).performClick();
		// Answering stops the ring at once, before any video arrives.
		assertFalse(ring.isPlaying());
		runUntil("pictures and sound", () -> call.isPlaying && played.get() > 0);
		runUntil("the doorbell's picture on screen", () -> showsCamera(call.findViewById(R.id.display_manager), DOORBELL));
		assertEquals(View.GONE, call.findViewById(R.id.connect_layout).getVisibility());

		// Recording permission is granted before speak is pressed, so the talk path can open the
		// microphone.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Holds speak down until the native stub has received some talk bytes, then releases it.
		touch(call.speakBtn, MotionEvent.ACTION_DOWN);
		runUntil("talk reaching the doorbell", () -> ShadowNativeCaller.talkBytes(DOORBELL) > 0);
		touch(call.speakBtn, MotionEvent.ACTION_UP);

		call.findViewById(R.id.hangup_btn).performClick();
		assertTrue(call.isFinishing());
	}

	@Test
	public void pressIsNotANewCallWhileTheDoorbellIsWatched() {
		Robolectric.buildActivity(TabbarMainActivity.class).setup();
		// Opens the doorbell's live view directly with its id, the way a watched camera is shown,
		// and not through a press.
		Intent watch = new Intent(RuntimeEnvironment.getApplication(), LuDoorbellLiveActivity.class).putExtra("devid", DOORBELL);
		LuDoorbellLiveActivity door = Robolectric.buildActivity(LuDoorbellLiveActivity.class, watch).setup().get();
		runUntil("pictures", () -> door.isPlaying);

		assertTrue(ShadowNativeCaller.pressDoorbell(DOORBELL));
		// runUntil has no wait of its own here. The condition just lets 500 ms of wall-clock time
		// pass, so the press can be handled before the check.
		long end = System.currentTimeMillis() + 500;
		runUntil("the press to arrive", () -> System.currentTimeMillis() > end);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
