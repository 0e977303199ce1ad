/*
 * Exercises the account screen reached from the More tab's header after a real sign-in. setUp
 * signs ann in, switches to the More tab, presses the header and builds LuUserInfoActivity from
 * that intent. Tests open sub-screens by tapping rows of its list: change password, delete
 * account, and the server row. Because Robolectric does not pass results between activities built
 * separately, returnToMain hands the account screen's result to the main screen by hand. The tests
 * then check that this signs the user out, and sign in again on the login screen that is still
 * alive.
 */
package com.soldavio.lianya.Login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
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

import java.time.Duration;

import object.p2pipcam.customComponent.LuCustomTextEditView;
import object.p2pipcam.utils.LuDefaultSetting;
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

/** The account screen (More tab header), its password change, account deletion and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class LuUserInfoActivityTest {

	private LuLoginActivity login;
	private TabbarMainActivity main;
	private Intent infoIntent;
	private LuUserInfoActivity info;

	@Before
	public void setUp() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		login.findViewById(R.id.btn_check_privacy).performClick();
		main = signIn("secret1");
		main.findViewById(R.id.ll_tabbar_mine).performClick();
		// Runs the work the tab switch posted, so the header exists and is wired before it is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.ll_header).performClick();
		infoIntent = nextStartedActivity();
		info = open(LuUserInfoActivity.class, infoIntent);
	}

	@After
	public void tearDown() {
		endApp();
	}

	private TabbarMainActivity signIn(String password) {
		((TextView) login.findViewById(R.id.et_account)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		return open(TabbarMainActivity.class, nextStartedActivity());
	}

	/**
	 * Fails at once if the intent aims at a different activity, then builds and sets up the
	 * expected one.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps a row of the account list: 2 change password, 3 server, 4 delete account. */
	private void tapRow(int row) {
		ListView list = info.findViewById(R.id.listview);
		shadowOf(list).performItemClick(row);
	}

	/**
	 * Presses OK on the first dialog that is showing and has a tv_detail view. If there is none,
	 * it does nothing.
	 */
	private void pressOk() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.tv_detail) != null) {
				dialog.findViewById(R.id.btn_confirm).performClick();
				return;
			}
		}
	}

	/**
	 * Each call taps row 2 again and builds a new change-password screen, so several attempts in
	 * one test never share fields.
	 */
	private LuModifyLoginPwdActivity changePassword(String old, String pwd, String confirm) {
		tapRow(2);
		LuModifyLoginPwdActivity modify = open(LuModifyLoginPwdActivity.class, nextStartedActivity());
		((LuCustomTextEditView) modify.findViewById(R.id.oldpwd_editview)).setText(old);
		((LuCustomTextEditView) modify.findViewById(R.id.newpwd_editview)).setText(pwd);
		((LuCustomTextEditView) modify.findViewById(R.id.confirmpwd_editview)).setText(confirm);
		modify.findViewById(R.id.confirm_button).performClick();
		return modify;
	}

	/** The account screen's result goes back to the More tab, which signs out. */
	private void returnToMain() {
		assertTrue(info.isFinishing());
		// Passes the account screen's result code and data to the main screen, which is what makes
		// it finish and sign out.
		shadowOf(main).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertTrue(main.isFinishing());
		assertFalse(BridgeService.mSelf.getUserStatus());
	}

	@Test
	public void changedPasswordSignsInAfterSignOut() {
		ListView list = info.findViewById(R.id.listview);
		// Fills the list's children so rows can be read by index. Row 1's detail shows the
		// signed-in account.
		shadowOf(list).populateItems();
		assertEquals("ann@example.com", ((TextView) list.getChildAt(1).findViewById(R.id.detail_textview)).getText().toString());

		LuModifyLoginPwdActivity modify = changePassword("secret1", "secret22", "secret22");
		// The change goes through the cloud, so the test waits for the screen to finish. The
		// success toast reuses the recover string.
		runUntil("the change", modify::isFinishing);
		assertEquals(modify.getString(R.string.lianya_login_recover_by_mobile_ok), ShadowToast.getTextOfLatestToast());

		list.getChildAt(7).findViewById(R.id.confirm_button).performClick();
		pressOk();
		returnToMain();
		assertEquals(0, LuDefaultSetting.getLoginState(login));
		// signIn asserts that the main screen starts, which proves the new password works.
		signIn("secret22");
	}

	@Test
	public void wrongOldShortOrUnconfirmedPasswordIsRefused() {
		// A short password and a mismatched confirmation are refused on the screen with toasts. A
		// wrong old password needs the cloud's answer, so the test waits for that exact toast
		// text, and the screen stays open.
		LuModifyLoginPwdActivity modify = changePassword("secret1", "abc", "abc");
		assertEquals(modify.getString(R.string.lianya_login_invalid_pwd), ShadowToast.getTextOfLatestToast());
		modify = changePassword("secret1", "secret22", "secret33");
		assertEquals(modify.getString(R.string.lianya_setting_pwd_not_match), ShadowToast.getTextOfLatestToast());
		LuModifyLoginPwdActivity wrongOld = changePassword("wrong1", "secret22", "secret22");
		runUntil("the answer", () -> "旧密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(wrongOld.isFinishing());
	}

	@Test
	public void deletedAccountIsGoneAfterItsPasswordIsGiven() {
		tapRow(4);
		Intent deleteIntent = nextStartedActivity();
		LuDeleteAccountActivity delete = open(LuDeleteAccountActivity.class, deleteIntent);
		((TextView) delete.findViewById(R.id.pwd_textview)).setText("wrong1");
		delete.findViewById(R.id.btn_delete).performClick();
		runUntil("the refusal", () -> delete.getString(R.string.delete_account_failed_invalid_pwd).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		((TextView) delete.findViewById(R.id.pwd_textview)).setText("secret1");
		delete.findViewById(R.id.btn_delete).performClick();
		assertEquals(delete.getString(R.string.delete_account_succeed), alertText());
		pressOk();
		assertTrue(delete.isFinishing());
		// Passes only the result code back to the account screen. No result data is needed.
		shadowOf(info).receiveResult(deleteIntent, shadowOf(delete).getResultCode(), null);
		returnToMain();

		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.bt_login).performClick();
		// The deleted account no longer exists, so signing in is refused as unregistered.
		assertEquals(login.getString(R.string.login_account_not_register), alertText());
	}

	@Test
	public void fifteenQuickTapsOnTheServerRowSwitchToTheTestServer() {
		// Fourteen taps, then a 600 ms pause, then fourteen more taps show no new dialog, so the
		// pause restarted the count. If it had not, the fifteenth tap before the pause would
		// already have shown one. The next tap is the fifteenth of the new run, and confirming its
		// dialog turns on the test server.
		for (int i = 0; i < 14; i++) {
			tapRow(3);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		int dialogs = ShadowDialog.getShownDialogs().size();
		for (int i = 0; i < 14; i++) {
			tapRow(3);
		}
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		tapRow(3);
		pressOk();
		assertTrue(LuDefaultSetting.isForceTestServer(info));
	}
}
