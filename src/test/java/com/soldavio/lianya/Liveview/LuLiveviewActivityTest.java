/*
 * Plays the account's cameras in LuLiveviewActivity and checks that its tools reach them.
 * Snapshots and recordings must land in the album folders, and listening, talking, pan and tilt,
 * stream quality and brightness must show up in what ShadowNativeCaller reports for each camera.
 * setUp signs in with two cameras and waits until both report status 2 before any test opens the
 * screen. Tests wait on the display view's play state and on the drawn picture, and the touch
 * helpers send raw MotionEvents so that the views' own touch handling runs.
 */
package com.soldavio.lianya.Liveview;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DisplayManager.LuConnectView;
import com.soldavio.lianya.DisplayManager.LuDisplayView;
import com.soldavio.lianya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;
import stubs.camera.ShadowNativeCaller;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.runUntil;
import static com.soldavio.lianya.HostSupport.showsCamera;
import static com.soldavio.lianya.HostSupport.signInWithCameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.camera.ShadowNativeCaller.HOME_CAM;
import static stubs.camera.ShadowNativeCaller.LITE_CAM;

/** Live view of the account's cameras, its tools, and several cameras at once. */
@RunWith(RobolectricTestRunner.class)
public class LuLiveviewActivityTest {

	/**
	 * Every test and helper reads camera state and counts through this one instance.
	 */
	private final BridgeService bridge = BridgeService.mSelf;

	@Before
	public void setUp() {
		// Name, id and password come in threes: HOME_CAM with password admin, LITE_CAM with
		// 888888.
		signInWithCameras("Living Room", HOME_CAM, "admin", "Garden", LITE_CAM, "888888");
		// Waits for status 2 on both, which this wait names online, so every test starts from
		// connected cameras.
		runUntil("the cameras online", () -> bridge.getCamera(HOME_CAM).getStatus() == 2 && bridge.getCamera(LITE_CAM).getStatus() == 2);
	}

	@After
	public void tearDown() {
		endApp();
	}

