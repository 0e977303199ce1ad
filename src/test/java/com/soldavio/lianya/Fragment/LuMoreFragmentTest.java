/*
 * Drives the More tab of the main screen through its own views. Each test signs in through the
 * login screen, opens the tab, and checks three things: which activity each entry starts, what the
 * push switch sends to the cloud, and which alerts and share intents the feedback and debug-log
 * entries produce. nextStartedActivity hands out started intents one at a time, so each check
 * reads the intent of the tap just before it. tearDown ends the app after every test.
 */
package com.soldavio.lianya.Fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.Login.LuUserInfoActivity;
import com.soldavio.lianya.More.LuAppGeneralSettingActivity;
import com.soldavio.lianya.More.LuPrivacyActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.TabbarMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.alertText;
import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More tab and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class LuMoreFragmentTest {

	/**
	 * Built from the intent the login tap starts, so it opens signed in as the account added in
	 * setUp.
	 */
	private TabbarMainActivity main;
	/**
	 * Stays null if no LuMoreFragment is attached after the tab click, and every test then fails
	 * on its first use.
	 */
	private Fragment more;

	@Before
	public void setUp() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		LuLoginActivity login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_account)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		// Ticked before the login tap below, which starts the main screen that nextStartedActivity
		// then returns.
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_login).performClick();
		main = Robolectric.buildActivity(TabbarMainActivity.class, nextStartedActivity()).setup().get();
		main.findViewById(R.id.ll_tabbar_mine).performClick();
		// Idling lets the work posted by the tab click finish before the fragment manager is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof LuMoreFragment) {
				more = f;
			}
		}
	}

	@After
	public void tearDown() {
		endApp();
	}

	/** Taps an entry: 0 settings, 1 feedback, 2 privacy, 3 agreement, 4 about. */
	private void tapRow(int row) {
		shadowOf((ListView) more.getView().findViewById(R.id.listview)).performItemClick(row);
	}

	private void pressOk() {
		// Only the first showing dialog that holds the alert's detail text is confirmed; with none
		// showing, nothing is clicked and the test goes on.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.tv_detail) != null) {
				dialog.findViewById(R.id.btn_confirm).performClick();
				return;
			}
		}
	}

	private static File writeLog(String path) throws IOException {
		File log = new File(path);
		// The writer is closed before returning, so the file holds its one line when the app looks
		// for it; a missing folder fails here with IOException.
		try (FileWriter out = new FileWriter(log)) {
			out.write("crash\n");
		}
		return log;
	}

	@Test
	public void entriesOpenTheirScreensAndThePushSwitchReachesTheCloud() throws Exception {
		assertEquals("ann@example.com", ((TextView) more.getView().findViewById(R.id.tv_account)).getText().toString());
		// The account was added with no cameras, hence the zero count.
		assertEquals("0 cameras", ((TextView) more.getView().findViewById(R.id.tv_total_device)).getText().toString());
		more.getView().findViewById(R.id.ll_header).performClick();
		assertEquals(LuUserInfoActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		tapRow(2);
		Intent privacy = nextStartedActivity();
		assertEquals(LuPrivacyActivity.class.getName(), privacy.getComponent().getClassName());
		// getIntExtra would return its default 0 for a missing extra, so the privacy entry's lack
		// of a type is checked with hasExtra, while the agreement entry must carry type 1.
		assertFalse(privacy.hasExtra("type"));
		tapRow(3);
		assertEquals(1, nextStartedActivity().getIntExtra("type", 0));

		tapRow(0);
		LuAppGeneralSettingActivity settings = Robolectric.buildActivity(LuAppGeneralSettingActivity.class, nextStartedActivity()).setup().get();
		ListView list = settings.findViewById(R.id.listview);
		// populateItems makes the list build its row views so that getChildAt(1), the push switch
		// row, exists.
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.switcher_imageview).performClick();
		runUntil("push off", () -> shadowOf(list.getChildAt(1).findViewById(R.id.switcher_imageview).getBackground()).getCreatedFromResId() == R.mipmap.btn_disable);
		// the switch shows at once; the cloud gets it from the app's thread a little later
		runUntil("the cloud to turn push off", () -> {
			// Starts true, so if the check thread throws, the condition stays false and the wait
			// goes on until it succeeds or times out.
			boolean[] push = {true};
			// checkPushState runs on its own thread and the condition joins it, so each poll of
			// runUntil blocks until that call returns.
			Thread check = new Thread(() -> push[0] = BridgeService.mSelf.checkPushState());
			check.start();
			try {
				check.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return !push[0];
		});
	}

	@Test
	public void feedbackMailsTheCrashLogsAndLongPressSharesTheDebugLog() throws Exception {
		tapRow(1);
		// With no crash files yet, the entry only shows a toast and starts nothing.
		assertEquals(main.getString(R.string.mine_no_crash_file), ShadowToast.getTextOfLatestToast());
		// The name is appended straight to getLogPath's result; this single file is what the mail
		// below must carry.
		File crash = writeLog(LuUtil.getLogPath() + "crash1.log");
		tapRow(1);
		assertEquals(main.getString(R.string.mine_has_crash_file), alertText());
		pressOk();
		Intent chooser = nextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// One stream, for the one crash log written above.
		assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertEquals(main.getString(R.string.mine_did_send_crash), alertText());
		pressOk();
		// Confirming the second alert deletes the crash log that was sent.
		assertFalse(crash.exists());

		more.getView().findViewById(R.id.iv_header).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// Without a file at LuLog.logpath, the confirmed long press shows this alert instead of
		// sharing.
		assertTrue(alertText().startsWith("No debug log file"));
		writeLog(LuLog.logpath);
		more.getView().findViewById(R.id.iv_header).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
	}
}
