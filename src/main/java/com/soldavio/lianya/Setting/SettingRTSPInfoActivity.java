/*
 * Shows the RTSP addresses for a camera's main and sub streams and copies either one to the
 * clipboard when its row is tapped. On create, it registers mServiceStub and asks for the network
 * strategy. P2PMsgHandler takes that reply, records which network is current, and then requests
 * the Wi-Fi or wired config. When the config reply arrives, reloadData builds both addresses from
 * the camera's user, password and IP. A mobile connection instead shows a notice whose OK button
 * closes the screen.
 */
package com.soldavio.lianya.Setting;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingRTSPInfoActivity extends LuBasicActivity implements View.OnClickListener {
	private static final String TAG = "SettingWifiActivity";
    private String strDID;
	private ProgressDialog progressDialog;


    private static final int LuCurrentNetwork_wired = 0;
    private static final int LuCurrentNetwork_wifi = 1;
    private static final int LuCurrentNetwork_mobile = 2;
    /**
     * Defaults to 0 (wired) until the strategy reply sets it; reloadData uses it to pick which
     * config supplies the IP.
     */
    int curNetwork;

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * The strategy struct decides which of the two config structs below gets filled and read.
     */
    private JSONStructProtocal.IPCNetNetworkStrategy_st mIPCNetNetworkStrategy_st = mJSONStructProtocal.new IPCNetNetworkStrategy_st();
    private JSONStructProtocal.IPCNetEthConfig_st mIPCNetEthConfig_st = mJSONStructProtocal.new IPCNetEthConfig_st();
    private JSONStructProtocal.IPCNetWirelessConfig_st mIPCNetWirelessConfig_st = mJSONStructProtocal.new IPCNetWirelessConfig_st();

	private BridgeService mBridgeService = BridgeService.mSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获得启动的activity传入的参数
		getDataFromOther();
		setContentView(R.layout.activity_rtsp_info);
		applayCustomActionBar(getString(R.string.lianya_setting_rtsp));
		LuUtil.translucentStatusBar(SettingRTSPInfoActivity.this, true);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.global_loading));
		// The spinner stays up until a config reply arrives or the mobile notice is shown; an
		// unrecognized network name leaves it showing.
		progressDialog.show();

		findView();

		mBridgeService.setServiceStub(mServiceStub);
		// Registration comes first so the stub is in place when the strategy request is sent.
		Cmds.IPCNetGetNetworkStrategy(mServiceStub, strDID);

	}

    @Override
    public void willReturnBack() {
        // Unregisters the stub so later replies no longer reach this activity.
        mBridgeService.removeServiceStub(mServiceStub);
        super.willReturnBack();
    }

    /***
	 * 获得启动的activity传入的参数
	 */
	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
	}

	private void findView() {
        findViewById(R.id.rl_main).setOnClickListener(this);
        findViewById(R.id.rl_sub).setOnClickListener(this);
    }

	/**
	 * Builds the two addresses from the config of the current network; for mobile, or when that
	 * config has no IP, it returns and leaves the text views unchanged.
	 */
	void reloadData() {
		String ip = null;
        if (curNetwork == LuCurrentNetwork_wifi) {
            ip = mIPCNetWirelessConfig_st.IP;
        } else if (curNetwork == LuCurrentNetwork_wired) {
            ip = mIPCNetEthConfig_st.IP;
        }
        if (ip == null) {
			return;
        }

        CameraParamsBean camera = mBridgeService.getCamera(strDID);
        // The camera's user, password and IP fill the three placeholders in order; the main stream
        // path ends in av0_0 and the sub stream path ends in av0_1.
        String mainStr = String.format("rtsp://%s:%s@%s/av0_0", camera.getUser(), camera.getPwd(), ip);
		String subStr = String.format("rtsp://%s:%s@%s/av0_1", camera.getUser(), camera.getPwd(), ip);
        TextView tvMain = (TextView) findViewById(R.id.tv_main_value);
        tvMain.setText(mainStr);
		TextView tvSub = (TextView) findViewById(R.id.tv_sub_value);
		tvSub.setText(subStr);

	}

    /**
     * 服务监听器
     */
    private ServiceStub mServiceStub = new ServiceStub() {

		// Forwards each bridge message to P2PMsgHandler, carrying the code as what and the JSON
		// under "json", so the reply is handled on that handler's thread.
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
                // 获得当前网络策略
                case 1534:
                    mIPCNetNetworkStrategy_st.parseJSON(jsonObject);
                    // Lowercasing lets "WiFi" or "WIRED" match; any other name triggers no request
                    // and no UI change.
                    String curNetworkStr = mIPCNetNetworkStrategy_st.CurNetwork.toLowerCase();
                    if (curNetworkStr.equals("wifi")) {
                        curNetwork = LuCurrentNetwork_wifi;
                        // The literal string "null" is passed through as the third argument of the
                        // config request.
                        Cmds.IPCNetGetWiFi(mServiceStub, strDID, "null");
                    } else if (curNetworkStr.equals("wired")) {
                        curNetwork = LuCurrentNetwork_wired;
                        Cmds.IPCNetGetWiredNetwork(mServiceStub, strDID, "null");
                    } else if (curNetworkStr.equals("mobile")) {
                        curNetwork = LuCurrentNetwork_mobile;
                        // Mobile has no address to show, so the spinner closes and a one-button
                        // notice is shown; tapping OK finishes the activity.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        LuUtil.showOnlyOKDialog(m_context,
                                getString(R.string.global_tip),
                                getString(R.string.lianya_setting_rtsp_not_support_4g),
                                new LuUtil.LuConfirmDialogInterface() {
                                    @Override
                                    public void didClickedOK() {
                                        finish();
                                    }
                                });
                    }
                    break;
                // 无线网络配置
                case 1051:
                    // Wi-Fi config reply: the IP is parsed, the addresses are rebuilt, then the
                    // spinner closes.
                    mIPCNetWirelessConfig_st.parseJSON(jsonObject);
                    reloadData();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // 有线网络配置
                case 1043:
                    // Wired config reply: same steps as the Wi-Fi case, using the Ethernet struct.
                    mIPCNetEthConfig_st.parseJSON(jsonObject);
                    reloadData();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Each row copies whatever its text view currently shows, which is the layout's initial
        // text if no config reply has arrived yet.
        ClipData cd;
        switch (v.getId()){
            case R.id.rl_main:
                TextView tvMain = (TextView)findViewById(R.id.tv_main_value);
				ClipboardManager c1 = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				cd = ClipData.newPlainText("Label", tvMain.getText().toString());
				// With no clipboard service, the copy is skipped but the "copied" message is still
				// shown.
				if (c1 != null) {
					c1.setPrimaryClip(cd);
				}
				showMessage(m_context, R.string.lianya_setting_rtsp_copy_ok);
            	break;
            case R.id.rl_sub:
				TextView tvSub = (TextView)findViewById(R.id.tv_sub_value);
				ClipboardManager c = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				cd = ClipData.newPlainText("Label", tvSub.getText().toString());
				if (c != null) {
					c.setPrimaryClip(cd);
				}
				showMessage(m_context, R.string.lianya_setting_rtsp_copy_ok);
            	break;
			default:
            	break;
        }
    }
}
