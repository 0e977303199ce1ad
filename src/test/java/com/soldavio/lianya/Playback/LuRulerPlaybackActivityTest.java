package com.soldavio.lianya.Playback;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DisplayManager.LuDisplayView;
import com.soldavio.lianya.R;
import com.soldavio.lianya.cloud.LuCloudTimeInfoModel;
import com.soldavio.lianya.cloud.LuRecordControlRulerView;
import com.soldavio.lianya.cloud.RuleView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.TimeAxisView;
import stubs.camera.ShadowNativeCaller;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.runUntil;
import static com.soldavio.lianya.HostSupport.showsCamera;
import static com.soldavio.lianya.HostSupport.signInWithCameras;
import static org.junit.Assert.assertEquals;
import static stubs.camera.ShadowNativeCaller.HOME_CAM;
import static stubs.camera.ShadowNativeCaller.LITE_CAM;

/** The day's recordings on the ruler, played from the time picked on it. */
@RunWith(RobolectricTestRunner.class)
public class LuRulerPlaybackActivityTest {

	private static final long DAY = 24 * 3600 * 1000L;
	private final BridgeService bridge = BridgeService.mSelf;

	@Before
	public void setUp() {
		signInWithCameras("Living Room", HOME_CAM, "admin", "Garden", LITE_CAM, "888888");
		runUntil("the cameras online", () -> bridge.getCamera(HOME_CAM).getStatus() == 2 && bridge.getCamera(LITE_CAM).getStatus() == 2);
	}

	@After
	public void tearDown() {
		endApp();
	}

