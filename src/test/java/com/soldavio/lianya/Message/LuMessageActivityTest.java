/*
 * Checks LuMessageActivity against the alarm messages CloudServer holds for a camera. setUp signs
 * ann in through the login screen. Each test binds a camera through the bridge, adds messages if
 * it needs them, and opens the message screen with the camera id, waiting until the list has the
 * expected number of rows. Rows are read both as AlarmLogBean items from the adapter and as
 * laid-out views. Tests cover opening and deleting one alarm, a doorbell call's pictures and
 * sound, paged loading, and the date filter with deletion.
 */
package com.soldavio.lianya.Message;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LocalAlbum.LuLinearLayoutButton;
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

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.utils.LuDefaultSetting;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A camera's alarm messages, as the cloud holds them. */
@RunWith(RobolectricTestRunner.class)
public class LuMessageActivityTest {
	/**
	 * Device ids known to the camera and cloud stubs. A newly bound camera has four messages, as
	 * the tests below expect.
	 */
	private static final String HOME = "IPCKF101HOMECAMA";
	private static final String DOOR = "IPCKF102DOORBELL";

	private ListView list;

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
		nextStartedActivity();
	}

	@After
	public void tearDown() {
		endApp();
	}

	/** Binds the camera to the account and waits until it is online. */
	private static void bind(String did) {
		BridgeService.mSelf.addCamera(did, did, "admin", "admin");
		// Status 2 is the online state the runUntil label names.
		runUntil(did + " online", () -> BridgeService.mSelf.getCamera(did).getStatus() == 2);
	}

	/** Opens the camera's messages the way the device list's message button does, once the list has count rows. */
	private ActivityController<LuMessageActivity> open(String did, int count) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuMessageActivity.class).putExtra("cameraid", did);
		ActivityController<LuMessageActivity> messages = Robolectric.buildActivity(LuMessageActivity.class, intent).setup();
		list = messages.get().findViewById(R.id.listView1);
		// Messages load asynchronously, so the test waits until the adapter holds exactly count
		// rows.
		runUntil(count + " messages", () -> list.getAdapter().getCount() == count);
		return messages;
	}

	private AlarmLogBean row(int position) {
		return (AlarmLogBean) list.getAdapter().getItem(position);
	}

	private View rowView(int position) {
		// Lays the list out 4000 px tall so its child views exist. While it is at the top, child
		// index equals adapter position.
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position);
	}

	@Test
	public void listsTheCamerasAlarmsAndOpensOne() {
		bind(HOME);
		ActivityController<LuMessageActivity> messages = open(HOME, 4);
		assertEquals(AlarmLogBean.LuDeviceAlarmType_doorbell, row(1).type);
		// Rows are newest first: row 0's date string sorts after row 1's.
		assertTrue(row(0).datetimeStr.compareTo(row(1).datetimeStr) > 0);

		rowView(2).findViewById(R.id.preview_imageview).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(AlarmLogDetailsActivity.class.getName(), intent.getComponent().getClassName());
		AlarmLogDetailsActivity details = Robolectric.buildActivity(AlarmLogDetailsActivity.class, intent).setup().get();
		AlarmLogBean shown = row(2);
		// The details screen fetches the alarm picture from the camera. Done means the file exists
		// and the loading view is gone.
		runUntil("the alarm picture from the camera", () -> new File(shown.picLocalPath).exists()
				&& details.findViewById(R.id.rl_loading).getVisibility() == View.GONE);

		details.findViewById(R.id.delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// Pausing and resuming the list screen makes it reload from the cloud, which drops the
		// deleted message.
		messages.pause().resume();
		runUntil("the deleted message to leave", () -> list.getAdapter().getCount() == 3);
		for (int i = 0; i < 3; i++) {
			assertNotEquals(shown.msgid, row(i).msgid);
		}
	}

	@Test
	public void doorbellMessageShowsTheCallsPicturesAndSound() {
		bind(DOOR);
		open(DOOR, 4);
		// Clicks adapter position 1, the doorbell alarm, with a null view and id 1, which opens
		// the call-history dialog.
		list.performItemClick(null, 1, 1);
		runUntil("the call history", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.play_btn) != null);

		AlarmLogBean call = row(1);
		assertEquals(2, call.doorbellImagePathArr.size());
		assertNotNull(BitmapFactory.decodeFile(call.doorbellImagePathArr.get(1)));
		// The call's audio file must be exactly 2 * 25 * 160 = 8000 bytes.
		assertEquals(2 * 25 * 160, new File(call.doorbellAudioPath).length());
		LuLinearLayoutButton play = ShadowDialog.getLatestDialog().findViewById(R.id.play_btn);
		play.performClick();
		// The play button stays selected while the sound plays and is deselected when playback
		// reaches its end.
		assertTrue(play.isSelected());
		runUntil("the call's sound to play to its end", () -> !play.isSelected());
	}

	@Test
	public void olderMessagesComeInPagesOfAHundred() {
		// Adds 150 messages one minute apart, the first 150 minutes ago. The oldest is at start,
		// the newest at start + 149 * 60.
		long start = System.currentTimeMillis() / 1000 - 150 * 60;
		for (int i = 0; i < 150; i++) {
			CloudServer.addMessage(HOME, "md", start + i * 60);
		}
		bind(HOME);
		// Only the first page of 100 arrives at first. Loading more brings the remaining 50.
		ActivityController<LuMessageActivity> messages = open(HOME, 100);
		((RefreshLayout) messages.get().findViewById(R.id.refreshLayout)).autoLoadMore();
		runUntil("the older messages", () -> list.getAdapter().getCount() == 150);
		// With newest first, the last row (149) is the oldest message, whose time in seconds
		// equals start.
		assertEquals(start, row(149).datetime.getTime() / 1000);
	}

	@Test
	public void dateFilterAndDeletedMessagesStayGone() {
		bind(HOME);
		// A message three days old joins the four defaults. Being the oldest, it sits at row 4.
		CloudServer.addMessage(HOME, "md", System.currentTimeMillis() / 1000 - 3 * 86400);
		ActivityController<LuMessageActivity> messages = open(HOME, 5);
		AlarmLogBean oldest = row(4);

		messages.get().findViewById(R.id.filter_date_layout).performClick();
		ListView dates = ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
		// The last entry in the date list selects the day that holds only that old message.
		dates.performItemClick(null, dates.getCount() - 1, 0);
		runUntil("the day's messages", () -> list.getAdapter().getCount() == 1);
		assertEquals(oldest.msgid, row(0).msgid);

		messages.get().findViewById(R.id.edit_button).performClick();
		// In edit mode, ticking row 0 and deleting it with confirmation empties that day.
		// cancel_button then leaves edit mode.
		rowView(0).findViewById(R.id.iv_check).performClick();
		messages.get().findViewById(R.id.delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		runUntil("no message that day", () -> list.getAdapter().getCount() == 0);
		messages.get().findViewById(R.id.cancel_button).performClick();

		messages.get().findViewById(R.id.filter_date_layout).performClick();
		dates = ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
		// The first date entry brings back the other four messages, and the deleted one stays
		// gone.
		dates.performItemClick(null, 0, 0);
		runUntil("the other messages", () -> list.getAdapter().getCount() == 4);
	}
}
