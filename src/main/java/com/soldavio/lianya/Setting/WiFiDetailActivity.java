/*
 * Shows the details of one scanned Wi-Fi network and returns the user's choice to the calling
 * activity as an activity result. The network is read from BridgeService's shared object, not from
 * intent extras. onCreate fills in the views and then registers a ServiceStub that forwards device
 * messages to a Handler. Delete returns result code 1 with the SSID. Changing the password opens a
 * dialog and returns result code 2 with the SSID and the new password. The stub is removed in
 * willReturnBack and before finishing from the dialog callback.
 */
package com.soldavio.lianya.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.WifiScanBean;
import object.p2pipcam.dialog.LuConfigCustomWiFiDialog;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiDetailActivity extends LuBasicActivity implements
		View.OnClickListener {
	private static final String TAG = "WiFiDetailActivity";
	/**
	 * Read once when the activity object is constructed, so it holds whatever BridgeService.mSelf
	 * referred to at that moment.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	
	/**
	 * Each incoming message is repackaged for P2PMsgHandler: the message id goes in what and the
	 * raw content in the bundle under "json", so processing runs on the handler's looper thread.
	 */
	private ServiceStub mServiceStub = new ServiceStub(){
		@Override
		public void onMessageRecieve(String did, int msgId, String msgContent) {
			LuLog.d(TAG, "msg:" + msgId);
			Bundle b = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msgId;
			b.putString("json", msgContent);
			msg.setData(b);
			P2PMsgHandler.sendMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		// getDataFromOther has already called finish() for a null bean. Returning here skips the
		// layout, initView (which would dereference the bean) and stub registration.
		if (mWifiScanBean == null) {
			return;
		}
		setContentView(R.layout.wifi_detail_activity);
		applayCustomActionBar(getString(R.string.lianya_setting_wireless_detail));
		LuUtil.translucentStatusBar(this, true);
		findview();
		setListner();

		initView();
		// Registered only after the views exist; this is paired with the removeServiceStub calls
		// in willReturnBack and in the password dialog callback.
		mBridgeService.setServiceStub(mServiceStub);
	}

	@Override
	public void willReturnBack() {
		mBridgeService.removeServiceStub(mServiceStub);
		super.willReturnBack();
	}
	
	private void findview() {

	}

	private void setListner() {
		findViewById(R.id.del_btn).setOnClickListener(this);
		findViewById(R.id.chg_pwd_btn).setOnClickListener(this);
	}

	private void initView() {
		// Integer division truncates: dbm0 80 gives (80+25)/25 = 4 (fast), 50 gives 3 (good), 25
		// gives 2 (normal), 0 gives 1 (bad). Any value of 75 or more reaches level 4.
		int signlevel = (mWifiScanBean.getDbm0() + 25) / 25;// 将信号值换算为信号等级

		TextView tv = (TextView) findViewById(R.id.wifi_strength_tv);

		if (signlevel >= 4) {// 信号强度
			tv.setText(R.string.lianya_setting_wireless_signal_fast);
		} else if (signlevel >= 3) {
			tv.setText(R.string.lianya_setting_wireless_signal_good);
		} else if (signlevel >= 2) {
			tv.setText(R.string.lianya_setting_wireless_signal_normal);
		} else {
			tv.setText(R.string.lianya_setting_wireless_signal_bad);
		}

		tv = (TextView) findViewById(R.id.wifi_safe_tv);
		tv.setText(mWifiScanBean.getSecurity());// 加密方式

		// The status row is only ever made visible here, so when the network is not connected the
		// layout's default visibility applies.
		if (mWifiScanBean.connected) {// wifi状态
			findViewById(R.id.wifi_status_lay).setVisibility(View.VISIBLE);
		}

		tv = (TextView) findViewById(R.id.wifi_name_tv);
		tv.setText(mWifiScanBean.getSsid());

	}

	private WifiScanBean mWifiScanBean;

	private void getDataFromOther() {
		getIntent();
		mWifiScanBean = ((WifiScanBean) BridgeService.mSelf.getShareObject());
		if (mWifiScanBean == null) {
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chg_pwd_btn: {
			showSavedWifiSettingDialog(getResources().getString(
					R.string.lianya_setting_wireless_pwd));
		}
			break;

		case R.id.del_btn: {
			Intent intent = new Intent();
			intent.putExtra("SSID", mWifiScanBean.getSsid());
			// Result code 1 with the SSID tells the caller the delete button was pressed; code 2
			// is used for the password change.
			setResult(1, intent);
			finish();

		}
			break;

		default:
			break;
		}

	}

	public void showSavedWifiSettingDialog(String infoStr) {
		// In the callback only pwd is used from the dialog; the SSID sent back is the bean's own,
		// not the ssid argument.
		new LuConfigCustomWiFiDialog.Builder(m_context).create(infoStr, false,
				new LuConfigCustomWiFiDialog.LuConfigCustomWiFiDialogInterface(){
					@Override
					public void willSetWifi(int channel, String ssid, String pwd,
							boolean isAuto, String ip, String subnet,
							String getway, String dns1, String dns2, 
							String CDNSip) {
						Intent intent = new Intent();
						intent.putExtra("SSID", mWifiScanBean.getSsid());
						intent.putExtra("PWD", pwd);
						setResult(2, intent);
						mBridgeService.removeServiceStub(mServiceStub);
						finish();
					}
				}
		).show();					
	}
	
	/**
	 * Parses the content that mServiceStub stored under "json"; a malformed payload raises
	 * JSONException, which is caught and printed.
	 */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			JSONObject jsonObject = null;
			int msgId = msg.what;
			String tempString = b.getString("json");
			try {
				jsonObject = new JSONObject(tempString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};
}
