/*
 * Drives the remote-files screen end to end under Robolectric. Each test signs in with two
 * cameras, waits for both to report status 2, opens ruler playback at midnight of a chosen day,
 * presses its edit button to start the files screen, and waits for the file search to end. Taps on
 * list rows raise an action sheet whose first entry plays a file and whose second downloads it.
 * Results are read from ShadowNativeCaller's playback position, the bytes written to AudioTrack,
 * the lengths of downloaded files and the downloaded table of the local database. The last test
 * parses one file entry straight from JSON.
 */
package com.soldavio.lianya.Playback;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DisplayManager.LuConnectSubView;
import com.soldavio.lianya.DisplayManager.LuDisplayView;
import com.soldavio.lianya.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuUtil;
import stubs.camera.ShadowNativeCaller;

import static com.soldavio.lianya.HostSupport.alertText;
import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static com.soldavio.lianya.HostSupport.showsCamera;
import static com.soldavio.lianya.HostSupport.signInWithCameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static stubs.camera.ShadowNativeCaller.HOME_CAM;
import static stubs.camera.ShadowNativeCaller.LITE_CAM;

/** The camera's SD-card files of a day, played or downloaded into the album. */
@RunWith(RobolectricTestRunner.class)
public class LuRemoteFilesActivityTest {

	/**
	 * Read from BridgeService.mSelf when the test instance is built, which is before setUp runs;
	 * setUp then polls both cameras through this reference.
	 */
	private final BridgeService bridge = BridgeService.mSelf;

	@Before
	public void setUp() {
		// Arguments come in name, id, password order for each camera; both ids are ones the tests
		// below open.
		signInWithCameras("Living Room", HOME_CAM, "admin", "Garden", LITE_CAM, "888888");
		// Opening playback needs both cameras connected, so every test first waits until each
		// camera record reports status 2.
		runUntil("the cameras online", () -> bridge.getCamera(HOME_CAM).getStatus() == 2 && bridge.getCamera(LITE_CAM).getStatus() == 2);
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, including a failed one, so each test starts from a
		// fresh sign-in.
		endApp();
	}

	/** The file list of the day shown in playback, opened by playback's list button. */
	private static LuRemoteFilesActivity openFiles(String did, int daysAgo) {
		// The 1000L makes the last multiplication long, so the offset is computed without int
		// overflow; for daysAgo 2 this is now minus 172,800,000 ms, formatted as yyyy-MM-dd.
		String date = DateUtil.parseDateToStr(new Date(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L), "yyyy-MM-dd");
		// Playback opens at 00:00:00 of that day, so the list button lists that day's files.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuRulerPlaybackActivity.class).putExtra("cameraid", did)
				.putExtra("defaultPlaybackDatetime", date + " 00:00:00");
		LuRulerPlaybackActivity playback = Robolectric.buildActivity(LuRulerPlaybackActivity.class, intent).setup().get();
		playback.findViewById(R.id.edit_button).performClick();
		// nextStartedActivity returns the intent the edit button started, and that intent is built
		// here into a real activity.
		LuRemoteFilesActivity files = Robolectric.buildActivity(LuRemoteFilesActivity.class, nextStartedActivity()).setup().get();
		// The list is complete only once fileCenter stops searching; reading row counts earlier
		// could see a partial day.
		runUntil("the day's files", () -> !files.fileCenter.isSearching);
		return files;
	}

