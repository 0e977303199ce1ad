/*
 * Maps the device's JSON messages onto mutable structs, one per message, and back again. Nested
 * structs call each other's readJSON and toJSONObject directly, not parseJSON. A JSONException
 * anywhere in the tree therefore ends the single top-level call: parseJSON logs it and returns
 * false, toJSONString returns null, and fields read before the failure keep their new values. The
 * static helpers keep missing or null keys from overwriting fields, and make null arrays come out
 * as empty JSON arrays. Weekly schedules are shared by the alarm, PIR, power and record configs as
 * WEEK_CNT slots indexed by Day, through readWeek and writeWeek.
 */
package object.p2pipcam.bean;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.utils.LuLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备 JSON 协议里各个配置结构与 JSON 的互转。
 *
 * 每个结构都有 parseJSON(JSONObject) 和 toJSONString()：
 * - JSON 的键就是字段名（例如 IPCNetWirelessConfig_st.SSID 对应 "SSID"），嵌套结构是子对象，
 *   数组是 JSON 数组；
 * - parseJSON 只覆盖 JSON 里出现的字段，其余保持原值；JSON 里一个本结构的字段都没有（例如
 *   只有 {"ret":-1} 的出错回复）时返回 false；
 * - toJSONString 输出全部字段，与 parseJSON 读的格式相同，所以设置命令发出的 JSON 就是读取
 *   命令回复的 JSON；出错时返回 null。
 *
 * 例外（键名不是字段名）在各结构的说明里写明：报警配置的检测参数放在 "Src.md" /
 * "Src.hmshp" / "Src.pir" 键下，抓拍命令包在 "SnapShoot.info" 里，设备信息在 "dev_info" 里。
 *
 * 大多数结构是内部类，要用一个 JSONStructProtocal 实例来建：
 * {@code new JSONStructProtocal().new IPCNetTimerCfg_st()}；IPCNetSysInfo_st 及其成员类型是
 * 静态的。
 */
public class JSONStructProtocal {
	private static final String TAG = "JSONStructProtocal";

	/** 一周的时间表项数：0 为每天，1-7 为周一到周日 */
	public static final int WEEK_CNT = 8;

	/** 报警区域位图的字数：16x12 的格子共 192 位，每字 32 位 */
	public static final int AREA_MASK_CNT = 6;

	/** OSD 选项名，下标就是 OSD 元素的 Type 值 */
	private static final String[] OSD_OPTION_NAMES = {
			"Time",        // 0 时间
			"Bitrate",     // 1 码率
			"WifiSignal",  // 2 WiFi 信号
			"DevName",     // 3 设备名称（带文字 Str）
			"Battery",     // 4 电量
			"Charge",      // 5 充电
			"Record",      // 6 录像
			"Custom",      // 7 自定义文字（带文字 Str）
	};

	/**
	 * OSD 选项名转成元素类型值，例如 "Time" 为 0，"Custom" 为 7；不区分大小写。
	 * 未知的名称返回 -1。
	 */
	public static int get_osd_string_type(String option) {
		// Only the argument is trimmed. " time " matches 0, "Time2" gives -1, and null gives -1
		// without throwing.
		if (option == null) {
			return -1;
		}
		for (int i = 0; i < OSD_OPTION_NAMES.length; i++) {
			if (OSD_OPTION_NAMES[i].equalsIgnoreCase(option.trim())) {
				return i;
			}
		}
		return -1;
	}

	// ----------------------------------------------------------------------------------
	// 公共部分
	// ----------------------------------------------------------------------------------

	/**
	 * 所有结构的基类：parseJSON / toJSONString 的公共流程。
	 */
	public static abstract class IPCNetStruct_st {

		/**
		 * 从 JSON 读入本结构，成功返回 true。jo 为 null、读取出错或没有本结构的字段时返回 false。
		 */
		public boolean parseJSON(JSONObject jo) {
			if (jo == null) {
				return false;
			}
			try {
				// The subclass result is passed straight through. False therefore means "no field
				// of this struct present", which is not the same as a parse error, although both
				// reach the caller as false.
				return readJSON(jo);
			} catch (JSONException e) {
				LuLog.e(TAG, getClass().getSimpleName() + " parse failed: " + e);
				return false;
			}
		}

		/**
		 * 本结构的 JSON 字符串；出错时返回 null。
		 */
		public String toJSONString() {
			try {
				// A failure in any nested writeJSON also lands here, so the whole message becomes
				// null rather than a partial string.
				return toJSONObject().toString();
			} catch (JSONException e) {
				LuLog.e(TAG, getClass().getSimpleName() + " toJSONString failed: " + e);
				return null;
			}
		}

		/**
		 * Parents call this to embed a child as a JSON object. Putting the child's toJSONString
		 * result instead would embed an escaped string.
		 */
		JSONObject toJSONObject() throws JSONException {
			JSONObject jo = new JSONObject();
			writeJSON(jo);
			return jo;
		}

		/** 读入出现的字段，返回是否读到了本结构的字段 */
		abstract boolean readJSON(JSONObject jo) throws JSONException;

		/** 写出全部字段 */
		abstract void writeJSON(JSONObject jo) throws JSONException;
	}

	/** jo 里是否有这些键中的任意一个 */
	static boolean hasAny(JSONObject jo, String... keys) {
		// has() is true for a key whose value is JSON null, so {"Enable":null} still counts as
		// present.
		for (String key : keys) {
			if (jo.has(key)) {
				return true;
			}
		}
		return false;
	}

	/** 取字符串；键不存在或为 null 时返回 def */
	static String optStr(JSONObject jo, String key, String def) {
		// Without the isNull test, optString would turn JSON null into the text "null". A number
		// value comes back as its text, so 5 gives "5".
		if (!jo.has(key) || jo.isNull(key)) {
			return def;
		}
		return jo.optString(key, def);
	}

	/** 取整数；键不存在或不是数字时返回 def */
	static int optInt(JSONObject jo, String key, int def) {
		// org.json also converts numeric strings, so "12" gives 12, while "abc" or a missing key
		// gives def.
		return jo.optInt(key, def);
	}

	/** 取布尔值，也接受 0/1 数字；键不存在时返回 def */
	static boolean optBool(JSONObject jo, String key, boolean def) {
		Object v = jo.opt(key);
		// Numbers are checked first because optBoolean returns def for 0 or 1. Here 0 gives false
		// and any other number, for example 2, gives true. The strings "true" and "false" are
		// still handled by optBoolean.
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return jo.optBoolean(key, def);
	}

	static int[] toIntArray(JSONArray ja) {
		// The result always has the array's length, and an entry that is not a number becomes 0.
		int[] result = new int[ja.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ja.optInt(i);
		}
		return result;
	}

	static String[] toStringArray(JSONArray ja) {
		String[] result = new String[ja.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ja.optString(i);
		}
		return result;
	}

	static JSONArray fromIntArray(int[] arr) {
		// A null array is written as [], so the key is always present in the output.
		JSONArray ja = new JSONArray();
		if (arr != null) {
			for (int v : arr) {
				ja.put(v);
			}
		}
		return ja;
	}

	static JSONArray fromStringArray(String[] arr) {
		// Same as fromIntArray: null gives [], and the key still appears.
		JSONArray ja = new JSONArray();
		if (arr != null) {
			for (String v : arr) {
				ja.put(v);
			}
		}
		return ja;
	}

	/** 子结构写成 JSON 对象，null 写成 JSON null */
	static Object sub(IPCNetStruct_st st) throws JSONException {
		// JSONObject.NULL keeps the key in the output with a JSON null; putting a plain null would
		// remove the key.
		return st == null ? JSONObject.NULL : st.toJSONObject();
	}

