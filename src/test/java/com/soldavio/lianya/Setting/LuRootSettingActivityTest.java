package com.soldavio.lianya.Setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.Login.LuModifyLoginPwdActivity;
import com.soldavio.lianya.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import object.p2pipcam.customComponent.LuCustomTextEditView;
import object.p2pipcam.utils.LuDefaultSetting;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.closeLoadingDialog;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 18: the camera settings hub, its menu, rename, delete, reboot, reset and the camera password. */
@RunWith(RobolectricTestRunner.class)
public class LuRootSettingActivityTest {

	private static final String CAM = ShadowNativeCaller.HOME_CAM;

	@After
	public void tearDown() {
		closeLoadingDialog();
	}

	/** Signs in, binds the camera, waits until it is online and opens its settings as the device list does. */
	private LuRootSettingActivity openHub() {
		// the stand-in and the app's state center are process-wide: start each test with the cameras as new
		ShadowNativeCaller.reset();
		LuDeviceStateCenter.getInstance().resetState();
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		assertEquals(200, BridgeService.mSelf.loginServer("ann@example.com", "secret1"));
		assertEquals(200, BridgeService.mSelf.addCamera("Living Room", CAM, "admin", "admin"));
		runUntil("the camera online", () -> BridgeService.getCameraBean(CAM).getStatus() == 2);
		return Robolectric.buildActivity(LuRootSettingActivity.class, new Intent().putExtra("cameraid", CAM)).setup().get();
	}

	/** Taps the menu entry showing this name. */
	static void tapEntry(LuRootSettingActivity hub, int nameRes) {
		ListView list = hub.findViewById(R.id.settinglist);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.settingName);
			if (hub.getString(nameRes).equals(name.getText().toString())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + hub.getString(nameRes));
	}

	private void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_confirm).performClick();
	}

	@Test
	public void renameIsKeptInListDatabaseAndCloud() {
		LuRootSettingActivity hub = openHub();
		assertEquals("Living Room", ((TextView) hub.findViewById(R.id.dev_name_tv)).getText().toString());

		hub.findViewById(R.id.name_setting_lay).performClick();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("Kitchen");
		confirm();
		runUntil("the saved name", () -> "Kitchen".equals(((TextView) hub.findViewById(R.id.dev_name_tv)).getText().toString()));

		assertEquals("Kitchen", BridgeService.getCameraBean(CAM).getName());
		BridgeService.mSelf.loadServerCameraList();
		assertEquals("Kitchen", BridgeService.getCameraBean(CAM).getName());
	}

	@Test
	public void cameraPasswordChangesOnTheCamera() {
		LuRootSettingActivity hub = openHub();
		tapEntry(hub, R.string.lianya_setting_modify_pwd);
		Intent intent = nextStartedActivity();
		assertTrue(intent.getBooleanExtra("isModifyDevicePwd", false));
		Activity pwd = Robolectric.buildActivity(LuModifyLoginPwdActivity.class, intent).setup().get();

		assertEquals("admin", ((LuCustomTextEditView) pwd.findViewById(R.id.oldpwd_editview)).getText());
		((LuCustomTextEditView) pwd.findViewById(R.id.newpwd_editview)).setText("cam4321");
		((LuCustomTextEditView) pwd.findViewById(R.id.confirmpwd_editview)).setText("cam4321");
		pwd.findViewById(R.id.confirm_button).performClick();

		runUntil("the screen to close", pwd::isFinishing);
		assertEquals("cam4321", ShadowNativeCaller.password(CAM));
		assertEquals("cam4321", BridgeService.getCameraBean(CAM).getPwd());
		BridgeService.mSelf.loadServerCameraList();
		assertEquals("cam4321", BridgeService.getCameraBean(CAM).getPwd());
	}

	@Test
	public void wrongOldCameraPasswordIsRefusedBeforeSending() {
		LuRootSettingActivity hub = openHub();
		tapEntry(hub, R.string.lianya_setting_modify_pwd);
		Activity pwd = Robolectric.buildActivity(LuModifyLoginPwdActivity.class, nextStartedActivity()).setup().get();
		((LuCustomTextEditView) pwd.findViewById(R.id.oldpwd_editview)).setText("nope");
		((LuCustomTextEditView) pwd.findViewById(R.id.newpwd_editview)).setText("cam4321");
		((LuCustomTextEditView) pwd.findViewById(R.id.confirmpwd_editview)).setText("cam4321");
		pwd.findViewById(R.id.confirm_button).performClick();

		assertEquals(pwd.getString(R.string.lianya_setting_pwd_modify_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("admin", ShadowNativeCaller.password(CAM));
	}

	@Test
	public void factoryResetRestoresTheCameraAndDeleteUnbindsIt() {
		LuRootSettingActivity hub = openHub();
		String defaults = ShadowNativeCaller.config(CAM, 1060);
		// a changed setting, as any settings screen leaves it
		calvaza.nativecaller.NativeCaller.IPCNetSendJsonCmd(CAM, 1058, "{\"AecEnable\":true}");
		runUntil("the change", () -> !defaults.equals(ShadowNativeCaller.config(CAM, 1060)));

		tapEntry(hub, R.string.lianya_setting_reset);
		confirm();
		runUntil("the reset", () -> defaults.equals(ShadowNativeCaller.config(CAM, 1060)));
		assertTrue(hub.isFinishing());
		runUntil("the camera back online", () -> BridgeService.getCameraBean(CAM).getStatus() == 2);

		LuRootSettingActivity again = Robolectric.buildActivity(LuRootSettingActivity.class, new Intent().putExtra("cameraid", CAM)).setup().get();
		again.findViewById(R.id.del_dev_btn).performClick();
		confirm();
		runUntil("the delete", again::isFinishing);
		BridgeService.mSelf.loadServerCameraList();
		assertNull(BridgeService.getCameraBean(CAM));
	}
}