	/** Opens playback as the device list does, or as a push does with the time to play. */
	private static LuRulerPlaybackActivity open(String did, String datetime) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuRulerPlaybackActivity.class).putExtra("cameraid", did);
		if (datetime != null) {
			intent.putExtra("defaultPlaybackDatetime", datetime);
		}
		return Robolectric.buildActivity(LuRulerPlaybackActivity.class, intent).setup().get();
	}

	private static List<LuCloudTimeInfoModel> dayRecords(LuRulerPlaybackActivity play, long daysAgo) {
		return play.playbackCenter.videoInfoDictM.get(DateUtil.parseDateToStr(new Date(System.currentTimeMillis() - daysAgo * DAY), "yyyy-MM-dd"));
	}

	/** Midnight of the day, daysAgo days back, plus the given seconds, in epoch ms. */
	private static long at(long daysAgo, int second) {
		String day = DateUtil.parseDateToStr(new Date(System.currentTimeMillis() - daysAgo * DAY), "yyyy-MM-dd");
		return DateUtil.parseStrToDate(day, "yyyy-MM-dd").getTime() + second * 1000L;
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	/** Drags the ruler until its centre line stands at the second of the day and lets go. */
	private static void dragRulerTo(LuRulerPlaybackActivity play, int second) {
		View scroll = play.findViewById(R.id.horizontal_scrollview);
		RuleView ruler = play.findViewById(R.id.rulerview);
		LuRecordControlRulerView control = play.findViewById(R.id.record_rulerview);
		// the screen first moves the ruler to where it opens and plays from there: let it finish
		long quiet = System.currentTimeMillis() + 500;
		runUntil("the screen to settle", () -> System.currentTimeMillis() > quiet && !control.isScrolling);
		touch(scroll, MotionEvent.ACTION_DOWN);
		scroll.scrollTo(Math.round(second / 60f * ruler.hSpace), 0);
		touch(scroll, MotionEvent.ACTION_UP);
		runUntil("the ruler to stop", () -> !control.isScrolling);
	}

	private static void waitForPlaybackFrom(String did, long from) {
		runUntil("playback from the picked time", () -> {
			long t = ShadowNativeCaller.playbackTime(did);
			return t >= from && t < from + 5000;
		});
	}

	@Test
	public void dayRecordingsShowOnTheRulerAndAPickedTimePlays() {
		LuRulerPlaybackActivity play = open(HOME_CAM, null);
		runUntil("today's recordings", () -> dayRecords(play, 0) != null && dayRecords(play, 0).size() == 3);
		// the ruler stays in view while the day scrolls under it
		assertEquals(play.findViewById(R.id.record_rulerview).getWidth(), play.findViewById(R.id.rulerview).getWidth());
		// today opens at its latest recording, 01:00, and plays it
		waitForPlaybackFrom(HOME_CAM, at(0, 3600));

		dragRulerTo(play, 7 * 60);
		waitForPlaybackFrom(HOME_CAM, at(0, 7 * 60));
		runUntil("pictures", () -> play.mDispLayout.curDisplayView.playState == LuDisplayView.LuVideoPlayState_connected);
		runUntil("the recording's picture on screen", () -> showsCamera(play.mDispLayout.curDisplayView, HOME_CAM));
		assertEquals(View.GONE, play.findViewById(R.id.status_view).getVisibility());

		play.findViewById(R.id.btn_snap).performClick();
		play.findViewById(R.id.btn_record).performClick();
		long end = System.currentTimeMillis() + 800;
		runUntil("a little recording", () -> System.currentTimeMillis() > end);
		play.findViewById(R.id.btn_record).performClick();
		assertEquals(1, bridge.getPicCnt(HOME_CAM));
		assertEquals(1, bridge.getVideoCnt(HOME_CAM));

		// a day that comes in while the screen has a layout pending is placed once it is laid out
		play.findViewById(R.id.horizontal_scrollview).requestLayout();
		((LuRecordControlRulerView) play.findViewById(R.id.record_rulerview)).setRecordInfoArr(dayRecords(play, 0), 3600);
		waitForPlaybackFrom(HOME_CAM, at(0, 3600));
	}

	@Test
	public void gapShowsNoRecordingAndTheDayBeforeStartsAtItsFirstRecording() {
		LuRulerPlaybackActivity play = open(HOME_CAM, null);
		runUntil("today's recordings", () -> dayRecords(play, 0) != null && dayRecords(play, 0).size() == 3);
		dragRulerTo(play, 7 * 60);
		waitForPlaybackFrom(HOME_CAM, at(0, 7 * 60));

		dragRulerTo(play, 20 * 60);
		assertEquals(View.VISIBLE, play.findViewById(R.id.status_view).getVisibility());
		assertEquals(-1, ShadowNativeCaller.playbackTime(HOME_CAM));

		play.prevDayBtnAction(null);
		runUntil("yesterday's recordings", () -> dayRecords(play, 1) != null && dayRecords(play, 1).size() == 5);
		waitForPlaybackFrom(HOME_CAM, at(1, 8 * 3600));
	}

	@Test
	public void pushedTimeOnADayOfManyRecordingsPlaysThere() {
		String time = DateUtil.parseDateToStr(new Date(at(2, 2 * 3600 + 10 * 60 + 10)), "yyyy-MM-dd HH:mm:ss");
		LuRulerPlaybackActivity play = open(LITE_CAM, time);

		// 22 periods come in two replies (20 and 2) and are joined in time order
		runUntil("the day's recordings", () -> dayRecords(play, 2) != null && dayRecords(play, 2).size() == 22);
		List<LuCloudTimeInfoModel> day = dayRecords(play, 2);
		assertEquals(2 * 3600, day.get(0).startSecond);
		assertEquals(2 * 3600 + 21 * 60, day.get(21).startSecond);
		waitForPlaybackFrom(LITE_CAM, at(2, 2 * 3600 + 10 * 60 + 10));
	}

	@Test
	public void recordPeriodsBecomeSecondsOfTheDay() throws Exception {
		long base = at(0, 0) / 1000;
		LuCloudTimeInfoModel period = new LuCloudTimeInfoModel();
		period.init(new JSONObject("{\"start\":93005,\"end\":93105,\"type\":1}"), base);
		assertEquals(9 * 3600 + 30 * 60 + 5, period.startSecond);
		assertEquals(9 * 3600 + 31 * 60 + 5, period.endSecond);
		assertEquals(base + period.startSecond, period.startTimeStamp);
		assertEquals(DateUtil.parseDateToStr(new Date(at(0, period.startSecond)), "yyyy-MM-dd HH:mm:ss"), period.startTimeStr);

		// a period running past midnight ends with the day
		period.init(new JSONObject("{\"start\":235900,\"end\":100,\"type\":0}"), base);
		assertEquals(86399, period.endSecond);
	}

	private static void drag(TimeAxisView axis, float from, float to) {
		long t = SystemClock.uptimeMillis();
		axis.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
		axis.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, from + Math.signum(to - from) * 50, 50, 0));
		axis.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, 50, 0));
		axis.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 50, 0));
	}

	@Test
	public void timeAxisTellsTheTimeItWasDraggedTo() {
		TimeAxisView axis = new TimeAxisView(RuntimeEnvironment.getApplication());
		axis.layout(0, 0, 1000, 100);
		AtomicReference<String> told = new AtomicReference<>();
		axis.setOnTimeAxisViewListener((y, mo, d, h, mi, s) -> told.set(String.format("%02d:%02d:%02d", h, mi, s)));

		// far to the right: the centre stops at the start of the day
		drag(axis, 0, 20000);
		assertEquals("00:00:00", told.get());
		// 20 sections of 360 s on 1000 px: 100 px to the left is 12 minutes later
		drag(axis, 500, 400);
		assertEquals("00:12:00", told.get());
	}
}
