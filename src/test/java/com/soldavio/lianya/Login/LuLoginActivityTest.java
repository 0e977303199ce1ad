package com.soldavio.lianya.Login;

import android.content.Intent;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowToast;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.PrefUtils;

import static com.soldavio.lianya.HostSupport.alertText;
import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LuLoginActivityTest {

	private LuLoginActivity login;

	@Before
	public void setUp() {
		freshCloud();
		stubs.cloud.CloudServer.addAccount("ann@example.com", "secret1");
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		endApp();
	}

	private void signIn(String account, String password) {
		((TextView) login.findViewById(R.id.et_account)).setText(account);
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_login).performClick();
	}

	@Test
	public void registeredAccountSignsInAndIsRemembered() {
		signIn("ann@example.com", "secret1");

		Intent intent = nextStartedActivity();
		assertEquals(TabbarMainActivity.class.getName(), intent.getComponent().getClassName());
		// After a successful sign-in, the bridge reports a signed-in user, the account is stored
		// under "UserName", and the login state is 1.
		assertTrue(BridgeService.mSelf.getUserStatus());
		assertEquals("ann@example.com", PrefUtils.getString(login, "UserName", null));
		assertEquals(1, LuDefaultSetting.getLoginState(login));
	}

	@Test
	public void wrongPasswordIsRefused() {
		signIn("ann@example.com", "wrong-password");

		assertEquals(login.getString(R.string.lianya_login_error_pwd), alertText());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void emptyAccountOrUncheckedTermsAreRefused() {
		// Both the account and the terms are missing here, and the terms are checked first.
		login.findViewById(R.id.bt_login).performClick();
		assertEquals(login.getString(R.string.lianya_login_need_accept_service), ShadowToast.getTextOfLatestToast());

		ImageView tick = login.findViewById(R.id.btn_check_privacy);
		// Keeps the unticked drawable's constant state so the ticked image can be told apart from
		// it after the click.
		Object unticked = tick.getDrawable().getCurrent().getConstantState();
		tick.performClick();
		// the ticked box looks ticked
		assertNotSame(unticked, tick.getDrawable().getCurrent().getConstantState());
		login.findViewById(R.id.bt_login).performClick();
		// With the terms ticked, the empty account is refused next, and the toast uses the account
		// field's placeholder text.
		assertEquals(login.getString(R.string.lianya_login_email_or_mobile_placehold), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
