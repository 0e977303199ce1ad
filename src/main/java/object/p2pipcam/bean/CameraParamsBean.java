/*
 * Holds one camera's account fields, its server record and the device state cached after login. A
 * bean comes from a local row (the BridgeService constructor plus the setters), from four explicit
 * credentials, or from one item of the server device list. getStatus and isOnline look the did up
 * again on every call, so they only make sense once did is set. The ability checks return false
 * while mIPCNetSysInfo still has its empty default ability list. Status reports are merged under
 * this bean's lock into mDevComponentState, and they also update matching HotKeyList entries.
 */
package object.p2pipcam.bean;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一台摄像机的资料与运行时状态：账号信息（did/name/user/pwd）、服务器上的设备记录、登录后
 * 设备报来的设备信息、缓存的报警和录像配置、设备状态上报（电池、WiFi、移动网络、硬按键）。
 * 连接状态不存在这里，而是按 did 存在 LuDeviceStateCenter。
 */
public class CameraParamsBean {
	private static final String TAG = "CameraParamsBean";

	/** 设备硬按键（指示灯等），来自登录回复 dev_info 的 HotKey，Value 在 Min..Max 之间 */
	public class AppHotKey {
		public String Name = "";
		public int Max = 1;
		public int Min = 0;
		public int Value = 0;

		/**
		 * 下一个值：Value + 1，超过 Max 回到 Min。例如 Min 0、Max 1 的开关在 0、1 之间切换。
		 */
		public int getAddOneValue() {
			// A Value that is already out of range is reset too. With Min 0 and Max 2, Value 5
			// gives 6 > 2, so 0 is returned. Value -3 gives -2 < 0, so 0 again.
			int next = Value + 1;
			if (next > Max || next < Min) {
				next = Min;
			}
			return next;
		}
	}

	/** 设备类型：1 门铃，其它为普通摄像机 */
	public static final int DEV_TYPE_DOORBELL = 1;

	// ---------------- 账号信息 ----------------
	public String did = "";
	public String name = "";
	public String user = "admin";
	public String pwd = "";

	/** 服务器设备记录的 id，列表按它降序排列（新加的在前）；本地设备为 0 */
	public long serverID = 0;
	/** 服务器返回的整条设备记录（含 secret、cloudStorage 等），本地设备为 null */
	public JSONObject serverDevInfo = null;
	/** 存在服务器上的自定义信息，目前保存移动网卡的 ICCID */
	public JSONObject userCustomJson = new JSONObject();

	// ---------------- 运行时状态 ----------------
	/** 正在向设备登录（会话已连上、还没收到登录结果） */
	public boolean isLogining = false;
	public int mLoginTryTimes = 0;
	/** 正在升级固件 */
	public boolean isUpdateing = false;
	/** 老协议设备：不支持存储卡、报警和 OSD 设置页，取录像配置时不带参数 */
	public boolean oldProtocal = false;
	public int devType = 0;
	/** 通道数，每个通道在多画面里占一个窗口 */
	public int channelNum = 1;
	/** 设备型号，设备信息回复（Dev.Info 的 Model）里取得 */
	public String mDevModel = "";
	/** 存储卡录像根目录，读到录像配置后更新 */
	public String mStorageRootDir = "";

	/** 本地相册里这台设备的录像数、图片数 */
	public int mVideoNum = 0;
	public int mPicNum = 0;

	/** 登录回复里的设备信息；登录前是空的默认值，不为 null */
	public JSONStructProtocal.IPCNetSysInfo_st mIPCNetSysInfo = new JSONStructProtocal.IPCNetSysInfo_st();
	public List<AppHotKey> HotKeyList = new ArrayList<AppHotKey>();

	/** 缓存的报警配置（移动侦测、人形侦测）和录像配置，格式同 JSONStructProtocal 对应结构 */
	public JSONObject mMotionAlarmJson = null;
	public JSONObject mHumanAlarmJson = null;
	public JSONObject mRecordCfgJson = null;

	/** 设备状态上报（消息 1548）里各组件的第一项，没有时为 null */
	public JSONObject batteryInfo = null;
	public JSONObject wifiInfo = null;
	public JSONObject mobileNetInfo = null;
	/** 设备状态上报的合并结果：组件名 -> 最近一次上报的内容 */
	private JSONObject mDevComponentState = new JSONObject();

	private BridgeService mBridgeService = null;

	/**
	 * 从本地数据库读设备时使用，随后用 setName/setDid/setUser/setPwd 填入。
	 */
	public CameraParamsBean(BridgeService bridgeService) {
		mBridgeService = bridgeService;
	}

	/**
	 * The setters turn null into "", so none of the four fields is null afterwards; mBridgeService
	 * stays null.
	 */
	public CameraParamsBean(String name, String did, String user, String pwd) {
		setName(name);
		setDid(did);
		setUser(user);
		setPwd(pwd);
	}