	/**
	 * 读一周的时间表：数组里每项按它的 Day（0-7）放进 week，Day 不在范围内的按数组下标放。
	 * 数组里没有的天为 null。
	 */
	void readWeek(JSONArray ja, IPCNetTimerCfg_st[] week) throws JSONException {
		// Every slot is cleared first, so a day missing from the reply becomes null even if it
		// held a schedule before.
		for (int i = 0; i < week.length; i++) {
			week[i] = null;
		}
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jt = ja.optJSONObject(i);
			if (jt == null) {
				continue;
			}
			IPCNetTimerCfg_st timer = new IPCNetTimerCfg_st();
			// Day is preset to the array position, so an item without a Day key lands in its own
			// slot. For example, the third item with no Day goes to slot 2.
			timer.Day = i;
			timer.readJSON(jt);
			// An item with Day 9 falls back to its position. If that position is also 8 or more,
			// the item is dropped. Two items with the same Day leave the later one in the slot.
			int index = (timer.Day >= 0 && timer.Day < week.length) ? timer.Day : i;
			if (index < week.length) {
				week[index] = timer;
			}
		}
	}

	/** 写一周的时间表，为 null 的天不写 */
	static JSONArray writeWeek(IPCNetTimerCfg_st[] week) throws JSONException {
		// Null slots are skipped, so the array can be shorter than WEEK_CNT. The Day inside each
		// item, not its position, tells the day apart.
		JSONArray ja = new JSONArray();
		if (week != null) {
			for (IPCNetTimerCfg_st timer : week) {
				if (timer != null) {
					ja.put(timer.toJSONObject());
				}
			}
		}
		return ja;
	}

	// ----------------------------------------------------------------------------------
	// 时间表
	// ----------------------------------------------------------------------------------

	/**
	 * 一天的时间表。Day：0 每天，1-7 周一到周日。Period 的 Start/End 为 HHMMSS 整数，
	 * 例如 {"Enable":true,"Day":0,"PeriodMaxCnt":2,"Period":[{"Start":0,"End":235959}]}。
	 */
	public class IPCNetTimerCfg_st extends IPCNetStruct_st {
		public boolean Enable = false;
		public int Day = 0;
		public int PeriodMaxCnt = 0;
		public ArrayList<IPCNetPeriod_st> Period = new ArrayList<IPCNetPeriod_st>();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Enable = optBool(jo, "Enable", Enable);
			Day = optInt(jo, "Day", Day);
			PeriodMaxCnt = optInt(jo, "PeriodMaxCnt", PeriodMaxCnt);
			// The list is rebuilt only when Period is an array. A missing key keeps the old list,
			// and entries that are not objects are skipped.
			JSONArray ja = jo.optJSONArray("Period");
			if (ja != null) {
				Period.clear();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jp = ja.optJSONObject(i);
					if (jp == null) {
						continue;
					}
					IPCNetPeriod_st period = new IPCNetPeriod_st();
					// Each new period starts from 0 rather than copying an earlier one, so
					// {"Start":80000} gives End 0.
					period.Start = optInt(jp, "Start", 0);
					period.End = optInt(jp, "End", 0);
					Period.add(period);
				}
			}
			// PeriodMaxCnt alone does not count as a match.
			return hasAny(jo, "Enable", "Day", "Period");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Enable", Enable);
			jo.put("Day", Day);
			jo.put("PeriodMaxCnt", PeriodMaxCnt);
			JSONArray ja = new JSONArray();
			for (IPCNetPeriod_st period : Period) {
				// Null entries in the list are skipped, so the JSON array can be shorter than
				// Period.size().
				if (period == null) {
					continue;
				}
				JSONObject jp = new JSONObject();
				jp.put("Start", period.Start);
				jp.put("End", period.End);
				ja.put(jp);
			}
			jo.put("Period", ja);
		}
	}

	/**
	 * 低功耗设备的定时上电时间表：{"Week":[...]}，Week 的项见 IPCNetTimerCfg_st。
	 */
	public class IPCPowerScheduleCfg_st extends IPCNetStruct_st {
		public IPCNetTimerCfg_st[] Week = new IPCNetTimerCfg_st[WEEK_CNT];

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// Without a Week array the old slots stay untouched and false is returned.
			JSONArray ja = jo.optJSONArray("Week");
			if (ja == null) {
				return false;
			}
			readWeek(ja, Week);
			return true;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Week", writeWeek(Week));
		}
	}

	// ----------------------------------------------------------------------------------
	// 报警
	// ----------------------------------------------------------------------------------

	/**
	 * 报警区域：16x12 个格子按行排成 192 位，第 n 格是 BitMask[n/32] 的第 n%32 位。
	 * {"BitMask":[-1,-1,-1,-1,-1,-1]}
	 */
	public class IPCNetAlarmArea_st extends IPCNetStruct_st {
		public int[] BitMask = new int[AREA_MASK_CNT];

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			JSONArray ja = jo.optJSONArray("BitMask");
			if (ja == null) {
				return false;
			}
			// 长度固定为 AREA_MASK_CNT，移动侦测与人形侦测的位图按字一一对应
			for (int i = 0; i < BitMask.length; i++) {
				// optLong followed by a cast keeps words above the int range. 4294967295 (all 32
				// bits set) becomes -1, which has the same bits as an int. A short array pads with
				// 0 (cells off), and a longer one is cut at six words. For example, cell 40 is bit
				// 8 of BitMask[1].
				BitMask[i] = i < ja.length() ? (int) ja.optLong(i) : 0;
			}
			return true;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("BitMask", fromIntArray(BitMask));
		}
	}

	/** 移动侦测参数：灵敏度 1(高)-9(低) 与区域。{"Sensitive":5,"Area":{...}} */
	public class IPCNetMdSrc_st extends IPCNetStruct_st {
		public int Sensitive = 5;
		public IPCNetAlarmArea_st Area = new IPCNetAlarmArea_st();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Sensitive = optInt(jo, "Sensitive", Sensitive);
			// Area is read in place, so an Area object without BitMask leaves the old mask alone.
			JSONObject ja = jo.optJSONObject("Area");
			if (ja != null) {
				Area.readJSON(ja);
			}
			return hasAny(jo, "Sensitive", "Area");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Sensitive", Sensitive);
			jo.put("Area", Area.toJSONObject());
		}
	}

	/** 人形侦测参数：匹配度与区域。{"MatchRate":5,"Area":{...}} */
	public class IPCNetHmshpSrc_st extends IPCNetStruct_st {
		public int MatchRate = 5;
		public IPCNetAlarmArea_st Area = new IPCNetAlarmArea_st();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			MatchRate = optInt(jo, "MatchRate", MatchRate);
			// Works like the motion-detection reader: the area is updated in place and MatchRate
			// keeps its old value if missing.
			JSONObject ja = jo.optJSONObject("Area");
			if (ja != null) {
				Area.readJSON(ja);
			}
			return hasAny(jo, "MatchRate", "Area");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("MatchRate", MatchRate);
			jo.put("Area", Area.toJSONObject());
		}
	}

	/** 报警录像/抓图的上传位置：P2P 推给手机、Local 存设备。{"P2P":true,"Local":true} */
	public class IPCNetUploadCfg_st extends IPCNetStruct_st {
		public boolean P2P = false;
		public boolean Local = false;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// optBool lets the device send 0/1 as well as true/false here.
			P2P = optBool(jo, "P2P", P2P);
			Local = optBool(jo, "Local", Local);
			return hasAny(jo, "P2P", "Local");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("P2P", P2P);
			jo.put("Local", Local);
		}
	}

	/** 报警联动录像：RecTime 录像秒数、PreRecTime 预录秒数 */
	public class IPCNetAlarmRecCfg_st extends IPCNetStruct_st {
		public boolean Enable = false;
		public int RecTime = 0;
		public int PreRecTime = 0;
		public IPCNetUploadCfg_st UploadCfg = new IPCNetUploadCfg_st();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Enable = optBool(jo, "Enable", Enable);
			RecTime = optInt(jo, "RecTime", RecTime);
			PreRecTime = optInt(jo, "PreRecTime", PreRecTime);
			// UploadCfg is updated in place, so the instance held by this struct never changes.
			JSONObject ju = jo.optJSONObject("UploadCfg");
			if (ju != null) {
				UploadCfg.readJSON(ju);
			}
			return hasAny(jo, "Enable", "RecTime", "PreRecTime", "UploadCfg");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Enable", Enable);
			jo.put("RecTime", RecTime);
			jo.put("PreRecTime", PreRecTime);
			jo.put("UploadCfg", UploadCfg.toJSONObject());
		}
	}

	/** 报警联动抓图：PicNum 张数、Interval 间隔 */
	public class IPCNetAlarmSnapCfg_st extends IPCNetStruct_st {
		public boolean Enable = false;
		public int PicNum = 0;
		public int Interval = 0;
		public IPCNetUploadCfg_st UploadCfg = new IPCNetUploadCfg_st();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Enable = optBool(jo, "Enable", Enable);
			PicNum = optInt(jo, "PicNum", PicNum);
			Interval = optInt(jo, "Interval", Interval);
			// Same in-place update as the record action above. PicNum and Interval keep their old
			// values when missing.
			JSONObject ju = jo.optJSONObject("UploadCfg");
			if (ju != null) {
				UploadCfg.readJSON(ju);
			}
			return hasAny(jo, "Enable", "PicNum", "Interval", "UploadCfg");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Enable", Enable);
			jo.put("PicNum", PicNum);
			jo.put("Interval", Interval);
			jo.put("UploadCfg", UploadCfg.toJSONObject());
		}
	}

	/** 报警触发后的动作：{"RecCfg":{...},"SnapCfg":{...}} */
	public class IPCNetAlarmTriggerOperation_st extends IPCNetStruct_st {
		public IPCNetAlarmRecCfg_st RecCfg = new IPCNetAlarmRecCfg_st();
		public IPCNetAlarmSnapCfg_st SnapCfg = new IPCNetAlarmSnapCfg_st();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// Each action is read only if present, so a reply carrying only RecCfg keeps the
			// previous SnapCfg.
			JSONObject jr = jo.optJSONObject("RecCfg");
			if (jr != null) {
				RecCfg.readJSON(jr);
			}
			JSONObject js = jo.optJSONObject("SnapCfg");
			if (js != null) {
				SnapCfg.readJSON(js);
			}
			return hasAny(jo, "RecCfg", "SnapCfg");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("RecCfg", RecCfg.toJSONObject());
			jo.put("SnapCfg", SnapCfg.toJSONObject());
		}
	}

	/**
	 * 侦测报警配置的共同部分：{"Enable":true,"Src.<类型>":{...},"Week":[...],"Operation":{...}}。
	 * 回复里有 "Src.<类型>" 键，界面据此区分报警源。
	 */
	public abstract class IPCNetDetectAlarmCfg_st extends IPCNetStruct_st {
		public boolean Enable = false;
		public IPCNetTimerCfg_st[] Week = new IPCNetTimerCfg_st[WEEK_CNT];
		public IPCNetAlarmTriggerOperation_st Operation = new IPCNetAlarmTriggerOperation_st();

		/** 检测参数所在的键，例如 "Src.md" */
		abstract String srcKey();

		/** 检测参数 */
		abstract IPCNetStruct_st src();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// The Src key decides the alarm type. An md reply given to the human-detection struct
			// returns false before any field changes, so one reply can be offered to each alarm
			// struct in turn.
			JSONObject src = jo.optJSONObject(srcKey());
			if (src == null) {
				// 不是这种报警源的配置
				return false;
			}
			src().readJSON(src);
			Enable = optBool(jo, "Enable", Enable);
			JSONArray jw = jo.optJSONArray("Week");
			if (jw != null) {
				// A missing Week keeps the previous schedule. A present one replaces all eight
				// slots through readWeek.
				readWeek(jw, Week);
			}
			JSONObject jop = jo.optJSONObject("Operation");
			if (jop != null) {
				Operation.readJSON(jop);
			}
			return true;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Enable", Enable);
			// The subclass supplies both the key and the object, so the output has exactly one Src
			// entry.
			jo.put(srcKey(), src().toJSONObject());
			jo.put("Week", writeWeek(Week));
			jo.put("Operation", Operation.toJSONObject());
		}
	}

	/** 移动侦测报警配置（取/设报警配置，类型 "md"），检测参数在 "Src.md" 下：{"Sensitive":5,"Area":{"BitMask":[...]}} */
	public class IPCNetMdAlarmCfg_st extends IPCNetDetectAlarmCfg_st {
		/**
		 * src() returns this same instance, so edits made on md show up in the next toJSONString.
		 */
		public IPCNetMdSrc_st md = new IPCNetMdSrc_st();

		@Override
		String srcKey() {
			return "Src.md";
		}

		@Override
		IPCNetStruct_st src() {
			return md;
		}
	}

	/** 人形侦测报警配置（类型 "hmshp"），检测参数在 "Src.hmshp" 下：{"MatchRate":5,"Area":{...}} */
	public class IPCNetHumDetAlarmCfg_st extends IPCNetDetectAlarmCfg_st {
		/**
		 * As with md, src() hands back this object, so changes to hmshp are what gets written.
		 */
		public IPCNetHmshpSrc_st hmshp = new IPCNetHmshpSrc_st();

		@Override
		String srcKey() {
			return "Src.hmshp";
		}

		@Override
		IPCNetStruct_st src() {
			return hmshp;
		}
	}

	/**
	 * 人体感应（PIR）报警配置（类型 "pir"）：{"Enable":true,"Src.pir":{...},"Week":[...]}。
	 * "Src.pir" 里的感应参数界面不改，读到什么原样发回。
	 */
	public class IPCNetPirAlarmCfg_st extends IPCNetStruct_st {
		public boolean Enable = false;
		public IPCNetTimerCfg_st[] Week = new IPCNetTimerCfg_st[WEEK_CNT];
		/**
		 * Kept as a raw object because none of its fields is modelled, only carried through.
		 */
		private JSONObject mPirSrc = new JSONObject();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			JSONObject src = jo.optJSONObject("Src.pir");
			if (src == null) {
				return false;
			}
			// Copied through its text so later changes to the reply object do not reach this
			// struct.
			mPirSrc = new JSONObject(src.toString());
			Enable = optBool(jo, "Enable", Enable);
			JSONArray jw = jo.optJSONArray("Week");
			if (jw != null) {
				readWeek(jw, Week);
			}
			return true;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Enable", Enable);
			// A fresh copy is written, so changes to the outgoing message cannot alter the stored
			// source.
			jo.put("Src.pir", new JSONObject(mPirSrc.toString()));
			jo.put("Week", writeWeek(Week));
		}
	}

	/**
	 * 报警消息上报。BridgeService 目前只建一个实例，没有读写任何字段。
	 */
	public class IPCNetAlarmMsgReport_st extends IPCNetStruct_st {
		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// Always reports that no field matched, and writeJSON below leaves the object empty.
			return false;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
		}
	}

	// ----------------------------------------------------------------------------------
	// 录像与存储卡
	// ----------------------------------------------------------------------------------

	/** 取录像配置的请求：{"Vi":0,"Path":"/mnt/s0/media"}，Path 为空表示设备的默认存储 */
	public class IPCNetRecordGetCfg_st extends IPCNetStruct_st {
		public int Vi = 0;
		public String Path = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Vi = optInt(jo, "Vi", Vi);
			// optStr keeps the old Path when the key is missing or JSON null.
			Path = optStr(jo, "Path", Path);
			return hasAny(jo, "Vi", "Path");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Vi", Vi);
			// A null Path is sent as "", which the type comment defines as the device's default
			// storage.
			jo.put("Path", Path == null ? "" : Path);
		}
	}

	/**
	 * 存储卡状态（设备上报，只读）。Total/Free 单位 MB；Status：-1 挂载出错、0 无卡、1 已插卡、
	 * 2 已挂载；Path 为录像根目录。
	 */
	public class IPCNetDiskInfo_st extends IPCNetStruct_st {
		public int Total = 0;
		public int Free = 0;
		public String Path = "";
		public int Status = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Total = optInt(jo, "Total", Total);
			Free = optInt(jo, "Free", Free);
			Path = optStr(jo, "Path", Path);
			Status = optInt(jo, "Status", Status);
			// Only one of the four keys is needed for a match, so a reply carrying just Status
			// counts.
			return hasAny(jo, "Total", "Free", "Path", "Status");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Total", Total);
			jo.put("Free", Free);
			jo.put("Path", Path == null ? "" : Path);
			jo.put("Status", Status);
		}
	}

	/**
	 * 录像配置（取/设录像配置）：
	 * {"Vi":0,"Ch":0,"Enable":true,"AutoDel":true,"Mode":0,"RecMins":1,"RecMinsOption":[1,3,5],
	 *  "PackageType":0,"ReserveSize":100,"RecTime":[8 项时间表],"DiskInfo":{...}}
	 * RecMins 是 RecMinsOption 的下标。RecTime 总是 8 项且都不为 null。
	 */
	public class IPCNetRecordCfg2_st extends IPCNetStruct_st {
		public int Vi = 0;
		public int Ch = 0;
		public boolean Enable = false;
		public boolean AutoDel = true;
		public int Mode = 0;
		public int RecMins = 0;
		public int[] RecMinsOption = new int[0];
		public int PackageType = 0;
		public long ReserveSize = 0;
		public IPCNetTimerCfg_st[] RecTime = new IPCNetTimerCfg_st[WEEK_CNT];
		public IPCNetDiskInfo_st DiskInfo = new IPCNetDiskInfo_st();

		public IPCNetRecordCfg2_st() {
			// Filling the slots here means RecTime has eight schedules even before any reply
			// arrives.
			fillRecTime();
		}

		/** 补齐 RecTime：缺的天放一个关闭的空时间表 */
		private void fillRecTime() {
			// Handles a caller that assigned a shorter or null array. Existing entries are copied
			// to the same slots, and the missing ones are created below.
			if (RecTime == null || RecTime.length < WEEK_CNT) {
				IPCNetTimerCfg_st[] week = new IPCNetTimerCfg_st[WEEK_CNT];
				if (RecTime != null) {
					System.arraycopy(RecTime, 0, week, 0, RecTime.length);
				}
				RecTime = week;
			}
			for (int i = 0; i < RecTime.length; i++) {
				if (RecTime[i] == null) {
					RecTime[i] = new IPCNetTimerCfg_st();
					// Day is set to the slot index, so an empty schedule written back still names
					// its day; it is disabled and has no periods.
					RecTime[i].Day = i;
				}
			}
		}

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Vi = optInt(jo, "Vi", Vi);
			Ch = optInt(jo, "Ch", Ch);
			Enable = optBool(jo, "Enable", Enable);
			AutoDel = optBool(jo, "AutoDel", AutoDel);
			Mode = optInt(jo, "Mode", Mode);
			RecMins = optInt(jo, "RecMins", RecMins);
			JSONArray jm = jo.optJSONArray("RecMinsOption");
			if (jm != null) {
				// The options are replaced as a whole. RecMins still indexes them, so RecMins 1
				// with options [1,3,5] means 3.
				RecMinsOption = toIntArray(jm);
			}
			PackageType = optInt(jo, "PackageType", PackageType);
			// The long reader is used here because ReserveSize is a long and the int helper could
			// not hold large sizes.
			ReserveSize = jo.optLong("ReserveSize", ReserveSize);
			JSONArray jr = jo.optJSONArray("RecTime");
			if (jr != null) {
				// A new array is used, so a caller still holding the old one keeps its entries
				// instead of seeing them cleared by readWeek.
				RecTime = new IPCNetTimerCfg_st[WEEK_CNT];
				readWeek(jr, RecTime);
			}
			// Runs after the read, so days missing from the reply become disabled empty schedules
			// instead of null.
			fillRecTime();
			JSONObject jd = jo.optJSONObject("DiskInfo");
			if (jd != null) {
				DiskInfo.readJSON(jd);
			}
			// A reply with only Vi, Ch, Mode or PackageType returns false.
			return hasAny(jo, "Enable", "RecTime", "DiskInfo", "RecMins", "AutoDel");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Vi", Vi);
			jo.put("Ch", Ch);
			jo.put("Enable", Enable);
			jo.put("AutoDel", AutoDel);
			jo.put("Mode", Mode);
			jo.put("RecMins", RecMins);
			jo.put("RecMinsOption", fromIntArray(RecMinsOption));
			jo.put("PackageType", PackageType);
			jo.put("ReserveSize", ReserveSize);
			jo.put("RecTime", writeWeek(RecTime));
			// Written through sub, so a DiskInfo set to null is sent as JSON null rather than
			// dropped.
			jo.put("DiskInfo", sub(DiskInfo));
		}
	}

	// ----------------------------------------------------------------------------------
	// 图像、抓拍、云台
	// ----------------------------------------------------------------------------------

	/**
	 * 图像参数（取/设图像参数）：{"ViCh":0,"SetDefault":false,"Brightness":50,"Contrast":50,
	 * "Saturtion":50,"Acutance":50}。SetDefault 为 true 表示恢复默认值。
	 * 取参数时也发这个结构，设备按其中的 ViCh 回复。
	 */
	public class IPCNetCamColorCfg_st extends IPCNetStruct_st {
		public int ViCh = 0;
		public boolean SetDefault = false;
		public int Brightness = 0;
		public int Contrast = 0;
		public int Saturtion = 0;
		public int Acutance = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			ViCh = optInt(jo, "ViCh", ViCh);
			SetDefault = optBool(jo, "SetDefault", SetDefault);
			Brightness = optInt(jo, "Brightness", Brightness);
			Contrast = optInt(jo, "Contrast", Contrast);
			Saturtion = optInt(jo, "Saturtion", Saturtion);
			Acutance = optInt(jo, "Acutance", Acutance);
			// ViCh and SetDefault are left out of the match test, so a reply echoing only those
			// two returns false.
			return hasAny(jo, "Brightness", "Contrast", "Saturtion", "Acutance");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("ViCh", ViCh);
			jo.put("SetDefault", SetDefault);
			jo.put("Brightness", Brightness);
			jo.put("Contrast", Contrast);
			jo.put("Saturtion", Saturtion);
			jo.put("Acutance", Acutance);
		}
	}

	/**
	 * 抓拍请求，包在 "SnapShoot.info" 里：{"SnapShoot.info":{"ViCh":0}}。
	 * 图片不走 JSON 回复，而是经 BridgeService.CallBack_Snapshot 回来。
	 */
	public class IPCNetSnapShoot_st extends IPCNetStruct_st {
		public int ViCh = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// Both the wrapped form and the bare form are accepted. For {"ViCh":1}, info is the
			// object itself and ViCh becomes 1.
			JSONObject info = jo.optJSONObject("SnapShoot.info");
			if (info == null) {
				info = jo;
			}
			ViCh = optInt(info, "ViCh", ViCh);
			// The test uses info, not jo, so the wrapper key alone with an empty object inside
			// returns false.
			return info.has("ViCh");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			JSONObject info = new JSONObject();
			info.put("ViCh", ViCh);
			jo.put("SnapShoot.info", info);
		}
	}

	/** 云台基本状态：PtzEnable 1 表示云台在动作 */
	public class IPCPtzBaseMsg_st extends IPCNetStruct_st {
		public int PtzEnable = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			PtzEnable = optInt(jo, "PtzEnable", PtzEnable);
			// A reply without PtzEnable returns false and leaves the old value.
			return jo.has("PtzEnable");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("PtzEnable", PtzEnable);
		}
	}

	/**
	 * 云台命令（取/设云台）：{"MotoCmd":4,"PtzBaseMsg":{"PtzEnable":1}}。
	 * MotoCmd：0 上、2 下、4 左、6 右开始转动，加 1 为对应方向停止。
	 */
	public class IPCPtzCmd_st extends IPCNetStruct_st {
		public int MotoCmd = 0;
		public IPCPtzBaseMsg_st PtzBaseMsg = new IPCPtzBaseMsg_st();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			MotoCmd = optInt(jo, "MotoCmd", MotoCmd);
			JSONObject jb = jo.optJSONObject("PtzBaseMsg");
			if (jb != null) {
				// The base message is read in place, so an absent PtzBaseMsg keeps the earlier
				// PtzEnable.
				PtzBaseMsg.readJSON(jb);
			}
			return hasAny(jo, "MotoCmd", "PtzBaseMsg");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("MotoCmd", MotoCmd);
			jo.put("PtzBaseMsg", PtzBaseMsg.toJSONObject());
		}
	}

	/**
	 * 云台控制（巡航）：{"CtrlCmd":15,"Speed":7,"RunTimes":3}，CtrlCmd 15 开始巡航、16 停止。
	 */
	public class IPCPtzCtrlMsg_st extends IPCNetStruct_st {
		public int CtrlCmd = 0;
		public int Speed = 0;
		public int RunTimes = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			CtrlCmd = optInt(jo, "CtrlCmd", CtrlCmd);
			Speed = optInt(jo, "Speed", Speed);
			RunTimes = optInt(jo, "RunTimes", RunTimes);
			// Any one of the three keys is enough for a match.
			return hasAny(jo, "CtrlCmd", "Speed", "RunTimes");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("CtrlCmd", CtrlCmd);
			jo.put("Speed", Speed);
			jo.put("RunTimes", RunTimes);
		}
	}

	// ----------------------------------------------------------------------------------
	// OSD
	// ----------------------------------------------------------------------------------

	/** 取 OSD 配置的请求：{"Vich":0} */
	public class IPCNetGetOsdCfg_st extends IPCNetStruct_st {
		public int Vich = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// The key is spelled "Vich" here, unlike "ViCh" in the color and snapshot structs, and
			// the two spellings are not interchangeable.
			Vich = optInt(jo, "Vich", Vich);
			return jo.has("Vich");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Vich", Vich);
		}
	}

	/**
	 * 一个 OSD 元素：{"Id":-1,"Type":7,"Enable":true,"DisplayMode":0,"X":352,"Y":288,"Str":"abc"}。
	 * X/Y 按 704x576 的画面坐标；Type 见 get_osd_string_type；Str 只对类型 3、7 有意义；
	 * 新加的元素 Id 为 -1，由设备分配。
	 */
	public class IPCNetOsdElementCfg_st extends IPCNetStruct_st {
		public int Id = -1;
		public int Type = 0;
		public boolean Enable = true;
		public int DisplayMode = 0;
		public int X = 0;
		public int Y = 0;
		public String Str = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// Id keeps -1 when missing, so an element without an Id is treated like a new one.
			Id = optInt(jo, "Id", Id);
			Type = optInt(jo, "Type", Type);
			Enable = optBool(jo, "Enable", Enable);
			DisplayMode = optInt(jo, "DisplayMode", DisplayMode);
			X = optInt(jo, "X", X);
			Y = optInt(jo, "Y", Y);
			// A missing or null Str keeps the old text, which is "" for a new element.
			Str = optStr(jo, "Str", Str);
			// Id, Enable, DisplayMode and Str alone do not count as an element.
			return hasAny(jo, "Type", "X", "Y");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Id", Id);
			jo.put("Type", Type);
			jo.put("Enable", Enable);
			jo.put("DisplayMode", DisplayMode);
			jo.put("X", X);
			jo.put("Y", Y);
			jo.put("Str", Str == null ? "" : Str);
		}
	}

	/**
	 * OSD 配置（取/设 OSD）：{"Vich":0,"Enable":true,"SetDefault":false,"UserDefMaxNum":2,
	 * "OsdOption":["Time","DevName",...],"OsdCfg":[元素...]}。
	 * OsdOption 是设备支持的元素类型名（见 get_osd_string_type），UserDefMaxNum 是自定义文字
	 * 元素的上限；SetDefault 为 true 表示恢复默认。
	 */
	public class IPCNetOsdCfg2_st extends IPCNetStruct_st {
		public int Vich = 0;
		public boolean Enable = false;
		public boolean SetDefault = false;
		public int UserDefMaxNum = 0;
		public List<String> OsdOption = new ArrayList<String>();
		public ArrayList<IPCNetOsdElementCfg_st> OsdCfg = new ArrayList<IPCNetOsdElementCfg_st>();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Vich = optInt(jo, "Vich", Vich);
			Enable = optBool(jo, "Enable", Enable);
			SetDefault = optBool(jo, "SetDefault", SetDefault);
			UserDefMaxNum = optInt(jo, "UserDefMaxNum", UserDefMaxNum);
			JSONArray jopt = jo.optJSONArray("OsdOption");
			if (jopt != null) {
				// The option list is replaced only when the key is an array. An empty array clears
				// it.
				OsdOption.clear();
				for (int i = 0; i < jopt.length(); i++) {
					OsdOption.add(jopt.optString(i));
				}
			}
			JSONArray jcfg = jo.optJSONArray("OsdCfg");
			if (jcfg != null) {
				// Each element starts from the defaults (Id -1, Enable true). Entries that are not
				// objects are skipped, so OsdCfg can be shorter than the JSON array.
				OsdCfg.clear();
				for (int i = 0; i < jcfg.length(); i++) {
					JSONObject je = jcfg.optJSONObject(i);
					if (je == null) {
						continue;
					}
					IPCNetOsdElementCfg_st elem = new IPCNetOsdElementCfg_st();
					elem.readJSON(je);
					OsdCfg.add(elem);
				}
			}
			return hasAny(jo, "OsdCfg", "OsdOption");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Vich", Vich);
			jo.put("Enable", Enable);
			jo.put("SetDefault", SetDefault);
			jo.put("UserDefMaxNum", UserDefMaxNum);
			JSONArray jopt = new JSONArray();
			for (String opt : OsdOption) {
				jopt.put(opt);
			}
			jo.put("OsdOption", jopt);
			JSONArray jcfg = new JSONArray();
			for (IPCNetOsdElementCfg_st elem : OsdCfg) {
				// Null elements are skipped when writing.
				if (elem != null) {
					jcfg.put(elem.toJSONObject());
				}
			}
			jo.put("OsdCfg", jcfg);
		}
	}

	// ----------------------------------------------------------------------------------
	// 音视频编码
	// ----------------------------------------------------------------------------------

	/**
	 * 音频输入：{"Vol":80,"Mute":false,"Enc":"G711A","EncList":["G711A","AAC"],"Chnl":1,
	 * "ChnlMax":1,"SampleFreq":8000,"SampleFreqList":[8000,16000],"Bitrate":64000,
	 * "BitrateMin":8000,"BitrateMax":64000}，码率单位 bps。
	 */
	public class IPCNetAudioInCfg_st extends IPCNetStruct_st {
		public int Vol = 0;
		public boolean Mute = false;
		public String Enc = "";
		/**
		 * Stays null until a reply carries EncList. fromStringArray writes null as [], so a set
		 * command always has the key.
		 */
		public String[] EncList = null;
		public int Chnl = 1;
		public int ChnlMax = 1;
		public int SampleFreq = 0;
		public int[] SampleFreqList = null;
		public int Bitrate = 0;
		public int BitrateMin = 0;
		public int BitrateMax = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Vol = optInt(jo, "Vol", Vol);
			Mute = optBool(jo, "Mute", Mute);
			Enc = optStr(jo, "Enc", Enc);
			JSONArray je = jo.optJSONArray("EncList");
			if (je != null) {
				EncList = toStringArray(je);
			}
			Chnl = optInt(jo, "Chnl", Chnl);
			ChnlMax = optInt(jo, "ChnlMax", ChnlMax);
			SampleFreq = optInt(jo, "SampleFreq", SampleFreq);
			JSONArray js = jo.optJSONArray("SampleFreqList");
			if (js != null) {
				SampleFreqList = toIntArray(js);
			}
			Bitrate = optInt(jo, "Bitrate", Bitrate);
			BitrateMin = optInt(jo, "BitrateMin", BitrateMin);
			BitrateMax = optInt(jo, "BitrateMax", BitrateMax);
			// Chnl, the lists and the bitrate bounds alone do not count as audio input.
			return hasAny(jo, "Vol", "Enc", "SampleFreq", "Bitrate", "Mute");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Vol", Vol);
			jo.put("Mute", Mute);
			// A null Enc is sent as "", so the key is always a string.
			jo.put("Enc", Enc == null ? "" : Enc);
			jo.put("EncList", fromStringArray(EncList));
			jo.put("Chnl", Chnl);
			jo.put("ChnlMax", ChnlMax);
			jo.put("SampleFreq", SampleFreq);
			jo.put("SampleFreqList", fromIntArray(SampleFreqList));
			jo.put("Bitrate", Bitrate);
			jo.put("BitrateMin", BitrateMin);
			jo.put("BitrateMax", BitrateMax);
		}
	}

	/** 音频输出：{"Vol":80,"Mute":false,"Dec":"G711A","DecList":["G711A"]} */
	public class IPCNetAudioOutCfg_st extends IPCNetStruct_st {
		public int Vol = 0;
		public boolean Mute = false;
		public String Dec = "";
		public String[] DecList = null;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Vol = optInt(jo, "Vol", Vol);
			Mute = optBool(jo, "Mute", Mute);
			Dec = optStr(jo, "Dec", Dec);
			JSONArray jd = jo.optJSONArray("DecList");
			if (jd != null) {
				DecList = toStringArray(jd);
			}
			// DecList alone does not count as a match.
			return hasAny(jo, "Vol", "Mute", "Dec");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Vol", Vol);
			jo.put("Mute", Mute);
			jo.put("Dec", Dec == null ? "" : Dec);
			jo.put("DecList", fromStringArray(DecList));
		}
	}

	/** 音频配置（取/设音频）：{"AecEnable":false,"AudioInCfg":{...},"AudioOutCfg":{...}} */
	public class IPCNetAudioCfg_st extends IPCNetStruct_st {
		public boolean AecEnable = false;
		public IPCNetAudioInCfg_st AudioInCfg = new IPCNetAudioInCfg_st();
		public IPCNetAudioOutCfg_st AudioOutCfg = new IPCNetAudioOutCfg_st();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			AecEnable = optBool(jo, "AecEnable", AecEnable);
			JSONObject ji = jo.optJSONObject("AudioInCfg");
			if (ji != null) {
				// Both sides are read in place. A reply with only AudioInCfg keeps the old output
				// settings.
				AudioInCfg.readJSON(ji);
			}
			JSONObject jout = jo.optJSONObject("AudioOutCfg");
			if (jout != null) {
				AudioOutCfg.readJSON(jout);
			}
			// AecEnable by itself is enough to count as an audio config.
			return hasAny(jo, "AecEnable", "AudioInCfg", "AudioOutCfg");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("AecEnable", AecEnable);
			jo.put("AudioInCfg", AudioInCfg.toJSONObject());
			jo.put("AudioOutCfg", AudioOutCfg.toJSONObject());
		}
	}

	/** 可选的编码分辨率：{"Witdh":1920,"Height":1080}（键名沿用设备的拼写 Witdh） */
	public class IPCNetVideoResolutionOpt_st extends IPCNetStruct_st {
		public int Witdh = 0;
		public int Height = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Witdh = optInt(jo, "Witdh", Witdh);
			Height = optInt(jo, "Height", Height);
			// Either dimension alone counts, and the other keeps its old value.
			return hasAny(jo, "Witdh", "Height");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Witdh", Witdh);
			jo.put("Height", Height);
		}
	}

	/**
	 * 一路码流的编码设置：{"Encode":"H264","OpionEncode":["H264","H265"],"Witdh":1920,
	 * "Height":1080,"FrameRate":25,"VideoResolutionOptNum":2,"VideoResolutionOpt":[...]}。
	 */
	public class IPCNetVideoEncode_st extends IPCNetStruct_st {
		public String Encode = "";
		public String[] OpionEncode = new String[0];
		public int Witdh = 0;
		public int Height = 0;
		public int FrameRate = 0;
		public int VideoResolutionOptNum = 0;
		public IPCNetVideoResolutionOpt_st[] VideoResolutionOpt = new IPCNetVideoResolutionOpt_st[0];

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Encode = optStr(jo, "Encode", Encode);
			JSONArray je = jo.optJSONArray("OpionEncode");
			if (je != null) {
				OpionEncode = toStringArray(je);
			}
			Witdh = optInt(jo, "Witdh", Witdh);
			Height = optInt(jo, "Height", Height);
			FrameRate = optInt(jo, "FrameRate", FrameRate);
			JSONArray jr = jo.optJSONArray("VideoResolutionOpt");
			if (jr != null) {
				// Every slot gets an object, so entries that are not objects become 0x0 options
				// and positions stay in line with the JSON array.
				VideoResolutionOpt = new IPCNetVideoResolutionOpt_st[jr.length()];
				for (int i = 0; i < jr.length(); i++) {
					VideoResolutionOpt[i] = new IPCNetVideoResolutionOpt_st();
					JSONObject jopt = jr.optJSONObject(i);
					if (jopt != null) {
						VideoResolutionOpt[i].readJSON(jopt);
					}
				}
			}
			// 没给个数时按数组长度
			VideoResolutionOptNum = optInt(jo, "VideoResolutionOptNum", VideoResolutionOpt.length);
			// The option lists and the count alone do not count as a stream.
			return hasAny(jo, "Encode", "Witdh", "Height", "FrameRate");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Encode", Encode == null ? "" : Encode);
			jo.put("OpionEncode", fromStringArray(OpionEncode));
			jo.put("Witdh", Witdh);
			jo.put("Height", Height);
			jo.put("FrameRate", FrameRate);
			jo.put("VideoResolutionOptNum", VideoResolutionOptNum);
			JSONArray jr = new JSONArray();
			for (IPCNetVideoResolutionOpt_st opt : VideoResolutionOpt) {
				// Null options are skipped, so the written array can hold fewer items than
				// VideoResolutionOptNum.
				if (opt != null) {
					jr.put(opt.toJSONObject());
				}
			}
			jo.put("VideoResolutionOpt", jr);
		}
	}

	/**
	 * 视频编码配置（取/设视频编码）：{"VideoEncode":[主码流, 子码流]}，各项见 IPCNetVideoEncode_st。
	 * 回复前就有主、子两路空的设置，界面切换码流时不会取到 null。
	 */
	public class IPCNetVideoEncodeCfg_st extends IPCNetStruct_st {
		public IPCNetVideoEncode_st[] VideoEncode = new IPCNetVideoEncode_st[] {
				new IPCNetVideoEncode_st(), new IPCNetVideoEncode_st() };

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			JSONArray ja = jo.optJSONArray("VideoEncode");
			if (ja == null) {
				return false;
			}
			// At least two slots are made, so indexes 0 and 1 always exist. A one-stream reply
			// leaves slot 1 at empty defaults, and a three-stream reply keeps all three.
			IPCNetVideoEncode_st[] streams = new IPCNetVideoEncode_st[Math.max(ja.length(), 2)];
			for (int i = 0; i < streams.length; i++) {
				// Each slot starts fresh, so values from an earlier reply do not carry over into a
				// stream that is missing now.
				streams[i] = new IPCNetVideoEncode_st();
				JSONObject js = ja.optJSONObject(i);
				if (js != null) {
					streams[i].readJSON(js);
				}
			}
			VideoEncode = streams;
			return true;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			JSONArray ja = new JSONArray();
			for (IPCNetVideoEncode_st stream : VideoEncode) {
				// sub keeps positions: a null stream is written as JSON null rather than shifting
				// later streams down.
				ja.put(sub(stream));
			}
			jo.put("VideoEncode", ja);
		}
	}

	// ----------------------------------------------------------------------------------
	// 网络
	// ----------------------------------------------------------------------------------

	/** 当前联网方式（取网络策略）：{"CurNetwork":"WiFi"}，值为 "WiFi"、"Wired" 或 "Mobile" */
	public class IPCNetNetworkStrategy_st extends IPCNetStruct_st {
		public String CurNetwork = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			CurNetwork = optStr(jo, "CurNetwork", CurNetwork);
			// A JSON null value still counts as present here; CurNetwork then keeps its old value.
			return jo.has("CurNetwork");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("CurNetwork", CurNetwork == null ? "" : CurNetwork);
		}
	}

	/** 设备时间（取/设）：{"Time":"2024-05-01 08:30:00","TimeZone":480}。 */
	public class IPCNetTimeCfg_st extends IPCNetStruct_st {
		/** 设备本地时间 "yyyy-MM-dd HH:mm:ss" */
		public String Time = "";
		/** 时区，UTC 以东的分钟数 */
		public int TimeZone = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Time = optStr(jo, "Time", Time);
			// From the definition above, 480 is eight hours east of UTC and -300 five hours west.
			TimeZone = jo.optInt("TimeZone", TimeZone);
			return hasAny(jo, "Time", "TimeZone");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Time", Time == null ? "" : Time);
			jo.put("TimeZone", TimeZone);
		}
	}

	/**
	 * 有线网络（取/设有线网络）：{"DhcpEnble":true,"IP":"192.168.1.10","Netmask":"255.255.255.0",
	 * "Getway":"192.168.1.1","DNS1":"8.8.8.8","DNS2":"8.8.4.4"}（键名沿用设备的拼写）。
	 */
	public class IPCNetEthConfig_st extends IPCNetStruct_st {
		/**
		 * Defaults to DHCP, so a struct never filled from a reply is sent with DHCP on.
		 */
		public boolean DhcpEnble = true;
		public String IP = "";
		public String Netmask = "";
		public String Getway = "";
		public String DNS1 = "";
		public String DNS2 = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			DhcpEnble = optBool(jo, "DhcpEnble", DhcpEnble);
			IP = optStr(jo, "IP", IP);
			Netmask = optStr(jo, "Netmask", Netmask);
			Getway = optStr(jo, "Getway", Getway);
			DNS1 = optStr(jo, "DNS1", DNS1);
			DNS2 = optStr(jo, "DNS2", DNS2);
			// DNS1 and DNS2 alone do not count as a wired config.
			return hasAny(jo, "DhcpEnble", "IP", "Netmask", "Getway");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("DhcpEnble", DhcpEnble);
			jo.put("IP", IP == null ? "" : IP);
			jo.put("Netmask", Netmask == null ? "" : Netmask);
			jo.put("Getway", Getway == null ? "" : Getway);
			jo.put("DNS1", DNS1 == null ? "" : DNS1);
			jo.put("DNS2", DNS2 == null ? "" : DNS2);
		}
	}

	/**
	 * 无线网络（取/设 WiFi）：{"Ctrl":2,"WirelessEnable":true,"SSID":"home","Password":"12345678",
	 * "EncType":"WPA2","DhcpEnble":true,"IP":"","Netmask":"","Getway":"","DNS1":"","DNS2":""}。
	 * Ctrl（只在设置时有意义）：1 连接已保存的 SSID、2 连接并使用给出的 IP 设置、3 用 SSID 和
	 * 密码以 DHCP 连接，-1 为界面新配置的网络。
	 */
	public class IPCNetWirelessConfig_st extends IPCNetStruct_st {
		public int Ctrl = 0;
		public boolean WirelessEnable = true;
		public String SSID = "";
		public String Password = "";
		public String EncType = "";
		public boolean DhcpEnble = true;
		public String IP = "";
		public String Netmask = "";
		public String Getway = "";
		public String DNS1 = "";
		public String DNS2 = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// Ctrl keeps 0 unless the reply or the caller sets it, and writeJSON always sends it.
			Ctrl = optInt(jo, "Ctrl", Ctrl);
			WirelessEnable = optBool(jo, "WirelessEnable", WirelessEnable);
			SSID = optStr(jo, "SSID", SSID);
			Password = optStr(jo, "Password", Password);
			EncType = optStr(jo, "EncType", EncType);
			DhcpEnble = optBool(jo, "DhcpEnble", DhcpEnble);
			IP = optStr(jo, "IP", IP);
			Netmask = optStr(jo, "Netmask", Netmask);
			Getway = optStr(jo, "Getway", Getway);
			DNS1 = optStr(jo, "DNS1", DNS1);
			DNS2 = optStr(jo, "DNS2", DNS2);
			// Password, EncType, Ctrl and the address fields other than IP do not decide the
			// match.
			return hasAny(jo, "SSID", "WirelessEnable", "DhcpEnble", "IP");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Ctrl", Ctrl);
			jo.put("WirelessEnable", WirelessEnable);
			jo.put("SSID", SSID == null ? "" : SSID);
			jo.put("Password", Password == null ? "" : Password);
			jo.put("EncType", EncType == null ? "" : EncType);
			jo.put("DhcpEnble", DhcpEnble);
			jo.put("IP", IP == null ? "" : IP);
			jo.put("Netmask", Netmask == null ? "" : Netmask);
			jo.put("Getway", Getway == null ? "" : Getway);
			jo.put("DNS1", DNS1 == null ? "" : DNS1);
			jo.put("DNS2", DNS2 == null ? "" : DNS2);
		}
	}

	/**
	 * WiFi 扫描结果的一项：{"SSID":"home","EncType":"WPA2","RSSI":80,"Flag":0,"IP":"",
	 * "Netmask":"","Getway":"","DNS1":"","DNS2":""}。
	 * RSSI 为 0-100 的信号强度；Flag：0 未保存、1 已保存（DHCP）、2 已保存（静态 IP）。
	 */
	public class IPCNetWifiApItem extends IPCNetStruct_st {
		public String SSID = "";
		public String EncType = "";
		public int RSSI = 0;
		public int Flag = 0;
		public String IP = "";
		public String Netmask = "";
		public String Getway = "";
		public String DNS1 = "";
		public String DNS2 = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			SSID = optStr(jo, "SSID", SSID);
			EncType = optStr(jo, "EncType", EncType);
			RSSI = optInt(jo, "RSSI", RSSI);
			Flag = optInt(jo, "Flag", Flag);
			IP = optStr(jo, "IP", IP);
			Netmask = optStr(jo, "Netmask", Netmask);
			Getway = optStr(jo, "Getway", Getway);
			DNS1 = optStr(jo, "DNS1", DNS1);
			DNS2 = optStr(jo, "DNS2", DNS2);
			// Only SSID decides whether an item counts.
			return jo.has("SSID");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("SSID", SSID == null ? "" : SSID);
			jo.put("EncType", EncType == null ? "" : EncType);
			jo.put("RSSI", RSSI);
			jo.put("Flag", Flag);
			jo.put("IP", IP == null ? "" : IP);
			jo.put("Netmask", Netmask == null ? "" : Netmask);
			jo.put("Getway", Getway == null ? "" : Getway);
			jo.put("DNS1", DNS1 == null ? "" : DNS1);
			jo.put("DNS2", DNS2 == null ? "" : DNS2);
		}
	}

	/** WiFi 扫描结果（扫描 WiFi 的回复）：{"ApItem":[...]}；没有 ApItem 时 ApItem 为 null */
	public class IPCNetWifiAplist extends IPCNetStruct_st {
		public IPCNetWifiApItem[] ApItem = null;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// A present key that is not an array, such as JSON null, returns true with ApItem
			// null. A missing key returns false.
			JSONArray ja = jo.optJSONArray("ApItem");
			if (ja == null) {
				ApItem = null;
				return jo.has("ApItem");
			}
			List<IPCNetWifiApItem> items = new ArrayList<IPCNetWifiApItem>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject ji = ja.optJSONObject(i);
				// Entries that are not objects are skipped, so ApItem can be shorter than the JSON
				// array.
				if (ji == null) {
					continue;
				}
				IPCNetWifiApItem item = new IPCNetWifiApItem();
				item.readJSON(ji);
				items.add(item);
			}
			ApItem = items.toArray(new IPCNetWifiApItem[0]);
			return true;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			JSONArray ja = new JSONArray();
			if (ApItem != null) {
				for (IPCNetWifiApItem item : ApItem) {
					if (item != null) {
						ja.put(item.toJSONObject());
					}
				}
			}
			// A null ApItem is written as [], so the key always appears.
			jo.put("ApItem", ja);
		}
	}

	/**
	 * 设备热点（取/设热点）：{"UseCustom":true,"Prefix":"IPC","Dot":"-","SufixLen":6,
	 * "SufixUuidPos":0,"SufixMode":true,"Ssid":"","Pwd":"","HideSSID":false,"DHCP":true}。
	 * UseCustom 为 true 时热点名由 Prefix + Dot + 设备ID的一段组成（SufixMode 为 true 从 ID
	 * 末尾数起，SufixUuidPos 为偏移，SufixLen 为长度），否则用 Ssid。
	 */
	public class IPCNetWiFiAPInfo_t extends IPCNetStruct_st {
		public boolean UseCustom = false;
		public String Prefix = "";
		public String Dot = "";
		public int SufixLen = 0;
		public int SufixUuidPos = 0;
		public boolean SufixMode = false;
		public String Ssid = "";
		public String Pwd = "";
		public boolean HideSSID = false;
		public boolean DHCP = true;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			UseCustom = optBool(jo, "UseCustom", UseCustom);
			Prefix = optStr(jo, "Prefix", Prefix);
			Dot = optStr(jo, "Dot", Dot);
			SufixLen = optInt(jo, "SufixLen", SufixLen);
			SufixUuidPos = optInt(jo, "SufixUuidPos", SufixUuidPos);
			SufixMode = optBool(jo, "SufixMode", SufixMode);
			Ssid = optStr(jo, "Ssid", Ssid);
			Pwd = optStr(jo, "Pwd", Pwd);
			HideSSID = optBool(jo, "HideSSID", HideSSID);
			DHCP = optBool(jo, "DHCP", DHCP);
			// Prefix, Dot and the suffix fields alone do not count as a hotspot config.
			return hasAny(jo, "UseCustom", "Ssid", "Pwd", "HideSSID");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("UseCustom", UseCustom);
			jo.put("Prefix", Prefix == null ? "" : Prefix);
			jo.put("Dot", Dot == null ? "" : Dot);
			jo.put("SufixLen", SufixLen);
			jo.put("SufixUuidPos", SufixUuidPos);
			jo.put("SufixMode", SufixMode);
			jo.put("Ssid", Ssid == null ? "" : Ssid);
			jo.put("Pwd", Pwd == null ? "" : Pwd);
			jo.put("HideSSID", HideSSID);
			jo.put("DHCP", DHCP);
		}
	}

	/**
	 * 移动网络（取/设移动网络）：{"Status":18,"RSSI":75,"ICCID":"8986...","IP":"","Netmask":"",
	 * "Gateway":"","DNS1":"","DNS2":"","AutoAPN":true,"APN":"","NetType":"","Passwd":""}。
	 * Status：0 离线、18 在线；RSSI 0-100。手动 APN 时 APN/NetType/Passwd 为接入点、用户名、密码。
	 */
	public class IPCNetMobileNetworkInfo_st extends IPCNetStruct_st {
		public int Status = 0;
		public int RSSI = 0;
		public String ICCID = null;
		public String IP = "";
		public String Netmask = "";
		public String Gateway = "";
		public String DNS1 = "";
		public String DNS2 = "";
		public boolean AutoAPN = true;
		public String APN = "";
		public String NetType = "";
		public String Passwd = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Status = optInt(jo, "Status", Status);
			RSSI = optInt(jo, "RSSI", RSSI);
			// The default is null, so a reply without ICCID leaves the field null, and writeJSON
			// then omits the key.
			ICCID = optStr(jo, "ICCID", ICCID);
			IP = optStr(jo, "IP", IP);
			Netmask = optStr(jo, "Netmask", Netmask);
			Gateway = optStr(jo, "Gateway", Gateway);
			DNS1 = optStr(jo, "DNS1", DNS1);
			DNS2 = optStr(jo, "DNS2", DNS2);
			AutoAPN = optBool(jo, "AutoAPN", AutoAPN);
			APN = optStr(jo, "APN", APN);
			NetType = optStr(jo, "NetType", NetType);
			Passwd = optStr(jo, "Passwd", Passwd);
			// The APN fields, DNS and gateway alone do not count.
			return hasAny(jo, "Status", "RSSI", "ICCID", "IP", "AutoAPN");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Status", Status);
			jo.put("RSSI", RSSI);
			// ICCID is left out while null. The other strings fall back to "" instead, so those
			// keys are always present.
			if (ICCID != null) {
				jo.put("ICCID", ICCID);
			}
			jo.put("IP", IP == null ? "" : IP);
			jo.put("Netmask", Netmask == null ? "" : Netmask);
			jo.put("Gateway", Gateway == null ? "" : Gateway);
			jo.put("DNS1", DNS1 == null ? "" : DNS1);
			jo.put("DNS2", DNS2 == null ? "" : DNS2);
			jo.put("AutoAPN", AutoAPN);
			jo.put("APN", APN == null ? "" : APN);
			jo.put("NetType", NetType == null ? "" : NetType);
			jo.put("Passwd", Passwd == null ? "" : Passwd);
		}
	}

	// ----------------------------------------------------------------------------------
	// 用户、升级
	// ----------------------------------------------------------------------------------

	/** 设备用户操作（改设备密码）：{"Op":"Change","Passwd":"新密码"} */
	public class IPCNetUserInfo_st extends IPCNetStruct_st {
		public String Op = "";
		public String Passwd = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			Op = optStr(jo, "Op", Op);
			Passwd = optStr(jo, "Passwd", Passwd);
			// Either key alone counts as user info.
			return hasAny(jo, "Op", "Passwd");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("Op", Op == null ? "" : Op);
			jo.put("Passwd", Passwd == null ? "" : Passwd);
		}
	}

	/** 自动升级开关（设自动升级）：{"AutoUpgrade":true} */
	public class IPCNetAutoUpgrade_st extends IPCNetStruct_st {
		public boolean AutoUpgrade = false;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			AutoUpgrade = optBool(jo, "AutoUpgrade", AutoUpgrade);
			// A reply without AutoUpgrade returns false and keeps the old switch.
			return jo.has("AutoUpgrade");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("AutoUpgrade", AutoUpgrade);
		}
	}

	/** 升级配置（取升级配置的回复）：{"AutoUpgrade":{"AutoUpgrade":true}} */
	public class IPCNetUpgradeCfg_st extends IPCNetStruct_st {
		public IPCNetAutoUpgrade_st AutoUpgrade = new IPCNetAutoUpgrade_st();

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// The nested object uses the same key name as the field inside it. Without the nested
			// object, the inner value is not touched.
			JSONObject ja = jo.optJSONObject("AutoUpgrade");
			if (ja == null) {
				return false;
			}
			AutoUpgrade.readJSON(ja);
			return true;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			// Written through toJSONObject, so the output nests again:
			// {"AutoUpgrade":{"AutoUpgrade":..}}.
			jo.put("AutoUpgrade", AutoUpgrade.toJSONObject());
		}
	}

	/**
	 * 固件版本信息：读自固件服务器的 update.json（{"app_ver":..,"app_name":..,"sys_ver":..,
	 * "sys_name":..}），界面补上下载地址 app_url/sys_url 后整个发给设备开始升级。
	 */
	public class IPCNetUpgradeInfo_st extends IPCNetStruct_st {
		public String app_ver = "";
		public String app_name = "";
		public String app_url = "";
		public String sys_ver = "";
		public String sys_name = "";
		public String sys_url = "";

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			app_ver = optStr(jo, "app_ver", app_ver);
			app_name = optStr(jo, "app_name", app_name);
			app_url = optStr(jo, "app_url", app_url);
			sys_ver = optStr(jo, "sys_ver", sys_ver);
			sys_name = optStr(jo, "sys_name", sys_name);
			sys_url = optStr(jo, "sys_url", sys_url);
			// Only app_ver decides the match. A reply with just sys_ver still fills sys_ver but
			// returns false.
			return jo.has("app_ver");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("app_ver", app_ver == null ? "" : app_ver);
			jo.put("app_name", app_name == null ? "" : app_name);
			jo.put("app_url", app_url == null ? "" : app_url);
			jo.put("sys_ver", sys_ver == null ? "" : sys_ver);
			jo.put("sys_name", sys_name == null ? "" : sys_name);
			jo.put("sys_url", sys_url == null ? "" : sys_url);
		}
	}

	/**
	 * 登录消息。BridgeService 目前只建一个实例，没有读写任何字段。
	 */
	public class MSG_LOGIN_t extends IPCNetStruct_st {
		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// Like the alarm report struct, this always returns false and writes an empty object.
			return false;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
		}
	}

	// ----------------------------------------------------------------------------------
	// 设备信息（静态类，登录回复时直接 new JSONStructProtocal.IPCNetSysInfo_st()）
	// ----------------------------------------------------------------------------------

	/** 一种分辨率：{"width":1920,"height":1080} */
	public static class IPCNetResolution_st extends IPCNetStruct_st {
		public int width = 0;
		public int height = 0;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			width = optInt(jo, "width", width);
			height = optInt(jo, "height", height);
			// One of the two keys is enough.
			return hasAny(jo, "width", "height");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("width", width);
			jo.put("height", height);
		}
	}

	/** 一路视频输入及其各码流的分辨率（主码流在前）：{"Resl":[{...},{...}]} */
	public static class IPCNetVideoInput_st extends IPCNetStruct_st {
		public IPCNetResolution_st[] Resl = null;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			JSONArray ja = jo.optJSONArray("Resl");
			if (ja == null) {
				return false;
			}
			// Every slot gets an object, so an entry that is not an object becomes a 0x0
			// resolution and stream order is kept.
			Resl = new IPCNetResolution_st[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				Resl[i] = new IPCNetResolution_st();
				JSONObject jr = ja.optJSONObject(i);
				if (jr != null) {
					Resl[i].readJSON(jr);
				}
			}
			return true;
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			JSONArray ja = new JSONArray();
			if (Resl != null) {
				for (IPCNetResolution_st r : Resl) {
					// A null resolution is written as JSON null at its position.
					ja.put(sub(r));
				}
			}
			jo.put("Resl", ja);
		}
	}

	/** 一路音频输入：{"SampleRate":8000} */
	public static class IPCNetAudioInput_st extends IPCNetStruct_st {
		/**
		 * Defaults to 8000, so an entry without SampleRate reports 8000 rather than 0.
		 */
		public int SampleRate = 8000;

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			SampleRate = optInt(jo, "SampleRate", SampleRate);
			return jo.has("SampleRate");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			jo.put("SampleRate", SampleRate);
		}
	}

	/**
	 * 设备信息，来自登录回复（消息 4003）里的 "dev_info"：
	 * {"dev_info":{"pid":"IPC20230101","app_ver":"1.0.0.3","sys_ver":"1.0.0.1","devType":0,
	 *  "WorkArea":"China","ability":["capture","hmshp","liteos"],
	 *  "video_input":[{"Resl":[{"width":1920,"height":1080},{"width":640,"height":360}]}],
	 *  "audio_input":[{"SampleRate":8000}],"HotKey":[...]}}
	 * 传入的对象没有 "dev_info" 时按对象本身读。area 的键是 "WorkArea"（与设置设备信息时的
	 * {"Dev.Info":{"WorkArea":..}} 相同）。devType 1 为门铃。ability 是设备支持的功能名：
	 * "capture" 抓拍、"hmshp" 人形侦测、"liteos" 低功耗。
	 * video_input 至少有一项（可能为 null）；没有音频输入时 audio_input 为 null。
	 */
	public static class IPCNetSysInfo_st extends IPCNetStruct_st {
		public String pid = "";
		public String app_ver = "";
		public String sys_ver = "";
		public int devType = 0;
		public String area = "";
		public List<String> ability = new ArrayList<String>();
		/**
		 * The default holds one null slot, so code reading video_input[0] must check it for null.
		 */
		public IPCNetVideoInput_st[] video_input = new IPCNetVideoInput_st[1];
		public IPCNetAudioInput_st[] audio_input = null;

		/** 设备是否支持某功能，例如 hasAbility("capture") */
		public boolean hasAbility(String name) {
			// Null entries are skipped. A null name never matches, because equalsIgnoreCase(null)
			// is false.
			for (String a : ability) {
				if (a != null && a.equalsIgnoreCase(name)) {
					return true;
				}
			}
			return false;
		}

		@Override
		boolean readJSON(JSONObject jo) throws JSONException {
			// Accepts both the whole login reply and the bare inner object, so the same struct
			// parses either one.
			JSONObject info = jo.optJSONObject("dev_info");
			if (info == null) {
				info = jo;
			}
			pid = optStr(info, "pid", pid);
			app_ver = optStr(info, "app_ver", app_ver);
			sys_ver = optStr(info, "sys_ver", sys_ver);
			devType = optInt(info, "devType", devType);
			area = optStr(info, "WorkArea", area);
			JSONArray jab = info.optJSONArray("ability");
			if (jab != null) {
				// The list is replaced only when the reply carries an array. Otherwise the earlier
				// abilities stay.
				ability.clear();
				for (int i = 0; i < jab.length(); i++) {
					ability.add(jab.optString(i));
				}
			}
			JSONArray jv = info.optJSONArray("video_input");
			// An empty or missing array keeps the previous inputs. An entry that is not an object
			// leaves a null slot.
			if (jv != null && jv.length() > 0) {
				video_input = new IPCNetVideoInput_st[jv.length()];
				for (int i = 0; i < jv.length(); i++) {
					JSONObject ji = jv.optJSONObject(i);
					if (ji != null) {
						video_input[i] = new IPCNetVideoInput_st();
						video_input[i].readJSON(ji);
					}
				}
			}
			JSONArray ja = info.optJSONArray("audio_input");
			// Unlike video, every audio slot gets an object, so a bad entry still reports
			// SampleRate 8000.
			if (ja != null && ja.length() > 0) {
				audio_input = new IPCNetAudioInput_st[ja.length()];
				for (int i = 0; i < ja.length(); i++) {
					audio_input[i] = new IPCNetAudioInput_st();
					JSONObject ji = ja.optJSONObject(i);
					if (ji != null) {
						audio_input[i].readJSON(ji);
					}
				}
			}
			// ability, WorkArea and the inputs alone do not count as device info.
			return hasAny(info, "pid", "app_ver", "sys_ver", "devType");
		}

		@Override
		void writeJSON(JSONObject jo) throws JSONException {
			JSONObject info = new JSONObject();
			info.put("pid", pid == null ? "" : pid);
			info.put("app_ver", app_ver == null ? "" : app_ver);
			info.put("sys_ver", sys_ver == null ? "" : sys_ver);
			info.put("devType", devType);
			info.put("WorkArea", area == null ? "" : area);
			JSONArray jab = new JSONArray();
			for (String a : ability) {
				jab.put(a);
			}
			info.put("ability", jab);
			JSONArray jv = new JSONArray();
			if (video_input != null) {
				for (IPCNetVideoInput_st v : video_input) {
					jv.put(sub(v));
				}
			}
			info.put("video_input", jv);
			// audio_input is left out when null, while video_input is always written, possibly as
			// [].
			if (audio_input != null) {
				JSONArray ja = new JSONArray();
				for (IPCNetAudioInput_st a : audio_input) {
					ja.put(sub(a));
				}
				info.put("audio_input", ja);
			}
			// Wrapped in dev_info, so the output parses back through the dev_info branch of
			// readJSON.
			jo.put("dev_info", info);
		}
	}
}
