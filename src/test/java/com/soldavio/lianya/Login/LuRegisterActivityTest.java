/*
 * Covers registration on LuRegisterActivity, which is reached from the login screen's register
 * button. A fresh CloudServer with no accounts and the China region are set up first. Tests type
 * into the account, code and password fields, press send and confirm, and read toasts or alerts.
 * The happy path registers bob, then signs in on the login screen that is still alive. Other tests
 * drive the countdown on the code button through the main looper's clock, and pick a region from a
 * dialog, which changes the server address and the account hint.
 */
package com.soldavio.lianya.Login;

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

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.TimeButton;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.alertText;
import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user registers with a verification code from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LuRegisterActivityTest {

	private LuLoginActivity login;
	private LuRegisterActivity reg;
	/**
	 * The register screen reuses the forget_send id for its send-code button, which becomes
	 * disabled while it counts down.
	 */
	private TimeButton send;

	@Before
	public void setUp() {
		freshCloud();
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_register).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(LuRegisterActivity.class.getName(), intent.getComponent().getClassName());
		reg = Robolectric.buildActivity(LuRegisterActivity.class, intent).setup().get();
		// Built from the intent the register button recorded, because Robolectric does not launch
		// it.
		send = reg.findViewById(R.id.forget_send);
	}

	@After
	public void tearDown() {
		endApp();
	}

	private void type(int id, String text) {
		((TextView) reg.findViewById(id)).setText(text);
	}

	/** Reads the alert the screen shows and presses its OK. */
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

	/**
	 * Builds the text the register screen shows for a failure: the generic failure string, a colon
	 * with no space, then the given message.
	 */
	private String failure(int message) {
		return reg.getString(R.string.global_operation_failed) + ":" + reg.getString(message);
	}

	@Test
	public void newUserRegistersAndSignsIn() {
		type(R.id.et_account, "bob@example.com");
		send.performClick();
		// Waits until the countdown has started, which shows the code was sent. The label starts
		// at 120s.
		runUntil("the code", () -> !send.isEnabled());
		assertEquals("120s", send.getText().toString());
		type(R.id.et_verify_code, CloudServer.lastCode("bob@example.com"));
		type(R.id.et_password, "bobpass1");
		reg.findViewById(R.id.btn_confirm).performClick();
		assertEquals(reg.getString(R.string.account_regist_succeed), answerAlert());
		assertTrue(reg.isFinishing());

		((TextView) login.findViewById(R.id.et_account)).setText("bob@example.com");
		((TextView) login.findViewById(R.id.et_password)).setText("bobpass1");
		login.findViewById(R.id.bt_login).performClick();
		assertEquals(TabbarMainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void codeButtonCountsDownOnlyAfterACodeWasSent() {
		type(R.id.et_account, "bob@");
		send.performClick();
		// An invalid email is shown here in a failure alert and not a toast, and the button stays
		// enabled because no countdown started.
		assertEquals(failure(R.string.lianya_login_error_email_invalid), answerAlert());
		assertTrue(send.isEnabled());

		// An 11-digit number is accepted as an account in the China region, so a code is sent and
		// the countdown starts.
		type(R.id.et_account, "13912345678");
		send.performClick();
		runUntil("the code", () -> !send.isEnabled());
		// Worked through: 120s minus 60 s of looper time leaves 60s or 61s, depending on the tick
		// that is still pending. Another 61 s takes the total past 120 s, so the button is enabled
		// again and reads "Get code".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertFalse(send.isEnabled());
		assertTrue(send.getText().toString().matches("6[01]s"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(send.isEnabled());
		assertEquals("Get code", send.getText().toString());
	}

	@Test
	public void regionChoiceSetsHintAndServer() {
		reg.findViewById(R.id.region_textview).performClick();
		ListView regions = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Position 2 of the region list is Europe. The choice is saved, the static server address
		// is set, and the hint changes.
		shadowOf(regions).performItemClick(2);
		assertEquals(reg.getString(R.string.lianya_location_europe), ((TextView) reg.findViewById(R.id.region_textview)).getText().toString());
		assertEquals("Europe", LuDefaultSetting.getLoginRegion(reg));
		assertEquals("http://api.europe.cloudcam.example", BridgeService.g_serverAddress);
		assertEquals(reg.getString(R.string.lianya_login_email_placehold), ((TextView) reg.findViewById(R.id.et_account)).getHint().toString());

		reg.findViewById(R.id.region_textview).performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(0);
		assertEquals("http://api.china.cloudcam.example", BridgeService.g_serverAddress);
		assertEquals(reg.getString(R.string.lianya_login_email_or_mobile_placehold), ((TextView) reg.findViewById(R.id.et_account)).getHint().toString());
	}

	@Test
	public void emptyFieldsBadNumberAndWrongOrMissingCodeAreRefused() {
		// With every field empty, pressing send is refused with the email toast.
		send.performClick();
		assertEquals(reg.getString(R.string.lianya_login_error_email_invalid), ShadowToast.getTextOfLatestToast());
		type(R.id.et_account, "bob@example.com");
		reg.findViewById(R.id.btn_confirm).performClick();
		// Confirming without a password is refused with a toast before the code is checked.
		assertEquals(reg.getString(R.string.lianya_login_invalid_pwd), ShadowToast.getTextOfLatestToast());

		type(R.id.et_password, "bobpass1");
		reg.findViewById(R.id.btn_confirm).performClick();
		// With a password but no code, the refusal becomes a failure alert.
		assertEquals(failure(R.string.lianya_login_identify_error), answerAlert());

		send.performClick();
		runUntil("the code", () -> !send.isEnabled());
		// Types a code that differs from the one the cloud sent: "111111" if the real one is
		// "000000", otherwise "000000".
		type(R.id.et_verify_code, "000000".equals(CloudServer.lastCode("bob@example.com")) ? "111111" : "000000");
		reg.findViewById(R.id.btn_confirm).performClick();
		assertEquals(failure(R.string.lianya_login_identify_error), answerAlert());

		// "12ab" is neither an email nor a number. The cloud issues no code for it and the screen
		// stays open.
		type(R.id.et_account, "12ab");
		reg.findViewById(R.id.btn_confirm).performClick();
		assertEquals(failure(R.string.lianya_login_mobile_error), answerAlert());
		assertNull(CloudServer.lastCode("12ab"));
		assertFalse(reg.isFinishing());
	}
}