	/** Opens live view as the device list does: the camera's id in "devid", or none for several cameras. */
	private ActivityController<LuLiveviewActivity> open(String did) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuLiveviewActivity.class);
		// With a null id no extra is put, and the screen opens as the multi-window grid.
		if (did != null) {
			intent.putExtra("devid", did);
		}
		// setup() takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(LuLiveviewActivity.class, intent).setup();
	}

	private static void waitForPictures(LuLiveviewActivity live) {
		// The null check comes first so the later conditions never dereference a missing view. The
		// last condition draws the view and compares its centre colour with the one painted for
		// that camera's did, so it only holds once real frames are on screen.
		runUntil("pictures on the display", () -> live.mDispLayout.curDisplayView != null
				&& live.mDispLayout.curDisplayView.playState == LuDisplayView.LuVideoPlayState_connected
				&& showsCamera(live.mDispLayout.curDisplayView, live.mDispLayout.curDisplayView.bindingInfo.camModel.did));
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; the touch lands at x on the view's
		// vertical middle, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
	}

	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 10);
		touch(view, MotionEvent.ACTION_UP, 10);
		// Keeps the main looper running for 400 ms so work posted by the tap runs before the test
		// goes on.
		sleep(400);
	}

	/** Two taps 100 ms apart, as a finger double-taps. */
	private static void doubleTap(View view) {
		long now = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			// Down times step by 100 ms per tap and event times by 50 ms per event. For i = 0..3
			// this gives down times now, now, now+100, now+100 and event times now, now+50,
			// now+100, now+150, all at (10, 10).
			view.dispatchTouchEvent(MotionEvent.obtain(now + i / 2 * 100, now + i * 50, actions[i], 10, 10, 0));
		}
		sleep(400);
	}

	private static void sleep(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Waits by wall-clock time while runUntil keeps idling the main looper; a plain
		// Thread.sleep would leave work posted to the looper unrun.
		runUntil("time to pass", () -> System.currentTimeMillis() >= end);
	}

	private static int connectState(LuDisplayView window) {
		// Relies on the connect view being the display view's third child; any other child there
		// fails with ClassCastException.
		return ((LuConnectView) window.getChildAt(2)).connectSate;
	}

	@Test
	public void cameraPlaysAndItsSnapshotAndRecordingGoToTheAlbum() {
		LuLiveviewActivity live = open(HOME_CAM).get();
		waitForPictures(live);

		live.findViewById(R.id.btn_snap).performClick();
		// Recording runs for about a second while the looper keeps working, so frames arrive
		// before it is stopped.
		live.findViewById(R.id.btn_record).performClick();
		sleep(1000);
		live.findViewById(R.id.btn_record).performClick();

		// The counts come from the bridge's records and the names from the files on disk, so both
		// registration and saving are checked.
		assertEquals(1, bridge.getPicCnt(HOME_CAM));
		assertEquals(1, bridge.getVideoCnt(HOME_CAM));
		String[] pictures = new File(LuUtil.getPicturePath()).list();
		String[] videos = new File(LuUtil.getVideoPath()).list();
		// Names are the camera id, an eight-digit group, a six-digit group and three more digits,
		// then the extension.
		assertTrue(pictures[0], pictures[0].matches(HOME_CAM + "_\\d{8}_\\d{6}\\.\\d{3}\\.jpg"));
		assertTrue(videos[0], videos[0].matches(HOME_CAM + "_\\d{8}_\\d{6}\\.\\d{3}\\.mp4"));
		assertTrue("the recording holds the pictures that came", new File(LuUtil.getVideoPath(), videos[0]).length() > 0);
	}

	@Test
	public void soundTalkPtzStreamAndPictureSettingsReachTheCamera() {
		LuLiveviewActivity live = open(HOME_CAM).get();
		waitForPictures(live);

		AtomicInteger played = new AtomicInteger();
		// Adds up the bytes of every buffer written to any AudioTrack, so played measures camera
		// sound reaching the speaker.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		live.findViewById(R.id.iv_listen).performClick();
		runUntil("the camera's sound played", () -> played.get() > 0);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		live.findViewById(R.id.segment_speak_btn).performClick();
		View speak = live.findViewById(R.id.btn_speak);
		touch(speak, MotionEvent.ACTION_DOWN, 1);
		runUntil("talk reaching the camera", () -> ShadowNativeCaller.talkBytes(HOME_CAM) > 0);
		// The first 300 ms let sound already on its way finish before the counter is cleared; the
		// next 500 ms must then play nothing while the button is still held.
		sleep(300);
		played.set(0);
		sleep(500);
		assertEquals("no camera sound while talking", 0, played.get());
		touch(speak, MotionEvent.ACTION_UP, 1);
		live.findViewById(R.id.iv_listen).performClick();

		live.findViewById(R.id.segment_ptz_btn).performClick();
		sleep(100);
		// the whole panel shows between the video and the tab bar, within a finger's reach
		for (int id : new int[] {R.id.ptz_up_btn, R.id.ptz_down_btn, R.id.zoom_in_btn}) {
			View button = live.findViewById(id);
			Rect shown = new Rect();
			// The button is visible and shows its full height, so no part of it is cut off between
			// the video and the tab bar.
			assertTrue(button.getGlobalVisibleRect(shown) && shown.height() == button.getHeight());
		}
		View left = live.findViewById(R.id.ptz_left_btn);
		touch(left, MotionEvent.ACTION_DOWN, 1);
		// Holding the button must put MotoCmd 4 into config 1408 as ShadowNativeCaller reports it,
		// and letting go must put 5.
		runUntil("the camera turning left", () -> ShadowNativeCaller.config(HOME_CAM, 1408).contains("\"MotoCmd\":4"));
		touch(left, MotionEvent.ACTION_UP, 1);
		runUntil("the camera stopping", () -> ShadowNativeCaller.config(HOME_CAM, 1408).contains("\"MotoCmd\":5"));

		live.findViewById(R.id.rl_stream).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.resl_hd_btn).performClick();
		// The label changes as soon as the dialog button is tapped; the 500 ms that follow give
		// the new stream time to arrive before the snapshot.
		assertEquals(live.getString(R.string.lianya_liveview_hd), live.portrait_tool_view.tv_stream.getText().toString());
		sleep(500);
		live.findViewById(R.id.btn_snap).performClick();
		// the stand-in sends the main stream (1920x1080) at a quarter of its size
		File picture = new File(LuUtil.getPicturePath()).listFiles()[0];
		assertEquals(480, BitmapFactory.decodeFile(picture.getPath()).getWidth());

		live.findViewById(R.id.btn_image_set).performClick();
		sleep(100);
		SeekBar bright = live.findViewById(R.id.bright_seekbar);
		touch(bright, MotionEvent.ACTION_DOWN, 1);
		// Drags from the left edge through the middle to the last pixel, so the progress ends high
		// in its range, which the check of more than 50 accepts.
		touch(bright, MotionEvent.ACTION_MOVE, bright.getWidth() / 2f);
		touch(bright, MotionEvent.ACTION_UP, bright.getWidth() - 1);
		int value = bright.getProgress();
		assertTrue(value > 50);
		// value is read once after the drag, and the wait looks for that exact number under
		// Brightness in config 1496.
		runUntil("the new brightness at the camera", () -> ShadowNativeCaller.config(HOME_CAM, 1496).contains("\"Brightness\":" + value));
	}

	@Test
	public void landscapeToolsDriveTheCamera() {
		ActivityController<LuLiveviewActivity> controller = open(HOME_CAM);
		LuLiveviewActivity live = controller.get();
		waitForPictures(live);

		Configuration land = new Configuration(live.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange hands the new orientation to the same controller. The assertion then
		// requires that the activity instance is kept rather than recreated and that isLandscape
		// is set.
		controller.configurationChange(land);
		assertTrue("rotating keeps the screen", live == controller.get() && live.isLandscape);
		// The landscape bar opens its own PTZ view, so the button is looked up inside
		// land_ptz_control_view rather than in the portrait panel.
		live.land_bottom_view.ll_land_ptz.performClick();
		View up = live.land_ptz_control_view.findViewById(R.id.ptz_up_btn);
		touch(up, MotionEvent.ACTION_DOWN, 1);
		// the up button carries the down direction's command, as its comment says
		runUntil("the camera moving", () -> ShadowNativeCaller.config(HOME_CAM, 1408).contains("\"MotoCmd\":2"));
		touch(up, MotionEvent.ACTION_UP, 1);

		live.land_bottom_view.ll_snap.performClick();
		// A snapshot from the landscape bar counts for the camera just as the portrait button
		// does.
		assertEquals(1, bridge.getPicCnt(HOME_CAM));
	}

	@Test
	public void cameraStillConnectingWaitsThenPlays() {
		// Disconnected before opening, so the screen meets a camera that is not connected and
		// shows LuDialog while it waits.
		bridge.disConnectCamera(HOME_CAM);
		LuLiveviewActivity live = open(HOME_CAM).get();
		assertTrue(LuDialog.getInstance().isShowing());

		bridge.connectCamera(HOME_CAM);
		waitForPictures(live);
		// The waiting dialog is gone once pictures show.
		assertFalse(LuDialog.getInstance().isShowing());
	}

	@Test
	public void wrongPasswordShowsOnTheWindowWithoutPictures() {
		// The app's stored password is changed and the camera reconnected; status 9 is what the
		// wait below names refused.
		bridge.getCamera(HOME_CAM).setPwd("wrong");
		bridge.reconnectCamera(HOME_CAM);
		runUntil("the password refused", () -> bridge.getCamera(HOME_CAM).getStatus() == 9);

		LuLiveviewActivity live = open(HOME_CAM).get();
		LuDisplayView window = live.mDispLayout.curDisplayView;
		runUntil("the password tip", () -> connectState(window) == LuConnectView.LuConnectViewState_pwd_error);
		// Half a second more gives late frames time to arrive, so the play-state check also
		// catches a window that starts playing after the tip shows.
		sleep(500);
		assertNotEquals(LuDisplayView.LuVideoPlayState_connected, window.playState);
	}

	@Test
	public void severalCamerasPlayTogetherAndComeBackNextTime() {
		LuLiveviewActivity live = open(null).get();
		LuDisplayView first = live.mDispLayout.displayViewAtIndex(0);
		LuDisplayView second = live.mDispLayout.displayViewAtIndex(1);
		// Tapping an empty window opens a camera picker dialog.
		tap(first);
		ListView cameras = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		shadowOf(cameras).populateItems();
		// an online camera's name stands out from its row
		View row = cameras.getChildAt(1);
		// The title's text colour must differ from the row's background colour; row 1 is expected
		// to be an online camera here.
		assertNotEquals(((ColorDrawable) row.getBackground()).getColor(), ((TextView) row.findViewById(R.id.title_textview)).getCurrentTextColor());
		// Row 1 goes to the first window and row 0 to the second, so the two windows bind
		// different cameras.
		shadowOf(cameras).performItemClick(1);
		tap(second);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(0);
		runUntil("both playing", () -> first.playState == 2 && second.playState == 2);
		String chosen = first.bindingInfo.camModel.did;
		assertNotEquals(chosen, second.bindingInfo.camModel.did);

		// Leaving and reopening without an id checks that the first window's camera is restored on
		// the next opening.
		live.onBackPressed();
		LuLiveviewActivity again = open(null).get();
		runUntil("both playing again", () -> again.mDispLayout.displayViewAtIndex(0).playState == 2
				&& again.mDispLayout.displayViewAtIndex(1).playState == 2);
		assertEquals(chosen, again.mDispLayout.displayViewAtIndex(0).bindingInfo.camModel.did);
	}

	@Test
	public void doubleTapShowsOneWindowAndAnotherBringsBackTheGrid() {
		LuLiveviewActivity live = open(null).get();
		LuDisplayView first = live.mDispLayout.displayViewAtIndex(0);
		LuDisplayView second = live.mDispLayout.displayViewAtIndex(1);
		tap(first);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(0);
		runUntil("playing", () -> first.playState == 2);
		// Both windows show in the grid before the double tap.
		assertEquals(View.VISIBLE, second.getVisibility());

		doubleTap(first);
		// The first double tap leaves only the tapped window shown; the second restores the grid.
		assertEquals(View.INVISIBLE, second.getVisibility());
		doubleTap(first);
		assertEquals(View.VISIBLE, second.getVisibility());
	}
}
