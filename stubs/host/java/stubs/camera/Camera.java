// Stand-in for the camera device and its P2P SDK (not the real one): one camera's state, its default settings, its SD card and the pictures it sends.
package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One camera played by ShadowNativeCaller. Settings a set command stored are kept in configs under
 * the number of the matching get command; what is not stored yet comes from defaults(). Callers
 * hold ShadowNativeCaller's lock.
 */
final class Camera {
	private static final String TAG = "Camera";

	/** Where the card keeps recordings (root/yyyyMM/dd/HHmmss-HHmmss.mp4) and alarm snapshots */
	static final String RECORD_ROOT = "/mnt/sdcard/record";
	static final String ALARM_ROOT = "/mnt/sdcard/alarm/";
	/** One JSON file per camera with a card, named by its id; a camera without a file has no card */
	private static final File CARDS = new File("stubs/data/sdcard");

	private static final String[] OSD_OPTIONS = {"Time", "Bitrate", "WifiSignal", "DevName", "Battery", "Charge", "Record", "Custom"};
	/** Wi-Fi networks around the cameras: SSID, security, signal 0-100 */
	private static final Object[][] AIR = {{"HomeNet", "WPA2", 82}, {"Office-5F", "WPA2", 58}, {"CoffeeShop", "NONE", 33}};
	private static final String ALL_DAY = "{\"Enable\":true,\"Day\":0,\"PeriodMaxCnt\":2,\"Period\":[{\"Start\":0,\"End\":235959}]}";
	private static final int BATTERY_REMAIN = 4160, BATTERY_CAPACITY = 5200;

	/** The cameras, in the order the LAN search reports them. */
	static Map<String, Camera> played() {
		Map<String, Camera> m = new LinkedHashMap<>();
		for (Camera c : new Camera[] {
				new Camera(ShadowNativeCaller.HOME_CAM, "Living Room", "IPC-K101W", "admin", 0, "WiFi", "192.168.1.101", false, true, "capture", "hmshp"),
				new Camera(ShadowNativeCaller.DOORBELL, "Front Door", "DB-K102W", "admin", 1, "WiFi", "192.168.1.102", true, false, "capture"),
				new Camera(ShadowNativeCaller.LITE_CAM, "Garden 4G", "LT-K103G", "888888", 0, "Mobile", "10.64.12.9", true, false, "capture", "liteos"),
				new Camera(ShadowNativeCaller.NEW_CAM, "New Camera", "IPC-K104W", "admin", 0, null, "192.168.1.104", false, true, "capture", "hmshp") }) {
			m.put(c.did, c);
		}
		return m;
	}

	final String did, name, model, defaultPassword, ip;
	final int devType;
	final List<String> ability;
	final boolean battery, indicatorKey;
	/** "WiFi" or "Mobile"; null while the camera is in hotspot mode and has joined no network */
	String network;
	String password;
	String appVer = "1.2.3", sysVer = "3.1.0";
	int indicator = 1;
	boolean autoUpgrade, flipH, flipV;
	/** Device clock minus real time (ms), and its time zone in minutes east of UTC */
	long clockOffset;
	int timeZone = defaultZone();
	long talkBytes;
	final Map<String, JSONObject> configs = new HashMap<>();
	/** Card size in MB, 0 without a card; its recordings sorted by start */
	int cardTotal;
	final List<RecFile> files = new ArrayList<>();

	private Camera(String did, String name, String model, String password, int devType, String network, String ip,
			boolean battery, boolean indicatorKey, String... ability) {
		this.did = did;
		this.name = name;
		this.model = model;
		this.defaultPassword = password;
		this.password = password;
		this.devType = devType;
		this.network = network;
		this.ip = ip;
		this.battery = battery;
		this.indicatorKey = indicatorKey;
		this.ability = Arrays.asList(ability);
		loadCard();
	}

	/** A recording on the card; start and end are epoch ms of the phone's time zone. */
	static final class RecFile {
		final String date, name;
		final long size, start, end;
		final int type;

