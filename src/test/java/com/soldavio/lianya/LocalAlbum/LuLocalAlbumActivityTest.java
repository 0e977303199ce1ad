/*
 * Checks the album screen over files saved on disk and registered with BridgeService. Each test
 * signs in through the login screen, adds one camera and saves small bitmaps into the picture,
 * video or download folders. It then opens LuLocalAlbumActivity the way the device list does. The
 * helpers read the current album fragment's file list and grid, tap items, and delete through the
 * confirm dialog, idling the main looper after each step so the page's updates land before the
 * next check.
 */
package com.soldavio.lianya.LocalAlbum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A camera's local album, over the pictures and videos the app saved in its folders. */
@RunWith(RobolectricTestRunner.class)
public class LuLocalAlbumActivityTest {
	/**
	 * The camera that saved files are filed under, unless a test names another.
	 */
	private static final String DID = "IPCKF101HOMECAMA";

	@Before
	public void setUp() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		LuLoginActivity login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_account)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_login).performClick();
		// Consumes the main screen's start intent so that later nextStartedActivity calls see only
		// what the album starts.
		nextStartedActivity();
		BridgeService.mSelf.addCamera("Home", DID, "admin", "admin");
	}

	@After
	public void tearDown() {
		endApp();
	}

	/** Saves a file into an album folder and registers it, as a snapshot, recording or download does. */
	private String save(String did, String folder, String name, String type, String time) {
		// The folder path and the name are joined with no separator added.
		String path = folder + name;
		// Every kind, videos included, is written as a 64 by 48 bitmap; these tests check only
		// that files exist and where they are listed.
		LuFileManager.saveBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), path);
		// Registers the file with the camera, its kind (picture, video or download) and its time.
		BridgeService.mSelf.createVideoOrPic(did, type, path, time);
		return path;
	}

	/** Opens the album the way the device list's album buttons do. */
	private ActivityController<LuLocalAlbumActivity> open(boolean sdFiles) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuLocalAlbumActivity.class).putExtra("devid", DID);
		if (sdFiles) {
			// The SD flag is put only when asked for; without it the album opens on the picture
			// page.
			intent.putExtra("isSDFiles", true);
		}
		ActivityController<LuLocalAlbumActivity> album = Robolectric.buildActivity(LuLocalAlbumActivity.class, intent).setup();
		// Idled so the album's loading and fragment setup finish before any check reads the list.
		shadowOf(Looper.getMainLooper()).idle();
		return album;
	}

	private static List<String> shown(LuLocalAlbumActivity album) {
		List<String> paths = new ArrayList<>();
		// Paths come in the order the current page holds them, which is the order the assertions
		// compare.
		for (LuLocalFileModel file : album.getCurrentAlbumFragment().getFiles()) {
			paths.add(file.filePath);
		}
		return paths;
	}

	private static int position(GridView grid, String path) {
		for (int i = 0; i < grid.getCount(); i++) {
			Object item = grid.getItemAtPosition(i);
			// Items that are not LuLocalFileModel are skipped, so the returned index is the path's
			// adapter position even with other entries in the grid.
			if (item instanceof LuLocalFileModel && ((LuLocalFileModel) item).filePath.equals(path)) {
				return i;
			}
		}
		// Fails the test at once when the file is absent, rather than tapping a wrong position.
		throw new AssertionError(path + " is not in the grid");
	}

	private static void tapFile(LuLocalAlbumActivity album, String path) {
		GridView grid = (GridView) album.getCurrentAlbumFragment().getView();
		int i = position(grid, path);
		// No view is passed, and the id is the position itself.
		grid.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the file's select mark shows on screen. */
	private static Object mark(LuLocalAlbumActivity album, String path) {
		GridView grid = (GridView) album.getCurrentAlbumFragment().getView();
		// Child indexes count from the first visible row: position 5 with first visible position 3
		// is child 2, and a row scrolled out of view gives null here.
		View row = grid.getChildAt(position(grid, path) - grid.getFirstVisiblePosition());
		// getCurrent picks the drawable's current state, and its constant state is compared by
		// identity, so two rows showing the same mark are expected to return the same object.
		return ((ImageView) row.findViewById(R.id.select_imageview)).getDrawable().getCurrent().getConstantState();
	}

	private static void deleteSelected(LuLocalAlbumActivity album) {
		album.findViewById(R.id.delete_btn).performClick();
		// Confirms the dialog that the delete button raises; the idle then lets the removal reach
		// the list.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsPicturesAndVideosAndSharesAndDeletesOne() {
		String older = save(DID, LuUtil.getPicturePath(), DID + "_20240501_100000.000.jpg", "picture", "2024-05-01 10:00:00");
		String newer = save(DID, LuUtil.getPicturePath(), DID + "_20240502_100000.000.jpg", "picture", "2024-05-02 10:00:00");
		String video = save(DID, LuUtil.getVideoPath(), DID + "_20240502_110000.000.mp4", "video", "2024-05-02 11:00:00");
		LuLocalAlbumActivity album = open(false).get();

		// The later-timed picture comes first, and the video is not on the picture page.
		assertEquals(Arrays.asList(newer, older), shown(album));
		album.findViewById(R.id.segment_video_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(video), shown(album));

		album.findViewById(R.id.segment_picture_btn).performClick();
		// Edit mode makes a tap select the file rather than open the preview.
		album.findViewById(R.id.tv_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tapFile(album, newer);
		// The tapped file's mark differs from the untouched one's, which shows it selected.
		assertNotSame(mark(album, older), mark(album, newer));
		album.findViewById(R.id.share_btn).performClick();
		// The started intent is a chooser; the ACTION_SEND intent it wraps is read from
		// EXTRA_INTENT.
		Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The stream is the URI that LuUtil builds for the selected path.
		assertEquals(LuUtil.getFileUriForPath(album, newer), share.getParcelableExtra(Intent.EXTRA_STREAM));
		deleteSelected(album);

		assertFalse(new File(newer).exists());
		assertEquals(Arrays.asList(older), shown(album));
	}

	@Test
	public void eachPageListsOnlyThisCameraAndItsKind() {
		String mine = save(DID, LuUtil.getPicturePath(), DID + "_20240501_100000.000.jpg", "picture", "2024-05-01 10:00:00");
		BridgeService.mSelf.addCamera("Door", "IPCKF102DOORBELL", "admin", "admin");
		save("IPCKF102DOORBELL", LuUtil.getPicturePath(), "IPCKF102DOORBELL_20240501_100000.000.jpg", "picture", "2024-05-01 10:00:00");
		String download = save(DID, LuUtil.getDownloadPath(), "20240501-100000-100100.jpg", "download", "2024-05-01 10:00:00");

		LuLocalAlbumActivity album = open(false).get();
		// The other camera's picture and this camera's download both stay off the picture page.
		assertEquals(Arrays.asList(mine), shown(album));

		// The SD-card album opens on the downloads; deleting there removes the download row too.
		LuLocalAlbumActivity sd = open(true).get();
		assertEquals(Arrays.asList(download), shown(sd));
		// Selects every file on the page before deleting.
		sd.findViewById(R.id.tv_all).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deleteSelected(sd);
		assertFalse(new File(download).exists());
		assertTrue(shown(sd).isEmpty());
		// Deleting the download leaves this camera's picture count at 1.
		assertEquals(1, BridgeService.mSelf.getPicCnt(DID));

		// With nothing selected, delete asks nothing.
		android.app.Dialog last = ShadowDialog.getLatestDialog();
		album.findViewById(R.id.tv_edit).performClick();
		album.findViewById(R.id.delete_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the earlier one, so no confirmation was raised.
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void previewOpensAtTheTappedPictureAndItsDeleteLeavesTheAlbum() {
		String older = save(DID, LuUtil.getPicturePath(), DID + "_20240501_100000.000.jpg", "picture", "2024-05-01 10:00:00");
		save(DID, LuUtil.getPicturePath(), DID + "_20240502_100000.000.jpg", "picture", "2024-05-02 10:00:00");
		ActivityController<LuLocalAlbumActivity> album = open(false);

		tapFile(album.get(), older);
		Intent intent = nextStartedActivity();
		assertEquals(LuLocalImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
		// Index 1, because the later picture holds position 0 and the tapped older one holds
		// position 1.
		assertEquals(1, intent.getIntExtra("index", -1));
		LuLocalImagePreviewActivity preview = Robolectric.buildActivity(LuLocalImagePreviewActivity.class, intent).setup().get();
		preview.findViewById(R.id.delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(older).exists());
		// The count is read after the album comes back through restart and resume, and only the
		// one remaining picture is left.
		album.pause().stop().restart().start().resume();
		assertEquals(1, album.get().getCurrentAlbumFragment().getFileCount());
	}
}
