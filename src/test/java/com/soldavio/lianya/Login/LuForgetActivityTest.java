package com.soldavio.lianya.Login;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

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

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.TimeButton;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.alertText;
import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A forgotten password is reset with a verification code. */
@RunWith(RobolectricTestRunner.class)
public class LuForgetActivityTest {

	/**
	 * Kept for the whole test so the final sign-in can run on it after the forget screen has
	 * finished.
	 */
	private LuLoginActivity login;
	private LuForgetActivity forget;
	/**
	 * The send-code button; it turns disabled once a countdown starts.
	 */
	private TimeButton send;

	@Before
	public void setUp() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		// The region is stored before the login screen is built, so the screen starts with it
		// already set.
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		login.findViewById(R.id.btn_check_privacy).performClick();
		((TextView) login.findViewById(R.id.et_account)).setText("ann@example.com");
		// Robolectric only records the intent this click starts, so the next lines check its
		// target and build the forget screen from it.
		login.findViewById(R.id.bt_forget).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(LuForgetActivity.class.getName(), intent.getComponent().getClassName());
		forget = Robolectric.buildActivity(LuForgetActivity.class, intent).setup().get();
		send = forget.findViewById(R.id.forget_send);
	}

	@After
	public void tearDown() {
		endApp();
	}

	private void type(int id, String text) {
		((TextView) forget.findViewById(id)).setText(text);
	}

	/**
	 * Takes the alert text before pressing anything, then presses OK on the first dialog that is
	 * showing and has a tv_detail view; if no such dialog exists, nothing is pressed but the text
	 * is still returned.
	 */
	private String answerAlert() {
		String text = alertText();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.tv_detail) != null) {
				dialog.findViewById(R.id.btn_confirm).performClick();
				break;
			}
		}
		return text;
	}

	@Test
	public void resetPasswordThenSignsIn() {
		// The account typed on the login screen arrives already filled in on the forget screen.
		assertEquals("ann@example.com", ((TextView) forget.findViewById(R.id.et_account)).getText().toString());
		send.performClick();
		// The button turns disabled only when its countdown starts, so once it is disabled the
		// code can be read from the cloud.
		runUntil("the code", () -> !send.isEnabled());
		type(R.id.et_verify_code, CloudServer.lastCode("ann@example.com"));
		type(R.id.et_password, "newpass1");
		forget.findViewById(R.id.btn_confirm).performClick();
		assertEquals(forget.getString(R.string.lianya_login_recover_by_mobile_ok), answerAlert());
		// Pressing OK on the success alert is what finishes the forget screen.
		assertTrue(forget.isFinishing());

		((TextView) login.findViewById(R.id.et_password)).setText("newpass1");
		login.findViewById(R.id.bt_login).performClick();
		assertEquals(TabbarMainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void badAccountMissingCodeShortPasswordAndWrongCodeAreRefused() {
		type(R.id.et_account, "ann@");
		send.performClick();
		// "ann@" fails the email check on the screen itself, which shows a toast and not an alert.
		assertEquals(forget.getString(R.string.lianya_login_error_email_invalid), ShadowToast.getTextOfLatestToast());
		type(R.id.et_account, "nobody@example.com");
		send.performClick();
		assertEquals(forget.getString(R.string.login_account_not_register), answerAlert());
		assertNull(CloudServer.lastCode("nobody@example.com"));

		type(R.id.et_account, "ann@example.com");
		// With no code typed, the code error comes first, even though the password is still empty.
		forget.findViewById(R.id.btn_confirm).performClick();
		assertEquals(forget.getString(R.string.lianya_login_identify_error), ShadowToast.getTextOfLatestToast());
		type(R.id.et_verify_code, "000000");
		forget.findViewById(R.id.btn_confirm).performClick();
		// Once a code is present, the empty password is the next thing refused.
		assertEquals(forget.getString(R.string.lianya_login_invalid_pwd), ShadowToast.getTextOfLatestToast());

		send.performClick();
		runUntil("the code", () -> !send.isEnabled());
		// Picks a code that cannot match the real one: if the cloud sent "000000" it types
		// "111111", otherwise "000000".
		type(R.id.et_verify_code, "000000".equals(CloudServer.lastCode("ann@example.com")) ? "111111" : "000000");
		type(R.id.et_password, "newpass1");
		forget.findViewById(R.id.btn_confirm).performClick();
		// A well-formed but wrong code is refused in an alert, unlike the earlier checks, which
		// only show a toast.
		assertEquals(forget.getString(R.string.lianya_login_identify_error), answerAlert());

		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.bt_login).performClick();
		assertEquals(TabbarMainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}
}