		RecFile(String date, String name, long size, int type) {
			this.date = date;
			this.name = name;
			this.size = size;
			this.type = type;
			start = epoch(date, name.substring(0, 6));
			end = epoch(date, name.substring(7, 13));
		}

		String path() {
			return RECORD_ROOT + "/" + date.substring(0, 6) + "/" + date.substring(6) + "/" + name;
		}
	}

	private void loadCard() {
		File f = new File(CARDS, did + ".json");
		if (!f.isFile()) {
			return;
		}
		try {
			JSONObject card = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			cardTotal = card.getInt("totalMB");
			JSONArray days = card.getJSONArray("days");
			for (int i = 0; i < days.length(); i++) {
				JSONObject day = days.getJSONObject(i);
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, -day.getInt("daysAgo"));
				String date = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(c.getTime());
				JSONArray l = day.getJSONArray("files");
				for (int k = 0; k < l.length(); k++) {
					JSONObject jf = l.getJSONObject(k);
					files.add(new RecFile(date, jf.getString("n"), jf.getLong("sl"), jf.optInt("type")));
				}
			}
			files.sort(Comparator.comparingLong(r -> r.start));
		} catch (Exception e) {
			Log.e(TAG, "card of " + did + " not read: " + e);
		}
	}

	boolean has(String a) {
		return ability.contains(a);
	}

	// ---------------- settings ----------------

	/** What a get answers: the stored setting or the default, with the device's live parts filled in. */
	JSONObject get(String key) {
		JSONObject cfg = configs.containsKey(key) ? copy(configs.get(key)) : defaults(key);
		try {
			if (key.equals("1072")) {
				cfg.put("DiskInfo", diskInfo());
			} else if (key.equals("1050") && cfg.optBoolean("DhcpEnble", true) && "WiFi".equals(network)) {
				// the address the router leased
				cfg.put("IP", ip).put("Netmask", "255.255.255.0").put("Getway", "192.168.1.1")
						.put("DNS1", "192.168.1.1").put("DNS2", "8.8.8.8");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return cfg;
	}

	/** Stores a set: its keys over the current setting; SetDefault true restores the default. */
	void set(String key, JSONObject req) throws JSONException {
		if (req.optBoolean("SetDefault")) {
			configs.remove(key);
			return;
		}
		JSONObject cfg = get(key);
		for (Iterator<String> it = req.keys(); it.hasNext(); ) {
			String k = it.next();
			cfg.put(k, req.get(k));
		}
		cfg.remove("DiskInfo");
		if (key.equals("1505")) {
			// new OSD elements come with Id -1; the device numbers them
			JSONArray els = cfg.optJSONArray("OsdCfg");
			int next = 0;
			for (int i = 0; els != null && i < els.length(); i++) {
				next = Math.max(next, els.getJSONObject(i).optInt("Id", -1) + 1);
			}
			for (int i = 0; els != null && i < els.length(); i++) {
				if (els.getJSONObject(i).optInt("Id", -1) < 0) {
					els.getJSONObject(i).put("Id", next++);
				}
			}
		} else if (key.equals("1050") && req.optInt("Ctrl") == 1) {
			// Ctrl 1 forgets the network named
			cfg.put("SSID", "").put("Password", "");
		} else if (key.equals("1408")) {
			// even MotoCmd starts a move, odd stops it
			cfg.put("PtzBaseMsg", new JSONObject().put("PtzEnable", cfg.optInt("MotoCmd") % 2 == 0 ? 1 : 0));
		}
		configs.put(key, cfg);
	}

	private JSONObject defaults(String key) {
		switch (key) {
		case "1026": // hotspot
			return json("{\"UseCustom\":true,\"Prefix\":\"IPC\",\"Dot\":\"-\",\"SufixLen\":6,\"SufixUuidPos\":0,\"SufixMode\":true,"
					+ "\"Ssid\":\"\",\"Pwd\":\"\",\"HideSSID\":false,\"DHCP\":true}");
		case "1042": // wired: no cable in
			return json("{\"DhcpEnble\":true,\"IP\":\"\",\"Netmask\":\"\",\"Getway\":\"\",\"DNS1\":\"\",\"DNS2\":\"\"}");
		case "1046": // mobile network
			return "Mobile".equals(network)
					? json("{\"Status\":18,\"RSSI\":75,\"ICCID\":\"89860012345678901234\",\"IP\":" + JSONObject.quote(ip)
							+ ",\"Netmask\":\"255.255.255.255\",\"Gateway\":\"10.64.12.1\",\"DNS1\":\"114.114.114.114\",\"DNS2\":\"8.8.8.8\","
							+ "\"AutoAPN\":true,\"APN\":\"\",\"NetType\":\"\",\"Passwd\":\"\"}")
					: json("{\"Status\":0,\"RSSI\":0,\"IP\":\"\",\"Netmask\":\"\",\"Gateway\":\"\",\"DNS1\":\"\",\"DNS2\":\"\","
							+ "\"AutoAPN\":true,\"APN\":\"\",\"NetType\":\"\",\"Passwd\":\"\"}");
		case "1050": // Wi-Fi
			boolean wifi = "WiFi".equals(network);
			return json("{\"Ctrl\":0,\"WirelessEnable\":" + !"Mobile".equals(network) + ",\"SSID\":\"" + (wifi ? "HomeNet" : "")
					+ "\",\"Password\":\"" + (wifi ? "homenet2024" : "") + "\",\"EncType\":\"WPA2\",\"DhcpEnble\":true,"
					+ "\"IP\":\"\",\"Netmask\":\"\",\"Getway\":\"\",\"DNS1\":\"\",\"DNS2\":\"\"}");
		case "1056": // video encoding, main and sub stream
			return json("{\"VideoEncode\":["
					+ "{\"Encode\":\"H264\",\"OpionEncode\":[\"H264\",\"H265\"],\"Witdh\":1920,\"Height\":1080,\"FrameRate\":25,"
					+ "\"VideoResolutionOptNum\":2,\"VideoResolutionOpt\":[{\"Witdh\":1920,\"Height\":1080},{\"Witdh\":1280,\"Height\":720}]},"
					+ "{\"Encode\":\"H264\",\"OpionEncode\":[\"H264\",\"H265\"],\"Witdh\":640,\"Height\":360,\"FrameRate\":15,"
					+ "\"VideoResolutionOptNum\":2,\"VideoResolutionOpt\":[{\"Witdh\":640,\"Height\":360},{\"Witdh\":320,\"Height\":180}]}]}");
		case "1060": // audio
			return json("{\"AecEnable\":false,\"AudioInCfg\":{\"Vol\":80,\"Mute\":false,\"Enc\":\"G711A\",\"EncList\":[\"G711A\",\"AAC\"],"
					+ "\"Chnl\":1,\"ChnlMax\":1,\"SampleFreq\":8000,\"SampleFreqList\":[8000,16000],\"Bitrate\":64000,"
					+ "\"BitrateMin\":8000,\"BitrateMax\":64000},\"AudioOutCfg\":{\"Vol\":80,\"Mute\":false,\"Dec\":\"G711A\",\"DecList\":[\"G711A\"]}}");
		case "1072": // recording; DiskInfo is added live
			return json("{\"Vi\":0,\"Ch\":0,\"Enable\":true,\"AutoDel\":true,\"Mode\":0,\"RecMins\":1,\"RecMinsOption\":[1,3,5],"
					+ "\"PackageType\":0,\"ReserveSize\":100,\"RecTime\":[" + ALL_DAY + "]}");
		case "1094": // device info
			return json("{\"Dev.Info\":{\"Model\":" + JSONObject.quote(model) + ",\"WorkArea\":\"China\"}}");
		case "1408": // PTZ stopped
			return json("{\"MotoCmd\":1,\"PtzBaseMsg\":{\"PtzEnable\":0}}");
		case "1410": // powered all day
			return json("{\"Week\":[" + ALL_DAY + "]}");
		case "1496": // picture colours
			return json("{\"ViCh\":0,\"SetDefault\":false,\"Brightness\":50,\"Contrast\":50,\"Saturtion\":50,\"Acutance\":50}");
		case "1505": // OSD: time top left, camera name bottom left
			return json("{\"Vich\":0,\"Enable\":true,\"SetDefault\":false,\"UserDefMaxNum\":2,\"OsdOption\":" + new JSONArray(Arrays.asList(OSD_OPTIONS))
					+ ",\"OsdCfg\":[{\"Id\":0,\"Type\":0,\"Enable\":true,\"DisplayMode\":0,\"X\":16,\"Y\":16,\"Str\":\"\"},"
					+ "{\"Id\":1,\"Type\":3,\"Enable\":true,\"DisplayMode\":0,\"X\":16,\"Y\":520,\"Str\":" + JSONObject.quote(name) + "}]}");
		case "alarm.md":
			return json("{\"Enable\":true,\"Src.md\":{\"Sensitive\":5,\"Area\":{\"BitMask\":[-1,-1,-1,-1,-1,-1]}},\"Week\":[" + ALL_DAY + "],"
					+ "\"Operation\":" + ALARM_OPERATION + "}");
		case "alarm.hmshp":
			return json("{\"Enable\":false,\"Src.hmshp\":{\"MatchRate\":5,\"Area\":{\"BitMask\":[-1,-1,-1,-1,-1,-1]}},\"Week\":[" + ALL_DAY + "],"
					+ "\"Operation\":" + ALARM_OPERATION + "}");
		case "alarm.pir":
			return json("{\"Enable\":true,\"Src.pir\":{\"Sensitive\":2},\"Week\":[" + ALL_DAY + "]}");
		default:
			return new JSONObject();
		}
	}

	private static final String ALARM_OPERATION = "{\"RecCfg\":{\"Enable\":true,\"RecTime\":30,\"PreRecTime\":5,\"UploadCfg\":{\"P2P\":true,\"Local\":true}},"
			+ "\"SnapCfg\":{\"Enable\":true,\"PicNum\":1,\"Interval\":1,\"UploadCfg\":{\"P2P\":true,\"Local\":true}}}";

	/** Alarm types the camera has: motion always, human shape and PIR with those abilities. */
	boolean hasAlarm(String type) {
		return type.equals("md") || (type.equals("hmshp") && has("hmshp")) || (type.equals("pir") && has("liteos"));
	}

	void factoryReset() {
		configs.clear();
		password = defaultPassword;
		indicator = 1;
		autoUpgrade = flipH = flipV = false;
		clockOffset = 0;
		timeZone = defaultZone();
	}

	/** Wi-Fi settings sent to the camera in hotspot mode: it joins that network. */
	void joinWifi(String ssid, String pwd) throws JSONException {
		network = "WiFi";
		set("1050", new JSONObject().put("SSID", ssid).put("Password", pwd).put("WirelessEnable", true));
	}

	// ---------------- device info and state reports ----------------

	/** The login reply: {"dev_info":{...}} */
	JSONObject loginInfo() throws JSONException {
		JSONArray resl = new JSONArray();
		JSONArray enc = get("1056").getJSONArray("VideoEncode");
		for (int i = 0; i < enc.length(); i++) {
			resl.put(new JSONObject().put("width", enc.getJSONObject(i).optInt("Witdh")).put("height", enc.getJSONObject(i).optInt("Height")));
		}
		JSONArray hotKeys = new JSONArray();
		if (indicatorKey) {
			hotKeys.put(new JSONObject().put("Name", "Indicator").put("Max", 1).put("Min", 0).put("Val", indicator));
		}
		JSONObject info = new JSONObject().put("pid", model).put("app_ver", appVer).put("sys_ver", sysVer).put("devType", devType)
				.put("WorkArea", get("1094").getJSONObject("Dev.Info").optString("WorkArea"))
				.put("ability", new JSONArray(ability))
				.put("video_input", new JSONArray().put(new JSONObject().put("Resl", resl)))
				.put("audio_input", new JSONArray().put(new JSONObject().put("SampleRate", sampleRate())))
				.put("HotKey", hotKeys);
		return new JSONObject().put("dev_info", info);
	}

	/** Component state reports (message 1548), one per component. */
	List<String> reports() throws JSONException {
		List<String> l = new ArrayList<>();
		if (indicatorKey) {
			l.add(indicatorReport());
		}
		if (battery) {
			JSONObject b = new JSONObject().put("remain", BATTERY_REMAIN).put("capacity", BATTERY_CAPACITY)
					.put("level", (BATTERY_REMAIN * 5 + BATTERY_CAPACITY - 1) / BATTERY_CAPACITY).put("charging", 0);
			l.add(new JSONObject().put("Battery", new JSONArray().put(b)).toString());
		}
		if ("WiFi".equals(network)) {
			String ssid = get("1050").optString("SSID");
			l.add(new JSONObject().put("WiFi", new JSONArray().put(new JSONObject().put("signal", rssi(ssid)).put("SSID", ssid))).toString());
		} else if ("Mobile".equals(network)) {
			l.add(new JSONObject().put("MobileNet", new JSONArray().put(new JSONObject().put("signal", get("1046").optInt("RSSI")))).toString());
		}
		return l;
	}

	String indicatorReport() {
		return "{\"Indicator\":[{\"Val\":" + indicator + "}]}";
	}

	/** Wi-Fi scan: the networks around, the one the camera is set to marked as saved (Flag 1 DHCP, 2 static). */
	JSONObject scan() throws JSONException {
		JSONObject wifi = get("1050");
		String cur = wifi.optString("SSID");
		JSONArray items = new JSONArray();
		boolean seen = false;
		for (Object[] n : AIR) {
			items.put(apItem((String) n[0], (String) n[1], (Integer) n[2], wifi));
			seen |= n[0].equals(cur);
		}
		if (!seen && cur.length() > 0) {
			items.put(apItem(cur, wifi.optString("EncType"), rssi(cur), wifi));
		}
		return new JSONObject().put("ApItem", items);
	}

	private static JSONObject apItem(String ssid, String enc, int rssi, JSONObject wifi) throws JSONException {
		boolean saved = ssid.equals(wifi.optString("SSID"));
		JSONObject o = new JSONObject().put("SSID", ssid).put("EncType", enc).put("RSSI", rssi)
				.put("Flag", saved ? (wifi.optBoolean("DhcpEnble", true) ? 1 : 2) : 0);
		for (String k : new String[] {"IP", "Netmask", "Getway", "DNS1", "DNS2"}) {
			o.put(k, saved ? wifi.optString(k) : "");
		}
		return o;
	}

	private static int rssi(String ssid) {
		for (Object[] n : AIR) {
			if (n[0].equals(ssid)) {
				return (Integer) n[2];
			}
		}
		return 70;
	}

	// ---------------- clock ----------------

	/** The device's wall clock, "yyyy-MM-dd HH:mm:ss" */
	String clockText() {
		return utcFormat().format(new Date(System.currentTimeMillis() + clockOffset + timeZone * 60000L));
	}

	JSONObject time() throws JSONException {
		return new JSONObject().put("Time", clockText()).put("TimeZone", timeZone);
	}

	boolean setTime(JSONObject req) {
		try {
			Date wall = utcFormat().parse(req.optString("Time", clockText()));
			timeZone = req.optInt("TimeZone", timeZone);
			clockOffset = wall.getTime() - timeZone * 60000L - System.currentTimeMillis();
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	// ---------------- SD card ----------------

	JSONObject diskInfo() throws JSONException {
		return cardTotal > 0
				? new JSONObject().put("Total", cardTotal).put("Free", cardTotal - usedMB()).put("Path", RECORD_ROOT).put("Status", 2)
				: new JSONObject().put("Total", 0).put("Free", 0).put("Path", "").put("Status", 0);
	}

	int usedMB() {
		long used = 0;
		for (RecFile f : files) {
			used += f.size;
		}
		return (int) ((used + (1 << 20) - 1) >> 20);
	}

	List<RecFile> files(String date) {
		List<RecFile> l = new ArrayList<>();
		for (RecFile f : files) {
			if (f.date.equals(date)) {
				l.add(f);
			}
		}
		return l;
	}

	RecFile file(String path) {
		for (RecFile f : files) {
			if (f.path().equals(path)) {
				return f;
			}
		}
		return null;
	}

	/** The recording playing at time t, or the next one after it */
	RecFile fileAt(long t) {
		for (RecFile f : files) {
			if (f.end > t) {
				return f;
			}
		}
		return null;
	}

	// ---------------- audio and pictures ----------------

	int sampleRate() {
		return get("1060").optJSONObject("AudioInCfg").optInt("SampleFreq", 8000);
	}

	boolean muted() {
		return get("1060").optJSONObject("AudioInCfg").optBoolean("Mute");
	}

	int frameRate(int stream) {
		return stream(stream).optInt("FrameRate", 15);
	}

	/** Pictures are a quarter of the stream's resolution, to keep the host light. */
	int[] frameSize(int stream) {
		JSONObject s = stream(stream);
		return new int[] {Math.max(16, s.optInt("Witdh", 640) / 4), Math.max(16, s.optInt("Height", 360) / 4)};
	}

	private JSONObject stream(int stream) {
		JSONArray enc = get("1056").optJSONArray("VideoEncode");
		JSONObject s = enc == null ? null : enc.optJSONObject(stream);
		return s != null ? s : new JSONObject();
	}

	/**
	 * A JPEG picture of the scene: the camera's colour with a mark in its top left corner (moved by
	 * flip and mirror), and the OSD elements that carry text: the time given and the strings.
	 */
	byte[] picture(int stream, String time) {
		int[] wh = frameSize(stream);
		int w = wh[0], h = wh[1];
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		bmp.eraseColor(0xFF000000 | (did.hashCode() & 0x7F7F7F));
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		c.save();
		c.scale(flipH ? -1 : 1, flipV ? -1 : 1, w / 2f, h / 2f);
		c.drawRect(w / 16f, h / 4f, w / 16f + h / 8f, h / 4f + h / 8f, p);
		c.restore();
		JSONObject osd = get("1505");
		JSONArray els = osd.optJSONArray("OsdCfg");
		p.setTextSize(Math.max(8, h / 10f));
		for (int i = 0; osd.optBoolean("Enable") && els != null && i < els.length(); i++) {
			JSONObject e = els.optJSONObject(i);
			int type = e == null ? -1 : e.optInt("Type");
			String text = type == 0 ? time : (type == 3 || type == 7) ? e.optString("Str") : null;
			if (text != null && text.length() > 0 && e.optBoolean("Enable", true)) {
				// OSD positions are on a 704x576 picture
				c.drawText(text, e.optInt("X") * w / 704f, e.optInt("Y") * h / 576f + p.getTextSize(), p);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		bmp.recycle();
		return out.toByteArray();
	}

	/** 16-bit mono PCM: a quiet 440 Hz tone from sample `from` on, silence when the input is muted */
	byte[] pcm(long from, int samples) {
		int rate = sampleRate();
		boolean mute = muted();
		byte[] b = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			int v = mute ? 0 : (int) (1500 * Math.sin(2 * Math.PI * 440 * (from + i) / rate));
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		return b;
	}

	// ---------------- helpers ----------------

	static JSONObject json(String s) {
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	static JSONObject copy(JSONObject o) {
		return json(o.toString());
	}

	/** yyyyMMdd and HHmmss on the phone's clock, as epoch ms */
	static long epoch(String date, String hms) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(date + hms).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(date + hms, e);
		}
	}

	/** epoch ms as "yyyy-MM-dd HH:mm:ss" on the phone's clock */
	static String localText(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(t));
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	private static int defaultZone() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}
}
