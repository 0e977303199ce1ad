/*
 * Builds and sends the JSON commands for one camera, identified by did. Every public method except
 * IPCNetChangeVideoStream ends in send. Each either passes the caller's JSON through unchanged or
 * first builds a small JSONObject from typed arguments. send checks did, turns a null body into
 * the text "null", logs the command and picks the sending path. The class keeps no state between
 * calls, so the methods can be called in any order and from any thread that may use the stub or
 * NativeCaller.
 */
package object.p2pipcam.utils;

import calvaza.nativecaller.NativeCaller;

import object.p2pipcam.bean.JSONStructProtocal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发给设备的命令。每条命令是一个消息类型加一段 JSON，经 NativeCaller.IPCNetSendJsonCmd 发出；
 * 设备的回复类型是请求类型加一（例如 1068 取报警配置，回复 1069），由 BridgeService 转给已注册
 * 的 ServiceStub。这里不注册 stub：界面在发命令前自己 setServiceStub，离开时 removeServiceStub。
 * stub 可以为 null（例如静态字段还没赋值），这时命令照样发出，只是没有人收回复。
 *
 * 各方法返回 SDK 的发送结果，小于 0 表示没发出去。
 */
public class Cmds {
	private static final String TAG = "Cmds";

	/** 没有参数的命令发这个 */
	private static final String NO_PARAM = "null";

	// ---------------- 消息类型（请求；回复为请求 + 1） ----------------
	static final int IPCNET_USER_SET_REQ = 1022;
	/**
	 * From 1022 up to 1498 the request types are even, with each reply on the odd number above.
	 * From 1503 on they are odd, and the reply still adds one.
	 */
	static final int IPCNET_GET_WIFI_AP_INFO_REQ = 1026;
	static final int IPCNET_SET_WIFI_AP_INFO_REQ = 1028;
	/**
	 * Only the two time types are public; all the other types are visible inside this package
	 * only.
	 */
	public static final int IPCNET_TIME_SET_REQ = 1030;
	public static final int IPCNET_TIME_GET_REQ = 1032;
	static final int IPCNET_NETWORK_WIRED_SET_REQ = 1040;
	static final int IPCNET_NETWORK_WIRED_GET_REQ = 1042;
	static final int IPCNET_NETWORK_MOBILE_SET_REQ = 1044;
	static final int IPCNET_NETWORK_MOBILE_GET_REQ = 1046;
	static final int IPCNET_NETWORK_WIFI_SET_REQ = 1048;
	static final int IPCNET_NETWORK_WIFI_GET_REQ = 1050;
	static final int IPCNET_NETWORK_WIFI_SEARCH_REQ = 1052;
	static final int IPCNET_VIDEO_ENC_SET_REQ = 1054;
	static final int IPCNET_VIDEO_ENC_GET_REQ = 1056;
	static final int IPCNET_AUDIO_SET_REQ = 1058;
	static final int IPCNET_AUDIO_GET_REQ = 1060;
	static final int IPCNET_ALARM_SET_REQ = 1066;
	static final int IPCNET_ALARM_GET_REQ = 1068;
	static final int IPCNET_AV_RECO_CONF_SET_REQ = 1070;
	static final int IPCNET_AV_RECO_CONF_GET_REQ = 1072;
	static final int IPCNET_RECORD_INFO_REQ = 1074;
	static final int IPCNET_RECORD_PAGE_LIST_REQ = 1076;
	static final int IPCNET_REMOTE_FILE_OP_REQ = 1078;
	static final int IPCNET_UPGRADE_START_REQ = 1080;
	static final int IPCNET_HOTKEY_SET_REQ = 1088;
	static final int IPCNET_REBOOT_REQ = 1090;
	static final int IPCNET_RESTORE_FACTORY_REQ = 1092;
	static final int IPCNET_DEV_INFO_GET_REQ = 1094;
	static final int IPCNET_UPGRADE_CFG_GET_REQ = 1098;
	static final int IPCNET_AUTO_UPGRADE_SET_REQ = 1100;
	static final int IPCNET_PTZ_CTRL_REQ = 1404;
	static final int IPCNET_PTZ_SET_REQ = 1406;
	static final int IPCNET_PTZ_GET_REQ = 1408;
	static final int IPCNET_POWER_SCHEDULE_GET_REQ = 1410;
	static final int IPCNET_POWER_SCHEDULE_SET_REQ = 1412;
	static final int IPCNET_SNAPSHOT_REQ = 1474;
	static final int IPCNET_CAM_PIC_SET_REQ = 1494;
	static final int IPCNET_CAM_PIC_GET_REQ = 1496;
	static final int IPCNET_FLIP_MIRROR_SET_REQ = 1498;
	/**
	 * This is an odd request type, so its reply is even (1504). Whether a type is even says
	 * nothing about whether it is a request or a reply.
	 */
	static final int IPCNET_OSD_SET_REQ = 1503;
	static final int IPCNET_OSD_GET_REQ = 1505;
	static final int IPCNET_FORMAT_DISK_REQ = 1507;
	/**
	 * The reply to this type is 1534.
	 */
	static final int IPCNET_NETWORK_STRATEGY_GET_REQ = 1533;

