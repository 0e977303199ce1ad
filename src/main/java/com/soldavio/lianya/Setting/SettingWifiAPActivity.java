/*
 * Reads a camera's Wi-Fi access-point settings through the bridge service, shows them for editing
 * and sends the edited values back. The constructor builds a ServiceStub whose callback wraps each
 * reply's message ID and JSON text in a Message for P2PMsgHandler, so parsing and view updates run
 * on the handler's thread. onCreate installs the stub and requests the AP info. Reply 1027 fills
 * the shared mIPCNetWiFiAPInfo_t and the fields, and willEnterEditMode copies the fields back into
 * it and sends it. Reply 1029 with ret 0 detaches the stub and finishes with result 110.
 */
package com.soldavio.lianya.Setting;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingWifiAPActivity extends LuBasicActivity implements View.OnClickListener {
	private static final String TAG = "SettingWifiActivity";
	private String strDID;
	private final int SCANWIFILIST = 5;
	private BridgeService mBridgeService;
	private ServiceStub mServiceStub;
	private ProgressDialog progressDialog;
	private JSONStructProtocal mJSONStructProtocal;
	private JSONStructProtocal.IPCNetWiFiAPInfo_t mIPCNetWiFiAPInfo_t;
	
	private EditText ap_ssid_et;
	private EditText pwd_et;
	/**
	 * Starts false, so the password is hidden first; each tap on btn_show_pwd flips it.
	 */
	private boolean mPasswordVisible;
	
	public SettingWifiAPActivity() {
		mJSONStructProtocal = new JSONStructProtocal();
		mIPCNetWiFiAPInfo_t = mJSONStructProtocal.new IPCNetWiFiAPInfo_t();
		
		// Captured at construction and dereferenced in onCreate, so the service instance must
		// already exist by then.
		mBridgeService = BridgeService.mSelf;
		mServiceStub = new ServiceStub() {
			@Override
			public void onMessageRecieve(String did, int msgId, String jsonStr ) {
				LuLog.d(TAG, "msg:" + msgId);
				Bundle bd = new Bundle();
				// The callback passes along only msgId and the JSON; the did argument is dropped.
				Message msg = P2PMsgHandler.obtainMessage();
				msg.what = msgId;

				bd.putString("json", jsonStr);
				msg.setData(bd);
				P2PMsgHandler.sendMessage(msg);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any use of strDID, which names the device in both commands and feeds
		// get_AP_ssid.
		getDataFromOther();
		setContentView(R.layout.settingwifi_ap);
		
		applayCustomActionBar(getString(R.string.lianya_setting_ap));
		((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_setting_save);
		LuUtil.translucentStatusBar(this, true);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.global_loading));
		// Stays up until a 1027 reply parses or a 1029 reply arrives.
		progressDialog.show();
		
		findView();
		setListener();
		// Installed before the request so that its reply reaches this screen.
		mBridgeService.setServiceStub(mServiceStub);
		LuLog.d(TAG, "onServiceConnected Cmds.getWifiConfig");
		Cmds.IPCNetGetWiFiAPInfo(mServiceStub, strDID);
		
		Message msg = new Message();
		msg.what = this.SCANWIFILIST;
	}

	private void getDataFromOther() {
		strDID = getIntent().getStringExtra("cameraid");
	}

	private void setListener() {
		findViewById(R.id.btn_show_pwd).setOnClickListener(this);
		findViewById(R.id.hide_ap_btn).setOnClickListener(this);
	}

	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int msgId = msg.what;
			String jsonStr = bd.getString("json");
			
			JSONObject json = null;
			try {
				json = new JSONObject(jsonStr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// Text that does not parse as JSON is dropped without any visible effect.
			if(null == json){
				return;
			}

			switch (msgId) {
			case 1027:{ // get Wi-Fi AP info response
				// If parsing fails, the spinner stays and the fields remain empty.
				if(mIPCNetWiFiAPInfo_t.parseJSON(json)){
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					updateUI();
				}
				break;
			}
			case 1029:{ // set Wi-Fi AP info response
				// Stays -255 when "ret" is absent, so the save counts as failed.
				int ret = -255;
				try {
					ret = json.getInt("ret");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LuLog.d(TAG, "IPCNET_SET_WIFI_AP_INFO_RESP:"+ret);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				if (ret == 0) {
					showMessage(m_context, R.string.global_save_succeed);
					// The caller receives result code 110 after a successful save reply.
					setResult(110);
					// Detached before finishing so later replies no longer reach this closed
					// screen.
					mBridgeService.removeServiceStub(mServiceStub);
					finish();
				} else {
					showMessage(m_context, R.string.global_save_failed);
				}
				break;
			}
			}
		}
	};

	private void findView() {
		ap_ssid_et = (EditText)findViewById(R.id.ap_ssid_et);
		pwd_et = (EditText)findViewById(R.id.pwd_et);
	}

	// With UseCustom the SSID is Prefix + Dot + a slice of the device ID (at most 16 chars);
	// otherwise the stored Ssid is returned
	String get_AP_ssid() {
		String last_three_mac_str = "";

		if (mIPCNetWiFiAPInfo_t.UseCustom) {
			int suffixUuidLen;

			// Example: strDID "ABCD1234567" (11 chars), SufixLen 4, SufixUuidPos 2. Neither clamp
			// applies. Without SufixMode the slice is substring(2,6) = "CD12". With SufixMode the
			// start is 11-2-4 = 5, giving substring(5,9) = "2345".
			if (mIPCNetWiFiAPInfo_t.SufixLen > 16) {
				suffixUuidLen = 16;
			} else {
				suffixUuidLen = mIPCNetWiFiAPInfo_t.SufixLen;
			}
			
			if(mIPCNetWiFiAPInfo_t.SufixUuidPos > strDID.length()){
				// The clamp is written back into the shared struct, not only into a local value.
				mIPCNetWiFiAPInfo_t.SufixUuidPos = strDID.length();
			}

			// After this, pos+len never exceeds the ID length, so both substring calls stay in
			// range. If pos equals the length, len becomes 0 and the suffix is empty.
			if ((mIPCNetWiFiAPInfo_t.SufixUuidPos + suffixUuidLen) > strDID.length()) {
				suffixUuidLen = strDID.length() - mIPCNetWiFiAPInfo_t.SufixUuidPos;
			}

			if (mIPCNetWiFiAPInfo_t.SufixMode) {
				LuLog.d(TAG, "SufixMode:"+mIPCNetWiFiAPInfo_t.SufixMode);
				if (suffixUuidLen <= 0) {
					last_three_mac_str = "";
				} else {
					// position counted from the end of the device ID
					int begin_index = strDID.length() - mIPCNetWiFiAPInfo_t.SufixUuidPos - suffixUuidLen;
					last_three_mac_str = strDID.substring(begin_index, begin_index + suffixUuidLen);
				}
			} else {
				LuLog.d(TAG, "SufixMode:"+mIPCNetWiFiAPInfo_t.SufixMode);
				if (suffixUuidLen <= 0) {
					last_three_mac_str = "";
				} else {
					int begin_index = mIPCNetWiFiAPInfo_t.SufixUuidPos;
					last_three_mac_str = strDID.substring(begin_index, begin_index + suffixUuidLen);
				}
			}

			String Dot = mIPCNetWiFiAPInfo_t.Dot;
			// String.format renders a null Prefix or Dot as the text "null".
			String ssid = String.format("%s%s%s", mIPCNetWiFiAPInfo_t.Prefix, Dot, last_three_mac_str);
			return ssid;
		} else {
			return mIPCNetWiFiAPInfo_t.Ssid;
		}
	}
	
	private void updateUI(){
		if(mIPCNetWiFiAPInfo_t.HideSSID){
			findViewById(R.id.hide_ap_btn).setBackgroundResource(R.mipmap.btn_enable);
		} else{
			findViewById(R.id.hide_ap_btn).setBackgroundResource(R.mipmap.btn_disable);
		}
		pwd_et.setText(mIPCNetWiFiAPInfo_t.Pwd);
		// Places the cursor at the end of the loaded text.
		pwd_et.setSelection(pwd_et.getText().length());
		
		String ssid = get_AP_ssid();
		ap_ssid_et.setText(ssid);
		ap_ssid_et.setSelection(ap_ssid_et.getText().length());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_show_pwd:
			mPasswordVisible = !mPasswordVisible;
			if(mPasswordVisible){
				((ImageButton)findViewById(R.id.btn_show_pwd)).setImageResource(R.mipmap.lianya_privacy_open);
				pwd_et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				pwd_et.setSelection(pwd_et.getText().length());
			} else{
				((ImageButton)findViewById(R.id.btn_show_pwd)).setImageResource(R.mipmap.lianya_privacy_close);
				pwd_et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pwd_et.setSelection(pwd_et.getText().length());
				// setInputType with the password variation switches the field to a monospace font,
				// so the default font is set again.
				pwd_et.setTypeface(Typeface.DEFAULT);
			}
			break;
		case R.id.hide_ap_btn:
			// Changes only the struct and the button image; nothing is sent until the values are
			// saved.
			mIPCNetWiFiAPInfo_t.HideSSID = !mIPCNetWiFiAPInfo_t.HideSSID;
			if(mIPCNetWiFiAPInfo_t.HideSSID){
				findViewById(R.id.hide_ap_btn).setBackgroundResource(R.mipmap.btn_enable);
			} else{
				findViewById(R.id.hide_ap_btn).setBackgroundResource(R.mipmap.btn_disable);
			}
			break;
			default:
				break;
		}
	}
	
	@Override
	public void willReturnBack() {
		// Detaches the stub when the user leaves without saving.
		mBridgeService.removeServiceStub(mServiceStub);
		super.willReturnBack();
	}
	
	@Override
	public void willEnterEditMode(boolean isEdit) {
		// isEdit is ignored. DHCP is forced on, and UseCustom is cleared so the device uses the
		// typed Ssid rather than a composed one. The reply comes back as 1029.
		mIPCNetWiFiAPInfo_t.DHCP = true;
		mIPCNetWiFiAPInfo_t.Pwd = pwd_et.getText().toString();
		mIPCNetWiFiAPInfo_t.Ssid = ap_ssid_et.getText().toString();
		mIPCNetWiFiAPInfo_t.UseCustom = false;
		Cmds.IPCNetSetWiFiAPInfo(mServiceStub, strDID, mIPCNetWiFiAPInfo_t.toJSONString());
	}
}
