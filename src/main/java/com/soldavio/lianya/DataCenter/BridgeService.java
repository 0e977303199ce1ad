package com.soldavio.lianya.DataCenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.soldavio.lianya.DemoApplication;
import com.soldavio.lianya.Fragment.LuDeviceListFragment;
import com.soldavio.lianya.R;

import calvaza.nativecaller.NativeCaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.MD5Util;
import object.p2pipcam.utils.PhoneFormatCheckUtils;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeService {
	private static String TAG = BridgeService.class.getSimpleName();

	// 联雅云错误代码说明
	public static final int LuSMServerErrorType_succeed = 200;
	/**
	 * Values that checkServerResult stores in errorCode after it maps a server reply; 200 means
	 * success and the small numbers each stand for one recognised server message.
	 */
	public static final int LuSMServerErrorType_systemError = 1;
	public static final int LuSMServerErrorType_invalid_pwd_or_account = 2;
	public static final int LuSMServerErrorType_need_login = 3;
	public static final int LuSMServerErrorType_get_verify_code_later = 4;
	public static final int LuSMServerErrorType_invalid_email = 5;
	public static final int LuSMServerErrorType_invalid_mobile = 6;
	public static final int LuSMServerErrorType_account_did_regist = 7;
	public static final int LuSMServerErrorType_invalid_verify_code = 8;
	public static final int LuSMServerErrorType_devid_not_exist = 9;
	public static final int LuSMServerErrorType_devid_did_exist = 10;
	public static final int LuSMServerErrorType_active_invalid = 11;
	public static final int LuSMServerErrorType_active_used = 12;
	public static final int LuSMServerErrorType_donot_init_again = 13;
    /**
     * checkServerResult uses this code for a null reply, an unrecognised 400/500 message and any
     * code other than 200, 400, 401 or 500; loginServer also sets it when the reply is not valid
     * JSON.
     */
    public static final int LuSMServerErrorType_netError = -1009;
    
    
	// Alipay错误码
    public static final int _alipay_error_ok = 9000;
    public static final int _alipay_error_paying = 8000;
    public static final int _alipay_error_payfailed = 4000;
    public static final int _alipay_error_repeat = 5000;
    public static final int _alipay_error_canceled = 6001;
    public static final int _alipay_error_neterror = 6002;
    public static final int _alipay_error_unknow = 6004;

    
	
	// 联雅云回放数据类型说明
	public static final int LuCloudServiceRECType_alarm = 1;
	public static final int LuCloudServiceRECType_allday = 2;
	public static final int LuCloudServiceRECType_doorbell_pic = 3;
	public static final int LuCloudServiceRECType_doorbell_pic_audio = 4;
	
	
	// 联雅云商品订单状态说明
	public static final int LuOrderType_unused = 1;
	public static final int LuOrderType_valid = 2;
	public static final int LuOrderType_invalid = 3;	
	
	
    /**
     * initBridgeService overwrites this from the default locale: it becomes 1 only when the
     * language is "zh" and the country is "CN", so zh_TW or en_CN both give 3.
     */
    public static int paytype = 1; // 简体中文为1，其它为3
    
	// UI事件说明
	public static final int UPDATE_UI_ALL = 0;
	public static final int UPDATE_UI_IMG = 1;
	public static final int UPDATE_UI_STATUS = 1;	
	
	/** 加密解密类型 */
	private final static String CipherMode = "AES/CFB/NoPadding";

	public static final int g_max_message_count = 100;

	/** -------------------------pppp服务器相关------------------------------ **/
	public static String g_serverAddress = "http://api.china.cloudcam.example";

	/**
	 * Static and separate from mServiceStubList; it is only stored and returned by setRootStub and
	 * getRootStub, and JavaCallBackProcessCommand does not forward messages to it.
	 */
	private static ServiceStub mRootStub = null;	
	/**
	 * Static map that deInitBridgeService clears and then sets to null, so code that reads it
	 * after teardown must check for null.
	 */
	public static Map<String, Long> map;

	/** -------------------------传值相关------------------------------ **/
	private static final String STR_DID = "did";// 传值名称did
	private static final String STR_DEVINFO = "devinfo";// 传值名称devinfo
	private static final String STR_MSG_PARAM = "msgparam";// 传值名称msg param

	/** -------------------------成员函数------------------------------ **/
	public static BridgeService mSelf = new BridgeService();
	/**
	 * Stays null until initBridgeService runs; most methods here, from updateServerAddress to
	 * checkServerResult, dereference it without a check.
	 */
	private Context mContext = null;
	/**
	 * getDecodeMode returns this value, and both the initialiser and initBridgeService set it to
	 * true.
	 */
	private boolean mHWDecode = true;

	/**
	 * Created in initBridgeService; every use brackets its queries with open() and close(), so
	 * each call opens the database again.
	 */
	private DatabaseUtil camDBbUtil = null;
	private NotificationManager mCustomMgr;
	private Notification mNotify2;

	private SnapshotCallback mSnapshotCallback = null;

	/**
	 * Both maps are keyed by device id. The local map is rebuilt from the database by
	 * getCameraListFromDB, and the server map from /device/list by loadServerCameraList, addCamera
	 * and deleteCamera. getUserStatus decides which of them the lookups use.
	 */
	private Map<String, CameraParamsBean> mLocamCameraMap = new HashMap<String, CameraParamsBean>();
	private Map<String, CameraParamsBean> mServerCameraMap = new HashMap<String, CameraParamsBean>();

	/**
	 * Login flag that getCamera, getCameraList and most server-side branches read; loginServer
	 * sets it to true, and logout sets it back to false.
	 */
	private boolean mLogined = false;

	private String mUserName = null;
	/**
	 * Starts as the four-character string "null", while logout stores a real null. The push-token
	 * methods treat both as "not logged in", but getUserAuthStr sends the string as is and only
	 * replaces a real null with "".
	 */
	private String mUserLoginToken = "null";
	private int mUserLoginUID = 0;
	/**
	 * Holds the issueTime from the login reply. getUserAuthStr divides it by 1000 for the ts
	 * field, so a stored 12345 is sent as 12.
	 */
	private long mUserLoginTime = 0;

	
	/**
	 * Live streams (VideoData, AudioData, CallBack_H264Data) use mVideoAudioDataCallback, and
	 * playback callbacks use mPlaybackDataCallback; each is a single slot that the latest setter
	 * replaces.
	 */
	private VideoAudioDataCallback mVideoAudioDataCallback;
	private VideoAudioDataCallback mPlaybackDataCallback;
	private TransferFileProgressCallbackInterface mTransferFileProgressCallbackInterface;
	
	/**
	 * The inner protocol structs are non-static classes, so each one is created through this
	 * enclosing instance with the mJSONStructProtocal.new syntax, as JavaCallBackProcessCommand
	 * does.
	 */
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.MSG_LOGIN_t mMSG_LOGIN_t = mJSONStructProtocal.new MSG_LOGIN_t();
	private JSONStructProtocal.IPCNetAlarmMsgReport_st mIPCNetAlarmMsgReport_st = mJSONStructProtocal.new IPCNetAlarmMsgReport_st();

	/**
	 * When true, getCameraList returns a one-item list holding apCamera, and getCamera returns
	 * apCamera for any non-empty did, so neither map is used.
	 */
	public boolean isAPMode = false;
	public CameraParamsBean apCamera = null;	
	
	/**
	 * Set by startSearch and cleared by stopSearch; SearchResult only forwards hits while it is
	 * non-null.
	 */
	private SearchResultHandler mSearchResultHandler;
	private JSONStructProtocal.IPCNetAlarmTriggerOperation_st mAlarmTriggerOperation;
	private JSONStructProtocal.IPCNetUploadCfg_st mIPCNetUploadCfg;
	
	/**
	 * Plain holders that let screens share the alarm-trigger and upload settings through the
	 * singleton; nothing here reads or changes them beyond these accessors.
	 */
	public void setAlarmTriggerOperation(JSONStructProtocal.IPCNetAlarmTriggerOperation_st obj){
		mAlarmTriggerOperation = obj;
	}
	public JSONStructProtocal.IPCNetAlarmTriggerOperation_st getCurAlarmTriggerOperation(){
		return mAlarmTriggerOperation;
	}
	
	public void setIPCNetUploadCfg(JSONStructProtocal.IPCNetUploadCfg_st obj){
		mIPCNetUploadCfg=obj;
	}
	public JSONStructProtocal.IPCNetUploadCfg_st getCurIPCNetUploadCfg(){
		return mIPCNetUploadCfg;
	}	

	/**
	 * Returns the shared instance, which deInitBridgeService sets to null, so a call after
	 * teardown gets null.
	 */
	public static BridgeService getInstance() {
		return mSelf;
	}
	
	/**
	 * Steps run in order: the locale pick, then the Context, then the server address (which reads
	 * mContext), the stub list, notifications, the database and the native callback context, then
	 * the local camera load that needs the database. Calling any other instance method that needs
	 * these fields before this one throws a NullPointerException.
	 */
	public void initBridgeService(Context context) {
    	Locale locale = Locale.getDefault();
    	LuLog.d(TAG, "langeuage: " + locale.getLanguage() + " country: " + locale.getCountry());
    	if (locale.getLanguage().equals("zh") && locale.getCountry().equals("CN")) {
    		paytype = 1;
    	} else {
    		paytype = 3;
    	}					

		this.mContext = context;

		// The device state center is initialised before any camera is loaded or connected, because
		// connect and disconnect paths call updateState and resetState on it.
		LuDeviceStateCenter.getInstance().initDeviceStateCenter(context);
		

		updateServerAddress(mContext);
		// A new empty list on each init; setServiceStub and the forwarding loop in
		// JavaCallBackProcessCommand iterate it and fail while it is null.
		mServiceStubList = new ArrayList<ServiceStub>();
		mCustomMgr = (NotificationManager) mContext
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		

		camDBbUtil = new DatabaseUtil(this.mContext);

		// Hands the Context to the native layer before any session or search is started.
		NativeCaller.P2PSetCallbackContext(this.mContext);

		// Fills mLocamCameraMap from the database; this needs camDBbUtil, which was created just
		// above.
		getCameraListFromDB();

		mHWDecode = true;
		
		// 监听断网
		myreceiver = new MyBroadCast();
		// The receiver only updates mNetworkConnected, which refreshAllCamera checks before
		// reconnecting.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mContext.registerReceiver(myreceiver, filter);
		
		// Finishes the rest of the start-up on a background thread, so this method returns without
		// waiting for the native area setup.
		startin();
	}
	
	public void deInitBridgeService() {
		mContext.unregisterReceiver(myreceiver);
		mCustomMgr.cancel(R.mipmap.ic_launcher);
		// Clears the static instance, so getInstance and static helpers such as getCameraBean and
		// isAPModeIPAddress fail if they are called after teardown.
		mSelf = null;
		
        if (map != null) {
            map.clear();
            map = null;
        }		
	}

	/**
	 * Runs the native area initialisation with a fixed string and the saved login region, or
	 * "China" when none is saved, then takes the first reading of connectivity. Any exception on
	 * this thread is swallowed, so a failure only shows as missing state.
	 */
	private void startin() {
		new Thread(new Runnable() {
			public void run() {
				try {
		    		getCameraList();
		    		LuLog.i("info", "startin()");
		    		String region = LuDefaultSetting.getLoginRegion(mContext);
		    		NativeCaller.IPCNetInitializeArea("UTLJTYQLIXNPWVOTHRTOPKIRTJQTKYSTMXVTMYKMWVKTRQTKOJQKMLPMHQKLQOVKPXVWIMVVUUUNQNWLWJKUHZ", region != null ? region : "China");		    		
		    		// Sets the starting value of mNetworkConnected; before this runs, the field
		    		// keeps its initial value of true.
		    		mNetworkConnected = isNetworkConnected(mContext);
				} catch (Exception e) {

				}
			};
		}).start();		
	}

	/**
	 * Both overloads go through PrefUtils under the key "show_p2p_mode"; the getter defaults to
	 * false when the key was never set.
	 */
	public boolean showP2PMode() {
		return PrefUtils.getBoolean(mContext, "show_p2p_mode", false);
	}

	public void showP2PMode(boolean showP2P) {
		PrefUtils.setBoolean(mContext, "show_p2p_mode", showP2P);
	}

	/**
	 * Restarts every camera in the current list. Each is disconnected on the calling thread,
	 * followed by a 50 ms sleep, so ten cameras block the caller for at least 500 ms. The
	 * reconnect then runs on its own thread, which resets the state to 0 and the login flag before
	 * ConnectTo. When offline it returns without touching any session.
	 */
	public void refreshAllCamera() {
		if (!mNetworkConnected) {
			LuLog.e(TAG, "refreshAllCamera:no networks, return directly");
			return;
		}

		List<CameraParamsBean> cameraList = getCameraList();
		for (final CameraParamsBean cpb : cameraList) {
			disConnectCamera(cpb.did);
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					LuDeviceStateCenter.getInstance().updateState(0, cpb.did);
					cpb.isLogining = false;
					ConnectTo(cpb);
				}
			}).start();

		}
	}
	
	/**
	 * Stops the native session and resets the state for every camera that getCameraList returns at
	 * this moment, so the result depends on the current login and AP mode.
	 */
	public void disconnectAllCamera() {
		List<CameraParamsBean> cameraList = getCameraList();
		for (CameraParamsBean cpb : cameraList) {
			LuLog.d(TAG, "will disconnect session: " + cpb.did);
			NativeCaller.IPCNetStopIPCNetSession(cpb.did);
			LuDeviceStateCenter.getInstance().resetState(cpb.did);
		}
	}

	/**
	 * A null did is ignored; otherwise the native session stops and the state center entry resets,
	 * even for an unknown did.
	 */
	public void disConnectCamera(String did) {
		if (did == null) {
			return;
		}

		NativeCaller.IPCNetStopIPCNetSession(did);
		LuDeviceStateCenter.getInstance().resetState(did);
	}	
	
	
	/**
	 * Sets state 0 even when did is unknown, but only clears the login flag and connects when
	 * getCamera finds a bean.
	 */
	public void connectCamera(String did) {
		LuDeviceStateCenter.getInstance().updateState(0, did);
		CameraParamsBean cpb = getCamera(did);
		if (cpb != null) {
			cpb.isLogining = false;
			ConnectTo(did);
		}
	}

	/**
	 * The disconnect runs at once on the caller's thread, so the session is stopped before the new
	 * thread starts connectCamera.
	 */
	public void reconnectCamera(final String did) {		
		disConnectCamera(did);		
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectCamera(did);
			}
		}).start();
	}

	/**
	 * Six localised labels in a fixed order; regionMapInfo knows twelve keys, so the finer regions
	 * such as EastAsia have no slot here.
	 */
	public List<String> regionDescriptionArr(Context context) {
		List<String> l = new ArrayList<String>();
		l.add(context.getString(R.string.lianya_location_china));	// China
		l.add(context.getString(R.string.lianya_location_asia));
		l.add(context.getString(R.string.lianya_location_europe));
		l.add(context.getString(R.string.lianya_location_africa));
		l.add(context.getString(R.string.lianya_location_australia));
		l.add(context.getString(R.string.lianya_location_america));
		return l;
	}
	
	/**
	 * Maps each region key that updateServerAddress understands to its localised label;
	 * regionForDescription reverses this mapping.
	 */
	public Map<String,String> regionMapInfo(Context context) {
		Map<String,String> m = new HashMap<String, String>();
		m.put("China", context.getString(R.string.lianya_location_china));
		m.put("Asia", context.getString(R.string.lianya_location_asia));
		m.put("America", context.getString(R.string.lianya_location_america));
		m.put("Africa", context.getString(R.string.lianya_location_africa));
		m.put("Australia", context.getString(R.string.lianya_location_australia));
		
		m.put("EastAsia", context.getString(R.string.lianya_location_eastasia));
		m.put("SouthEastAsia", context.getString(R.string.lianya_location_southeastasia));
		m.put("SouthAsia", context.getString(R.string.lianya_location_southasia));
		m.put("MidEast", context.getString(R.string.lianya_location_mideast));
		
		m.put("Europe", context.getString(R.string.lianya_location_europe));
		m.put("NorthAmerica", context.getString(R.string.lianya_location_northamerica));
		m.put("SouthAmerica", context.getString(R.string.lianya_location_southamerica));

		return m;
	}
	
	/**
	 * Reverse lookup from a localised label to its region key. HashMap iteration order is
	 * unspecified, so if two keys share a label the key returned is not fixed. A label that
	 * matches nothing falls back to "China"; for example, an empty string returns "China".
	 */
	public String regionForDescription(Context context, String region) {
		Map<String,String> map = regionMapInfo(context);
		Iterator<String> keys = map.keySet().iterator();
		String key;
		while(keys.hasNext()) {
			key = keys.next();
			if (map.get(key).equals(region)) {
				return key;
			}

		}
		
		return "China";
	}
	
	/**
	 * Chooses the API base from the saved login region. A null or unknown region falls back to
	 * "China", and a forced test-server flag overrides the choice. The result goes into the static
	 * g_serverAddress, which every HTTP helper reads at call time, so this must run after a region
	 * change and before the next request.
	 */
	public void updateServerAddress(Context context) {
		String defaultRegion = "China";
		Map<String,String> addressMap = new HashMap<String, String>();
		addressMap.put("China", "http://api.china.cloudcam.example");
		addressMap.put("EastAsia", "http://api.east_asia.cloudcam.example");
		addressMap.put("SouthEastAsia", "http://api.south_east_asia.cloudcam.example");
		addressMap.put("SouthAsia", "http://api.south_asia.cloudcam.example");
		addressMap.put("MidEast", "http://api.mid_east.cloudcam.example");
		addressMap.put("Europe", "http://api.europe.cloudcam.example");
		addressMap.put("Africa", "http://api.africa.cloudcam.example");
		addressMap.put("Australia", "http://api.australia.cloudcam.example");
		addressMap.put("NorthAmerica", "http://api.north_america.cloudcam.example");
		addressMap.put("SouthAmerica", "http://api.south_america.cloudcam.example");
		
		addressMap.put("Asia", "http://api.asia.cloudcam.example");
		addressMap.put("America", "http://api.america.cloudcam.example");
		
		
		String region = LuDefaultSetting.getLoginRegion(context);
		if (region == null || addressMap.containsKey(region) == false) {
			region = defaultRegion;
		}
		String serverAddress = addressMap.get(region);
		
		
		// 测试用域名
		if (LuDefaultSetting.isForceTestServer(mContext)) {
			serverAddress = "http://push-api-test.cloudcam.example";
		}
		
        g_serverAddress = serverAddress;	
	}
		
	public static void setRootStub(ServiceStub serStub) {
		mRootStub = serStub;
	}

	public static ServiceStub getRootStub() {
		return mRootStub;
	}
	
	public void setUserStatus(boolean login){
		mLogined = login;
	}
	public boolean getUserStatus(){
		return mLogined ;
	}

	/**
	 * Returns a new list built from the local map; adding to or removing from it does not change
	 * the map, though the beans are shared.
	 */
	public ArrayList<CameraParamsBean> getLocalCameraList() {
		return new ArrayList<CameraParamsBean>(mLocamCameraMap.values());
	}
	
	/**
	 * In AP mode the result holds just apCamera, which may be null. Otherwise it copies the server
	 * or local map by login state and sorts by serverID in descending order. For example, beans
	 * with serverID 3 and 7 compare to 7 - 3 = 4, so the bean with 7 comes first.
	 */
	public ArrayList<CameraParamsBean> getCameraList() {
		if (isAPMode) {
			ArrayList<CameraParamsBean> result = new ArrayList<CameraParamsBean>();
			result.add(apCamera);
			return result;
		}
		
		ArrayList<CameraParamsBean> result = null;
		if (getUserStatus()) {
			LuLog.i(TAG, "get server camera list");
			result = new ArrayList<CameraParamsBean>(mServerCameraMap.values());
		} else {
			LuLog.i(TAG, "get local camera list");
			result = new ArrayList<CameraParamsBean>(mLocamCameraMap.values());
		}
		
		// 根据id降序，最近的设备在最前
		Collections.sort(result,new Comparator<CameraParamsBean>() {
			@Override
			public int compare(CameraParamsBean lhs, CameraParamsBean rhs) {
				return (int)(rhs.serverID - lhs.serverID);
			}
		});
		
		return  result;
	}

	/**
	 * Rebuilds the local map from the database, reading columns 1 to 4 as name, did, user and
	 * password, and caching each camera's video and picture counts. The duplicate check goes
	 * through getCamera, so while logged in it looks at the server map, and in AP mode with
	 * apCamera set no row is added.
	 */
	public void getCameraListFromDB() {
		mLocamCameraMap.clear();
		// 读取本地内存设备
		camDBbUtil.open();
		Cursor cursor = camDBbUtil.fetchAllCameras(); // 从数据库里读一下数据
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CameraParamsBean cpb = new CameraParamsBean(this);
				cpb.setName(cursor.getString(1));
				cpb.setDid(cursor.getString(2));
				cpb.setUser(cursor.getString(3));
				cpb.setPwd(cursor.getString(4));
				
				// 更新本地拍照和录像数据
				Cursor cur = camDBbUtil.queryAllVideo(cpb.did);
				cpb.mVideoNum = cur.getCount();
				cur.close();
				cur = camDBbUtil.queryAllPicture(cpb.did);
				cpb.mPicNum = cur.getCount();
				cur.close();
				
				// 已经在列表了不需要添加
				if (getCamera(cpb.getDid()) == null) {
					mLocamCameraMap.put(cpb.did, cpb);
				}
			}
			cursor.close();
		}
		camDBbUtil.close();
	}

	/**
	 * Returns null for a null or empty did. AP mode returns apCamera for any other did, and
	 * otherwise the lookup uses the server or local map by login state.
	 */
	public CameraParamsBean getCamera(String did) {
		if (did == null) {
			return null;
		}
		
		CameraParamsBean cpb = null;
		if (did != null && did.length() != 0) {
			if (isAPMode) {
				return apCamera;
			}
			if (getUserStatus()) {
				cpb = mServerCameraMap.get(did);
			} else {
				cpb = mLocamCameraMap.get(did);
			}			
		}

		return cpb;
	}
	
	/**
	 * Static shortcut through the shared instance; it fails after deInitBridgeService has cleared
	 * mSelf.
	 */
	public static CameraParamsBean getCameraBean(String did) {
		return BridgeService.getInstance().getCamera(did);		
	}

	/**
	 * Blocking bind of a device to the logged-in account; the user argument is not sent. On code
	 * 200 it reloads the first page of up to 100 devices and connects any that are new. It then
	 * adds a bean built from the arguments if the server list lacked this did. It returns the
	 * checkServerResult code, or -1 when the bind reply is not JSON.
	 */
	public int addCamera(final String name, final String did, final String user, final String pwd) {
		LuLog.d(TAG, "add " + did + " name:" + name + " user:" + user);
		int iRet = -1;

		String jsonstr = "{\"did\":" + JSONObject.quote(did) + ",\"password\":" + JSONObject.quote(pwd)
				+ ",\"name\":" + JSONObject.quote(name) + "}";
		
		String POST_URL = g_serverAddress + "/device/bind";
		String tempurl = getUserAuthStr();
		// Every authorised request sends the getUserAuthStr JSON encoded as Base64 without line
		// wraps as the auth value.
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		String jsonStr = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");

		try {
			LuLog.d(TAG, "/device/bind result: " + jsonStr);
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			iRet = checkServerResult(jsonObject);
			
			LuLog.d(TAG, "iRet:" + iRet);
			if(iRet == LuSMServerErrorType_succeed) {
				LuLog.d(TAG, "Bind success!");
				
				// 重新加载一下设备列表，防止这个设备已经在其他手机上绑定，保证一致性
	    		POST_URL = g_serverAddress + "/device/list";
	    		
	    		int PageIndex = 1;
	    		int PageSize = 100;
	    		POST_URL += String.format( "?page=%d&pageSize=%d", PageIndex, PageSize);    		
	    		jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
	    		
	    		LuLog.d(TAG, "----loadServerCameraList: " + jsonStr);
	    		try {					
					JSONObject jsonObject2 = new JSONObject(jsonStr);
					int code = jsonObject2.getInt("code");
					if (code == 200) {
						JSONArray	jadevlist = jsonObject2.getJSONArray("data");
						for (int i=0; i<jadevlist.length(); ++i) {
							JSONObject jdev = jadevlist.getJSONObject(i);
							String _did = jdev.getString("did");
							// The newly bound did is always replaced with the server's copy, while
							// other dids are added only if they are missing, so existing beans and
							// their sessions are kept.
							if (did.equals(_did) ||	mServerCameraMap.containsKey(_did) == false) { // 如果设备已经添加到列表了，不用再添加
								CameraParamsBean cpb =  new CameraParamsBean(jdev);
								mServerCameraMap.put(cpb.did, cpb);
								cpb.isLogining = false;
								ConnectTo(cpb);	
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		// If the list reply failed or left out the new device, a bean from the caller's
	    		// values still goes into the server map and is connected.
	    		if (mServerCameraMap.containsKey(did) == false) {
					CameraParamsBean cpb = new CameraParamsBean(name, did, user, pwd);
					mServerCameraMap.put(did, cpb);
					cpb.isLogining = false;
					ConnectTo(cpb);
	    		}
	    		
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return iRet;
	}

	/**
	 * 修改摄像机
	 * 
	 * @param oldDID
	 *            ：原设备唯一ID
	 * @param name
	 *            ：摄像机名称
	 * @param did
	 *            ：设备唯一ID
	 * @param user
	 *            ：管理员用户名
	 * @param pwd
	 *            ：管理员登录密码
	 * @return int：服务器返回码
	 */
	public int updataCamera(String oldDID,String name, String did, String user, String pwd) {		
		// Logs without the password. The database row and the local bean are updated first,
		// whatever the login state. AP mode then reports success, and the server is contacted only
		// when logged in and the server map holds oldDID. The request carries only non-null name
		// and password, and the server bean changes only on code 200.
		LuLog.v(TAG,String.format("oldDID %s, name %s, did %s, user %s",oldDID,name,did,user));
		camDBbUtil.open();
		camDBbUtil.updateCamera(oldDID,name, did, user, pwd);
		camDBbUtil.close();
		CameraParamsBean cpb = mLocamCameraMap.get(oldDID);
		if (cpb != null) {
			cpb.updateCamera(name, user, pwd);
		}
		
		if (isAPMode) {
			return LuSMServerErrorType_succeed;
		}

		cpb = mServerCameraMap.get(oldDID);
		if (cpb != null && this.getUserStatus()) {
			// 更新服务器设备
    		JSONObject jSubObject = new JSONObject();
    		try {
				jSubObject.put("did", oldDID);
				if (pwd != null) {
					jSubObject.put("password", pwd);
				}
				
				if (name != null) {
					jSubObject.put("name", name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		String jsonstr = jSubObject.toString();    		
    		String POST_URL = g_serverAddress + "/device/modify";
    		
    		String tempurl = getUserAuthStr();
    		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
    		
    		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
    		int retcode = -1;
			try {
				JSONObject jobj = new JSONObject(jsonstrResp);    			
				retcode = jobj.getInt("code");
				if (retcode == LuSMServerErrorType_succeed) {
					cpb.updateCamera(name, user, pwd);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return retcode;
		}

		// Reached when no server update applies, for example when logged out or when the device is
		// only local; it reports success.
		return LuSMServerErrorType_succeed;		
	}	

	/**
	 * Blocking /device/modify call that sends the whole userCustomJson object for a did. It
	 * returns -1 when logged out or when the server map lacks the did; otherwise it returns the
	 * server's code, or -1 if the reply is not JSON.
	 */
	public int updateUserCustomInfo(String did, JSONObject userCustomJson) {
		LuLog.v(TAG,"updateUserCustomInfo did = " + did + " userCustomJson = " + userCustomJson);
		CameraParamsBean cpb = mServerCameraMap.get(did);
		if (cpb != null && this.getUserStatus()) {
			// 更新服务器设备
    		JSONObject jSubObject = new JSONObject();
    		try {
				jSubObject.put("did", did);	
				
				jSubObject.put("userCustomJson", userCustomJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		String jsonstr = jSubObject.toString();    		
    		String POST_URL = g_serverAddress + "/device/modify";
    		
    		String tempurl = getUserAuthStr();
    		LuLog.d(TAG, "jsonStr:" + jsonstr);
    		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
    		
    		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
    		int retcode = -1;
			try {
				JSONObject jobj = new JSONObject(jsonstrResp);    			
				retcode = jobj.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return retcode;
		}

		return -1;		
	}	
	
	public int registAccount(String account, String pwd, String verifyCode) {
		JSONObject jSubObject = new JSONObject();
		try {
			int passportType = account.contains("@") ? 2 : 3;
			jSubObject.put("passportType", passportType);	

			jSubObject.put("mapValue", account); 
			jSubObject.put("passport",account); 

			String md5Pwd = MD5Util.md5(pwd);
			jSubObject.put("password", md5Pwd);
			jSubObject.put("code", verifyCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();    		
		String POST_URL = g_serverAddress + "/passport/register";
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			return checkServerResult(jobj);    							
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return -1;
	}
	
	/**
	 * Same passport rules as registAccount, sending the new password as an MD5 hash under
	 * newPassword together with the verification code.
	 */
	public int resetPassword(String account, String newPwd, String verifyCode) {
		JSONObject jSubObject = new JSONObject();
		try {
			int passportType = account.contains("@") ? 2 : 3;
			jSubObject.put("passportType", passportType);	

			jSubObject.put("mapValue", account); 
			String md5Pwd = MD5Util.md5(newPwd);
			jSubObject.put("newPassword", md5Pwd);
			jSubObject.put("code", verifyCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();    		
		String POST_URL = g_serverAddress + "/passport/resetPassword";
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			return checkServerResult(jobj);    							
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return -1;
	}	

	/**
	 * The regist flag picks the endpoint: the registration code when true, the password-reset code
	 * when false. The account type rule is the same "@" test.
	 */
	public int getVerifyCodeByAccount(String account, boolean regist) {
		JSONObject jSubObject = new JSONObject();
		try {
			int passportType = account.contains("@") ? 2 : 3;
			jSubObject.put("passportType", passportType);	

			jSubObject.put("mapValue", account);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();    		
		String POST_URL = g_serverAddress + (regist ? "/passport/registerCode" : "/passport/resetCode");
		
		String tempurl = getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			return checkServerResult(jobj);    							
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return -1;
	}	
	
	/**
	 * 取得指定摄像机的图片数
	 * 
	 * @param did
	 *            ：设备唯一ID
	 */
	public int getPicCnt(String did) {
		// Counts by the row count of the picture query, so the value matches the table and not the
		// cached mPicNum.
		int iRet = 0;
		camDBbUtil.open();
		Cursor cur = camDBbUtil.queryAllPicture(did);
		iRet = cur.getCount();
		cur.close();
		camDBbUtil.close();
		return iRet;
	}

	/**
	 * 取得指定摄像机第一张快照图
	 * 
	 * @param did
	 *            ：设备唯一ID
	 */
	public Bitmap getFristPic(String did) {
		// Returns null for a null did, for a camera with no rows, or when BitmapFactory cannot
		// decode the stored file path.
		LuLog.d(TAG, "getFristPic:" + did);
		Bitmap _bitmap = null;

		if (did == null) {
			return _bitmap;
		}

		camDBbUtil.open();
		Cursor cursor = camDBbUtil.queryFirstpic(did);
		int count = cursor.getCount();
		if (cursor.moveToNext()) {
			String filepath = cursor.getString(cursor
					.getColumnIndex("filepath"));
			_bitmap = BitmapFactory.decodeFile(filepath);
		}
		cursor.close();

		camDBbUtil.close();
		return _bitmap;
	}

	/**
	 * 取得指定摄像机的录像数
	 * 
	 * @param did
	 *            ：设备唯一ID
	 */
	public int getVideoCnt(String did) {
		int iRet = 0;
		camDBbUtil.open();
		Cursor cur = camDBbUtil.queryAllVideo(did);
		iRet = cur.getCount();
		cur.close();
		camDBbUtil.close();
		return iRet;
	}

	/**
	 * Records a media file in the database with its size on disk, and ignores null arguments and
	 * paths that do not exist. The cached count on the bean is raised only for the exact strings
	 * "picture" or "video"; any other type is stored but not counted.
	 */
	public void createVideoOrPic(String did, String pic_or_vid, String path,
			String name) {
		if ((did == null) || (pic_or_vid == null) || (path == null)|| (name == null)) {
			return;
		}

		File f = new File(path);
		if (f.exists() == false) {
			return;
		}

		camDBbUtil.open();
		camDBbUtil.createVideoOrPic(did, path, pic_or_vid, name, f.length());
		camDBbUtil.close();

		// 更新本地缓存数
		CameraParamsBean cpb = getCamera(did);
		if (cpb == null) {
			return;
		}
		if (pic_or_vid.contentEquals("picture")) {
			cpb.mPicNum += 1;
		} else if (pic_or_vid.contentEquals("video")) {
			cpb.mVideoNum += 1;
		}		
	}

	/**
	 * 删除指定摄像机
	 * 
	 * @param did
	 *            ：设备唯一ID
	 * @return boolean：删除摄像机是否成功
	 */
	private boolean delCameraFromdb(String did) {
		// The native session stops and the bean leaves the local map even when the database delete
		// reports failure; only the return value shows that failure.
		camDBbUtil.open();
		boolean bRet = camDBbUtil.deleteCamera(did);
		camDBbUtil.close();
		NativeCaller.IPCNetStopIPCNetSession(did);
		mLocamCameraMap.remove(did);
		return bRet;
	}

	/**
	 * 删除指定摄像机
	 * 
	 * @param did
	 *            ：设备唯一ID
	 * @return int：服务器返回码
	 */
	public int deleteCamera(String did) {
		// When logged in, this is a blocking unbind request; the state reset, session stop and map
		// removal happen only on code 200, and the method returns the server code, or -1 for a
		// reply that is not JSON. When logged out it deletes locally and always returns 200,
		// whatever the database result.
		if (this.getUserStatus()) {			
    		String jsonstr = "{\"did\":" + JSONObject.quote(did) + "}";
    		
    		String POST_URL = g_serverAddress + "/device/unbind";
    		String tempurl = getUserAuthStr();
    		
    		LuLog.d(TAG, "jsonStr:" + jsonstr);
    		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);            		
    		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
    		int retcode = -1;
			try {
				JSONObject jobj = new JSONObject(jsonstrResp);
				retcode = jobj.getInt("code");
				if (retcode == LuSMServerErrorType_succeed) {
					LuDeviceStateCenter.getInstance().resetState(did);
					
					NativeCaller.IPCNetStopIPCNetSession(did);
					mServerCameraMap.remove(did);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return retcode;
		} else {
			delCameraFromdb(did);
		}
		
		return LuSMServerErrorType_succeed;
	}
	
	/**
	 * Stores the login identity that getUserAuthStr later sends; loginServer calls it with the
	 * login name, token, uid and issueTime.
	 */
	public void setUserLoginToken(String name, String token, int uid, long logintime) {
		mUserName = name;
		mUserLoginToken = token;
		mUserLoginUID = uid;
		mUserLoginTime = logintime;
	}

	/**
	 * disconnectAllCamera runs before the server map is cleared and the login flag drops, so
	 * getCameraList still returns the server cameras whose sessions must stop. Reversing the order
	 * would disconnect local cameras instead.
	 */
	public void logout() {
		LuLog.i(TAG, "logout...");
		mUserName = null;
		mUserLoginToken = null;
		mUserLoginUID = 0;
		mUserLoginTime = 0;
		
		// 停止所有在线设备网络连接
		this.disconnectAllCamera();
        mServerCameraMap.clear();
		this.setUserStatus(false);
		this.isAPMode = false;
		LuDefaultSetting.setLoginState(mContext, 0);
	}

	public String getUsername(){
		return mUserName;
	}
	
	/**
	 * Builds the JSON identity block that callers encode in Base64 for the auth value. It carries
	 * the token (empty string only for a real null), the login time in seconds, the uid, the app
	 * version and fixed app and package fields.
	 */
	public String getUserAuthStr() {
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("app", "sx-link");
			jSubObject.put("platform", 2);
			jSubObject.put("token", mUserLoginToken != null ? mUserLoginToken : "");
			jSubObject.put("ts", mUserLoginTime / 1000);
			jSubObject.put("uid", mUserLoginUID);
			jSubObject.put("version", LuUtil.getAppVersionName(mContext));
			jSubObject.put("packageName",  "com.sx_link.p2pclient");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strJson = jSubObject.toString();
		return strJson;
	}
	
    /**
     * 推送消息到服务器
     * @param url
     * @param postJsonStr
     */
    public void pushServerPost(String url, String postJsonStr) {
		// Sends the POST on an AsyncTask and returns at once; the reply is handled in
		// NewsPostAsyncTask.onPostExecute.
		String tempurl = getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + postJsonStr);
		String auth = Base64.encodeToString(tempurl.getBytes(),Base64.NO_WRAP);
        new NewsPostAsyncTask(url).execute(auth,postJsonStr);
    }

    /**
     * 推送消息到服务器
     * @param url
     * @param postJsonStr
     * @param other
     */
    public void pushServerPost(String url, String postJsonStr, String other) {
		// Like the two-argument form, but passes other through to processPushServerResult as its
		// last argument.
		String tempurl = getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + postJsonStr);
		String auth = Base64.encodeToString(tempurl.getBytes(),Base64.NO_WRAP);
        new NewsPostAsyncTask(url, other).execute(auth,postJsonStr);
    }

	/**
	 * 异步POST提交
	 * 
	 */
	private class NewsPostAsyncTask extends AsyncTask<String, Void, String>{
		/**
		 * mArg0 stays null for the one-argument constructor and reaches processPushServerResult
		 * unchanged.
		 */
		private String mUrl = null;
		private String mArg0 = null;

		public NewsPostAsyncTask(String Url){
			this.mUrl = Url;
		}
		public NewsPostAsyncTask(String Url, String other){
			this.mUrl = Url;
			this.mArg0 = other;
		}		
		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected String doInBackground(String... params) {
			LuLog.d(TAG, "mUrl:"+mUrl);
            // params[0] is the Base64 auth value and params[1] the JSON body, matching the order
            // pushServerPost passes to execute.
            String jsonstr = HttpUtils.submitPostData(mUrl, params[0], params[1],"utf-8");
			return jsonstr;
		}

		@Override
		protected void onPostExecute(String jsonstr) {
			super.onPostExecute(jsonstr);

			// A null or empty body is treated as a busy server: an OK dialog is shown through
			// mContext and nothing is passed on.
			if (jsonstr == null || jsonstr.equals("")) {
				LuUtil.showOnlyOKDialog(mContext,
						mContext.getString(R.string.global_tip), "服务器繁忙,请重试", null);
				return;
			}

			// The operation name is the last path segment, so a URL ending in
			// "/passport/deviceToken" gives "deviceToken".
			String operateStr = mUrl.substring(mUrl.lastIndexOf('/') + 1);
			LuLog.e(TAG, "operateStr:" + operateStr + " jsonstr:" + jsonstr);

    		try {					
				JSONObject jsonObject = new JSONObject(jsonstr);
				int code = jsonObject.getInt("code");
				// Only replies that parse as JSON with an integer "code" reach
				// processPushServerResult; parse failures are printed and dropped.
				processPushServerResult(operateStr, code, jsonstr, mArg0);
			} catch (JSONException e) {
				e.printStackTrace();
			}    		
    		    		  		    		
		}
	}
	
	/**
	 * 向服务器发送GET请求
	 * @param url
	 * @param jsonstr
	 */
	public void pushServerGet(String url, String jsonstr) { 
		// Passes the auth value and the extra string as two params, which makes NewsGetAsyncTask
		// call getData with that string.
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(),Base64.NO_WRAP);
		new NewsGetAsyncTask(url).execute(auth, jsonstr);
	}

	/**
	 * 向服务器发送GET请求
	 * @param url
	 */
	public void pushServerGet(String url) { 
		// With only the auth value in params, doInBackground passes null as the extra getData
		// argument.
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(),Base64.NO_WRAP);
		new NewsGetAsyncTask(url).execute(auth);
	}

	/**
	 * 异步GET提交
	 * 
	 */
	private class NewsGetAsyncTask extends AsyncTask<String, Void, String>{
		private String mUrl;
		public NewsGetAsyncTask(String Url){
			this.mUrl = Url;
		}
		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected String doInBackground(String... params) {
			LuLog.d(TAG, "mUrl:"+mUrl);
			String jsonstr = null;
			// The number of execute arguments picks the getData form: a second parameter is
			// forwarded, otherwise null is.
			if (params.length > 1) {
				LuLog.d(TAG, "params[1]=" + params[1]);
				jsonstr = HttpUtils.getData(mUrl, params[0],params[1],"utf-8");	
			} else {
				jsonstr = HttpUtils.getData(mUrl, params[0],null,"utf-8");	
			}			
			return jsonstr;
		}

		@Override
		protected void onPostExecute(String jsonstr) {
			super.onPostExecute(jsonstr);
			if (jsonstr == null || jsonstr.equals("")) {
				LuUtil.showOnlyOKDialog(mContext,
						mContext.getString(R.string.global_tip), "服务器繁忙,请重试", null);
				return;
			}

			// Runs once and names the segment before the last one. If it is "report" and the last
			// segment starts with "list", the operation becomes "report_list"; for example, a path
			// ending "/device/report/listAll" gives masterOperate "report" and operateStr
			// "report_list".
			int pos = mUrl.lastIndexOf('/');
			String operateStr = mUrl.substring(mUrl.lastIndexOf('/') + 1);
			String masterOperate = "null";
			do {
				if (pos > 0) {
					masterOperate = mUrl.substring(mUrl.lastIndexOf('/', pos - 2) + 1, pos);
					if (masterOperate.contentEquals("report")) {
						if (operateStr.startsWith("list")) {
							operateStr = "report_list";
						}
					}
				}
			} while(false);
			// masterOperate is only logged; processPushServerResult receives operateStr and an
			// empty string as its last argument.
			LuLog.e(TAG, "operateStr:" + operateStr + " jsonstr:" + jsonstr + " masterOperateStr:" + masterOperate);

    		try {					
				JSONObject jsonObject = new JSONObject(jsonstr);
				int code = jsonObject.getInt("code");
				processPushServerResult(operateStr, code, jsonstr, "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	// 处理服务器推送的回报信息
    private void processPushServerResult(String operateStr, int iret, String jsonstr, String other) {
    	
    }    

	/**
	 * 返回是否硬件解码
	 */
	public boolean getDecodeMode() {
		return mHWDecode;
	}

	/**
	 * 请求码流
	 * 
	 * @param listdid
	 *            ：设备唯一ID列表
	 * @param streamtype
	 *            ：码流类型主码流和子码流类型
	 */
	public int startMultiLivestream(VideoAudioDataCallback _videoDataRecipient,
			ArrayList<String> listdid, int streamtype, int substreamtype) {
		// Starts one thread per did, each asking the native layer for the given main and sub
		// stream types. It replaces the single live callback for all streams and always returns 1,
		// whether or not any stream starts.
		mVideoAudioDataCallback = _videoDataRecipient;
		for (int i = 0; i < listdid.size(); i++) {
			final String didrecord = listdid.get(i);
			new Thread(new Runnable() {
				@Override
				public void run() {
					LuLog.d(TAG, "StartPPPPLivestream:" + didrecord + " streamid:" +streamtype+" substreamid:"+substreamtype);
					NativeCaller.IPCNetStartVideo(didrecord, streamtype, substreamtype);
				}
			}).start();

		}
		return 1;
	}

	/**
	 * 接口：设置媒体流回调接口
	 * 
	 * @param _videoDataRecipient
	 *            ：回调接口对象
	 */
	public void setMediaStreamReciver(VideoAudioDataCallback _videoDataRecipient) {
		mVideoAudioDataCallback = _videoDataRecipient;
	}

	/**
	 * 开始搜索
	 * 
	 * @param handler
	 *            ：搜索完回调接口实例对象
	 */
	public void startSearch(SearchResultHandler handler) {
		// Clears earlier hits so that SearchResult and checkAPMode see only this search. The
		// handler may be null, as checkAPMode passes, and then hits are only recorded in
		// lanDevidArr.
		LuLog.d(TAG, "startSearch()");
		mSearchResultHandler = handler;
		isSearching = true;
		lanDevidArr.clear();
		NativeCaller.IPCNetStartSearchDevice();
	}

	/**
	 * 停止搜索
	 * 
	 * 
	 */
	public void stopSearch() {
		// Drops the handler after stopping the native search, so later SearchResult calls record
		// devices but forward nothing.
		LuLog.d(TAG, "stopSearch()");
		isSearching = false;
		NativeCaller.IPCNetStopSearchDevice();
		mSearchResultHandler = null;
	}

	/**
	 * Accepts ids that start with "IPCKF" or "LA", so "IPCKF123" passes and "XYZ" fails; ConnectTo
	 * marks failing ids with state 5. A null did throws.
	 */
	public static boolean isValidDevid(String did) {
		if (did.startsWith("IPCKF") || did.startsWith("LA")) { // 是否是标准设备
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Treats a local address in 192.168.10.x as a sign that the phone is on a camera's own access
	 * point; it returns false when no address is found.
	 */
	public static boolean isAPModeIPAddress() {
		String localP = LuUtil.getLocalIPAddress(BridgeService.getInstance().mContext);
		if (localP == null) {
			return false;
		}
		
		return localP.startsWith("192.168.10.");
	}
	
	public static boolean checkAPMode(boolean[] valid) {
		boolean result = false;
		if (isAPModeIPAddress()) {  
			BridgeService.getInstance().startSearch(null);
			
			// 查找是否是处于APMode状态的ipc
			int count = 200; // 忍耐时间2s
			do {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Locks the shared list so that iterating it does not overlap with SearchResult
				// adding entries.
				synchronized (lanDevidArr) {
					Iterator<Map> iterator = lanDevidArr.iterator();
					while (iterator.hasNext()) {
						Map devinfo = iterator.next();
                        if(devinfo.get("ip").equals("192.168.10.1")){
                        	valid[0] = BridgeService.isValidDevid((String)devinfo.get("devid"));
    						result = true;
                        	break;
                        }
					}
				}	
				
			} while (--count > 0);
			
			//超时不管找到与否，都应该关闭查找
			BridgeService.getInstance().stopSearch();
		}
		
		return result;
	}
	
	/**
	 * Sets the single playback slot used by the CallBack_Playback methods.
	 */
	public void setPlayBackVideo(VideoAudioDataCallback playbackDataCallback){
		mPlaybackDataCallback = playbackDataCallback;
	}
	
	// JAVA层接收
	public void VideoData(String did ,byte[] videobuf, int type, 
			int len, int width, int height, int sec,short usec,
			int codec_type,int frame_no,int frame_rate) {
		// The timestamp counts whole seconds as milliseconds and adds usec as milliseconds, so sec
		// 12 and usec 345 give 12345. A fixed 0 is passed in the argument slot before it.
		LuLog.d(TAG, "BridgeService Call VideoData...type: " + type + " len: " + len
				+ " videobuf len: " + len + "width: " + width + "height: "
				+ height + "--time:" + sec + "--videobuf" + videobuf);
		if (mVideoAudioDataCallback != null){
			long timestamp = (long)sec * 1000 + usec; //usec is ms
			mVideoAudioDataCallback.setVideoData(did, videobuf, type, len, width,
					height, 0,timestamp);
		}
	}

	// JAVA层接收
	public void AudioData(byte[] audiobuf, int len) {//20ms timeout
		// Forwards with a fixed 20 as the last argument, the value noted beside the signature;
		// AudioData2 lets the caller supply it.
		if (mVideoAudioDataCallback != null){
			mVideoAudioDataCallback.setAudioData(audiobuf, len, 20);
		}
	}
	
	public void AudioData2(byte[] audiobuf, int timeout, int len) {
		if (mVideoAudioDataCallback != null){
			mVideoAudioDataCallback.setAudioData(audiobuf, len, timeout);
		}
	}	

	/**
	 * The synchronized lock only covers creating the thread; validation and the session start run
	 * later on that thread. Invalid ids get state 5, and valid ones are set to state 0 before the
	 * native session starts with the bean's password.
	 */
	public synchronized void ConnectTo(final CameraParamsBean cpb) {
		if (cpb == null) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isValidDevid(cpb.did)) { //非法ID
					LuDeviceStateCenter.getInstance().updateState(5, cpb.did);
					return;
				}

				LuDeviceStateCenter.getInstance().updateState(0, cpb.did);	
				NativeCaller.IPCNetStartIPCNetSession(cpb.did, cpb.pwd);
			}
		}).start();
	}
	
	/**
	 * Looks the bean up by did and ignores unknown ids. Unlike the bean overload it does not set
	 * state 0, so callers such as connectCamera do that first.
	 */
	public synchronized void ConnectTo(String did) {
		final CameraParamsBean cpb = getCamera(did);
		if (cpb == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isValidDevid(cpb.did)) { //非法ID
					LuDeviceStateCenter.getInstance().updateState(5, cpb.did);
					return;
				}					

				NativeCaller.IPCNetStartIPCNetSession(cpb.did, cpb.pwd);					
			}
		}).start();
	}

	/**
	 * Starts a session straight from the given did and password, with no bean lookup, id check or
	 * state update.
	 */
	public synchronized void ConnectTo(final String did, final String serverString,final String pwd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeCaller.IPCNetStartIPCNetSession(did,pwd);
			}
		}).start();
	}
	
	/**
	 * Set to true by startSearch and to false by stopSearch.
	 */
	boolean isSearching = false;
	/**
	 * Static list of search hits, each a map with "devid" and "ip"; SearchResult and checkAPMode
	 * synchronise on the list itself.
	 */
	public static List<Map> lanDevidArr = new ArrayList<Map>();//新增搜索序列号 
	/**
	 * Sends cloud storage settings to a device only once its state is 2, which the login branch of
	 * JavaCallBackProcessCommand sets just before calling this. It needs a "cloudStorage" object
	 * whose "expire" is false, then sends command 1549 with Enable when status is 1, the device
	 * secret and the storage type.
	 */
	public void setCloudSecret2Device(String did) {
		CameraParamsBean cpb = getCameraBean(did);
		if (LuDeviceStateCenter.getInstance().stateForDevID(did) != 2) {
			return;
		}
		
		if (cpb.serverDevInfo != null && !cpb.serverDevInfo.isNull("cloudStorage")) {
			try {
				JSONObject subObj = cpb.serverDevInfo.getJSONObject("cloudStorage");
				if (subObj.getBoolean("expire") == false) {
					JSONObject jSubObject = new JSONObject();						
					jSubObject.put("Enable", subObj.getInt("status") == 1);
					jSubObject.put("DevScrt", cpb.serverDevInfo.getString("secret"));
					jSubObject.put("Mode", subObj.getInt("type")); // 云存类型
					
					JSONObject jMainObject = new JSONObject();
					jMainObject.put("CloudStorage.info", jSubObject);
					LuLog.i(TAG, "set cloud storage info: " + jMainObject);

					String jsonstr = jMainObject.toString();
					NativeCaller.IPCNetSendJsonCmd(did, 1549, jsonstr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

		}
	}

	/**
	 * Ignores empty ids and records each device id once, so the IP from its first hit is kept. The
	 * handler, if any, still receives every hit, repeats included, while the list lock is held.
	 */
	public void SearchResult(int cameraType, String strMac, String strName,
			String devid, String ipAddr, int port, int searchResult) {
		LuLog.d(TAG, "SearchResult: " + devid);
		if(devid.length()==0)
			return;
		
		boolean mark=false;
		
		synchronized (lanDevidArr) {
			Iterator<Map> iterator = lanDevidArr.iterator();
			while (iterator.hasNext()) {
				Map _map = iterator.next();
				if(devid.equals(_map.get("devid"))){
					mark=true;
					break;
				}								
			}
			
			// 未记录的设备则加入
			if (mark == false) {
				Map map = new HashMap();
				map.put("devid", devid);
				map.put("ip", ipAddr);
				lanDevidArr.add(map);
			}	
			
			if(mSearchResultHandler != null){
				mSearchResultHandler.setSearchResultData(cameraType, strMac, strName, devid, ipAddr, port, searchResult);
			} 
		}
	}

	/**
	 * Joins the asset's lines without their line breaks, so a two-line file "a" and "b" returns
	 * "ab". An IOException is printed and whatever was read so far is returned, possibly "".
	 */
	public String getJson(String fileName) {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bf = null;
		try {
			AssetManager assetManager = mContext.getAssets();
			bf = new BufferedReader(new InputStreamReader(
					assetManager.open(fileName)));
			String line;
			while ((line = bf.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * 设置截图回调
	 * 
	 * @param _snapshotCallback
	 *            ：回调接口对象
	 */
	public void setSnapshotCallback(SnapshotCallback _snapshotCallback) {
		// Stores one snapshot callback, which CallBack_Snapshot calls with the raw frame bytes
		// after saving.
		mSnapshotCallback = _snapshotCallback;
	}

	/**
	 * Registered in initBridgeService and unregistered in deInitBridgeService; it must be non-null
	 * when unregistering.
	 */
	private MyBroadCast myreceiver;
	/**
	 * 将H264/H265 I帧解码为RGB565位图，codecType 35为H264 I帧，36为H265 I帧
	 */
	public synchronized Bitmap decodeH26xIFrame(String did, int codecType, byte[] frameData,int frameLen) {
		// Any codec type other than 35 or 36 returns null before any native call.
		if ((codecType == 35) || (codecType == 36)) {

		} else {
			return null;
		}
		
		CameraParamsBean cpb = getCameraBean(did);
		// The output buffer is sized for at least 1920x1080 and grows to the camera's first
		// reported resolution when that is larger. For example, 2560x1440 gives 2560*1440*2 =
		// 7,372,800 bytes.
		int videoWidth = 1920;
		int videoHeight = 1080;
		if ((cpb != null) && (cpb.mIPCNetSysInfo != null)) {
			if ((cpb.mIPCNetSysInfo.video_input[0] != null) && (cpb.mIPCNetSysInfo.video_input[0].Resl != null) 
					&& (cpb.mIPCNetSysInfo.video_input[0].Resl[0] != null)) {
				if (cpb.mIPCNetSysInfo.video_input[0].Resl[0].width >= 1920) {
					videoWidth = cpb.mIPCNetSysInfo.video_input[0].Resl[0].width;
				}
				if (cpb.mIPCNetSysInfo.video_input[0].Resl[0].height >= 1080) {
					videoHeight = cpb.mIPCNetSysInfo.video_input[0].Resl[0].height;
				}				
			}			
		}		

		// The native decoder writes the decoded width into slot 0 and the height into slot 1.
		int[] reWidth = new int[2];
		byte[] all_data = new byte[videoWidth * videoHeight * 2];// 分配的空间一定要大
		
		// The decoder is reinitialised for every frame; the method is synchronized so that only
		// one thread runs the reinit, decode and convert sequence at a time.
		NativeCaller.ReinitH26xDecoder();
		if (codecType == 36) {
			NativeCaller.DecodeH265Frame(frameData,1, all_data,frameData.length, reWidth);
		} else {
			NativeCaller.DecodeH264Frame(frameData,1, all_data,frameData.length, reWidth);
		}

		// 读取图片大小
		int w = reWidth[0];
		int h = reWidth[1];
		LuLog.e(TAG, "w:" + w + " h:" + h );
		// A zero width or height means the decode produced nothing, so null is returned and no
		// bitmap is made.
		if (w == 0 || h == 0) {
			return null;
		}

		// RGB565 takes 2 bytes per pixel, so 1280x720 needs 1280*720*2 = 1,843,200 bytes, exactly
		// what copyPixelsFromBuffer needs for an RGB_565 bitmap of that size.
		byte[] rgbbuf = new byte[w * h * 2];// rgb565数据
		NativeCaller.YUV4202RGB565(all_data, rgbbuf, w, h);

		ByteBuffer buffer = ByteBuffer.wrap(rgbbuf);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(buffer);

		return bitmap;
	}

	/**
	 * Decodes a snapshot on a new thread: types 35 and 36 go through the native decoder, and any
	 * other type goes through BitmapFactory. It then saves the image, updates the device list
	 * fragment and calls the snapshot callback with the raw bytes. A null bitmap makes the save
	 * fail inside its try block, where the error is only printed.
	 */
	public void CallBack_Snapshot(final String did, final int type,
			final byte[] data, final int len, final long utcsec) {
		LuLog.d(TAG, "CallBack_Snapshot did:" + did + " type:" + type + " len:" + len + " timestamp:" + utcsec + "data:" + data);
		new Thread(new Runnable(){
			@Override  
            public void run() {
				if ((type == 35) || (type == 36)) {
					Bitmap frameBMP = decodeH26xIFrame(did,type,data,len);
					//保存优先于回调
					savePicToSDcardAndUpDateSnapShot(frameBMP,did,utcsec);
					if (fragmentPage != null) {
						fragmentPage.updatesnapshot(did,frameBMP);
					}
					if (mSnapshotCallback != null) {
						mSnapshotCallback.OnSnapshot(did,type,data,len);						
					}					

				} else {
					Bitmap frameBMP = BitmapFactory.decodeByteArray(data, 0,len);
					savePicToSDcardAndUpDateSnapShot(frameBMP,did,utcsec);
					if (fragmentPage != null) {
						fragmentPage.updatesnapshot(did,frameBMP);
					}					

					if (mSnapshotCallback != null)
						mSnapshotCallback.OnSnapshot(did, type,data, len);
				}			
    		}
		}).start();		
	}
	
	/**
	 * Set by setDeviceFragmentPage; CallBack_Snapshot skips the thumbnail update while it is null.
	 */
	private LuDeviceListFragment fragmentPage;
	public void setDeviceFragmentPage(LuDeviceListFragment fragment) {
		this.fragmentPage = fragment;
	}

	private SnapshotCallback mCallNoticeSnapshot = null;
	public void setCallNoticeSnapshot(SnapshotCallback snapshot) {
		mCallNoticeSnapshot = snapshot;
	}
	
	/**
	 * Tries two fixed mount points in turn by appending "test" to a probe file, which grows 4
	 * bytes on each successful call. The first writable one is returned with a trailing slash;
	 * otherwise it falls back to the app's external files directory path, which has no trailing
	 * slash.
	 */
	public String getRecordPath() {
		String recordPath_sd = "/mnt/external_sd/";
		String testFile = recordPath_sd + "fb.test";
		
		do {
			try {
				File f = new File(testFile);
				if (!f.exists()) {
					LuLog.d("TestFile", "Create the file:" + testFile);
					f.createNewFile();
				}
		
				RandomAccessFile raf = new RandomAccessFile(f, "rwd");
				raf.seek(f.length());
				raf.write("test".getBytes());
				raf.close();
				
				return recordPath_sd;
			} catch (Exception e) {
				LuLog.e("TestFile", "Error on write File:" + e);
			}				
		} while(false);

		do {
			String recordPath_usb = "/mnt/usb_storage/";
			testFile = recordPath_usb + "fb.test";
			try {
				File f = new File(testFile);
				if (!f.exists()) {
					LuLog.d("TestFile", "Create the file:" + testFile);
					f.createNewFile();
				}
						
				RandomAccessFile raf = new RandomAccessFile(f, "rwd");
				raf.seek(f.length());
				raf.write("test".getBytes());
				raf.close();
				
				return recordPath_usb;
			} catch (Exception e) {
				LuLog.e("TestFile", "Error on write File:" + e);
			}				
		} while(false);		
		
		
		File PATH_ALARM = mContext.getExternalFilesDir(".");
		return PATH_ALARM.getAbsolutePath();
	}	
	
	/** Keeps the frame as the camera's thumbnail, the preview the device list shows. */
	public void saveBmpToSDcard(String did, Bitmap bmp) {
		// Requires did to resolve through getCamera, since its result is dereferenced for
		// previewPath; the bitmap is saved at quality 50.
		LuFileManager.saveBitmap(bmp, getCamera(did).previewPath(), 50);
	}

	/**
	 * Writes the frame as a quality-100 JPEG named did_yyyyMMddHHmmss.jpg, with the time formatted
	 * in UTC from sec*1000, under the app's alarm picture directory. Two frames from one camera in
	 * the same second share a name, so the later one overwrites the earlier. Unknown cameras are
	 * skipped.
	 */
	private synchronized void savePicToSDcardAndUpDateSnapShot(Bitmap _bmp, String _did,long sec) {

		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));

		CameraParamsBean cpb = getCamera(_did);
		if (cpb == null) {
			return;
		}

		String strDate = sdf.format(sec * 1000);
		FileOutputStream fos = null;
		try {
			File PATH_ALARM = mContext.getExternalFilesDir("/ipcam/alarmpic");
            if (!PATH_ALARM.exists()) {
            	PATH_ALARM.mkdirs();
            }	            
			
			File fsnapshot = new File(PATH_ALARM, String.format("%s_%s.jpg", _did,strDate));
			fos = new FileOutputStream(fsnapshot);
			// 用以保存当前图片
			_bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void CallBack_PlaybackVideoData(String did,byte[] videobuf, int type, int len, int width, int height, 
			int sec,int usec) {
		// Forwards a playback frame, passing type in two argument slots and sec unchanged as the
		// timestamp, unlike the millisecond values the live paths build.
		if (mPlaybackDataCallback != null)
			mPlaybackDataCallback.setVideoData(did,videobuf, type, len, width,
					height, type, sec);
	}

	public void CallBack_PalybackH264Data(String did,byte[] videobuf, int type, int len, int timestamp,
			short msNum, int videowidth, int videoheight) {
		// Forwards playback frames with the given timestamp as is; the msNum argument is not used
		// here.
		if (mPlaybackDataCallback != null)
			mPlaybackDataCallback.callBackH264Data(did, videobuf, type, len,
					videowidth, videoheight, timestamp);
	}

	/**
	 * Only logs the size of each downloaded chunk; no data is stored.
	 */
	public void CallBack_DownloadFileData(String did,byte[] buf, int len) {
		LuLog.d(TAG, "---playback  len:" + len);
	}
	
	public void setTransferFileProgressCallback(TransferFileProgressCallbackInterface transferfileprogress){
		mTransferFileProgressCallbackInterface = transferfileprogress;
	}
	
	/**
	 * Logs the transfer step and forwards it to the registered progress callback, if one is set.
	 */
	public void TransferFileProgressCallback(String did, int download_or_upload,int transferId, String filename, int progress, int transferedSize){
		LuLog.d(TAG, "did:"+did + " download_or_upload:"+download_or_upload + " transferId:"+transferId + " filename:"+filename + " progress:"+progress + " transferedSize:"+transferedSize);
		if(mTransferFileProgressCallbackInterface != null){
			mTransferFileProgressCallbackInterface.TransferFileProgressCallback(did, download_or_upload,transferId, filename, progress, transferedSize);
		}
	}
	
	public void CallBack_H264Data(String did,byte[] videobuf, int type, int len, int timestamp,
			short msNum, int videowidth, int videoheight) {
		
		// Builds milliseconds from whole seconds plus msNum, so timestamp 12 and msNum 345 give
		// 12345.
		if (mVideoAudioDataCallback != null)
			mVideoAudioDataCallback.callBackH264Data(did, videobuf, type, len,
					videowidth, videoheight, (long)timestamp*1000+msNum);
	}

	/**
	 * Timestamp of the previous video frame in milliseconds; IPCNetPlayerMediaData uses it to pace
	 * playback, and 0 means no frame yet.
	 */
	private long lastTimeStamp = 0;
	// 本地使用的数据，type 0为视频，1为音频
	public void IPCNetPlayerMediaData(int sess, int type, int codec_type,int frame_type, byte[] data, int len, int sec, int usec) {
		// Paces video by sleeping the gap since the last frame, here converting usec to
		// milliseconds. For example, frames at 1000 ms and 1040 ms make it sleep 40 ms. A
		// timestamp that does not move forward sleeps 1000/30 = 33 ms instead. The sleep blocks
		// the calling thread, and audio and other types are only logged.
		if (type == 0) {
			LuLog.d(TAG, "sess:" + sess + " video codec_type:" + codec_type+ " frame_type:" + frame_type + " len:" + len + " sec:"+ sec + " usec:" + usec);
			
			if (this.lastTimeStamp == 0) {
				this.lastTimeStamp = (long)sec * 1000 + usec/1000;				
			} else {
				long curTimeStamp = (long)sec * 1000 + usec/1000;
				
				if (curTimeStamp > this.lastTimeStamp) {
					try {
						Thread.sleep(curTimeStamp - this.lastTimeStamp);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					this.lastTimeStamp = curTimeStamp;
				} else { // 停顿1帧时间，帧率30
					LuLog.e(TAG, "timestamp is invalid!");
					try {
						Thread.sleep(1000/30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					this.lastTimeStamp = curTimeStamp;
				}			
			}
		
		} else if (type == 1) {
			LuLog.d(TAG, "audio codec_type:" + codec_type+ " frame_type:" + frame_type + " len:" + len + " sec:"	+ sec + " usec:" + usec);
		} else {
			LuLog.e(TAG, "unknown data!");
		}
	}
	
	/**
	 * Mutable holder for one shortcut result; there is a single shared instance, so each set
	 * overwrites what every earlier getReturnBackShotcut caller holds.
	 */
	public class ReturnBackShotcut {
		public String mUUID;
		public int type;
		public Object o;
		public int width;
		public int height;		
	}
	private ReturnBackShotcut mReturnBackShotcut = new ReturnBackShotcut();
	public void setReturnBackShotcut(String mUUID,int type,Object o,int width,int height){
		mReturnBackShotcut.mUUID = mUUID;
		mReturnBackShotcut.type = type;
		mReturnBackShotcut.o = o;
		mReturnBackShotcut.width = width;
		mReturnBackShotcut.height = height;
	}
	public ReturnBackShotcut getReturnBackShotcut(){
		return mReturnBackShotcut;
	}
	
	public void CallBack_PlaybackAudioData(String did,byte[] audiobuf, int timestamp, int len, int msNum) {
		if (mPlaybackDataCallback != null)
			mPlaybackDataCallback.setAudioData(audiobuf, len, timestamp);
	}
     
	/**
	 * Handles a device message by type, then forwards it to every registered stub. Several
	 * branches return early: a null bean in most of them, and the login-info, ret and
	 * missing-dev_info cases of 4003. Those messages never reach the stubs. A break from a parse
	 * failure still forwards.
	 */
	public void JavaCallBackProcessCommand(String did, int msg_type,String msg_body)	{
        LuLog.i(TAG, "JavaCallBackProcessCommand uuid:"+ did + " MSG:" + msg_type +"  datastr:" + msg_body);
        
        final CameraParamsBean cpb = getCamera(did);

		switch(msg_type)
		{
        // A reply with ret 0 starts a new session for the same did through ConnectTo.
        case 1023: {
        	try {
				JSONObject jsObject = new JSONObject(msg_body);
				int ret = jsObject.getInt("ret");
				if (ret == 0) {
					ConnectTo(did);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }break;
        // When logged in and the reported ICCID differs from the one stored in the bean's custom
        // data, it stores the new one and pushes userCustomJson to the server. The push runs on a
        // new thread because updateUserCustomInfo blocks on HTTP.
        case 1047: { // 移动网络信息
        	if (cpb == null) {
        		return;
        	}
        	LuLog.i(TAG, cpb.did + " mobile info is " + msg_body);
        	try {
        		JSONObject jsObject = new JSONObject(msg_body);
        		JSONStructProtocal.IPCNetMobileNetworkInfo_st mobileInfo = mJSONStructProtocal.new IPCNetMobileNetworkInfo_st();
        		mobileInfo.parseJSON(jsObject);
        		LuLog.i(TAG, cpb.did + " iccid is " + mobileInfo.ICCID);
        		if (mobileInfo.ICCID != null && this.getUserStatus()
        				&& (cpb.getCustomICCID() == null || !cpb.getCustomICCID().equals(mobileInfo.ICCID))) {
        			cpb.updateCustomICCID(mobileInfo.ICCID);
        			new Thread(new Runnable() {
        				@Override
        				public void run() {
        					updateUserCustomInfo(cpb.did, cpb.userCustomJson);
        				}
        			}).start();
        		}
        	} catch (JSONException e) {
        	}
        }break;
        // The bean keeps the motion and the human-shape alarm settings separately, chosen by a
        // substring test on the raw body. A body containing both tags is stored as motion. A parse
        // failure breaks out before the state refresh.
        case 1069: { // 侦测告警配置
        	if (cpb == null) {
        		return;
        	}
        	try {
        		LuLog.d(TAG, cpb.did + " jsonData: " + msg_body);
        		JSONObject jsonObject = new JSONObject(msg_body);
        		
        		if (msg_body.contains("Src.md")) { // Src.md
        			cpb.mMotionAlarmJson = jsonObject;
        		} else if (msg_body.contains("Src.hmshp")) { // Src.hmshp
        			cpb.mHumanAlarmJson = jsonObject;
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        		break;
        	}
        	
        	LuDeviceStateCenter.getInstance().updateState(cpb.getStatus(), cpb.did);
        }break;
        // Stores the recording configuration returned for the 1072 query sent after login.
        case 1073: { // 录像配置
        	if (cpb == null) {
        		return;
        	}
        	LuLog.d(TAG, cpb.did + "ContentCommon.IPC_AV_RECO_CONF_GET_RESP: " + msg_body);
        	try {
        		cpb.mRecordCfgJson = new JSONObject(msg_body);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        }break;
        // Broadcasts the doorbell intent with the did under "cameraid" only when the body mentions
        // DoorbellKey, the user is logged in and notifications are enabled.
        case 1502: { // 门铃按键
        	if (cpb == null) {
        		return;
        	}
        	if (msg_body.contains("DoorbellKey") && this.getUserStatus()
        			&& DemoApplication.g_enableNotification) {
        		Intent intent = new Intent();
        		intent.setAction("g_doorbell_calling_intent");
        		intent.putExtra("cameraid", did);
        		mContext.sendBroadcast(intent);
        	}
        }break;
        // Each of Battery, WiFi and MobileNet keeps only the first array element, becomes null for
        // an empty array and keeps its old value when the key is absent. Only battery updates on a
        // devType 1 device refresh the state center.
        case 1548: { // 设备状态上报
        	if (cpb != null) {
        		LuLog.e(TAG, cpb.did + "---------- IPCNET_DEV_STATUS_REPORT:" + msg_body);
        		cpb.addOrUpdateDevComponentState(msg_body);
        	}
        	try {
        		JSONObject jsonObject = new JSONObject(msg_body);
        		
        		// 处理电池状态
        		if (jsonObject.has("Battery") && cpb != null) {
        			JSONArray jarr = jsonObject.getJSONArray("Battery");
        			if (jarr.length() > 0) {
        				cpb.batteryInfo = jarr.getJSONObject(0);	
        				if (cpb.devType == 1) {
        					LuDeviceStateCenter.getInstance().updateState(cpb.getStatus(), cpb.did);
        				}
        			} else {
        				cpb.batteryInfo = null;
        			}
        		}
        		
        		// 处理无线网状态
        		if (jsonObject.has("WiFi") && cpb != null) {
        			JSONArray jarr = jsonObject.getJSONArray("WiFi");
        			if (jarr.length() > 0) {
        				cpb.wifiInfo = jarr.getJSONObject(0);	
        			} else {
        				cpb.wifiInfo = null;
        			}
        		}
        		
        		// 处理移动网状态
        		if (jsonObject.has("MobileNet") && cpb != null) {
        			JSONArray jarr = jsonObject.getJSONArray("MobileNet");
        			if (jarr.length() > 0) {
        				cpb.mobileNetInfo = jarr.getJSONObject(0);	
        			} else {
        				cpb.mobileNetInfo = null;
        			}
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        }break;
        // Login replies come in three shapes. A Login.info reply marks the bean as logging in. A
        // ret reply ends the attempt with state 9 and a stopped session. A dev_info reply
        // completes login and starts the follow-up queries. The first two return at once, so they
        // are not forwarded to stubs.
        case 4003: { // REMOTE_MSG_RESP_LOGIN
        	JSONObject jsObject = null;
        	try {
				jsObject = new JSONObject(msg_body);
				LuLog.d(TAG, "REMOTE_MSG_RESP_LOGIN: " + jsObject);
			} catch (JSONException e1) {
				e1.printStackTrace();
				break;
			}
        	
        	if (jsObject.has("Login.info")) {
        		try {
					// The value is read only to confirm that Tick exists; without it getInt
					// throws, the catch prints, and the login flag stays unchanged.
					jsObject.getJSONObject("Login.info").getInt("Tick");
					if (cpb != null) {
						cpb.getUser();
						cpb.getPwd();
						LuLog.d(TAG, "LoginToIPC now...");
						cpb.isLogining = true; // 开始登录IPC
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
        	} 
        	
        	if(jsObject.has("ret")) {
        		int ret;
				try {
					ret = jsObject.getInt("ret");
					
					if (cpb != null) {
						// Code 106 resets the bean's retry counter. Every ret value, 106 included,
						// still leads to state 9 and a stopped session.
						if (ret == 106) {
							cpb.mLoginTryTimes = 0;
						}
						cpb.isLogining = false; // 认证结束
					}
					LuDeviceStateCenter.getInstance().updateState(9, did);
					NativeCaller.IPCNetStopIPCNetSession(did);
				} catch (JSONException e) {
					e.printStackTrace();
				}						
	        	return;
        	}
        	
        	JSONObject devInfo;
        	try {
				// A reply with neither Login.info, ret nor dev_info ends here without touching the
				// bean or the state.
				devInfo = jsObject.getJSONObject("dev_info");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
        	
        	if (cpb != null) {	            		
        		cpb.mIPCNetSysInfo = new JSONStructProtocal.IPCNetSysInfo_st();
        		// The system info is parsed from the whole reply, not just dev_info, and the
        		// bean's device type is updated from it.
        		cpb.mIPCNetSysInfo.parseJSON(jsObject);	
        		cpb.updateDevtype(cpb.mIPCNetSysInfo.devType);
        		
        		// 保存硬按钮信息
           		try {
           			JSONArray jHotArray = devInfo.getJSONArray("HotKey");
           			for (int i=0; i<jHotArray.length(); ++i) {
           				CameraParamsBean.AppHotKey hotkey = cpb.new AppHotKey();
           				JSONObject jsub = jHotArray.getJSONObject(i);
           				hotkey.Name = jsub.getString("Name");
           				hotkey.Max = jsub.getInt("Max");
           				hotkey.Min = jsub.getInt("Min");
           				hotkey.Value = jsub.getInt("Val");
           				LuLog.d(TAG, "HotKey" + i + ":" + hotkey.Name);
           				boolean find = false;
           				// Hot keys merge by name: a known name only takes the new Value, keeping
           				// its old Max and Min, and an unknown name is appended, so the list never
           				// holds two entries with the same name.
           				for (CameraParamsBean.AppHotKey _hotkey : cpb.HotKeyList) {
           					if (_hotkey.Name.contentEquals(hotkey.Name)) {
           						_hotkey.Value = hotkey.Value;
           						find = true;
           						break;
           					}
           				}
           				
           				if (find == false) { // 不存在，则添加
           					cpb.HotKeyList.add(hotkey);	
           				} 	
           			}
           		} catch (JSONException e) {
           			e.printStackTrace();
           		} 
        		cpb.isLogining = false; // 认证结束
			}

        	// After login the device is queried for type 1046 (only when logged in), for both 1068
        	// alarm kinds (answered as 1069), for 1072 (answered as 1073) and, if supported, for a
        	// 1474 snapshot.
        	if (this.getUserStatus() == true) {
				NativeCaller.IPCNetSendJsonCmd(did, 1046, "null");
			}
         	// 其余常用协议单次获取
    		NativeCaller.IPCNetSendJsonCmd(did, 1068, "{\"Type\":\"md\"}");

    		NativeCaller.IPCNetSendJsonCmd(did, 1068, "{\"Type\":\"hmshp\"}");
    		
       		NativeCaller.IPCNetSendJsonCmd(did, 1072,
       				mJSONStructProtocal.new IPCNetRecordGetCfg_st().toJSONString());

       		if (cpb != null && cpb.supportCapture()) {
           		NativeCaller.IPCNetSendJsonCmd(did, 1474, "{\"SnapShoot.info\":{\"ViCh\":0}}");               			
    		}
    		
        	// State 2 must be set before setCloudSecret2Device below, which returns at once for
        	// any other state.
        	LuDeviceStateCenter.getInstance().updateState(2, did);
        	
        	if (cpb != null) {
            	NativeCaller.IPCNetSendJsonCmd(cpb.did, 1547, "{\"op\":\"list_all\"}");    
            	
    			String strRegion = LuDefaultSetting.getLoginRegion(mContext);
    			Log.d(TAG, "device area " +cpb.mIPCNetSysInfo.area + " app region " + strRegion);
    			// If the device reports a different work area than the app's login region, the
    			// bean is updated and command 1096 sends the new WorkArea to the device.
    			if (cpb.mIPCNetSysInfo.area.equals(strRegion) == false) { // 需要重新设置区域
    				cpb.mIPCNetSysInfo.area = strRegion;
    				Log.d(TAG, "......will set region " + cpb.mIPCNetSysInfo.area);
    				String strJson = "{\"Dev.Info\":{\"WorkArea\":\"" + cpb.mIPCNetSysInfo.area + "\"}}";
    				NativeCaller.IPCNetSendJsonCmd(cpb.did, 1096, strJson);
    			}  
    			

				this.setCloudSecret2Device(cpb.getDid());
        	}	      		
    	}
        break;
        default:
        	break;
        }

		
        // Each registered stub gets the raw message after the switch; null entries are skipped.
        for(ServiceStub mServiceStub:mServiceStubList){
        	if (mServiceStub != null) {
	            mServiceStub.setRecievedMessage(did, msg_type, msg_body);     		
        	}
       }
		
	}
	
	private List<ServiceStub> mServiceStubList;
	/**
	 * Adds a stub only if the same object is not already listed, so registering it twice has no
	 * effect.
	 */
	public void setServiceStub(ServiceStub stub){
		boolean isAdd = false;
		for(ServiceStub mServiceStub:mServiceStubList){
			if(mServiceStub == stub)
				isAdd = true;
		}
		if(isAdd)
			return;
		mServiceStubList.add(stub);
	}
	public void removeServiceStub(ServiceStub stub){
		mServiceStubList.remove(stub);
	}

	/**
	 * Starts as true, then is set by startin and by MyBroadCast; refreshAllCamera returns early
	 * while it is false.
	 */
	private boolean mNetworkConnected = true;	
	
	/**
	 * Judges connectivity by isAvailable on the active network, while the static
	 * isNetworkConnected uses isConnected.
	 */
	private class MyBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {				
				ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable()) {
					mNetworkConnected = true;
				} else {
					mNetworkConnected = false;
					LuLog.e(TAG, "网络连接断开");
				}
			}
		}
	}	
	
	public static boolean isNetworkConnected(Context context) {
		// Returns false for a null context or when there is no active network; otherwise it
		// reports isConnected.
		boolean bRet = false;
        ConnectivityManager manager;
        NetworkInfo networkInfo;
        if (context != null) {
        	manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	networkInfo = manager.getActiveNetworkInfo();
        	if (networkInfo != null) {
	            if (networkInfo.isConnected())
	            	bRet = true;
        	}   
        }       
        return bRet;
    }
	
	// 判定是否是Wifi连接
	public static boolean isWifiConnected(Context context) {
        // True only when the active network's type is Wi-Fi; isMobileConnected applies the same
        // test to mobile.
        if (context == null) {
        	return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

	public static boolean isMobileConnected(Context context) {
        if (context != null) {
	        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	            return true;
	        }
        }
        return false;
    }

	/**
	 * Uses AES in CFB mode without padding and an IV of block-size zero bytes, taking the key from
	 * the string's platform-default bytes. That key must be 16, 24 or 32 bytes long, or the
	 * exception is printed and null returned. The ciphertext has the plaintext's length, so 5
	 * bytes give 8 Base64 characters, plus a line break from Base64.DEFAULT.
	 */
	public static String encrypt(String sKey, String sSrc) {
		String newStr = null;
		try {
			// 创建密码器
			Cipher cipher = Cipher.getInstance(CipherMode);

			// 初始化
			cipher.init(Cipher.ENCRYPT_MODE,
					new SecretKeySpec(sKey.getBytes(), "AES"),
					new IvParameterSpec(new byte[cipher.getBlockSize()]));
			byte[] encrypted = cipher.doFinal(sSrc.getBytes());
			newStr = Base64.encodeToString(encrypted, Base64.DEFAULT);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return newStr;
	}

	/**
	 * Undoes encrypt with the same key rules and zero IV and reads the result as UTF-8; any
	 * failure, including bad Base64, returns null.
	 */
	public static String decrypt(String sKey, String sSrc) {
		try {
			byte[] scrBytes = Base64.decode(sSrc.getBytes(), Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(sKey.getBytes(), "AES"),
					new IvParameterSpec(new byte[cipher.getBlockSize()]));
			byte[] decrypted = cipher.doFinal(scrBytes);

			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A single untyped slot for passing one object between screens; each set replaces the last.
	 */
	public void setShareObject(Object obj){
		this.mShareObject=obj;
	}
	public Object getShareObject(){
		return this.mShareObject;
	}
	private Object mShareObject = null;
	
	// 错误码由checkServerResult设置
	public String errorStr = null;
	/**
	 * Shared results of the last checkServerResult call; any later request overwrites them, so
	 * callers must read them right after their own call.
	 */
	public int errorCode = 0;
	
	/**
	 * Builds a per-device preference key, for example "ABC" gives "ABC_push_id".
	 */
	private String getDevMsgIdKey(String did) {
		return did + "_push_id";		
	}

	
	public boolean isTestTime() {
		// Returns true until a fixed moment parsed from the string here, and false once the
		// current time is past it.
		Date afterDate = DateUtil.parseStrToDate("2022-08-30 12:00:00", "yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		LuLog.d(TAG,"date is " + afterDate + " curdate is " + curDate + " compare result " + afterDate.compareTo(curDate));
		int ret = afterDate.compareTo(curDate);
		if(ret < 0) {
			return false;
		}
		return true;
	}
	
	// 登录界面，按钮登录的：服务器登录
	public int loginServer(final String strTel, final String pwd) {
		// Works out the login type: 2 for an email address, 3 for a phone number and 1 otherwise.
		// The request is sent with no auth value, and the password only as its MD5 hash.
		int iRet = -1;
		
		String POST_URL = g_serverAddress + "/passport/login";
		int loginType = 1; //1:账号，2:邮箱，3:手机号
		if (PhoneFormatCheckUtils.checkEmail(strTel)) {
			loginType = 2;
		} else if (PhoneFormatCheckUtils.isPhoneLegal(strTel)) {
			loginType = 3;
		}
		
		String appVersion = LuUtil.getAppVersionCode(mContext);
		String appName = mContext.getResources().getString(R.string.app_name);
		
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("passport", strTel);	

			String md5Pwd = MD5Util.md5(pwd);
			jSubObject.put("password", md5Pwd);
			jSubObject.put("type", loginType);
			jSubObject.put("ver", appVersion);
			jSubObject.put("appname", appName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();    		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, null,jsonstr, "utf-8");
		
		// An empty or null reply returns -1 without touching errorStr or errorCode.
		if (jsonstrResp != null && jsonstrResp.equals("") == false) {
			LuLog.e(TAG, "jsonstr:" + jsonstrResp);
			
			try {
				JSONObject jsonObject = new JSONObject(jsonstrResp);
				iRet = checkServerResult(jsonObject);
				if (iRet == LuSMServerErrorType_succeed) {
					JSONObject jsonData = jsonObject.getJSONObject("data");
					String token = jsonData.getString("token");
					int uid = jsonData.getInt("uid");							
					long issueTime = jsonData.getLong("issueTime");								
					this.setUserLoginToken(strTel, token, uid, issueTime);
					this.setUserStatus(true);
					// A device id saved from AP-mode setup is bound at this point through
					// addCamera, then cleared, then posted to /device/bind once more; the reply to
					// that second post is not read.
					String devid = LuDefaultSetting.getStringForKey(mContext, "apModeDevid", null);
					if (devid != null) {
						this.addCamera(devid, devid, "admin", "admin");
						
						LuDefaultSetting.setStringForKey(mContext, "apModeDevid", null);
						
						String bindJsonstr = "{\"did\":" + JSONObject.quote(devid) + ",\"password\":" + JSONObject.quote("admin")
								+ ",\"name\":" + JSONObject.quote(devid) + "}";
						POST_URL = g_serverAddress + "/device/bind";
						String tempurl = getUserAuthStr();
						String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);					
						jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, bindJsonstr, "utf-8");
					}
					
					// 加载服务器列表
					this.loadServerCameraList();
					// 刷新所有相机列表
					this.refreshAllCamera();
					
					// 登录成功，主动发送一次token，保证推送通知
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							LuLog.i(TAG, "登录成功，将主动上报推送token");
							// Both uploads are tried, but each returns early unless the login
							// region matches its own rule, so at most one of them posts.
							mSelf.uploadFCMToken();
							mSelf.uploadUMengToken();
						}
					}).start();
					
				}
			} catch (JSONException e) {
				// A reply that is not JSON, or a success reply missing token, uid or issueTime,
				// sets the network error code and returns -1.
				e.printStackTrace();
				errorStr = mContext.getString(R.string.global_net_error);
				errorCode = LuSMServerErrorType_netError;
				return -1;
			}			
		} 		
	
		return iRet;
	}
	
	
	// 登录后加载服务器设备列表
	public void loadServerCameraList() {
		// Pages through /device/list 20 devices at a time, fetching the next page only after a
		// full one. For example, 45 devices take pages of 20, 20 and 5, while exactly 40 ends on a
		// third, empty page. The map is cleared before the first request, so a failed load leaves
		// it empty.
		String POST_URL = g_serverAddress + "/device/list";
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonStr = null;
		boolean hasest = false;
		int PageIndex = 1;
		int PageSize = 20;
		mServerCameraMap.clear();
		List<CameraParamsBean> arrDevlist = new ArrayList<CameraParamsBean>();
		do {
			POST_URL =	g_serverAddress + "/device/list";
			POST_URL += String.format( "?page=%d&pageSize=%d", PageIndex, PageSize);
			jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
			
			LuLog.d(TAG, "----loadServerCameraList: " + jsonStr);
			try {					
				JSONObject jsonObject = new JSONObject(jsonStr);
				hasest = false;
				int code = jsonObject.getInt("code");
				if (code == LuSMServerErrorType_succeed) {
					JSONArray	jadevlist = jsonObject.getJSONArray("data");
					LuLog.d(TAG, "jadevlist num:" + jadevlist.length());
					// A non-200 code or a parse error leaves hasest false, which ends the loop
					// after the current page.
					hasest = (jadevlist.length() == PageSize) ? true : false;
					if (jadevlist.length() == 0) {
						break;
					}
					
					for (int i=0; i<jadevlist.length(); ++i) {
						JSONObject jdev = jadevlist.getJSONObject(i);
						arrDevlist.add(new CameraParamsBean(jdev));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				hasest = false;
			}
			
			++PageIndex;
		} while (hasest); // 满页时继续读取下一页
		
		
		LuLog.i(TAG, "devlist size is " + arrDevlist.size());
		// 如果没有数据返回的话不需要处理了
		if (arrDevlist.size() > 0) {
			CameraParamsBean cpb = null;
			// Beans are added only after all pages are read, and a repeated did keeps the last one
			// seen.
			for (CameraParamsBean _cpb : arrDevlist) {
				cpb = _cpb;
			    mServerCameraMap.put(cpb.did,cpb);
			}			
		}
	}

	// 非中国区上报FCM推送token
	public void uploadFCMToken() {
		// Skipped when there is no token, when the user is logged out (null or "null"), or when
		// the region is missing or "China"; otherwise it posts the token with type 5.
		if (LuUtil.mFCMPushToken == null) {
			return;
		}
		if (mUserLoginToken == null || mUserLoginToken.equals("null")) {
			return;
		}
		
		String region = LuDefaultSetting.getLoginRegion(mContext);
		if (region == null || region.equals("China")) {
			Log.d(TAG, "uploadFCMToken with error region: " + region);
			return;
		}
		
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("deviceToken", LuUtil.mFCMPushToken);
			jSubObject.put("type", 5);
			jSubObject.put("packageName", mContext.getPackageName());
			jSubObject.put("lang", Locale.getDefault().getLanguage());
			jSubObject.put("miActivity", "com.sx_link.p2pclient.PushActivity");
			String jsonstr = jSubObject.toString();
			pushServerPost(g_serverAddress + "/passport/deviceToken", jsonstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 中国区上报友盟推送token
	public void uploadUMengToken() {
		// The counterpart of uploadFCMToken for the "China" region only, posting its token with
		// type 1.
		if (LuUtil.mUMengPushToken == null) {
			return;
		}
		if (mUserLoginToken == null || mUserLoginToken.equals("null")) {
			return;
		}
		
		String region = LuDefaultSetting.getLoginRegion(mContext);
		if (region == null || !region.equals("China")) {
			Log.d(TAG, "uploadUMengToken with error region: " + region);
			return;
		}
		
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("deviceToken", LuUtil.mUMengPushToken);
			jSubObject.put("type", 1);
			jSubObject.put("packageName", mContext.getPackageName());
			jSubObject.put("lang", Locale.getDefault().getLanguage());
			jSubObject.put("miActivity", "com.sx_link.p2pclient.PushActivity");
			String jsonstr = jSubObject.toString();
			pushServerPost(g_serverAddress + "/passport/deviceToken", jsonstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void testPushNotification() {
		// Only runs while a login token exists, then sends a fixed push request through the
		// asynchronous GET task.
		if (mUserLoginToken == null || mUserLoginToken.equals("null")) {
			return;
		}
		pushServerGet(g_serverAddress
				+ "/passport/push?title=\u770b&content=\u591a\u7f8e&extra=%7B%22devid%22%3A%22IPCKF000RYARYWZM%22%7D");
	}

	/**
	 * Returns false only when a 200 reply has data.status other than 1; any other code, or a reply
	 * that is not JSON, reports true.
	 */
	public boolean checkPushState() {
		String POST_URL = g_serverAddress + "/push/status";
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if (jsonObject.getInt("code") == LuSMServerErrorType_succeed) {
				return jsonObject.getJSONObject("data").getInt("status") == 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
	}

	/**
	 * Sends status 1 or 0 and returns the server's raw code without going through
	 * checkServerResult, or -1 when the reply is not JSON.
	 */
	public int setPushState(boolean enable) {
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("status", enable ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();
		String POST_URL = g_serverAddress + "/push/switch";
		
		String tempurl = getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			return jobj.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Both passwords are sent as MD5 hashes; the server's raw code is returned, or -1 for a reply
	 * that is not JSON.
	 */
	public int modifyUserPwd(String oldPwd, String newPwd) {
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("oldPassword", MD5Util.md5(oldPwd));
			jSubObject.put("newPassword", MD5Util.md5(newPwd));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();
		String POST_URL = g_serverAddress + "/passport/updatePassword";
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			return jobj.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Sends the password as an MD5 hash for account removal and returns the raw code, or -1; this
	 * object's login state is not cleared here.
	 */
	public int deleteAccount(String pwd) {
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("password", MD5Util.md5(pwd));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();
		String POST_URL = g_serverAddress + "/passport/logoff";
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			return jobj.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Always reports that storage is present.
	 */
	public boolean existSdcard() {
		return true;
	}
    
	// 获取最新的门铃信息
	public JSONArray loadLatestMessageForDevid(final String did) {
		// An id of -1 makes loadMessageForDevid leave out the id filter.
		return loadMessageForDevid(did,-1l);
	}
	
	/**
	 * Asks for up to 100 reports for a did, adding an id filter only when lastid is at least 0. On
	 * success it stores them in the message table before returning the array. Failure returns null
	 * and leaves the database untouched.
	 */
	public JSONArray loadMessageForDevid(final String did,long lastid) {
	    int pageSize = 100; // 上报条数不能超过多少

		String POST_URL = g_serverAddress + "/device/report/descList";
		POST_URL += String.format( "?did=%s&pageSize=%d", did,pageSize );
		if(lastid >=0) {
			POST_URL += String.format( "&id=%d", lastid);
		}
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		JSONArray dataArr = null;
		
		String jsonStr = null;
		jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
		try {		
			JSONObject jsonObject = new JSONObject(jsonStr);
			int code = checkServerResult(jsonObject);
			LuLog.d(TAG, "loadMessageForDevid ret: " + code);
			if (code == LuSMServerErrorType_succeed) {
				dataArr = jsonObject.getJSONArray("data");				
				LuLog.d(TAG, "loadMessageForDevid dataArr: " + dataArr.length());
				camDBbUtil.open();
				camDBbUtil.addMessages(dataArr, did);
				camDBbUtil.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return dataArr;
	}

	/**
	 * Arguments map to server fields under different names: goodType becomes goodId, goodChannel
	 * becomes currency, payType becomes payChannel and orderChannel becomes payChannel2. The whole
	 * reply is returned after checkServerResult sets the error fields, or null when it is not
	 * JSON.
	 */
	public JSONObject createOrder(String device, int goodType, String goodChannel, String payType,String orderChannel) {
		JSONObject jSubObject = new JSONObject();
		
		try {
			jSubObject.put("did", device);	
			jSubObject.put("goodId", goodType);
			jSubObject.put("currency", goodChannel);
			jSubObject.put("payChannel", payType);
			jSubObject.put("payChannel2", orderChannel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();    		
		String POST_URL = g_serverAddress + "/wallet/order";
		
		String tempurl = getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");
		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			checkServerResult(jobj);
			return jobj;
		} catch (JSONException e) {
			e.printStackTrace();
		}    		
		return null;
	}
	
	/**
	 * Sends the same order fields plus a nested order object holding the online order id and a
	 * fixed mode string, and the app order id. It uses the submitPostData overload that takes an
	 * extra 6000 argument.
	 */
	public JSONObject checkPayPalOrder(String device, int goodType, String goodChannel, 
			String pyalType,String orderChannel,String appOrderid,String onlineOrderid) {
		JSONObject jSubObject = new JSONObject();
		
		try {
			jSubObject.put("did", device);	
			jSubObject.put("goodId", goodType);
			jSubObject.put("currency", goodChannel);
			jSubObject.put("payChannel", pyalType);
			jSubObject.put("payChannel2", orderChannel);
			
			JSONObject jsub = new JSONObject();
			jsub.put("orderId", onlineOrderid);
			jsub.put("mode", "sandbox");
			
			jSubObject.put("PaypalOrder", jsub);
			jSubObject.put("appOrderId", appOrderid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();    		
		String POST_URL = g_serverAddress + "/wallet/order";
		
		String tempurl = getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr,"utf-8",6000);

		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			checkServerResult(jobj);
			return jobj;
		} catch (JSONException e) {
			e.printStackTrace();
		}    		
		return null;
	}
	/**
	 * Looks up one order by its app order id through the same overload with the extra 6000
	 * argument.
	 */
	public JSONObject queryOrderInfo(String appOrderid) {
		JSONObject jSubObject = new JSONObject();
		
		try {
			jSubObject.put("appOrderId", appOrderid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();    		
		String POST_URL = g_serverAddress + "/wallet/order/acquire";
		
		String tempurl = getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8",6000);

		try {
			JSONObject jobj = new JSONObject(jsonstrResp);
			checkServerResult(jobj);
			return jobj;
		} catch (JSONException e) {
			e.printStackTrace();
		}    		
		return null;
	}
    /**
     * Turns cloud upload on or off for a device, sent as cloudStorageStatus 1 or 0; the reply is
     * returned whole.
     */
    public JSONObject enableCloudUpload(final String did,boolean enable) {
    	String POST_URL = g_serverAddress + "/device/modify";
    	JSONObject jSubObject = new JSONObject();
    		
	    try {
			jSubObject.put("did", did);	
			jSubObject.put("cloudStorageStatus", enable ? 1 : 0);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	    
		String jsonstr = jSubObject.toString();
		String tempurl = BridgeService.getInstance().getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(),Base64.NO_WRAP);

		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");

		try {			
			JSONObject jobj = new JSONObject(jsonstrResp);
			checkServerResult(jobj);
			return jobj;
		} catch (JSONException e) {
			e.printStackTrace();
		}    		
   		
   		return null;
    }
	
    /**
     * Parses time as UTC "yyyy-MM-dd HH:mm:ss" and returns null if it does not match. beforetime
     * is in hours, so "1.5" gives 5400 seconds taken off the query bounds, which are in seconds.
     * The query asks for fileType 0 with label 4.
     */
    public JSONObject loadDoorbellFileForDatetime(final String did, String time, String beforetime) {
	    String POST_URL = g_serverAddress + "/device/media/list";
	    
	    // 获取时间戳
	    String strTimeToSearch = time;
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    format.setTimeZone(TimeZone.getTimeZone("UTC"));	
	    Date currDate = null; // 当前日期
	    Date partDate = null; // 选择的日期
	    try {
	        currDate = format.parse(strTimeToSearch); 
	        partDate = format.parse(strTimeToSearch);
	    } catch (ParseException e) {
	        e.printStackTrace();
	        return null;
	    }
	    
        long before = (int)(Float.parseFloat(beforetime) * 3600.0F);
        long startDate = currDate.getTime() / 1000 - before;  // 请求数据的起始点  
        long endDate = partDate.getTime() / 1000 - before; 
		POST_URL +=  String.format( "?did=%s&startTime=%d&endTime=%d&fileType=0&label=4", did
				,startDate,endDate);		
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonStr = null;
		jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
		try {		
			JSONObject jsonObject = new JSONObject(jsonStr);
			checkServerResult(jsonObject);
			return jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
    /**
     * Covers one calendar day, from "date 00:00:00" to "date 23:59:59", both parsed by DateUtil
     * and sent in seconds, with fileType 1 and label 0.
     */
    public JSONObject loadCloudRecordInfoForDate(final String did, String date) {
        String POST_URL = g_serverAddress + "/device/media/list";

        // 获取时间戳
        String strBeginDate = date + " 00:00:00";
		Date beginTime = DateUtil.parseStrToDate(strBeginDate,"yyyy-MM-dd HH:mm:ss");		
        String strEndDate = date + " 23:59:59";
        Date endTime = DateUtil.parseStrToDate(strEndDate,"yyyy-MM-dd HH:mm:ss");
        

        POST_URL += String.format( "?did=%s&startTime=%d&endTime=%d&fileType=1&label=0", did
        		, beginTime.getTime() / 1000,endTime.getTime() / 1000);
        
        String tempurl = getUserAuthStr();
        String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);

        String jsonStr = null;
        jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
        try {       
            JSONObject jsonObject = new JSONObject(jsonStr);
            checkServerResult(jsonObject);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }	
	
	/**
	 * Removes fileType 0, label 0 media between two "yyyy-MM-dd HH:mm:ss" times, sent in seconds;
	 * it returns the checkServerResult code, or -1.
	 */
	public int deleteCloudFiles(final String did, String starTime, String endTime) {
	    String POST_URL = g_serverAddress + "/device/media/remove";
	    
	    Date startDate = DateUtil.parseStrToDate(starTime,"yyyy-MM-dd HH:mm:ss");
	    Date endDate = DateUtil.parseStrToDate(endTime,"yyyy-MM-dd HH:mm:ss");	    
		
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("did", did);
			jSubObject.put("fileType", 0);		
			jSubObject.put("label", 0);	
			jSubObject.put("startTime", startDate.getTime() / 1000);
			jSubObject.put("endTime", endDate.getTime() / 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();
		String tempurl = BridgeService.getInstance().getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(),Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");

		try {			
			JSONObject jobj = new JSONObject(jsonstrResp);
			return checkServerResult(jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return -1;
	}
	
	public int deleteAllCloudFiles(String did) {
	    String POST_URL = g_serverAddress + "/device/media/remove";
	    
	    // One day is 86,400,000 ms and 31 days is 2,678,400,000 ms, which stays exact because the
	    // product is taken in long.
	    long ONE_DAY = 3600 * 24 * 1000;    
        long ONE_MONTH = ONE_DAY * 31;
	    
	    Date curDate = new Date(System.currentTimeMillis());
        long start = curDate.getTime() - ONE_MONTH; // 向前推31天
		Date startDate = new Date(start);	    
		
		JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("did", did);
			jSubObject.put("fileType", 0);		
			jSubObject.put("label", 0);	
			jSubObject.put("startTime", startDate.getTime() / 1000);
			jSubObject.put("endTime", curDate.getTime() / 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();
		String tempurl = BridgeService.getInstance().getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(),Base64.NO_WRAP);
		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");

		try {			
			JSONObject jobj = new JSONObject(jsonstrResp);
			return checkServerResult(jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}    		
		return -1;
	}
	
    /**
     * Checks a card id through a GET query and returns the whole reply after setting the error
     * fields.
     */
    public JSONObject checkValidForActiveID(String activeID) {
    	String POST_URL = g_serverAddress + "/wallet/card/check";
    	POST_URL += String.format( "?cardId=%s",activeID);
    	
    	String tempurl = getUserAuthStr();
    	String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);

    	String jsonStr = null;
    	jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
    	try {       
    		JSONObject jsonObject = new JSONObject(jsonStr);
    		checkServerResult(jsonObject);
    		return jsonObject;
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}

    	return null;
    }
    
    /**
     * Activates a card for a device and returns the checkServerResult code, for example 12 when
     * the card is already used, or -1 for a reply that is not JSON.
     */
    public int  activeCloudService(String did,String activeID) {
    	String POST_URL = g_serverAddress + "/wallet/card/active";
    	
    	JSONObject jSubObject = new JSONObject();
		try {
			jSubObject.put("did", did);
			jSubObject.put("cardId", activeID);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonstr = jSubObject.toString();
		String tempurl = BridgeService.getInstance().getUserAuthStr();
		LuLog.d(TAG, "jsonStr:" + jsonstr);
		String auth = Base64.encodeToString(tempurl.getBytes(),Base64.NO_WRAP);		
		String jsonstrResp = HttpUtils.submitPostData(POST_URL, auth, jsonstr, "utf-8");

		try {			
			JSONObject jobj = new JSONObject(jsonstrResp);
			return checkServerResult(jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return -1;
    }
    
    /**
     * Fetches the server's record for one did and returns it whole, or null when the reply is not
     * JSON.
     */
    public JSONObject checkDeviceInfo(String did) {
    	String POST_URL = g_serverAddress + "/device/info";
    	POST_URL += String.format( "?did=%s",did);
    	
    	String tempurl = getUserAuthStr();
    	String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);

    	String jsonStr = null;
    	jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
    	try {       
    		JSONObject jsonObject = new JSONObject(jsonStr);
    		checkServerResult(jsonObject);
    		return jsonObject;
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}

    	return null;
    }  
    
    /**
     * Lists cloud storage goods of one type; the type number goes straight into the query.
     */
    public JSONObject  loadCloudGoodlist(int cloudtype) {
        String POST_URL = g_serverAddress + "/wallet/good/cloudStorage/goodList";	
		POST_URL += String.format( "?type=%d", cloudtype);
		
		String tempurl = getUserAuthStr();
		String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
		
		String jsonStr = null;
		jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
		try {		
			JSONObject jsonObject = new JSONObject(jsonStr);
			checkServerResult(jsonObject);
			return jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
    }
    
    /**
     * Fetches only the first page of up to 100 order records for a did.
     */
    public JSONObject  loadOrderList(final String did) {
        String POST_URL = g_serverAddress + "/wallet/order/cloudStorage/detailList";
        POST_URL += String.format( "?did=%s&page=1&pageSize=100",did);
        
        String tempurl = getUserAuthStr();
        String auth = Base64.encodeToString(tempurl.getBytes(), Base64.NO_WRAP);
        
        String jsonStr = null;
        jsonStr = HttpUtils.getData(POST_URL, auth, null,"utf-8");
		try {		
			JSONObject jsonObject = new JSONObject(jsonStr);
			checkServerResult(jsonObject);
			return jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return null;    	
    }
    
	// 服务器返回校验，返回200表明OK，其它为错误码
	public int checkServerResult(JSONObject jsonObject) throws JSONException {
		// Maps a server reply to errorCode and a localised errorStr and returns the code. It
		// throws JSONException when "code" is missing, or when a 400 or 500 reply lacks "message".
		// For example, 400 with "bind.repeat" gives 10, 401 gives 3, and 404 gives -1009.
		if (jsonObject == null) {
			errorStr = mContext.getString(R.string.global_net_error);
			errorCode = LuSMServerErrorType_netError;
			return errorCode;
		}
	        	
    	int code = jsonObject.getInt("code");
		switch (code) 
		{
		case 200: {
			errorStr = null;
			errorCode = LuSMServerErrorType_succeed;
		}break;
		case 400:case 500: {
			String msg = jsonObject.getString("message");
			if (msg.equals("incorrect.username.or.password") || msg.equals("passport.is.empty")) {
				errorStr = mContext.getString(R.string.lianya_login_error_pwd);
				errorCode = LuSMServerErrorType_invalid_pwd_or_account;
			} else if (msg.equals("please.get.the.verification.code.later")) {
				errorStr = mContext.getString(R.string.lianya_login_get_verifycode_later);
				errorCode = LuSMServerErrorType_get_verify_code_later;
	        } else if (msg.equals("invalid.email")) {
				errorStr = mContext.getString(R.string.lianya_login_error_email_invalid);
				errorCode = LuSMServerErrorType_invalid_email;
	        } else if (msg.equals("invalid.account")) {
				errorStr = mContext.getString(R.string.lianya_login_mobile_error);
				errorCode = LuSMServerErrorType_invalid_mobile;
	        } else if (msg.equals("account.has.been.registered")) {
				errorStr = mContext.getString(R.string.lianya_login_account_exist);
				errorCode = LuSMServerErrorType_account_did_regist;
			} else if (msg.equals("email.has.been.registered")) {
				errorStr = mContext.getString(R.string.lianya_login_email_account_exist);
				errorCode = LuSMServerErrorType_account_did_regist;
			} else if (msg.equals("please.get.the.verification.code.first")) {
				errorStr = mContext.getString(R.string.lianya_login_identify_error);
				errorCode = LuSMServerErrorType_invalid_verify_code;
			} else if (msg.equals("verification.code.error")) {
				errorStr = mContext.getString(R.string.lianya_login_identify_error);
				errorCode = LuSMServerErrorType_invalid_verify_code;
			} else if (msg.equals("unbind.repeat")) {
				errorStr = mContext.getString(R.string.lu_setting_delete_device_ok);
				errorCode = LuSMServerErrorType_devid_not_exist;
			} else if (msg.equals("bind.repeat")) {
				errorStr = mContext.getString(R.string.lianya_add_camera_exist);
				errorCode = LuSMServerErrorType_devid_did_exist;
			} else if (msg.equals("card.is.not.exist")) {
				errorStr = mContext.getString(R.string.cloud_doorbell_active_invalid);
				errorCode = LuSMServerErrorType_active_invalid;
			} else if (msg.equals("card.has.been.activated")) {
				errorStr = mContext.getString(R.string.cloud_doorbell_active_used);
				errorCode = LuSMServerErrorType_active_used;
			} else if (msg.equals("device.has.draw.reward")) {
				errorStr = mContext.getString(R.string.cloud_doorbell_active_donot_init_again);
				errorCode = LuSMServerErrorType_donot_init_again;
			} else if (msg.equals("account.has.not.been.registered")) {
				errorStr = mContext.getString(R.string.login_account_not_register);
				errorCode = LuSMServerErrorType_invalid_pwd_or_account;
			} else {
				// An unrecognised message is shown as the server's raw text, while the code falls
				// back to the network error value.
				errorStr = msg;
				errorCode = LuSMServerErrorType_netError;
			}

		}break;
		case 401: {
			errorStr = mContext.getString(R.string.global_logined_by_other);
			errorCode = LuSMServerErrorType_need_login;
		}break;
		default:
			errorStr = mContext.getString(R.string.global_net_error);
			errorCode = LuSMServerErrorType_netError;
		}
		
		return errorCode;
	}
}
