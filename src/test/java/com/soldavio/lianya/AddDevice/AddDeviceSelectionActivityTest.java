/*
 * Robolectric tests of adding a camera from the selection screen's LAN search. Each test signs in
 * on the login screen and opens the selection screen from the main screen, which it keeps so the
 * device list can be read afterwards. Both tests wait until the search has listed exactly two
 * cameras. Picking HOME_CAM adds it and closes the screen with result 1. A camera that is bound
 * after a first search is marked as added on a repeat search, and picking it is refused with a
 * toast.
 */
package com.soldavio.lianya.AddDevice;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Login.LuLoginActivity;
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

import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.utils.LuDefaultSetting;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.camera.ShadowNativeCaller.DOORBELL;
import static stubs.camera.ShadowNativeCaller.HOME_CAM;

/** Adding a camera that the LAN search finds. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceSelectionActivityTest {

	@Before
	public void setUp() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		// The region is stored before the login screen is built.
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
	}

	@After
	public void tearDown() {
		endApp();
	}

	/**
	 * The main screen is kept after openFromMainScreen returns, so the device list can still be
	 * read once the selection screen closes.
	 */
	private TabbarMainActivity main;

	/** Signs in on the login screen and taps the main screen's add button. */
	private AddDeviceSelectionActivity openFromMainScreen() {
		LuLoginActivity login = Robolectric.buildActivity(LuLoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_account)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.btn_check_privacy).performClick();
		login.findViewById(R.id.bt_login).performClick();
		main = Robolectric.buildActivity(TabbarMainActivity.class, nextStartedActivity()).setup().get();
		main.findViewById(R.id.iv_tabbar_add).performClick();
		// The selection screen is built from the intent that the add button started.
		return Robolectric.buildActivity(AddDeviceSelectionActivity.class, nextStartedActivity()).setup().get();
	}

	private ListView foundList(AddDeviceSelectionActivity selection) {
		ListView list = selection.findViewById(R.id.dev_listview);
		// The search runs in the background, so this waits until exactly two cameras are listed;
		// both tests depend on that count.
		runUntil("the LAN search", () -> list.getAdapter().getCount() == 2);
		return list;
	}

	@Test
	public void cameraPickedFromTheLanSearchIsAddedAndListed() {
		AddDeviceSelectionActivity selection = openFromMainScreen();
		ListView list = foundList(selection);
		// The count tip is the format string filled with 2.
		assertEquals(selection.getString(R.string.lianya_add_lansearch_tip, 2), ((TextView) selection.findViewById(R.id.tv_device_count)).getText().toString());
		assertEquals(HOME_CAM, ((SearchListAdapter) list.getAdapter()).getItemContent(0).uuid);

		// Picking the first row, HOME_CAM, starts the add.
		shadowOf(list).performItemClick(0);

		// The add does not complete within the click, so the test waits until the screen closes.
		runUntil("the camera to be added", selection::isFinishing);
		assertEquals(1, shadowOf(selection).getResultCode());
		assertEquals(selection.getString(R.string.lianya_add_succeed), ShadowToast.getTextOfLatestToast());
		assertNotNull(BridgeService.mSelf.getCamera(HOME_CAM));
		ListView devices = main.findViewById(R.id.listview);
		// The main screen's list updates later, so this waits for its one entry.
		runUntil("the device list to show it", () -> devices.getAdapter().getCount() == 1);
	}

	@Test
	public void cameraAlreadyAddedIsMarkedAndRefused() {
		AddDeviceSelectionActivity selection = openFromMainScreen();
		// the first search ends before the camera is added elsewhere
		foundList(selection);
		// DOORBELL is bound through BridgeService only after the first search has ended, so only a
		// new search can mark it as added.
		assertEquals(200, BridgeService.mSelf.addCamera(DOORBELL, DOORBELL, "admin", "admin"));
		selection.findViewById(R.id.edit_button).performClick(); // the refresh button: search again
		ListView list = foundList(selection);
		// On the repeated search, the second row must carry the added mark.
		assertTrue(((SearchListAdapter) list.getAdapter()).getItemContent(1).isAdded);

		shadowOf(list).performItemClick(1);

		assertEquals(selection.getString(R.string.lianya_add_camera_exist), ShadowToast.getTextOfLatestToast());
		// A refused pick leaves the screen open.
		assertFalse(selection.isFinishing());
	}
}
