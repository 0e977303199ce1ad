/*
 * Shows a camera's cellular connection and lets the user switch its APN between automatic and
 * manual, then save the manual APN details. On create, it registers mServiceStub with the bridge
 * service, shows a spinner, and asks for the mobile network info on a background thread. The stub
 * forwards each reply to P2PMsgHandler, which parses the JSON and, for the info reply, fills
 * mIPCNetMobileNetworkInfo_st and the views. The APN toggle and the save step write into that same
 * struct, which is then serialized and sent back. A delayed runnable closes the spinner if no
 * reply arrives within the timeout.
 */
package com.soldavio.lianya.Setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.Timer;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingMobileNetworkActivity extends LuBasicActivity implements View.OnClickListener {
	private String TAG = "SettingMobileNetwork";
	private TextView mobile_status_tv;
	private TextView mobile_ip_tv;
	private TextView mobile_netmask_tv;
	private TextView mobile_gateway_tv;
	private TextView mobile_dns1_tv;
	private TextView mobile_dns2_tv;
	private TextView mobile_signal_strength_tv;

	/**
	 * Shown on create and again on each save; closed by a reply, by the timeout runnable or by a
	 * TIMEOUT message, and while it shows the back key is swallowed.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog scanDialog;
	private PopupWindow popupWindow;
	/**
	 * Read by the timeout runnable and set only when an OVER message is handled.
	 */
	private boolean successFlag = false;
	private final int OVER = 0x00003;
	private final int TIMEOUT = 0x00004;
	private int result;
	private Timer mTimerTimeOut;
	/**
	 * Milliseconds the spinner may stay up waiting for the camera, here 9 seconds.
	 */
	private static final int INITTIMEOUT = 9000;
	private boolean isTimerOver = false;

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * Single copy of the camera's mobile settings: filled from the 1047 reply, changed by the APN
	 * toggle and the save step, then serialized for the set command.
	 */
	private JSONStructProtocal.IPCNetMobileNetworkInfo_st mIPCNetMobileNetworkInfo_st = mJSONStructProtocal.new IPCNetMobileNetworkInfo_st();

	private BridgeService mBridgeService = BridgeService.mSelf;
	/**
	 * Camera id from the launching intent's "cameraid" extra, passed with every command.
	 */
	private String strDID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获得启动的activity传入的参数
		getDataFromOther();

		setContentView(R.layout.setting_mobile_network);
		applayCustomActionBar(getString(R.string.lianya_setting_cellular));
		((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_setting_save);
		LuUtil.translucentStatusBar(SettingMobileNetworkActivity.this,true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.global_loading));
		progressDialog.show();
		// Arms the timeout before any request goes out, so the spinner closes even if the camera
		// never answers.
		mHandler.postDelayed(runnable, INITTIMEOUT);
		findView();
		setListener();
		// The stub is registered before the request thread starts, so it is in place by the time
		// the request goes out.
		mBridgeService.setServiceStub(mServiceStub);
		// 在后台线程中请求一次移动网络信息
		final Thread dogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Cmds.IPCNetGetMobileNetwork(mServiceStub, strDID);
			}
		});
		dogThread.start();
	}

	/***
	 * 获得启动的activity传入的参数
	 */
	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
	}

	private void setListener(){
		// Returning true for KEYCODE_BACK consumes the key so the dialog cannot be dismissed by
		// back while loading; other keys get the default handling.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 加载中屏蔽返回键
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				else
					return false;
			}
		});

		findViewById(R.id.apn_switch_lay).setOnClickListener(this);
	}


	private void findView(){
		mobile_status_tv = (TextView)findViewById(R.id.mobile_status_tv);
		mobile_ip_tv = (TextView)findViewById(R.id.mobile_ip_tv);
		mobile_netmask_tv = (TextView)findViewById(R.id.mobile_netmask_tv);
		mobile_gateway_tv = (TextView)findViewById(R.id.mobile_gateway_tv);
		mobile_dns1_tv = (TextView)findViewById(R.id.mobile_dns1_tv);
		mobile_dns2_tv = (TextView)findViewById(R.id.mobile_dns2_tv);
		mobile_signal_strength_tv = (TextView)findViewById(R.id.mobile_signal_strength_tv);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the activity closes the popup if it is showing, then normal touch handling
		// continues.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	private void updateUIFromNetStruct() {


		// Status 0 shows offline and hides the detail block, 18 shows online, and any other value
		// shows unknown.
		if(mIPCNetMobileNetworkInfo_st.Status == 0){
			mobile_status_tv.setText(R.string.global_offline);
			findViewById(R.id.mobile_network_info_lay).setVisibility(View.GONE);
		}else if(mIPCNetMobileNetworkInfo_st.Status == 18){
			mobile_status_tv.setText(R.string.global_online);
		}else{
			mobile_status_tv.setText(R.string.lianya_mobile_net_unknow);
		}

		// Integer division buckets the value; for example RSSI 75 gives 100/25 = 4 (fast), 50
		// gives 3 (good), 25 gives 2 (normal), 24 gives 49/25 = 1 (bad), and a negative value such
		// as -60 gives -35/25 = -1 (bad).
		int level = (mIPCNetMobileNetworkInfo_st.RSSI+25)/25;
		if(level>=4){
			mobile_signal_strength_tv.setText(R.string.lianya_setting_wireless_signal_fast);
		}else if(level>=3){
			mobile_signal_strength_tv.setText(R.string.lianya_setting_wireless_signal_good);
		}else if(level>=2){
			mobile_signal_strength_tv.setText(R.string.lianya_setting_wireless_signal_normal);
		}else{
			mobile_signal_strength_tv.setText(R.string.lianya_setting_wireless_signal_bad);
		}

		mobile_ip_tv.setText(mIPCNetMobileNetworkInfo_st.IP);
		mobile_netmask_tv.setText(mIPCNetMobileNetworkInfo_st.Netmask);
		mobile_gateway_tv.setText(mIPCNetMobileNetworkInfo_st.Gateway);
		mobile_dns1_tv.setText(mIPCNetMobileNetworkInfo_st.DNS1);
		mobile_dns2_tv.setText(mIPCNetMobileNetworkInfo_st.DNS2);
		// The APN as the camera keeps it, so the switch in onClick starts from what is shown.
		((TextView)findViewById(R.id.apn_auto_tv)).setText(mIPCNetMobileNetworkInfo_st.AutoAPN ? R.string.lianya_setting_cellular_auto : R.string.str_manual_apn);
		findViewById(R.id.manual_apn_lay).setVisibility(mIPCNetMobileNetworkInfo_st.AutoAPN ? View.GONE : View.VISIBLE);
		((EditText)findViewById(R.id.apn_content_et)).setText(mIPCNetMobileNetworkInfo_st.APN);
		((EditText)findViewById(R.id.apn_user_et)).setText(mIPCNetMobileNetworkInfo_st.NetType);
		((EditText)findViewById(R.id.apn_pwd_et)).setText(mIPCNetMobileNetworkInfo_st.Passwd);

		// The spinner closes only after every field has been filled from the parsed struct.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()){
			case R.id.apn_switch_lay:
				TextView apn_hint_tv = (TextView)findViewById(R.id.apn_auto_tv);
				View apn_setting = findViewById(R.id.manual_apn_lay);

				// Only the in-memory flag and the views change here; the camera gets the new mode
				// when the user saves.
				if(mIPCNetMobileNetworkInfo_st.AutoAPN){
					mIPCNetMobileNetworkInfo_st.AutoAPN = false;
					apn_hint_tv.setText(R.string.str_manual_apn);
					apn_setting.setVisibility(View.VISIBLE);
				}else{
					mIPCNetMobileNetworkInfo_st.AutoAPN = true;
					apn_hint_tv.setText(R.string.lianya_setting_cellular_auto);
					apn_setting.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	public void willReturnBack() {
		// Unregisters the stub on leaving so replies stop reaching this activity.
		mBridgeService.removeServiceStub(mServiceStub);
		super.willReturnBack();
	}

	/**
	 * Text toasts use the short duration, while resource-id toasts use the long one.
	 */
	public void showToast(String msg) {
		Toast.makeText(SettingMobileNetworkActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		Toast.makeText(SettingMobileNetworkActivity.this, getResources().getString(resId), Toast.LENGTH_LONG).show();
	}

	@Override
	public void willEnterEditMode(boolean isEditMode) {
		EditText apn_str = (EditText)findViewById(R.id.apn_content_et);
		EditText apn_user = (EditText)findViewById(R.id.apn_user_et);
		EditText apn_pwd = (EditText)findViewById(R.id.apn_pwd_et);
		mIPCNetMobileNetworkInfo_st.APN = apn_str.getText().toString();
		mIPCNetMobileNetworkInfo_st.NetType = apn_user.getText().toString();
		mIPCNetMobileNetworkInfo_st.Passwd = apn_pwd.getText().toString();
		String jsonString = mIPCNetMobileNetworkInfo_st.toJSONString();

		// If serialization yields null, nothing is sent, but the spinner and timeout below are
		// still started.
		if(jsonString != null)
			Cmds.IPCNetSetMobileNetwork(mServiceStub, strDID, jsonString);

		progressDialog.setMessage(getString(R.string.global_loading));
		progressDialog.show();

		// Removing any queued runnable first means repeated saves leave only one timeout pending.
		mHandler.removeCallbacks(runnable);
		mHandler.postDelayed(runnable, INITTIMEOUT);
	}

	// handler类接收消息
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case OVER:
					successFlag = true;
					// result 1 reports success, unregisters the stub and closes the screen; result
					// 0 reports failure; any other value only sets successFlag.
					if (result == 1) {
						LuLog.d("tag", "over");
						showToast(R.string.global_save_succeed);
						mBridgeService.removeServiceStub(mServiceStub);
						finish();
					} else if (result == 0) {
						showToast(R.string.global_save_failed);
					}
					break;
				case TIMEOUT:
					// TIMEOUT closes the scan dialog and the loading spinner if they are open.
					if(scanDialog.isShowing()) {
						scanDialog.cancel();
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				default:
					break;
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	// 超时后关闭加载框
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// successFlag is set only by an OVER message. The isShowing check makes this a no-op
			// once a reply has already closed the dialog. Each save removes any runnable still
			// queued before queuing its own, so only the latest one closes the spinner that is
			// showing at that moment.
			if (!successFlag && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 *
	 * 功能描述: 服务监听器
	 */
	private ServiceStub mServiceStub = new ServiceStub() {

		// Forwards each bridge message to P2PMsgHandler, carrying the message code as what and the
		// JSON text under "json", so parsing and UI work run on that handler's thread.
		public void onMessageRecieve(String did, int msg, String sMsgContent) {// bridgeservice广播发过来转发消息
			LuLog.d(TAG, "msg:" + msg);
			Bundle bd = new Bundle();
			Message mesg = P2PMsgHandler.obtainMessage();
			mesg.what = msg;
			bd.putString("json", sMsgContent);
			mesg.setData(bd);
			P2PMsgHandler.sendMessage(mesg);// 给主程handler发消息
		}
	};

	// Bridge Service接收消息
	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int MsgType = msg.what;
			String MsgContent = bd.getString("json");
			JSONObject jsonObject = null;
			// Content that is not valid JSON is logged and the message is dropped.
			try {
				jsonObject = new JSONObject(MsgContent);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			if (jsonObject == null) {
				return;
			}
			switch (MsgType) {
				// 获得移动网络信息
				case 1047:
					// Views are refreshed only when parseJSON reports success; otherwise the
					// struct and screen keep their earlier values.
					if (mIPCNetMobileNetworkInfo_st.parseJSON(jsonObject)) {
						updateUIFromNetStruct();
					}
					break;
				// 设置移动网络的结果
				case 1045:
					// Reply to the set command: the spinner is closed whatever the outcome.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					int ret = -1;
					try {
						ret = jsonObject.getInt("ret");
						// A ret of 100 or 0 counts as saved; any other value shows failure, and a
						// missing ret throws, is logged, and shows no toast.
						if(ret == 100 || ret == 0)
							showToast(R.string.global_save_succeed);
						else
							showToast(R.string.global_save_failed);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}

		}
	};

}