	/** 发一条命令：有 stub 经 stub 发，没有就直接发 */
	private static int send(ServiceStub stub, String did, int msgType, String json) {
		// A null did is refused before anything is logged or sent. The -1 follows the SDK rule
		// that below zero means not sent, so callers treat it like a send failure.
		if (did == null) {
			LuLog.e(TAG, "cmd " + msgType + " without did");
			return -1;
		}
		// Callers may pass null instead of NO_PARAM; both send the literal text "null", not an
		// empty body.
		if (json == null) {
			json = NO_PARAM;
		}
		// 命令里可能有密码，日志只记类型和长度
		LuLog.d(TAG, "send " + did + " cmd:" + msgType + " len:" + json.length());
		// The stub only chooses the sending path: stub.sendMessage when it is set, NativeCaller
		// otherwise. Either result is returned to the caller unchanged.
		if (stub != null) {
			return stub.sendMessage(did, msgType, json);
		}
		return NativeCaller.IPCNetSendJsonCmd(did, msgType, json);
	}

	// ---------------- 设备用户、信息、维护 ----------------

	/** 修改设备用户（IPCNetUserInfo_st，如改密码）。回复 1023 {"ret":0}。 */
	public static int setSetUserInfo(ServiceStub stub, String did, String json) {
		// Bodies passed in like this one go out as given: nothing here checks that they are valid
		// JSON or that they match the named structure.
		return send(stub, did, IPCNET_USER_SET_REQ, json);
	}

	/** 取设备信息。回复 1095 {"Dev.Info":{"Model":..}}。 */
	public static int getDevInfo(ServiceStub stub, String did) {
		// Getters that take no arguments all send NO_PARAM as the body.
		return send(stub, did, IPCNET_DEV_INFO_GET_REQ, NO_PARAM);
	}

