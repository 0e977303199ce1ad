/*
 * Shows the Wi-Fi networks a camera reports and sends it a new wireless configuration. onCreate
 * registers mServiceStub with the bridge service and asks for the current configuration, then
 * requests a scan 500 ms later. Replies reach the stub, are wrapped as Messages and handled by
 * P2PMsgHandler. It fills two adapters, then posts SCANPARAMS to mHandler, which binds, sizes and
 * shows both lists. A tap leads to a dialog or a detail screen whose result reaches setWifi, which
 * sends the settings and closes the screen. mIPCNetWirelessConfig_st is shared: 1051 replies fill
 * it and setWifi reuses it as the request body.
 */
package com.soldavio.lianya.Setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.io.UnsupportedEncodingException;

import object.p2pipcam.adapter.WifiScanListAdapter;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.WifiBean;
import object.p2pipcam.bean.WifiScanBean;
import object.p2pipcam.dialog.LuConfigCustomWiFiDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog callback interface, so the dialog opened by showWifiSettingDialog reports
 * the user's entries through willSetWifi.
 */
public class SettingWifiActivity extends LuBasicActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		LuConfigCustomWiFiDialog.LuConfigCustomWiFiDialogInterface {
	private String TAG = "SettingWifiActivity";
	private ProgressDialog scanDialog;
	private WifiBean wifiBean;
	private ListView mListView;
	private ListView mSavedListView;
	private WifiScanListAdapter mAdapter;
	private WifiScanListAdapter mSavedAdapter;
	private String strDID;
	private String cameraName;
	private boolean changeWifiFlag = false;
	private boolean successFlag = false;
	/**
	 * Message codes for mHandler; only TIMEOUT, SCANPARAMS and SCANWIFILIST have cases there, and
	 * END and WIFIPARAMS share the value 1.
	 */
	private final int END = 1;
	private final int TIMEOUT = 4;
	private final int WIFIPARAMS = 1;
	private final int SCANPARAMS = 2;
	private final int SCANWIFILIST = 5;
	/**
	 * 1000 * 8 = 8000 milliseconds.
	 */
	private static final int INITTIMEOUT = 1000 * 8;
	/**
	 * Set by setWifi; when true, a 1049 reply unregisters the stub and finishes the activity.
	 */
	boolean isConnectWifi = false;

	/**
	 * Set from 1051 replies and by willSetWifi; the 1053 handler uses it to mark the matching
	 * entry as connected, which puts that entry in the saved list.
	 */
	private String mConnectedWifiSSID = null;
	private ProgressDialog progressDialog;

	/**
	 * When true, a 1049 reply clears it and posts message 5, which equals SCANWIFILIST, to start a
	 * new scan.
	 */
	private boolean isOpenWifi = false;
	private int result;

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal() ;
	/**
	 * These inner-class instances need the enclosing JSONStructProtocal object, hence the
	 * qualified new. Fields that setWifi does not overwrite keep their values from the last parsed
	 * reply.
	 */
	private JSONStructProtocal.IPCNetWirelessConfig_st mIPCNetWirelessConfig_st = mJSONStructProtocal.new IPCNetWirelessConfig_st();
	private JSONStructProtocal.IPCNetWifiAplist mIPCNetWifiAplist= mJSONStructProtocal.new IPCNetWifiAplist();

