package com.soldavio.lianya.Setting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Login.LuModifyLoginPwdActivity;
import com.soldavio.lianya.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import calvaza.nativecaller.NativeCaller;
import object.p2pipcam.customComponent.LuCustomTextEditView;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.alertText;
import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static com.soldavio.lianya.HostSupport.rows;
import static com.soldavio.lianya.HostSupport.text;
import static com.soldavio.lianya.HostSupport.signInWithCameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera settings hub (rename, password, reset, delete) and the network and
 * clock screens it opens, each read from the camera stand-in, saved, and read again on reopening.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraNetworkSettingsTest {

	private static final String HOME = ShadowNativeCaller.HOME_CAM, LITE = ShadowNativeCaller.LITE_CAM;

	@After
	public void tearDown() {
		endApp();
	}

	/** Signs in and binds the camera, as the add screens leave it. */
	private static void signInWith(String did, String pwd) {
		signInWithCameras("Living Room", did, pwd);
	}

	/** Opens the camera's settings as the device list does, once the camera is online (again, after a restart). */
	private static LuRootSettingActivity hub(String did) {
		runUntil("the camera online", () -> BridgeService.getCameraBean(did).getStatus() == 2
				&& NativeCaller.IPCNetGetIPCNetSessionStatus(did) == 2);
		return Robolectric.buildActivity(LuRootSettingActivity.class, new Intent().putExtra("cameraid", did)).setup().get();
	}

	/** Opens the hub and taps its entry of this name; returns the screen it starts. */
	private static <T extends Activity> T open(String did, int entry, Class<T> screen) {
		LuRootSettingActivity hub = hub(did);
		tapEntry(hub, entry);
		Intent intent = nextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void tapEntry(LuRootSettingActivity hub, int entry) {
		ListView list = hub.findViewById(R.id.settinglist);
		int i = rows(list, R.id.settingName).indexOf(hub.getString(entry));
		assertTrue("no entry " + hub.getString(entry), i >= 0);
		list.performItemClick(null, i, i);
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static void save(Activity screen) {
		screen.findViewById(R.id.edit_button).performClick();
	}

	/** A field of what the camera answers to the get command getType */
	private static String config(String did, int getType, String key) {
		try {
			return new JSONObject(ShadowNativeCaller.config(did, getType)).getString(key);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	// ---------------- the hub ----------------

	@Test
	public void hubRenamesTheCameraInListAndCloud() {
		signInWith(HOME, "admin");
		LuRootSettingActivity hub = hub(HOME);
		assertEquals("Living Room", text(hub, R.id.dev_name_tv));
		assertFalse(rows(hub.findViewById(R.id.settinglist), R.id.settingName).contains(hub.getString(R.string.lianya_setting_cellular)));

		hub.findViewById(R.id.name_setting_lay).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_content)).setText("Kitchen");
		dialog.findViewById(R.id.btn_confirm).performClick();
		runUntil("the saved name", () -> "Kitchen".equals(text(hub, R.id.dev_name_tv)));

		assertEquals("Kitchen", BridgeService.getCameraBean(HOME).getName());
		BridgeService.mSelf.loadServerCameraList();
		assertEquals("Kitchen", BridgeService.getCameraBean(HOME).getName());
	}

	@Test
	public void renameRefusedByTheCloudKeepsTheName() {
		signInWith(HOME, "admin");
		LuRootSettingActivity hub = hub(HOME);
		CloudServer.reset(); // the sign-in is no longer known there
		hub.findViewById(R.id.name_setting_lay).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_content)).setText("Kitchen");
		dialog.findViewById(R.id.btn_confirm).performClick();

		runUntil("the answer", () -> hub.getString(R.string.global_save_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Living Room", text(hub, R.id.dev_name_tv));
		assertEquals("Living Room", BridgeService.getCameraBean(HOME).getName());
	}

	@Test
	public void hubChangesTheCameraPassword() {
		signInWith(HOME, "admin");
		LuModifyLoginPwdActivity pwd = open(HOME, R.string.lianya_setting_modify_pwd, LuModifyLoginPwdActivity.class);
		assertEquals("admin", ((LuCustomTextEditView) pwd.findViewById(R.id.oldpwd_editview)).getText());
		((LuCustomTextEditView) pwd.findViewById(R.id.newpwd_editview)).setText("cam4321");
		((LuCustomTextEditView) pwd.findViewById(R.id.confirmpwd_editview)).setText("cam4321");
		pwd.findViewById(R.id.confirm_button).performClick();

		runUntil("the screen to close", pwd::isFinishing);
		assertEquals("cam4321", ShadowNativeCaller.password(HOME));
		BridgeService.mSelf.loadServerCameraList();
		assertEquals("cam4321", BridgeService.getCameraBean(HOME).getPwd());
		hub(HOME); // the camera takes the new password at the next login
	}

	@Test
	public void wrongOldCameraPasswordIsRefusedBeforeSending() {
		signInWith(HOME, "admin");
		LuModifyLoginPwdActivity pwd = open(HOME, R.string.lianya_setting_modify_pwd, LuModifyLoginPwdActivity.class);
		((LuCustomTextEditView) pwd.findViewById(R.id.oldpwd_editview)).setText("nope");
		((LuCustomTextEditView) pwd.findViewById(R.id.newpwd_editview)).setText("cam4321");
		((LuCustomTextEditView) pwd.findViewById(R.id.confirmpwd_editview)).setText("cam4321");
		pwd.findViewById(R.id.confirm_button).performClick();

		assertEquals(pwd.getString(R.string.lianya_setting_pwd_modify_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("admin", ShadowNativeCaller.password(HOME));
	}

	@Test
	public void hubFactoryResetThenDelete() {
		signInWith(HOME, "admin");
		SettingWifiAPActivity ap = open(HOME, R.string.lianya_setting_ap, SettingWifiAPActivity.class);
		runUntil("the hotspot", () -> text(ap, R.id.ap_ssid_et).length() > 0);
		type(ap, R.id.pwd_et, "changed-1");
		save(ap);
		runUntil("the change", () -> "changed-1".equals(config(HOME, 1026, "Pwd")));

		LuRootSettingActivity hub = hub(HOME);
		tapEntry(hub, R.string.lianya_setting_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(hub.isFinishing());
		runUntil("the reset", () -> "".equals(config(HOME, 1026, "Pwd")));

		LuRootSettingActivity again = hub(HOME);
		again.findViewById(R.id.del_dev_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		runUntil("the delete", again::isFinishing);
		assertEquals(110, shadowOf(again).getResultCode());
		BridgeService.mSelf.loadServerCameraList();
		assertNull(BridgeService.getCameraBean(HOME));
	}

	// ---------------- Wi-Fi ----------------

	private static SettingWifiActivity openWifi() {
		SettingWifiActivity wifi = open(HOME, R.string.lianya_setting_wireless, SettingWifiActivity.class);
		runUntil("the scan", () -> ((ListView) wifi.findViewById(R.id.wifi_listview)).getAdapter() != null);
		return wifi;
	}

	private static List<String> networks(Activity wifi, int listId) {
		return rows(wifi.findViewById(listId), R.id.title_textview);
	}

	private static void connectWith(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.wifi_edit_pwd)).setText(password);
		dialog.findViewById(R.id.wifi_connect_btn).performClick();
	}

	@Test
	public void wifiJoinsAScannedNetworkAndShowsItSavedOnReopening() {
		signInWith(HOME, "admin");
		SettingWifiActivity wifi = openWifi();
		assertEquals(List.of("HomeNet"), networks(wifi, R.id.wifi_saved_listview));
		assertEquals(List.of("Office-5F", "CoffeeShop"), networks(wifi, R.id.wifi_listview));

		((ListView) wifi.findViewById(R.id.wifi_listview)).performItemClick(null, 0, 0);
		connectWith("office-pass");

		assertTrue(wifi.isFinishing());
		assertEquals(110, shadowOf(wifi).getResultCode());
		runUntil("the camera to take it", () -> "Office-5F".equals(config(HOME, 1050, "SSID")));
		assertEquals("office-pass", config(HOME, 1050, "Password"));
		assertEquals("WPA2", config(HOME, 1050, "EncType"));
		assertEquals(List.of("Office-5F"), networks(openWifi(), R.id.wifi_saved_listview));
	}

	@Test
	public void wifiHiddenNetworkAddedByHandWithItsEncryption() {
		signInWith(HOME, "admin");
		SettingWifiActivity wifi = openWifi();
		wifi.findViewById(R.id.wifi_add_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.wifi_ssid_et)).setText("Hidden-Lab");
		dialog.findViewById(R.id.wifi_edit_encrypt).performClick();
		ListView choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.id_listview);
		choices.performItemClick(null, 4, 4);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.wifi_pwd_layout).getVisibility());
		connectWith("lab-pass");

		runUntil("the camera to take it", () -> "Hidden-Lab".equals(config(HOME, 1050, "SSID")));
		assertEquals("WPA2-AES", config(HOME, 1050, "EncType"));
		assertEquals("lab-pass", config(HOME, 1050, "Password"));
		assertEquals(List.of("Hidden-Lab"), networks(openWifi(), R.id.wifi_saved_listview));
	}

	/** Taps the saved network, acts in its detail screen and hands the result back as the system does. */
	private static void inSavedNetworkDetail(int button, String newPassword) {
		SettingWifiActivity wifi = openWifi();
		((ListView) wifi.findViewById(R.id.wifi_saved_listview)).performItemClick(null, 0, 0);
		Intent intent = nextStartedActivity();
		Activity detail = Robolectric.buildActivity(WiFiDetailActivity.class, intent).setup().get();
		assertEquals("HomeNet", text(detail, R.id.wifi_name_tv));
		assertEquals("WPA2", text(detail, R.id.wifi_safe_tv));
		detail.findViewById(button).performClick();
		if (newPassword != null) {
			connectWith(newPassword);
		}
		shadowOf(wifi).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	@Test
	public void wifiSavedNetworkPasswordChangeAndDelete() {
		signInWith(HOME, "admin");
		inSavedNetworkDetail(R.id.chg_pwd_btn, "new-home-pass");
		runUntil("the new password", () -> "new-home-pass".equals(config(HOME, 1050, "Password")));
		assertEquals("HomeNet", config(HOME, 1050, "SSID"));

		inSavedNetworkDetail(R.id.del_btn, null);
		runUntil("the network forgotten", () -> config(HOME, 1050, "SSID").isEmpty());
		assertEquals(List.of(), networks(openWifi(), R.id.wifi_saved_listview));
	}

	// ---------------- hotspot, address, RTSP, mobile network ----------------

	@Test
	public void hotspotNameDerivedFromTheIdIsSavedAsTyped() {
		signInWith(HOME, "admin");
		SettingWifiAPActivity ap = open(HOME, R.string.lianya_setting_ap, SettingWifiAPActivity.class);
		// prefix, dot and the last six characters of the camera's id
		runUntil("the hotspot", () -> "IPC-MECAMA".equals(text(ap, R.id.ap_ssid_et)));

		type(ap, R.id.ap_ssid_et, "Garage-AP");
		type(ap, R.id.pwd_et, "ap-pass-1");
		ap.findViewById(R.id.hide_ap_btn).performClick();
		save(ap);
		runUntil("the save", ap::isFinishing);
		assertEquals("true", config(HOME, 1026, "HideSSID"));

		SettingWifiAPActivity again = open(HOME, R.string.lianya_setting_ap, SettingWifiAPActivity.class);
		runUntil("the hotspot", () -> "Garage-AP".equals(text(again, R.id.ap_ssid_et)));
		assertEquals("ap-pass-1", text(again, R.id.pwd_et));
	}

	@Test
	public void staticAddressIsSavedWithDefaultDnsAndShownInRtsp() {
		signInWith(HOME, "admin");
		SettingIPConfigActivity ip = open(HOME, R.string.lianya_setting_wired, SettingIPConfigActivity.class);
		runUntil("the leased address", () -> "192.168.1.101".equals(text(ip, R.id.ip_addr_et)));
		assertFalse(ip.findViewById(R.id.ip_addr_et).isEnabled());

		ip.findViewById(R.id.btn_dhcp).performClick();
		assertTrue(ip.findViewById(R.id.ip_addr_et).isEnabled());
		type(ip, R.id.ip_addr_et, "192.168.1.150");
		type(ip, R.id.dns1_et, "");
		type(ip, R.id.dns2_et, "0.0.0.0");
		save(ip);
		assertTrue(ip.isFinishing());
		runUntil("the camera to take it", () -> "192.168.1.150".equals(config(HOME, 1050, "IP")));
		assertEquals("8.8.8.8", config(HOME, 1050, "DNS1"));
		assertEquals("8.8.4.4", config(HOME, 1050, "DNS2"));

		SettingIPConfigActivity again = open(HOME, R.string.lianya_setting_wired, SettingIPConfigActivity.class);
		runUntil("the static address", () -> "192.168.1.150".equals(text(again, R.id.ip_addr_et)));
		assertTrue(again.findViewById(R.id.ip_addr_et).isEnabled());
		SettingRTSPInfoActivity rtsp = open(HOME, R.string.lianya_setting_rtsp, SettingRTSPInfoActivity.class);
		runUntil("the addresses", () -> "rtsp://admin:admin@192.168.1.150/av0_0".equals(text(rtsp, R.id.tv_main_value)));
		assertEquals("rtsp://admin:admin@192.168.1.150/av0_1", text(rtsp, R.id.tv_sub_value));
	}

	@Test
	public void mobileNetworkShowsTheCellAndKeepsAManualApn() {
		signInWith(LITE, "888888");
		SettingMobileNetworkActivity mobile = open(LITE, R.string.lianya_setting_cellular, SettingMobileNetworkActivity.class);
		runUntil("the cell", () -> "10.64.12.9".equals(text(mobile, R.id.mobile_ip_tv)));
		assertEquals(mobile.getString(R.string.global_online), text(mobile, R.id.mobile_status_tv));
		assertEquals(mobile.getString(R.string.lianya_setting_wireless_signal_fast), text(mobile, R.id.mobile_signal_strength_tv));

		mobile.findViewById(R.id.apn_switch_lay).performClick();
		type(mobile, R.id.apn_content_et, "cmnet");
		type(mobile, R.id.apn_user_et, "card");
		save(mobile);
		runUntil("the save", () -> mobile.getString(R.string.global_save_succeed).equals(ShadowToast.getTextOfLatestToast()));
		mobile.onBackPressed();

		SettingMobileNetworkActivity again = open(LITE, R.string.lianya_setting_cellular, SettingMobileNetworkActivity.class);
		runUntil("the apn", () -> "cmnet".equals(text(again, R.id.apn_content_et)));
		assertEquals(View.VISIBLE, again.findViewById(R.id.manual_apn_lay).getVisibility());
		assertEquals(again.getString(R.string.str_manual_apn), text(again, R.id.apn_auto_tv));
		assertEquals("card", text(again, R.id.apn_user_et));
	}

	@Test
	public void rtspOnTheMobileNetworkSaysSoAndCloses() {
		signInWith(LITE, "888888");
		SettingRTSPInfoActivity rtsp = open(LITE, R.string.lianya_setting_rtsp, SettingRTSPInfoActivity.class);
		assertEquals(rtsp.getString(R.string.lianya_setting_rtsp_not_support_4g), alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(rtsp.isFinishing());
	}

	// ---------------- date and time ----------------

	@Test
	public void dateTimeAndZoneAreSetOnTheCameraClock() {
		signInWith(HOME, "admin");
		SettingDateActivity date = open(HOME, R.string.lianya_setting_time, SettingDateActivity.class);
		Dialog loading = ShadowDialog.getLatestDialog();
		runUntil("the camera's clock", () -> !loading.isShowing());

		date.findViewById(R.id.rl_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2030, 4, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		date.findViewById(R.id.rl_time).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		turn(time, 0, 7);
		turn(time, 2, 8);
		turn(time, 4, 9);
		time.findViewById(R.id.btn_confirm).performClick();
		Spinner zone = date.findViewById(R.id.sp_timezone);
		zone.setSelection(((android.widget.ArrayAdapter<String>) zone.getAdapter()).getPosition("UTC+05:30"));
		assertEquals("2030-05-06", text(date, R.id.tv_date));
		save(date);
		runUntil("the save", date::isFinishing);

		SettingDateActivity again = open(HOME, R.string.lianya_setting_time, SettingDateActivity.class);
		runUntil("the camera's clock", () -> "2030-05-06".equals(text(again, R.id.tv_date)));
		assertTrue(text(again, R.id.tv_time).startsWith("07:08:"));
		assertEquals("UTC+05:30", ((Spinner) again.findViewById(R.id.sp_timezone)).getSelectedItem());
	}

	/** Turns one wheel of the time picker (0 hour, 2 minute, 4 second) as a finger does. */
	private static void turn(Dialog dialog, int wheel, int value) {
		NumberPicker picker = (NumberPicker) ((android.view.ViewGroup) dialog.findViewById(R.id.timePicker)).getChildAt(wheel);
		int old = picker.getValue();
		picker.setValue(value);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}
}