	/** 重启设备。回复 1091 {"ret":0}，之后连接断开。 */
	public static int IPCNetRebootDevice(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_REBOOT_REQ, NO_PARAM);
	}

	/** 恢复出厂设置。回复 1093 {"ret":0}，之后设备重启。 */
	public static int IPCNetRestoreToFactorySetting(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_RESTORE_FACTORY_REQ, NO_PARAM);
	}

	/** 设置硬按键，json 形如 {"Name":"Indicator","Val":1}。回复 1089 {"ret":0,"Name":..,"Val":..}。 */
	public static int IPCNetSetHotKeyCfg(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_HOTKEY_SET_REQ, json);
	}

	// ---------------- 固件升级 ----------------

	/** 取升级配置。回复 1099，格式见 JSONStructProtocal.IPCNetUpgradeCfg_st。 */
	public static int getGetUpgradeCfg(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_UPGRADE_CFG_GET_REQ, NO_PARAM);
	}

	/** 设置自动升级（IPCNetAutoUpgrade_st）。回复 1101 {"ret":0}。 */
	public static int setDevAutoUpdate(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_AUTO_UPGRADE_SET_REQ, json);
	}

	/**
	 * 开始升级（IPCNetUpgradeInfo_st，含下载地址）。回复 1081：先 {"ret":0}，下载中多次
	 * {"ret":610,"p":进度0-100}，到 100 后设备重启。
	 */
	public static int startUpdate(ServiceStub stub, String did, String json) {
		// One call sends the request once. The later 1081 progress replies arrive with no further
		// calls from here.
		return send(stub, did, IPCNET_UPGRADE_START_REQ, json);
	}

	// ---------------- 网络 ----------------

	/** 取当前联网方式。回复 1534，见 IPCNetNetworkStrategy_st。 */
	public static int IPCNetGetNetworkStrategy(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_NETWORK_STRATEGY_GET_REQ, NO_PARAM);
	}

	/** 取 WiFi 设置，json 通常为 "null"。回复 1051，见 IPCNetWirelessConfig_st。 */
	public static int IPCNetGetWiFi(ServiceStub stub, String did, String json) {
		// Unlike the fixed getters, this one takes its body from the caller. A null json still
		// goes out as "null" through send.
		return send(stub, did, IPCNET_NETWORK_WIFI_GET_REQ, json);
	}

	/** 设置 WiFi（IPCNetWirelessConfig_st）。回复 1049 {"ret":0}。 */
	public static int IPCNetSetWiFi(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_NETWORK_WIFI_SET_REQ, json);
	}

	/** 扫描 WiFi，json 通常为 "null"。回复 1053，见 IPCNetWifiAplist。 */
	public static int IPCNetSearchWiFi(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_NETWORK_WIFI_SEARCH_REQ, json);
	}

	/** 取有线网络设置，json 通常为 "null"。回复 1043，见 IPCNetEthConfig_st。 */
	public static int IPCNetGetWiredNetwork(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_NETWORK_WIRED_GET_REQ, json);
	}

	/** 取设备时间与时区。回复 1033，见 IPCNetTimeCfg_st。 */
	public static int IPCNetGetTime(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_TIME_GET_REQ, NO_PARAM);
	}

	/** 设置设备时间与时区（IPCNetTimeCfg_st）。回复 1031 {"ret":0}。 */
	public static int IPCNetSetTime(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_TIME_SET_REQ, json);
	}

	/** 设置有线网络（IPCNetEthConfig_st）。回复 1041 {"ret":0}。 */
	public static int IPCNetSetWiredNetwork(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_NETWORK_WIRED_SET_REQ, json);
	}

	/** 取移动网络信息。回复 1047，见 IPCNetMobileNetworkInfo_st。 */
	public static int IPCNetGetMobileNetwork(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_NETWORK_MOBILE_GET_REQ, NO_PARAM);
	}

	/** 设置移动网络（IPCNetMobileNetworkInfo_st，APN）。回复 1045 {"ret":0}。 */
	public static int IPCNetSetMobileNetwork(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_NETWORK_MOBILE_SET_REQ, json);
	}

	/** 取设备热点设置。回复 1027，见 IPCNetWiFiAPInfo_t。 */
	public static int IPCNetGetWiFiAPInfo(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_GET_WIFI_AP_INFO_REQ, NO_PARAM);
	}

	/** 设置设备热点（IPCNetWiFiAPInfo_t）。回复 1029 {"ret":0}。 */
	public static int IPCNetSetWiFiAPInfo(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_SET_WIFI_AP_INFO_REQ, json);
	}

	// ---------------- 音视频 ----------------

	/** 取音频设置。回复 1061，见 IPCNetAudioCfg_st。 */
	public static int IPCNetGetAudioCfg(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_AUDIO_GET_REQ, NO_PARAM);
	}

	/** 设置音频（IPCNetAudioCfg_st）。回复 1059 {"ret":0}。 */
	public static int IPCNetSetAudioCfg(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_AUDIO_SET_REQ, json);
	}

	/** 取视频编码设置。回复 1057，见 IPCNetVideoEncodeCfg_st。 */
	public static int IPCNetGetVideoEncodeSetting(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_VIDEO_ENC_GET_REQ, NO_PARAM);
	}

	/** 设置视频编码（IPCNetVideoEncodeCfg_st）。回复 1055 {"ret":0}。 */
	public static int IPCNetSetVideoEncodeSetting(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_VIDEO_ENC_SET_REQ, json);
	}

	/**
	 * 切换正在看的码流：stream 0 主码流（高清）、1 子码流。不是 JSON 命令，直接调
	 * NativeCaller.IPCNetChangeVideoStream，没有 JSON 回复，新码流的帧照常从视频回调来。
	 */
	public static int IPCNetChangeVideoStream(ServiceStub stub, String did, int channel, int stream) {
		// This call bypasses send, so this null check on did is the only check made here.
		if (did == null) {
			return -1;
		}
		LuLog.d(TAG, "change stream " + did + " ch:" + channel + " stream:" + stream);
		// Goes straight to NativeCaller whether or not stub is set. The channel and stream numbers
		// are passed as ints and no JSON body is involved.
		return NativeCaller.IPCNetChangeVideoStream(did, channel, stream);
	}

	/** 取图像参数，json 为带 ViCh 的 IPCNetCamColorCfg_st。回复 1497，格式同该结构。 */
	public static int IPCNetGetCamPictCfg(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_CAM_PIC_GET_REQ, json);
	}

	/** 设置图像参数（IPCNetCamColorCfg_st，SetDefault 为 true 时恢复默认）。回复 1495 {"ret":0}。 */
	public static int IPCNetSetCamPictCfg(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_CAM_PIC_SET_REQ, json);
	}

	/**
	 * 翻转画面：hFlip 为 true 水平翻转（左右镜像），vFlip 为 true 垂直翻转（上下颠倒）。每次调用
	 * 在设备当前状态上切换一次。发 {"ViCh":0,"HFlip":true,"VFlip":false}，回复 1499 {"ret":0}。
	 */
	public static int IPCNetSetFlipMirror(ServiceStub stub, String did, int viCh, boolean hFlip, boolean vFlip) {
		// The body is built here rather than taken from the caller, so it always carries all three
		// keys, ViCh, HFlip and VFlip, spelled with these exact capitals.
		JSONObject jo = new JSONObject();
		try {
			jo.put("ViCh", viCh);
			jo.put("HFlip", hFlip);
			jo.put("VFlip", vFlip);
		} catch (JSONException e) {
			e.printStackTrace();
			// Nothing is sent on this path, and the -1 is the same value send returns for a
			// missing did.
			return -1;
		}
		return send(stub, did, IPCNET_FLIP_MIRROR_SET_REQ, jo.toString());
	}

	/** 抓拍（IPCNetSnapShoot_st，{"SnapShoot.info":{"ViCh":0}}）。图片经 BridgeService.CallBack_Snapshot 回来。 */
	public static int IPCNetSnapshot(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_SNAPSHOT_REQ, json);
	}

	/** 取 OSD 配置（IPCNetGetOsdCfg_st）。回复 1506，见 IPCNetOsdCfg2_st。 */
	public static int IPCNetGetOSD(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_OSD_GET_REQ, json);
	}

	/** 设置 OSD（IPCNetOsdCfg2_st）。回复 1504 {"ret":0}。 */
	public static int IPCNetSetOSD(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_OSD_SET_REQ, json);
	}

	// ---------------- 云台 ----------------

	/** 取云台状态。回复 1409，见 IPCPtzCmd_st。 */
	public static int getDevPtz(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_PTZ_GET_REQ, NO_PARAM);
	}

	/** 云台转动/停止，发 ptzCmd 的 JSON（IPCPtzCmd_st）。回复 1407 {"ret":0}。 */
	public static int setDevPtz(ServiceStub stub, String did, JSONStructProtocal.IPCPtzCmd_st ptzCmd) {
		if (ptzCmd == null) {
			LuLog.e(TAG, "setDevPtz without ptz cmd");
			return -1;
		}
		// The struct writes its own JSON. A null ptzCmd is refused before send, even when did is
		// valid.
		return send(stub, did, IPCNET_PTZ_SET_REQ, ptzCmd.toJSONString());
	}

	/** 云台巡航控制（IPCPtzCtrlMsg_st）。回复 1405 {"ret":0}。 */
	public static int IPCNetSetPtzCtrl(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_PTZ_CTRL_REQ, json);
	}

	// ---------------- 报警、低功耗 ----------------

	/**
	 * 取报警配置，type 为报警源："md" 移动侦测、"hmshp" 人形侦测、"pir" 人体感应。
	 * 发 {"Type":"md"}，回复 1069，内容带 "Src.md" 等键，见 IPCNetMdAlarmCfg_st 等。
	 */
	public static int IPCNetGetAlarm(ServiceStub stub, String did, String type) {
		JSONObject jo = new JSONObject();
		try {
			// In org.json, putting a null value removes the key, so a null type sends {} rather
			// than {"Type":null}.
			jo.put("Type", type);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return send(stub, did, IPCNET_ALARM_GET_REQ, jo.toString());
	}

	/** 设置报警配置（IPCNetMdAlarmCfg_st / IPCNetHumDetAlarmCfg_st / IPCNetPirAlarmCfg_st）。回复 1067 {"ret":0}。 */
	public static int IPCNetSetAlarm(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_ALARM_SET_REQ, json);
	}

	/** 取定时上电时间表。回复 1411，见 IPCPowerScheduleCfg_st。 */
	public static int IPCNetGetPowerSchedule(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_POWER_SCHEDULE_GET_REQ, NO_PARAM);
	}

	/** 设置定时上电时间表（IPCPowerScheduleCfg_st）。回复 1413 {"ret":0}。 */
	public static int IPCNetSetPowerSchedule(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_POWER_SCHEDULE_SET_REQ, json);
	}

	// ---------------- 录像、存储卡 ----------------

	/**
	 * 取录像配置，json 为 IPCNetRecordGetCfg_st。老协议设备不认参数，发 "null"。
	 * 回复 1073，见 IPCNetRecordCfg2_st。
	 */
	public static int getAvRecorderConf(ServiceStub stub, boolean oldProtocal, String did, String json) {
		// When oldProtocal is true, the caller's json is ignored and NO_PARAM is sent instead. On
		// the newer protocol a null json also ends up as "null" through send.
		return send(stub, did, IPCNET_AV_RECO_CONF_GET_REQ, oldProtocal ? NO_PARAM : json);
	}

	/** 设置录像配置（IPCNetRecordCfg2_st）。回复 1071 {"ret":0}。 */
	public static int setAvRecorderConf(ServiceStub stub, String did, String json) {
		return send(stub, did, IPCNET_AV_RECO_CONF_SET_REQ, json);
	}

	/** 格式化存储卡。回复 1508 {"ret":0}。 */
	public static int IPCNetFormatDisk(ServiceStub stub, String did) {
		return send(stub, did, IPCNET_FORMAT_DISK_REQ, NO_PARAM);
	}

	/**
	 * 取某天的录像时间段：path 为存储序号（0），date 为 yyyyMMdd 整数。
	 * 发 {"RecInfo":{"path":0,"date":20240501}}，回复 1075
	 * {"RecInfo":{"date":"20240501","period":[{"start":HHMMSS,"end":HHMMSS,"type":0}]}}；
	 * 一次最多 20 段，满 20 段的回复后面还会有。
	 */
	public static int GetRemoteRecordInfo(ServiceStub stub, String did, int path, int date) {
		JSONObject jo = new JSONObject();
		try {
			JSONObject info = new JSONObject();
			info.put("path", path);
			info.put("date", date);
			// date is put as an int, so it goes out as a JSON number such as 20240501, while the
			// reply example carries the date as a string.
			jo.put("RecInfo", info);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return send(stub, did, IPCNET_RECORD_INFO_REQ, jo.toString());
	}

	/**
	 * 取设备上一个目录的概况：path 为目录（根目录/yyyyMM/dd），si 存储序号，flag 1 表示连子目录
	 * 一起统计，startTime/endTime 为文件时间范围 HHMMSS（0 到 240000 为全天）。
	 * 发 {"li":{"p":path,"si":0,"f":1,"st":0,"et":240000}}，回复 1075
	 * {"li":{"t":总空间,"u":已用空间,"n":文件数}}。
	 */
	public static int ListRemoteDirInfo(ServiceStub stub, String did, String path, int si, int flag,
			int startTime, int endTime) {
		JSONObject jo = new JSONObject();
		try {
			JSONObject li = new JSONObject();
			li.put("p", path);
			li.put("si", si);
			li.put("f", flag);
			// st and et are plain ints in HHMMSS form, so 0 and 240000 span a whole day.
			li.put("st", startTime);
			li.put("et", endTime);
			jo.put("li", li);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		// This uses the same request type, 1074, as GetRemoteRecordInfo. The two requests differ
		// only in their top-level key, RecInfo versus li.
		return send(stub, did, IPCNET_RECORD_INFO_REQ, jo.toString());
	}

	/**
	 * 分页列目录里的文件，json 形如 {"lp":{"c":15,"s":0,"p":"目录"}}（c 条数、s 起始序号）。
	 * 回复 1077 {"dir":{"l":[{"n":"HHmmss-HHmmss.mp4","sl":字节数}]}}。
	 */
	public static int ListRemotePageFile(ServiceStub stub, String did, String json) {
		// The paging body comes from the caller. With c 15, the first page starts at s 0 and the
		// next at s 15.
		return send(stub, did, IPCNET_RECORD_PAGE_LIST_REQ, json);
	}

	/**
	 * 设备文件操作：发 {"rfop":{"si":si,"t":did,"p":path,"op":op}}，op 例如 0 播放、6 停止、
	 * 14 删除文件（其它操作的界面自己拼 JSON 发 1078）。回复 1079 {"ret":0,"rfop":{"op":op}}。
	 */
	public static int RemoteFileOp(ServiceStub stub, String did, int si, String path, int op) {
		JSONObject jo = new JSONObject();
		try {
			JSONObject para = new JSONObject();
			para.put("si", si);
			// did goes out twice: as the target of the send and inside the body under t.
			para.put("t", did);
			// A null path becomes the text "null", unlike a null type in IPCNetGetAlarm, where the
			// key is dropped.
			para.put("p", path == null ? NO_PARAM : path);
			para.put("op", op);
			jo.put("rfop", para);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		// The JSON is built before send checks did. With a null did, the t key would have been
		// dropped, but send still returns -1 without sending.
		return send(stub, did, IPCNET_REMOTE_FILE_OP_REQ, jo.toString());
	}
}