	/**
	 * The static instance is read when the activity object is built, so it must already exist
	 * then; onCreate calls setServiceStub on it without a null check.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private ServiceStub mServiceStub = new ServiceStub() {
		// Puts the reply id in what and the JSON text under the key "json", then posts it to
		// P2PMsgHandler so that parsing and list updates run on that handler's looper; the first
		// argument is ignored.
		public void onMessageRecieve(String paramString1, int paramInt, String paramString2) {
			LuLog.d(TAG, "msg:" + paramInt);
			Bundle localBundle = new Bundle();
			Message localMessage = P2PMsgHandler.obtainMessage();
			localMessage.what = paramInt;
			localBundle.putString("json",paramString2);
			localMessage.setData(localBundle);

			P2PMsgHandler.sendMessage(localMessage);
		}
	};

	public void showSavedWifiSettingDialog(String strSSID) {
	}


	/**
	 * isByHand is true from the add row, which passes a fixed title string as the SSID, and false
	 * from the scan list; passing this as the callback routes the result to willSetWifi.
	 */
	public void showWifiSettingDialog(String strSSID, boolean isByHand) {
		LuConfigCustomWiFiDialog.Builder builder = new LuConfigCustomWiFiDialog.Builder(
				SettingWifiActivity.this.m_context);
		builder.create(strSSID, isByHand, this).show();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Must run first, because the commands sent below carry strDID.
		this.getDataFromOther();
		setContentView(R.layout.settingwifi);
		applayCustomActionBar(getString(R.string.lianya_setting_wireless));
		LuUtil.translucentStatusBar(this, true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(this.getString(R.string.global_loading));

		wifiBean = new WifiBean();

		this.mAdapter = new WifiScanListAdapter(this);
		this.mSavedAdapter = new WifiScanListAdapter(this);

		findView();
		setListener();
		// Both lists share onItemClick, which tells them apart by the parent view's id.
		mListView.setOnItemClickListener(this);
		mSavedListView.setOnItemClickListener(this);

		// The stub is registered before any command is sent, so the replies to these commands can
		// reach it.
		mBridgeService.setServiceStub(this.mServiceStub);
		LuLog.d(TAG, "onServiceConnected Cmds.getWifiConfig");
		Cmds.IPCNetGetWiFi(mServiceStub, strDID, "null");
		Message msg = new Message();
		msg.what = SCANWIFILIST;
		// The scan request is delayed and runs through the SCANWIFILIST case of mHandler.
		mHandler.sendMessageDelayed(msg, 500);
	}

	private void getDataFromOther() {
		// strDID goes with every command and is stored on each scan entry.
		Intent intent = getIntent();
		this.strDID = intent.getStringExtra("cameraid");
		this.cameraName = intent.getStringExtra("camera_name");
	}

	private void setListener() {
		findViewById(R.id.wifi_add_layout).setOnClickListener(this);
		findViewById(R.id.wifi_search_layout).setOnClickListener(this);

		this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes the back key, so this dialog cannot be closed with it;
				// other keys pass through.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}

	private void findView() {
		mListView = (ListView) findViewById(R.id.wifi_listview);
		mSavedListView = (ListView) findViewById(R.id.wifi_saved_listview);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (scanDialog != null && scanDialog.isShowing()) {
			scanDialog.dismiss();
		} else {
			LuLog.e(TAG, "scanDialog is null");
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.wifi_add_layout:
			showWifiSettingDialog(this.getResources().getString(R.string.lianya_setting_wireless_manule), true);
			break;
		case R.id.wifi_search_layout:
			// Both adapters are emptied and notified before the search, so old results disappear
			// while the new scan runs.
			mAdapter.clearWifi();
			mSavedAdapter.clearWifi();
			mAdapter.notifyDataSetChanged();
			mSavedAdapter.notifyDataSetChanged();
			Cmds.IPCNetSearchWiFi(mServiceStub, strDID, "null");

			scanDialog = new ProgressDialog(this);
			// Not cancelable by touch, but its key listener dismisses it on back; otherwise the
			// SCANPARAMS case of mHandler cancels it.
			scanDialog.setCancelable(false);
			scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			scanDialog.setMessage(this.getResources().getString(
					R.string.global_loading));
			scanDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								scanDialog.dismiss();
								return true;
							}

							return false;

						}
					});
			scanDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LuLog.i(TAG, "onActivityResult ----------requestCode:" + requestCode
				+ " resultCode:" + resultCode);
		// 201 matches the request code used when onItemClick starts WiFiDetailActivity. Result
		// codes map to ctrl values 1→1, 2→3 and 3→2; any other result code is ignored.
		if (requestCode == 201) {
			if (resultCode == 1) {
				String ssid = data.getStringExtra("SSID");
				LuLog.d(TAG, "ssid:" + ssid);
				setWifi(1, ssid, null, true, null, null, null,
							null, null, null);
			} else if (resultCode == 2) {
				String ssid = data.getStringExtra("SSID");
				String passwd = data.getStringExtra("PWD");

				setWifi(3, ssid, passwd, true, null, null, null,
							null, null, null);
			} else if (resultCode == 3) {
				String nSSID = data.getStringExtra("SSID");
				String nPASSWD = data.getStringExtra("PWD");
				String IP = data.getStringExtra("IP");
				String NETMASK = data.getStringExtra("NETMASK");
				String GATEWAY = data.getStringExtra("GATEWAY");
				String DNS1 = data.getStringExtra("DNS1");
				String DNS2 = data.getStringExtra("DNS2");
				// When the extra is missing, DHCP stays on, and setWifi then skips the static
				// address fields.
				boolean DHCP = data.getBooleanExtra("DHCP", true);
				setWifi(2, nSSID, nPASSWD, DHCP, IP, NETMASK, GATEWAY,
							null, DNS1, DNS2);
			}
		}
	}

	@Override
	public void willSetWifi(int nMode, String SSID, String PWD, boolean DHCP,
			String IP, String NETMASK, String GATEWAY, String ENCTYPE,
			String DNS1, String DNS2) {
		String strSSID;
		String strPASSWD;
		// Both SSID and ENCTYPE must be non-null to be used; otherwise the SSID and auth type come
		// from wifiBean, which the last scan-list tap or the last 1051 reply filled.
		if (SSID != null && ENCTYPE != null) {
			strSSID = SSID;
			strPASSWD = ENCTYPE;
		} else {
			strSSID = wifiBean.getSsid();
			strPASSWD = wifiBean.getAuthtype();
		}
		setWifi(-1, strSSID, PWD, DHCP, IP, NETMASK, GATEWAY, strPASSWD, null, null);
		mConnectedWifiSSID = strSSID;
	}

	/**
	 * Sends the wireless configuration to the camera, stores the password
	 * for the SSID and closes the screen.
	 */
	private void setWifi(int ctrl, String ssid, String passwd, boolean dhcp,
			String ip, String netmask, String gateway,
			String enctype, String dns1, String dns2) {

		// ssid must be non-null here; an empty SSID is sent as "".
		if (ssid.length() > 0) {
			try {
				// Encodes with the platform default charset and decodes as UTF-8; if that throws,
				// SSID keeps its previous value.
				mIPCNetWirelessConfig_st.SSID = new String(ssid.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			mIPCNetWirelessConfig_st.SSID = "";
		}
		mIPCNetWirelessConfig_st.Ctrl = ctrl;

		// Only ctrl values below zero, 2 and 3 set the password, DHCP and enable flags. For
		// example, result code 1 gives ctrl 1 and sends only the SSID, Ctrl and the fields left
		// from the last reply.
		if (ctrl < 0 || ctrl == 2 || ctrl == 3) {
			mIPCNetWirelessConfig_st.Password = passwd;
			mIPCNetWirelessConfig_st.DhcpEnble = dhcp;
			mIPCNetWirelessConfig_st.WirelessEnable = true;
			// Static address fields are written only when DHCP is off, and null arguments leave
			// the earlier values in place.
			if (!dhcp) {
				if (ip != null)
					mIPCNetWirelessConfig_st.IP = ip;
				if (netmask != null)
					mIPCNetWirelessConfig_st.Netmask = netmask;
				if (gateway != null)
					mIPCNetWirelessConfig_st.Getway = gateway;
				if (dns1 != null)
					mIPCNetWirelessConfig_st.DNS1 = dns1;
				if (dns2 != null)
					mIPCNetWirelessConfig_st.DNS2 = dns2;
			}
		}
		if (enctype != null)
			mIPCNetWirelessConfig_st.EncType = enctype;

		this.isConnectWifi = true;
		LuLog.d(TAG, "setWifi");
		Cmds.IPCNetSetWiFi(mServiceStub, strDID,
				mIPCNetWirelessConfig_st.toJSONString());

		// Runs right after the command is sent, without waiting for the camera's reply; for ctrl
		// 1, passwd is null.
		LuDefaultSetting.setPasswordToSSID(this, ssid, passwd);
		LuDeviceStateCenter.getInstance().resetState(strDID);
		showToast(R.string.global_save_succeed);
		setResult(110);
		finish();
	}

	@Override
	public void willReturnBack() {
		// Removes pending TIMEOUT messages and unregisters the stub before the parent class
		// handles the return.
		mHandler.removeMessages(TIMEOUT);
		mBridgeService.removeServiceStub(mServiceStub);
		super.willReturnBack();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int ID = parent.getId();
		// A saved entry is handed to WiFiDetailActivity through the bridge service's shared
		// object, and its result comes back in onActivityResult under code 201.
		if (ID == R.id.wifi_saved_listview) {
			WifiScanBean wifi = mSavedAdapter.getWifiScan(position);
			mBridgeService.setShareObject(wifi);
			startActivityForResult(new Intent(m_context,
					WiFiDetailActivity.class), 201);
		} else {
			WifiScanBean wifi = mAdapter.getWifiScan(position);
			if (wifi == null) {
				return;
			}
			// The chosen network is copied into wifiBean, so willSetWifi can use it when the
			// dialog supplies no SSID or encryption type.
			changeWifiFlag = true;
			wifiBean.setSsid(wifi.getSsid());
			wifiBean.setAuthtype(wifi.getSecurity());
			wifiBean.setChannel(wifi.getChannel());
			wifiBean.setDbm0(wifi.getDbm0());
			wifiBean.Flag = wifi.Flag;

			if (wifiBean.Flag > 0) {
				showSavedWifiSettingDialog(wifi.getSsid());
			} else {
				showWifiSettingDialog(wifi.getSsid(), false);
			}
		}
	}

	/**
	 * Sums the measured height of each row plus the dividers. For example, 3 rows of 100 px with 2
	 * px dividers give 300 + 2 * 2 = 304. A missing adapter on the first list returns before the
	 * saved list is sized.
	 */
	public void setListViewHeight() {
		ListAdapter mWifiAdapter = mListView.getAdapter();
		if (mWifiAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = mWifiAdapter.getCount(); i < len; i++) {
			View listItem = mWifiAdapter.getView(i, null, mListView);
			// A spec of 0 means mode UNSPECIFIED with size 0, so each row is measured at its
			// natural size.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = totalHeight
				+ (mListView.getDividerHeight() * (mWifiAdapter.getCount() - 1));
		mListView.setLayoutParams(params);

		mWifiAdapter = mSavedListView.getAdapter();
		if (mWifiAdapter == null) {
			return;
		}

		totalHeight = 0;
		for (int i = 0, len = mWifiAdapter.getCount(); i < len; i++) {
			View listItem = mWifiAdapter.getView(i, null, mSavedListView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		params = mSavedListView.getLayoutParams();
		params.height = totalHeight
				+ (mSavedListView.getDividerHeight() * Math.max(mWifiAdapter
						.getCount() - 1, 0));
		mSavedListView.setLayoutParams(params);
	}

	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message paramMessage) {
			Bundle data = paramMessage.getData();
			int msgid = paramMessage.what;
			JSONObject json = null;
			String jstr = data.getString("json");
			try {
				json = new JSONObject(jstr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A reply whose text fails to parse as JSON is dropped.
			if ( null == json ){
				return;
			}
			switch (msgid) {
				// Wi-Fi access point list
				case 1053:
					// Entries are added without notifying the adapters; the SCANPARAMS message
					// posted afterwards binds them. That message is sent whenever parsing
					// succeeds, even with no items.
					if ( mIPCNetWifiAplist.parseJSON(json) ) {
						if ( mIPCNetWifiAplist.ApItem != null ) {
							for (JSONStructProtocal.IPCNetWifiApItem item : mIPCNetWifiAplist.ApItem) {
								WifiScanBean ScanBean = new WifiScanBean();
								ScanBean.setDid(strDID);
								ScanBean.setSsid(item.SSID);
								ScanBean.setSecurity(item.EncType);
								ScanBean.setDbm0(item.RSSI);
								// For example, if mConnectedWifiSSID is "Home", an item named
								// "Home" with Flag 0 is marked connected and goes to the saved
								// list. This works only if the 1051 reply has already arrived.
								if ( mConnectedWifiSSID != null && item.SSID.contentEquals(mConnectedWifiSSID) ){
									ScanBean.connected = true;
								} else {
									ScanBean.connected = false;
								}
								// Flag 2 turns DHCP off for the entry; any other value keeps it
								// on.
								if ( item.Flag == 2 ){
									ScanBean.dhcp = false;
								} else {
									ScanBean.dhcp = true;
								}
								ScanBean.Flag = item.Flag;
								ScanBean.IP = item.IP;
								ScanBean.Getway = item.Getway;
								ScanBean.Netmask = item.Netmask;
								ScanBean.DNS1 = item.DNS1;
								ScanBean.DNS2 = item.DNS2;
								// Saved and connected networks go to the lower list, all others to
								// the scan list.
								if (ScanBean.Flag > 0 || ScanBean.connected ) {
									mSavedAdapter.addWifiScan(ScanBean);
								} else {
									mAdapter.addWifiScan(ScanBean);
								}
							}
						}
						Message jmsg = new Message();
						jmsg.what = SCANPARAMS;
						mHandler.sendMessage(jmsg);
					}
					break;

				// current Wi-Fi configuration
				case 1051:
					// Parses into the same object that setWifi later sends, and copies the values
					// into wifiBean and mConnectedWifiSSID.
					if ( mIPCNetWirelessConfig_st.parseJSON(json) ){
						if (SettingWifiActivity.this.progressDialog.isShowing()) {
							SettingWifiActivity.this.progressDialog.dismiss();
						}
						String SSID = mIPCNetWirelessConfig_st.SSID;
						String Password = mIPCNetWirelessConfig_st.Password;
						boolean DhcpEnble = mIPCNetWirelessConfig_st.DhcpEnble;
						String EncType = mIPCNetWirelessConfig_st.EncType;
						String IP = mIPCNetWirelessConfig_st.IP;
						String Netmask = mIPCNetWirelessConfig_st.Netmask;
						String Getway = mIPCNetWirelessConfig_st.Getway;
						SettingWifiActivity.this.mConnectedWifiSSID = SSID;
						SettingWifiActivity.this.wifiBean.setSsid(SSID);
						SettingWifiActivity.this.wifiBean.SetPasswd(Password);
						SettingWifiActivity.this.wifiBean.enableDHCP(DhcpEnble);
						SettingWifiActivity.this.wifiBean.SetIP(IP);
						SettingWifiActivity.this.wifiBean.SetNetmask(Netmask);
						SettingWifiActivity.this.wifiBean.SetGateway(Getway);
						SettingWifiActivity.this.wifiBean.SetEncrypt(EncType);
					}
					break;
				// reply to a Wi-Fi set request
				case 1049:
					// -0xFF is -255, kept when "ret" is missing; the value is only logged.
					int ret = -0xFF ;
					try {
						ret = json.getInt("ret");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LuLog.d(TAG, "IPC_NETWORK_WIFI_SET_RESP:" + ret);
					if (SettingWifiActivity.this.progressDialog.isShowing()) {
						SettingWifiActivity.this.progressDialog.dismiss();
					}
					if (SettingWifiActivity.this.isOpenWifi) {
						SettingWifiActivity.this.isOpenWifi = false;
						Message msg1 = new Message();
						msg1.what = 5;
						mHandler.sendMessage(msg1);
					}
					if ( SettingWifiActivity.this.isConnectWifi ){
						mBridgeService.removeServiceStub(mServiceStub);
						finish();
					}
					break;
			}
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message paramMessage) {
			switch (paramMessage.what) {
			case TIMEOUT:
				if (SettingWifiActivity.this.scanDialog.isShowing()) {
					SettingWifiActivity.this.scanDialog.cancel();
				}
				break;
			// Cancels the scan dialog, binds both adapters, which refreshes their rows, then sizes
			// the lists before making them visible.
			case SCANPARAMS /* 2 */:
				if (SettingWifiActivity.this.scanDialog != null
						&& SettingWifiActivity.this.scanDialog.isShowing()) {
					SettingWifiActivity.this.scanDialog.cancel();
				}
				SettingWifiActivity.this.mListView
						.setAdapter(SettingWifiActivity.this.mAdapter);
				SettingWifiActivity.this.mSavedListView
						.setAdapter(SettingWifiActivity.this.mSavedAdapter);
				SettingWifiActivity.this.setListViewHeight();
				SettingWifiActivity.this.mListView.setVisibility(View.VISIBLE);
				SettingWifiActivity.this.mSavedListView
						.setVisibility(View.VISIBLE);
				break;
			// Case order does not affect matching, so SCANWIFILIST after default is still reached.
			default:
				break;
			case SCANWIFILIST:
				// Does the same as the search row in onClick and replaces the scanDialog reference
				// with a new dialog each time.
				SettingWifiActivity.this.mAdapter.clearWifi();
				SettingWifiActivity.this.mSavedAdapter.clearWifi();
				SettingWifiActivity.this.mAdapter.notifyDataSetChanged();
				SettingWifiActivity.this.mSavedAdapter.notifyDataSetChanged();

				LuLog.e(TAG, "SCANWIFILIST");
				Cmds.IPCNetSearchWiFi(mServiceStub, strDID, "null");
				SettingWifiActivity.this.scanDialog = new ProgressDialog(
						SettingWifiActivity.this);
				SettingWifiActivity.this.scanDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				SettingWifiActivity.this.scanDialog.setCancelable(false);
				SettingWifiActivity.this.scanDialog
						.setMessage(SettingWifiActivity.this.getResources()
								.getString(R.string.global_loading));
				SettingWifiActivity.this.scanDialog
						.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									scanDialog.dismiss();
									return true;
								}

								return false;

							}
						});
				SettingWifiActivity.this.scanDialog.show();

				break;

			}
		}
	};

	/**
	 * The string version uses the short duration, while the resource-id version below uses the
	 * long one.
	 */
	public void showToast(String data) {
		Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int id) {
		Toast.makeText(this, getResources().getString(id), Toast.LENGTH_LONG)
				.show();
	} 


}
