package com.soldavio.lianya;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.soldavio.lianya.DataCenter.BridgeService;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

/**
 * 类说明：App入口，初始化日志、路径与BridgeService，并管理打开的Activity
 */
public class DemoApplication extends Application {

	public static DemoApplication mSelf = null;
	public static Context m_context = null;
	/** Off while a screen shows a camera itself (live view, playback, doorbell call). */
	public static boolean g_enableNotification = true;

	private final List<Activity> mActivityList = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		mSelf = this;
		m_context = getApplicationContext();

		LuLog.logpath = LuUtil.getLogPath() + "debug.log";
		LuLog.writeToFile = LuDefaultSetting.isEnableLogcat(this);
		LuUtil.g_ALARM_PATH = getExternalFilesDir("ipcam/alarmpic").getAbsolutePath() + "/";

		BridgeService.mSelf.initBridgeService(this);
		// Until the privacy dialog is accepted, SplashActivity starts the push service itself.
		if (!LuDefaultSetting.isNeedShowPrivacy(this)) {
			initPushService();
		}
	}

	public void addActivity(Activity activity) {
		mActivityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	/** Closes every screen and ends the process. */
	public void exit() {
		for (Activity activity : new ArrayList<>(mActivityList)) {
			activity.finish();
		}
		mActivityList.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Takes the push token kept from the last run; MyFCMService.onNewToken hands on a new one. */
	public void initPushService() {
		LuUtil.mFCMPushToken = LuDefaultSetting.FCMToken(m_context);
	}
}