	/**
	 * 由服务器设备列表的一项构造：{"id":..,"did":..,"name":..,"password":..,"secret":..,
	 * "userCustomJson":{..},"cloudStorage":..}。
	 */
	public CameraParamsBean(JSONObject jdev) {
		// serverDevInfo is set before the null check, so a null record leaves every field at its
		// default with serverDevInfo null.
		serverDevInfo = jdev;
		if (jdev == null) {
			return;
		}
		did = jdev.optString("did", "");
		// isNull is tested first because optString on a JSON null returns the text "null". An
		// empty name falls back to the did, so {"did":"ABC","name":""} shows as ABC.
		String n = jdev.isNull("name") ? "" : jdev.optString("name", "");
		name = n.length() > 0 ? n : did;
		pwd = jdev.isNull("password") ? "" : jdev.optString("password", "");
		user = "admin";
		serverID = jdev.optLong("id", 0);

		// The custom data may come as a nested object or as a string holding JSON. An unparsable
		// string is logged and the empty default object is kept.
		Object custom = jdev.opt("userCustomJson");
		if (custom instanceof JSONObject) {
			userCustomJson = (JSONObject) custom;
		} else if (custom instanceof String && ((String) custom).length() > 0) {
			try {
				userCustomJson = new JSONObject((String) custom);
			} catch (JSONException e) {
				LuLog.e(TAG, did + " invalid userCustomJson: " + custom);
			}
		}
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did == null ? "" : did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user == null ? "" : user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd == null ? "" : pwd;
	}

	/**
	 * 更新名称、用户名和密码，传 null 的项保持不变。
	 */
	public void updateCamera(String name, String user, String pwd) {
		// Unlike the setters, null here keeps the old value, while "" is stored as given.
		if (name != null) {
			this.name = name;
		}
		if (user != null) {
			this.user = user;
		}
		if (pwd != null) {
			this.pwd = pwd;
		}
	}

	public void updateDevtype(int type) {
		devType = type;
	}

	/**
	 * 连接状态，见 LuDeviceStateCenter：0 连接中、2 在线、5 非法ID、6 未连接、9 密码错误等。
	 */
	public int getStatus() {
		return LuDeviceStateCenter.getInstance().stateForDevID(did);
	}

	public boolean isOnline() {
		return LuDeviceStateCenter.getInstance().isOnlineForDevID(did);
	}

	/** 设备是否支持抓拍（设备信息 ability 含 "capture"） */
	public boolean supportCapture() {
		// hasAbility ignores case, so "Capture" in the list also counts.
		return mIPCNetSysInfo != null && mIPCNetSysInfo.hasAbility("capture");
	}

	/** 设备是否支持人形侦测（ability 含 "hmshp"） */
	public boolean supportHumanDetect() {
		return mIPCNetSysInfo != null && mIPCNetSysInfo.hasAbility("hmshp");
	}

	/** 是否低功耗设备（ability 含 "liteos"），有定时上电和人体感应设置 */
	public boolean supportLiteos() {
		return mIPCNetSysInfo != null && mIPCNetSysInfo.hasAbility("liteos");
	}

	/** 设备列表和多画面里显示的预览图文件 */
	public String previewPath() {
		return LuUtil.getPreviewPath() + "dev_" + did + ".jpg";
	}

	public String getCustomICCID() {
		// A missing key and a JSON null both give null, so callers need not tell them apart.
		if (userCustomJson == null || userCustomJson.isNull("ICCID")) {
			return null;
		}
		return userCustomJson.optString("ICCID", null);
	}

	/**
	 * The object is recreated if a caller set it to null, so put always has a target.
	 */
	public void updateCustomICCID(String iccid) {
		if (userCustomJson == null) {
			userCustomJson = new JSONObject();
		}
		try {
			userCustomJson.put("ICCID", iccid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 合并一条设备状态上报（消息 1548），例如
	 * {"Battery":[{"remain":80,"level":3}],"WiFi":[{..}],"MobileNet":[{..}],"Indicator":[{"Val":1}]}。
	 * 每个组件替换上一次的内容；组件名与某个硬按键同名时，按它的 "Val" 更新该按键的 Value。
	 */
	public void addOrUpdateDevComponentState(String jsonStr) {
		JSONObject report;
		try {
			report = new JSONObject(jsonStr);
		} catch (JSONException e) {
			LuLog.e(TAG, did + " invalid status report: " + jsonStr);
			return;
		}
		// The parse above runs outside the lock. Inside it, reports merge one at a time, so
		// readers of mDevComponentState or HotKeyList only see a consistent state if they also
		// synchronize on this bean.
		synchronized (this) {
			Iterator<String> keys = report.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = report.opt(key);
				try {
					// put replaces the component's whole previous value, so a report listing fewer
					// fields drops the ones it left out.
					mDevComponentState.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Names match case-sensitively and only the first matching key is changed. A value
				// without a usable Val leaves Value as it was. For example,
				// "Indicator":[{"Val":1}] sets that key to 1.
				for (AppHotKey hotKey : HotKeyList) {
					if (hotKey.Name.contentEquals(key)) {
						Integer val = componentValue(value);
						if (val != null) {
							hotKey.Value = val;
						}
						break;
					}
				}
			}
		}
	}

	/** 组件上报里的值：数字本身，对象或数组第一项的 "Val" */
	private static Integer componentValue(Object value) {
		// Only index 0 of an array is looked at, and an empty array gives null. Examples:
		// [{"Val":2}] gives 2, 3.7 gives 3, and "on" gives null.
		if (value instanceof JSONArray) {
			value = ((JSONArray) value).opt(0);
		}
		if (value instanceof JSONObject) {
			JSONObject jo = (JSONObject) value;
			return jo.has("Val") ? jo.optInt("Val") : null;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return null;
	}

	@Override
	public String toString() {
		return "CameraParamsBean{did=" + did + ", name=" + name + "}";
	}
}