	/** Taps a file and picks an action of the sheet that comes up. */
	private static void choose(LuRemoteFilesActivity files, int row, int action) {
		// Tapping through the ListView shadow runs the row's click handler, which brings up the
		// action sheet dialog.
		shadowOf((ListView) files.findViewById(R.id.listview)).performItemClick(row);
		RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.rv_list);
		// The sheet's rows are added after layout, so the wait for all three must come before one
		// of them is clicked.
		runUntil("the actions", () -> sheet.getChildCount() == 3);
		sheet.getChildAt(action).performClick();
	}

	private static long inDay(String did) {
		// A negative position means nothing is playing, and it is returned as -1 so the caller's
		// range checks fail.
		long t = ShadowNativeCaller.playbackTime(did);
		// Epoch milliseconds modulo 86,400,000 give the offset into the day; for example,
		// 86,400,000 times N plus 3,600,000 gives 3,600,000, one hour in.
		return t < 0 ? -1 : t % (24 * 3600 * 1000L);
	}

	@Test
	public void fileOfTheDayPlaysPausesAndSeeks() {
		LuRemoteFilesActivity files = openFiles(HOME_CAM, 0);
		// Today's list for HOME_CAM holds exactly three files.
		assertEquals(3, ((ListView) files.findViewById(R.id.listview)).getCount());

		AtomicInteger played = new AtomicInteger();
		// Adds up every byte handed to an AudioTrack, so the sound check below can wait for a full
		// second of audio.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		// Row 2 is the third file, and action 0 plays it.
		choose(files, 2, 0);
		LuPrivateFilePlaybackActivity player = Robolectric.buildActivity(LuPrivateFilePlaybackActivity.class, nextStartedActivity()).setup().get();
		// The connected state is awaited first, so the picture check below runs against live
		// frames.
		runUntil("pictures", () -> player.mDispView.playState == LuDisplayView.LuVideoPlayState_connected);
		runUntil("the file's picture on screen", () -> showsCamera(player.mDispView, HOME_CAM));
		// The connect overlay is the first child of the display view's third child.
		LuConnectSubView window = (LuConnectSubView) ((ViewGroup) player.mDispView.getChildAt(2)).getChildAt(0);
		assertFalse("a file's window offers no camera to add", window.enableAddChannel);
		// the file's sound plays whole: 8000 samples of 2 bytes a second
		runUntil("its sound", () -> played.get() >= 16000);
		TextView time = player.findViewById(R.id.tv_time);
		// The pattern accepts 00:01 through 00:09 against a length of 15:00, so the clock must
		// have moved at least one second and stays within the first ten.
		runUntil("the time going on", () -> time.getText().toString().matches("00:0[1-9]/15:00"));

		// btn_play pauses the running file here.
		player.findViewById(R.id.btn_play).performClick();
		long paused = ShadowNativeCaller.playbackTime(HOME_CAM);
		long end = System.currentTimeMillis() + 600;
		runUntil("a while", () -> System.currentTimeMillis() > end);
		// Over the 600 ms wait, the position may drift by at most 200 ms after the pause.
		assertTrue(ShadowNativeCaller.playbackTime(HOME_CAM) - paused <= 200);

		SeekBar seek = player.findViewById(R.id.playback_seekbar);
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, 1, 0));
		// A down and an up at half the bar's width, 50 ms apart, seek to the middle; the progress
		// read next is the target.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, seek.getWidth() / 2f, 1, 0));
		long at = seek.getProgress();
		// the file starts at 01:00:00; its player counts milliseconds into the file
		runUntil("playback from the picked place", () -> inDay(HOME_CAM) >= 3600 * 1000L + at && inDay(HOME_CAM) < 3600 * 1000L + at + 5000);
	}

	@Test
	public void downloadsReportProgressOneAfterTheOtherAndLandInTheAlbum() {
		LuRemoteFilesActivity files = openFiles(HOME_CAM, 0);
		// Rows 0 and 1 are queued for download in that order, so the second file waits while the
		// first runs.
		choose(files, 0, 1);
		choose(files, 1, 1);
		LuRemoteFileModel first = files.fileCenter.filesArrM.get(0);
		LuRemoteFileModel second = files.fileCenter.filesArrM.get(1);
		assertEquals(LuRemoteFileCenter.LuDownloadState_wait, second.downloadState);

		// Progress strictly between 0 and 100 means the first download is midway when back is
		// pressed.
		runUntil("progress of the first", () -> first.downloadProgress > 0 && first.downloadProgress < 100);
		// Back during a download raises a warning alert instead of closing the screen.
		files.onBackPressed();
		assertEquals(files.getString(R.string.lianya_download_exit_when_downloading), alertText());
		assertTrue(!files.isFinishing());
		// The alert is dismissed so the downloads carry on.
		ShadowDialog.getLatestDialog().dismiss();

		// Only the second file's success is waited on; the size checks below also hold the first
		// file to its full length.
		runUntil("both downloaded", () -> second.downloadState == LuRemoteFileCenter.LuDownloadState_succeed);
		// Each local file must be exactly as long as the size the camera listed.
		assertEquals(first.fileSize, new File(first.localPath).length());
		assertEquals(second.fileSize, new File(second.localPath).length());
		// the album's record of each download is written once its file is complete
		runUntil("both in the album", () -> {
			// A new helper is opened on every poll, and both the cursor and the helper are closed
			// before the count is returned, so no handle stays open between polls.
			DatabaseUtil db = new DatabaseUtil(files);
			db.open();
			Cursor downloaded = db.queryAllDownloaded(HOME_CAM);
			int count = downloaded.getCount();
			downloaded.close();
			db.close();
			return count == 2;
		});
	}

	@Test
	public void dayWithMoreFilesThanAPageComesInPages() {
		// LITE_CAM two days back has 22 files, and every one of them must appear in the list.
		LuRemoteFilesActivity files = openFiles(LITE_CAM, 2);
		assertEquals(22, ((ListView) files.findViewById(R.id.listview)).getCount());
		// The first and last names show the results joined in time order, from 02:00:00 up to
		// 02:21:00.
		assertEquals("020000-020030.mp4", files.fileCenter.filesArrM.get(0).fileName);
		assertEquals("022100-022130.mp4", files.fileCenter.filesArrM.get(21).fileName);
	}

	@Test
	public void fileNamesGiveTimesPathsAndDuration() throws JSONException {
		LuRemoteFileModel file = new LuRemoteFileModel(RuntimeEnvironment.getApplication());
		// Takes a file entry with name n and size sl, plus the day, the card's record folder and
		// the camera id.
		file.initWithDict(new JSONObject("{\"n\":\"235950-000010.mp4\",\"sl\":2048}"), "2024-05-01", "/mnt/sdcard/record", HOME_CAM);
		// The device path files the name under a yyyyMM folder, then a dd folder, inside the
		// record folder.
		assertEquals("/mnt/sdcard/record/202405/01/235950-000010.mp4", file.devPath);
		// Locally the day, without separators, is put in front of the name.
		assertEquals(LuUtil.getDownloadPath() + "/20240501-235950-000010.mp4", file.localPath);
		assertEquals("2024-05-01 23:59:50", file.createTime);
		// The name crosses midnight, from 23:59:50 to 00:00:10, yet the duration is 20 seconds,
		// not a negative span.
		assertEquals(20, file.iDuration);
		assertEquals("00:20", file.duration);
		// The file id joins camera id, size and name with underscores.
		assertEquals(HOME_CAM + "_2048_235950-000010.mp4", file.fileID);

		try {
			// A name containing parent-folder segments must raise JSONException; fail runs only if
			// initWithDict returns normally.
			file.initWithDict(new JSONObject("{\"n\":\"000000-000010/../../x.mp4\",\"sl\":1}"), "2024-05-01", "/mnt/sdcard/record", HOME_CAM);
			fail("a name leaving the download folder is refused");
		} catch (JSONException expected) {
		}
	}
}
