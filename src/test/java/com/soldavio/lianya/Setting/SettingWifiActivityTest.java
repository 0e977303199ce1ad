package com.soldavio.lianya.Setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.utils.LuDefaultSetting;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.closeLoadingDialog;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the camera's Wi-Fi: the networks it sees, joining one, changing the password of the saved one and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class SettingWifiActivityTest {

	private static final String CAM = ShadowNativeCaller.HOME_CAM;

	@Before
	public void signIn() {
		ShadowNativeCaller.reset();
		LuDeviceStateCenter.getInstance().resetState();
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		assertEquals(200, BridgeService.mSelf.loginServer("ann@example.com", "secret1"));
		assertEquals(200, BridgeService.mSelf.addCamera("Living Room", CAM, "admin", "admin"));
	}

	@After
	public void tearDown() {
		closeLoadingDialog();
	}

	/** Opens the camera's settings as the device list does once it is online, then its Wi-Fi entry, and waits for the scan. */
	private SettingWifiActivity openWifi() {
		runUntil("the camera online", () -> BridgeService.getCameraBean(CAM).getStatus() == 2);
		LuRootSettingActivity hub = Robolectric.buildActivity(LuRootSettingActivity.class, new Intent().putExtra("cameraid", CAM)).setup().get();
		LuRootSettingActivityTest.tapEntry(hub, R.string.lianya_setting_wireless);
		SettingWifiActivity wifi = Robolectric.buildActivity(SettingWifiActivity.class, nextStartedActivity()).setup().get();
		runUntil("the scan", () -> ((ListView) wifi.findViewById(R.id.wifi_listview)).getAdapter() != null);
		return wifi;
	}

	private static List<String> names(Activity screen, int listId) {
		ListView list = screen.findViewById(listId);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title_textview)).getText().toString());
		}
		return names;
	}

	private static void connectWith(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.wifi_edit_pwd)).setText(password);
		dialog.findViewById(R.id.wifi_connect_btn).performClick();
	}

	/** A field of the Wi-Fi settings the camera keeps */
	private static String wifi(String key) {
		try {
			return new JSONObject(ShadowNativeCaller.config(CAM, 1050)).getString(key);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void joinsAScannedNetworkAndShowsItSavedOnReopening() {
		SettingWifiActivity wifi = openWifi();
		assertEquals(List.of("HomeNet"), names(wifi, R.id.wifi_saved_listview));
		List<String> around = names(wifi, R.id.wifi_listview);
		assertEquals(List.of("Office-5F", "CoffeeShop"), around);

		ListView list = wifi.findViewById(R.id.wifi_listview);
		list.performItemClick(null, 0, 0);
		connectWith("office-pass");

		assertTrue(wifi.isFinishing());
		assertEquals(110, shadowOf(wifi).getResultCode());
		runUntil("the camera to take it", () -> "Office-5F".equals(wifi("SSID")));
		assertEquals("office-pass", wifi("Password"));
		assertEquals("WPA2", wifi("EncType"));

		SettingWifiActivity again = openWifi();
		assertEquals(List.of("Office-5F"), names(again, R.id.wifi_saved_listview));
	}

	@Test
	public void hiddenNetworkAddedByHandWithItsEncryption() {
		SettingWifiActivity wifi = openWifi();
		wifi.findViewById(R.id.wifi_add_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.wifi_ssid_et)).setText("Hidden-Lab");
		dialog.findViewById(R.id.wifi_edit_encrypt).performClick();
		ListView choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.id_listview);
		choices.performItemClick(null, 4, 4);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.wifi_pwd_layout).getVisibility());
		connectWith("lab-pass");

		runUntil("the camera to take it", () -> "Hidden-Lab".equals(wifi("SSID")));
		assertEquals("WPA2-AES", wifi("EncType"));
		assertEquals("lab-pass", wifi("Password"));
		assertEquals(List.of("Hidden-Lab"), names(openWifi(), R.id.wifi_saved_listview));
	}

	@Test
	public void savedNetworkPasswordChangeAndDelete() {
		SettingWifiActivity wifi = openWifi();
		ListView saved = wifi.findViewById(R.id.wifi_saved_listview);
		saved.performItemClick(null, 0, 0);
		Intent detailIntent = nextStartedActivity();
		Activity detail = Robolectric.buildActivity(WiFiDetailActivity.class, detailIntent).setup().get();
		assertEquals("HomeNet", ((TextView) detail.findViewById(R.id.wifi_name_tv)).getText().toString());
		assertEquals("WPA2", ((TextView) detail.findViewById(R.id.wifi_safe_tv)).getText().toString());

		detail.findViewById(R.id.chg_pwd_btn).performClick();
		connectWith("new-home-pass");
		shadowOf(wifi).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		runUntil("the new password", () -> "new-home-pass".equals(wifi("Password")));
		assertEquals("HomeNet", wifi("SSID"));

		wifi = openWifi();
		((ListView) wifi.findViewById(R.id.wifi_saved_listview)).performItemClick(null, 0, 0);
		detailIntent = nextStartedActivity();
		detail = Robolectric.buildActivity(WiFiDetailActivity.class, detailIntent).setup().get();
		detail.findViewById(R.id.del_btn).performClick();
		shadowOf(wifi).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		runUntil("the network forgotten", () -> wifi("SSID").isEmpty());

		assertEquals(List.of(), names(openWifi(), R.id.wifi_saved_listview));
	}
}
