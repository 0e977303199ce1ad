// Stand-in for the camera device and its P2P SDK (not the real one): a Robolectric shadow of NativeCaller that plays a few cameras.
package stubs.camera;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.soldavio.lianya.DataCenter.BridgeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calvaza.nativecaller.NativeCaller;

import object.p2pipcam.utils.LuUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import stubs.host.Phone;

/**
 * Plays the cameras of Camera.played(). Like the SDK, it answers on its own callback thread through
 * BridgeService's callbacks, never inside the call that asked: one worker thread, so answers keep
 * their order. Status codes are those LuDeviceStateCenter shows. Natives the app does not call are
 * left to Robolectric (they return 0 or null).
 */
@Implements(value = NativeCaller.class, isInAndroidSdk = false)
public class ShadowNativeCaller {
	private static final String TAG = "ShadowNativeCaller";

	/** The cameras played; passwords admin, admin, 888888, admin. NEW_CAM starts in hotspot mode. */
	public static final String HOME_CAM = "IPCKF101HOMECAMA";
	public static final String DOORBELL = "IPCKF102DOORBELL";
	public static final String LITE_CAM = "IPCKF103GARDEN4G";
	public static final String NEW_CAM = "IPCKF104NEWCAMAP";

	static final int CONNECTING = 0, OFFLINE = 1, ONLINE = 2, NO_SESSION = 6, WRONG_PWD = 9;
	/** Frame type of a JPEG picture in VideoData: the display's type 0 */
	static final int LIVE_JPEG = 0;
	/** Format code of a JPEG picture in playback and snapshots: the app shows 11..18 as JPEG (35/36 are H.264/H.265) */
	static final int FMT_JPEG = 11;

	private static final long ANSWER_MS = 30, LOGIN_MS = 150, REBOOT_MS = 1500, STEP_MS = 100;
	private static final int MAX_FPS = 5, AUDIO_MS = 100, PLAYBACK_MS = 200;
	/** Port a camera in hotspot mode listens on for the Wi-Fi settings (AddDeviceBindingActivity) */
	private static final int HOTSPOT_PORT = 8600;
	/** Stored settings: set type -> get type */
	private static final int[][] PAIRS = {{1028, 1026}, {1040, 1042}, {1044, 1046}, {1048, 1050}, {1054, 1056}, {1058, 1060},
			{1070, 1072}, {1406, 1408}, {1412, 1410}, {1494, 1496}, {1503, 1505}};

	private static final Object LOCK = new Object();
	private static Map<String, Camera> cameras = Camera.played();
	private static final Map<String, Session> sessions = new HashMap<>();
	private static final Map<String, OutputStream> recorders = new HashMap<>();
	private static final Map<Integer, OutputStream> media = new HashMap<>();
	/** Cameras the app set to hardware decoding (SetSoftDecode 0): their playback comes as coded frames */
	private static final java.util.Set<String> hardDecode = new java.util.HashSet<>();
	private static final List<Transfer> transfers = new ArrayList<>();
	private static ScheduledExecutorService worker;
	private static DatagramSocket hotspot;
	private static Context context;
	private static int searchGen, seq;

	/** One session per camera id, with the streams it carries. */
	private static final class Session {
		String pwd;
		int state = CONNECTING, stream, frameNo;
		long audioSample;
		boolean talking;
		ScheduledFuture<?> video, audio;
		Playback playback;

		Session(String pwd) {
			this.pwd = pwd;
		}
	}

	/** Playback of recordings between from and to (epoch ms); a file playback counts time from its start. */
	private static final class Playback {
		final long from, to;
		final String path;
		long pos;
		int rate = 1;
		boolean paused;
		ScheduledFuture<?> task;

		Playback(long from, long to, String path) {
			this.from = from;
			this.to = to;
			this.path = path;
			pos = from;
		}
	}

	private static final class Transfer {
		final int id;
		final String did, devPath, local;
		final byte[] head;
		final long size;
		OutputStream out;
		long done;

		Transfer(int id, String did, String devPath, String local, byte[] head, long size) {
			this.id = id;
			this.did = did;
			this.devPath = devPath;
			this.local = local;
			this.head = head;
			this.size = size;
		}
	}

	// ================= test controls =================

	/** Presses the doorbell's button: message 1502 over its session. False without an online session. */
	public static boolean pressDoorbell(String did) {
		synchronized (LOCK) {
			Camera cam = cameras.get(did);
			if (cam == null || cam.devType != 1 || online(did) == null) {
				return false;
			}
			reply(did, 1502, "{\"DoorbellKey\":{\"Time\":" + System.currentTimeMillis() / 1000 + "}}");
			return true;
		}
	}

	public static String password(String did) {
		synchronized (LOCK) {
			return cameras.get(did).password;
		}
	}

	public static String appVersion(String did) {
		synchronized (LOCK) {
			return cameras.get(did).appVer;
		}
	}

	/** Bytes of talk audio the camera received */
	public static long talkBytes(String did) {
		synchronized (LOCK) {
			return cameras.get(did).talkBytes;
		}
	}

	/** Where the camera's playback is (epoch ms of the recording being sent), or -1 while it plays none */
	public static long playbackTime(String did) {
		synchronized (LOCK) {
			Session s = sessions.get(did);
			return s == null || s.playback == null ? -1 : s.playback.pos;
		}
	}

	/** What the camera answers to the get command getType (for example 1050 for Wi-Fi) */
	public static String config(String did, int getType) {
		synchronized (LOCK) {
			return cameras.get(did).get(String.valueOf(getType)).toString();
		}
	}

	/** Back to the cameras as they come from the shop and their cards as in stubs/data/sdcard. */
	@Resetter
	public static void reset() {
		DatagramSocket h;
		synchronized (LOCK) {
			h = hotspot;
			hotspot = null;
			cameras = Camera.played();
		}
		endApp();
		if (h != null) {
			h.close();
		}
	}

	/** The app's process ends: its sessions, recordings, transfers and unsent answers go; the cameras stay as they are. */
	public static void endApp() {
		ScheduledExecutorService w;
		synchronized (LOCK) {
			w = worker;
			worker = null;
			context = null;
			searchGen++;
			sessions.clear();
			for (OutputStream o : recorders.values()) {
				close(o);
			}
			for (OutputStream o : media.values()) {
				close(o);
			}
			for (Transfer t : transfers) {
				close(t.out);
			}
			recorders.clear();
			media.clear();
			hardDecode.clear();
			transfers.clear();
		}
		if (w != null) {
			w.shutdownNow();
		}
	}

	// ================= SDK =================

	/** Skips System.loadLibrary: there are no native libraries here. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void IPCNetInitializeArea(String szServer, String szLicense) {
	}

	@Implementation
	protected static int P2PSetCallbackContext(Context ctx) {
		synchronized (LOCK) {
			context = ctx;
		}
		startHotspot();
		return 0;
	}

	@Implementation
	protected static int IPCNetStartIPCNetSession(final String did, String pwd) {
		synchronized (LOCK) {
			Session s = sessions.get(did);
			if (s != null && (s.state == CONNECTING || s.state == ONLINE)) {
				s.pwd = pwd; // already open: the password is kept for its next login
				if (s.state == ONLINE) { // logged in already: the start is answered with a login again
					final Session fs = s;
					post(LOGIN_MS, () -> login(did, fs));
				}
				return 0;
			}
			Camera cam = cameras.get(did);
			s = new Session(pwd);
			sessions.put(did, s);
			if (cam == null || cam.network == null) { // unknown, or not on any network yet
				s.state = OFFLINE;
				return -1;
			}
			final Session fs = s;
			post(LOGIN_MS, () -> login(did, fs));
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStopIPCNetSession(String did) {
		synchronized (LOCK) {
			Session s = sessions.remove(did);
			if (s != null) {
				stopStreams(s);
			}
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetGetIPCNetSessionStatus(String did) {
		synchronized (LOCK) {
			Session s = sessions.get(did);
			return s == null ? NO_SESSION : s.state;
		}
	}

	@Implementation
	protected static int IPCNetSendJsonCmd(final String did, final int type, final String json) {
		synchronized (LOCK) {
			if (online(did) == null) {
				return -1;
			}
			post(ANSWER_MS, () -> command(did, type, json));
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStartSearchDevice() {
		String phoneIp = context == null ? "" : LuUtil.getLocalIPAddress(context);
		// on a camera's hotspot the phone only sees that camera, at 192.168.10.1
		boolean onHotspot = phoneIp != null && phoneIp.startsWith("192.168.10.");
		synchronized (LOCK) {
			final int gen = ++searchGen;
			int index = 0;
			for (final Camera cam : cameras.values()) {
				final String ip = onHotspot ? (cam.network == null ? "192.168.10.1" : null) : ("WiFi".equals(cam.network) ? cam.ip : null);
				if (ip == null) {
					continue;
				}
				final int i = index++;
				post(STEP_MS * (i + 1), () -> {
					BridgeService b = bridge();
					if (b != null && gen == searchGen) {
						// BridgeService names these MAC and name, but both screens that read them
						// take them as name and model, so that is what goes there.
						b.SearchResult(cam.devType, cam.name, cam.model, cam.did, ip, 80, i);
					}
				});
			}
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStopSearchDevice() {
		synchronized (LOCK) {
			searchGen++;
			return 0;
		}
	}

	// ---------------- live video, audio, talk ----------------

	/** iFmt is the stream: 0 main, 1 sub */
	@Implementation
	protected static int IPCNetStartVideo(final String did, int iChln, int iFmt) {
		synchronized (LOCK) {
			final Session s = online(did);
			if (s == null) {
				return -1;
			}
			cancel(s.video);
			s.stream = iFmt;
			final int fps = Math.max(1, Math.min(MAX_FPS, cameras.get(did).frameRate(iFmt)));
			s.video = repeat(1000 / fps, () -> videoFrame(did, s, fps));
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetChangeVideoStream(String did, int iChln, int iFmt) {
		synchronized (LOCK) {
			Session s = online(did);
			if (s == null) {
				return -1;
			}
			s.stream = iFmt;
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStopVideo(String did, int iChln) {
		synchronized (LOCK) {
			Session s = sessions.get(did);
			if (s != null) {
				cancel(s.video);
				s.video = null;
			}
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStartAudio(final String did, int iChln) {
		synchronized (LOCK) {
			final Session s = online(did);
			if (s == null) {
				return -1;
			}
			cancel(s.audio);
			s.audio = repeat(AUDIO_MS, () -> audioFrame(did, s));
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStopAudio(String did, int iChln) {
		synchronized (LOCK) {
			Session s = sessions.get(did);
			if (s != null) {
				cancel(s.audio);
				s.audio = null;
			}
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStartTalk(String did, int iChln) {
		synchronized (LOCK) {
			Session s = online(did);
			if (s == null) {
				return -1;
			}
			s.talking = true;
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetPutTalkData(String did, byte[] bytData, int iLen) {
		synchronized (LOCK) {
			Session s = online(did);
			if (s == null || !s.talking) {
				return -1;
			}
			cameras.get(did).talkBytes += iLen;
			return iLen;
		}
	}

	@Implementation
	protected static int IPCNetStopTalk(String did) {
		synchronized (LOCK) {
			Session s = sessions.get(did);
			if (s != null) {
				s.talking = false;
			}
			return 0;
		}
	}

	// ---------------- SD card: playback and download ----------------

	/** Called as (did, 0, yyyyMMdd, HHmmss): plays that day's recordings from that time on. */
	@Implementation
	protected static int IPCNetStartPlaybackAtTime(String did, int iDeviceTimeFrom, int iDeviceTimeTo, int iStreamId) {
		synchronized (LOCK) {
			Session s = online(did);
			if (s == null) {
				return -1;
			}
			String date = String.valueOf(iDeviceTimeTo);
			try {
				Playback p = new Playback(Camera.epoch(date, "000000"), Camera.epoch(date, "235959"), null);
				p.pos = Camera.epoch(date, String.format(Locale.ENGLISH, "%06d", iStreamId));
				return startPlayback(did, s, p) ? 0 : -1;
			} catch (IllegalArgumentException e) {
				return -1;
			}
		}
	}

	/** Plays one recording file, given by its path on the card */
	@Implementation
	protected static int IPCNetStartPlayback(String did, String szPlayParam) {
		synchronized (LOCK) {
			Session s = online(did);
			return s != null && playFile(did, s, szPlayParam) ? 0 : -1;
		}
	}

	@Implementation
	protected static int IPCNetStopPlayback(String did) {
		synchronized (LOCK) {
			Session s = sessions.get(did);
			if (s != null) {
				stopPlayback(s);
			}
			return 0;
		}
	}

	/**
	 * Copies a file from the card to the phone, reporting progress through
	 * TransferFileProgressCallback(did, 0 download, id, local path, percent, bytes). A path ending
	 * in ".*" takes the picture the camera has (jpg); a local path ending in "*" gets that extension.
	 * Recordings come as a picture of their start padded to their size.
	 */
	@Implementation
	protected static int IPCNetGetFileFromDevice(String did, String devPath, String localPath) {
		synchronized (LOCK) {
			if (online(did) == null) {
				return -1;
			}
			Camera cam = cameras.get(did);
			boolean any = devPath.endsWith(".*");
			String path = any ? devPath.substring(0, devPath.length() - 1) + "jpg" : devPath;
			String local = any && localPath.endsWith("*") ? localPath.substring(0, localPath.length() - 1) + "jpg" : localPath;
			Camera.RecFile f = cam.file(path);
			byte[] head;
			long size;
			if (f != null) {
				head = cam.picture(0, Camera.localText(f.start));
				size = Math.max(f.size, head.length);
			} else if (cam.cardTotal > 0 && path.startsWith(Camera.ALARM_ROOT) && path.endsWith(".jpg")) {
				// the snapshot the camera took at the alarm: .../yyyyMMdd/HH/mm/ss_n.md.jpg
				Matcher m = Pattern.compile("(\\d{8})/(\\d\\d)/(\\d\\d)/(\\d\\d)").matcher(path);
				head = cam.picture(0, m.find() ? Camera.localText(Camera.epoch(m.group(1), m.group(2) + m.group(3) + m.group(4))) : cam.clockText());
				size = head.length;
			} else {
				return -1;
			}
			final Transfer t = new Transfer(++seq, did, devPath, local, head, size);
			transfers.add(t);
			for (int k = 1; k <= 10; k++) {
				final int percent = k * 10;
				post(STEP_MS * k, () -> transferStep(t, percent));
			}
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStopGetFileFromDevice(String did, String devPath, String localPath) {
		synchronized (LOCK) {
			for (Transfer t : new ArrayList<>(transfers)) {
				if (t.did.equals(did) && t.devPath.equals(devPath)) {
					transfers.remove(t);
					close(t.out);
					new File(t.local).delete();
				}
			}
			return 0;
		}
	}

	// ---------------- local recording: the frames received, written one after the other ----------------

	/** Records the pictures that arrive for this camera (live or playback) into sUrl. */
	@Implementation
	protected static int StartLocalMediaRecorder(String sDevIP, int isourceType, String sUrl, int nWidth, int nHeight) {
		synchronized (LOCK) {
			close(recorders.remove(sDevIP));
			OutputStream o = open(sUrl);
			if (o == null) {
				return -1;
			}
			recorders.put(sDevIP, o);
			return 0;
		}
	}

	/** The app passes the camera id as sUrl, as it does to StartLocalMediaRecorder */
	@Implementation
	protected static int StopLocalMediaRecorder(String sUrl, int isourceType) {
		synchronized (LOCK) {
			close(recorders.remove(sUrl));
			return 0;
		}
	}

	@Implementation
	protected static int IPCNetStartRecordLocalVideo(String szOutPath, int iVideoFmt, int iVideoWidth, int iVideoHeight,
			int iFPS, int iVideoBps, int iCacheSize) {
		synchronized (LOCK) {
			OutputStream o = open(szOutPath);
			if (o == null) {
				return -1;
			}
			media.put(++seq, o);
			return seq;
		}
	}

	@Implementation
	protected static int IPCNetPutLocalRecordVideoFrame(int iMediaId, int iVideoFmt, byte[] bytData, int iLen, long lTime) {
		synchronized (LOCK) {
			return write(media.get(iMediaId), bytData, iLen) ? 0 : -1;
		}
	}

	/** Audio is taken and left out of the file */
	@Implementation
	protected static int IPCNetPutLocalRecordAudioFrame(int iMediaId, int iAudioFmt, byte[] bytData, int iLen, long lTime) {
		synchronized (LOCK) {
			return media.containsKey(iMediaId) ? 0 : -1;
		}
	}

	@Implementation
	protected static int IPCNetFinishLocalRecord(int iMediaId) {
		synchronized (LOCK) {
			close(media.remove(iMediaId));
			return 0;
		}
	}

	// ---------------- decoders: only JPEG pictures are sent here, there is nothing to decode ----------------

	@Implementation
	protected static int DecodeH264Frame(byte[] bytSrc, int iSrcLen, byte[] bytDest, int iDestLen, int[] iWH) {
		return -1;
	}

	@Implementation
	protected static int DecodeH265Frame(byte[] bytSrc, int iSrcLen, byte[] bytDest, int iDestLen, int[] iWH) {
		return -1;
	}

	@Implementation
	protected static int ReinitH26xDecoder() {
		return 0;
	}

	@Implementation
	protected static int YUV4202RGB565(byte[] yuvbuf, byte[] out_rgbbuf, int width, int height) {
		return -1;
	}

	/** 0 asks for hardware decoding: playback frames then come through the coded-frame callback, as the SDK gives them to a decoder */
	@Implementation
	protected static int SetSoftDecode(String devId, int gDecodeStatus) {
		synchronized (LOCK) {
			if (gDecodeStatus == 0) {
				hardDecode.add(devId);
			} else {
				hardDecode.remove(devId);
			}
			return 0;
		}
	}

	// ================= the cameras' side =================

	private static void login(String did, Session s) {
		String result;
		synchronized (LOCK) {
			if (sessions.get(did) != s || (s.state != CONNECTING && s.state != ONLINE)) {
				return;
			}
			Camera cam = cameras.get(did);
			try {
				result = cam.password.equals(s.pwd) ? cam.loginInfo().toString() : "{\"ret\":-1}";
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			// any ret refuses the login; the app shows it as a wrong password
			s.state = cam.password.equals(s.pwd) ? ONLINE : WRONG_PWD;
		}
		deliver(did, 4003, "{\"Login.info\":{\"Tick\":" + SystemClock.uptimeMillis() + "}}");
		deliver(did, 4003, result);
	}

	/** Runs a JSON command on the worker; answers are posted, the reply type being the request's plus one. */
	private static void command(final String did, int type, String body) {
		synchronized (LOCK) {
			Session s = online(did);
			if (s == null) {
				return;
			}
			Camera cam = cameras.get(did);
			try {
				JSONObject req = body == null || body.equals("null") || body.length() == 0 ? new JSONObject() : new JSONObject(body);
				handle(did, cam, s, type, req);
			} catch (JSONException e) {
				Log.w(TAG, did + " bad command " + type + ": " + body);
				ret(did, type, -1);
			}
		}
	}

	private static void handle(final String did, final Camera cam, Session s, int type, JSONObject req) throws JSONException {
		for (int[] pair : PAIRS) {
			if (type == pair[0]) {
				cam.set(String.valueOf(pair[1]), req);
				ret(did, type, 0);
				if (type == 1048 || type == 1040) {
					reboot(did); // on new network settings the camera reconnects
				}
				return;
			}
			if (type == pair[1]) {
				reply(did, type + 1, cam.get(String.valueOf(type)).toString());
				return;
			}
		}
		switch (type) {
		case 1022: // user: {"Op":"Change","Passwd":..}
			boolean change = "Change".equals(req.optString("Op")) && req.optString("Passwd").length() > 0;
			if (change) {
				cam.password = req.optString("Passwd");
			}
			ret(did, type, change ? 0 : -1);
			break;
		case 1030: // time
			ret(did, type, cam.setTime(req) ? 0 : -1);
			break;
		case 1032:
			reply(did, type + 1, cam.time().toString());
			break;
		case 1052: // Wi-Fi scan
			reply(did, type + 1, cam.scan().toString());
			break;
		case 1066: { // alarm set: the source key tells the type
			String t = req.has("Src.md") ? "md" : req.has("Src.hmshp") ? "hmshp" : req.has("Src.pir") ? "pir" : "";
			if (cam.hasAlarm(t)) {
				cam.set("alarm." + t, req);
			}
			ret(did, type, cam.hasAlarm(t) ? 0 : -1);
			break;
		}
		case 1068: { // alarm get: {"Type":"md"}
			String t = req.optString("Type");
			if (cam.hasAlarm(t)) {
				reply(did, type + 1, cam.get("alarm." + t).toString());
			} else {
				ret(did, type, -1);
			}
			break;
		}
		case 1074:
			recordInfo(did, cam, req);
			break;
		case 1076: { // {"lp":{"c":count,"s":start,"p":dir}}
			JSONObject lp = req.optJSONObject("lp");
			List<Camera.RecFile> day = cam.files(dateOf(lp == null ? "" : lp.optString("p")));
			JSONArray l = new JSONArray();
			int from = lp == null ? 0 : lp.optInt("s");
			for (int i = from; i < day.size() && i < from + (lp == null ? 15 : lp.optInt("c", 15)); i++) {
				l.put(new JSONObject().put("n", day.get(i).name).put("sl", day.get(i).size));
			}
			reply(did, type + 1, new JSONObject().put("dir", new JSONObject().put("l", l)).toString());
			break;
		}
		case 1078:
			fileOp(did, cam, s, req.optJSONObject("rfop"));
			break;
		case 1080: // upgrade: ret 0, then progress, then the new version and a restart
			final String app = req.optString("app_ver"), sys = req.optString("sys_ver");
			ret(did, type, 0);
			for (int p = 0; p <= 100; p += 10) {
				final int percent = p;
				post(STEP_MS * (p / 10 + 1), () -> {
					deliver(did, 1081, "{\"ret\":610,\"p\":" + percent + "}");
					if (percent == 100) {
						synchronized (LOCK) {
							cam.appVer = app.length() > 0 ? app : cam.appVer;
							cam.sysVer = sys.length() > 0 ? sys : cam.sysVer;
							reboot(did);
						}
					}
				});
			}
			break;
		case 1088: { // hot key: {"Name":"Indicator","Val":1}
			boolean ok = cam.indicatorKey && "Indicator".equals(req.optString("Name"));
			if (ok) {
				cam.indicator = req.optInt("Val");
				reply(did, type + 1, new JSONObject().put("ret", 0).put("Name", "Indicator").put("Val", cam.indicator).toString());
				reply(did, 1548, cam.indicatorReport());
			} else {
				ret(did, type, -1);
			}
			break;
		}
		case 1090: // reboot
			ret(did, type, 0);
			reboot(did);
			break;
		case 1092: // factory reset: settings and password as from the shop, then a restart
			cam.factoryReset();
			ret(did, type, 0);
			reboot(did);
			break;
		case 1094:
			reply(did, type + 1, cam.get("1094").toString());
			break;
		case 1096: { // {"Dev.Info":{"WorkArea":..}}
			JSONObject cfg = cam.get("1094");
			JSONObject info = req.optJSONObject("Dev.Info");
			for (Iterator<String> it = info == null ? null : info.keys(); it != null && it.hasNext(); ) {
				String k = it.next();
				cfg.getJSONObject("Dev.Info").put(k, info.get(k));
			}
			cam.configs.put("1094", cfg);
			ret(did, type, 0);
			break;
		}
		case 1098:
			reply(did, type + 1, "{\"AutoUpgrade\":{\"AutoUpgrade\":" + cam.autoUpgrade + "}}");
			break;
		case 1100:
			cam.autoUpgrade = req.optBoolean("AutoUpgrade");
			ret(did, type, 0);
			break;
		case 1404: // PTZ cruise
			ret(did, type, 0);
			break;
		case 1474: { // snapshot: the picture comes through CallBack_Snapshot
			final byte[] jpg = cam.picture(0, cam.clockText());
			post(0, () -> {
				BridgeService b = bridge();
				if (b != null) {
					b.CallBack_Snapshot(did, FMT_JPEG, jpg, jpg.length, System.currentTimeMillis() / 1000);
				}
			});
			break;
		}
		case 1498: // flip: each true toggles the current state
			cam.flipH ^= req.optBoolean("HFlip");
			cam.flipV ^= req.optBoolean("VFlip");
			ret(did, type, 0);
			break;
		case 1507: // format the card
			if (cam.cardTotal > 0) {
				stopPlayback(s);
				cam.files.clear();
			}
			ret(did, type, cam.cardTotal > 0 ? 0 : -1);
			break;
		case 1533:
			reply(did, type + 1, new JSONObject().put("CurNetwork", cam.network).toString());
			break;
		case 1547: // {"op":"list_all"}: one state report per component
			for (String r : cam.reports()) {
				reply(did, 1548, r);
			}
			break;
		case 1549: // cloud storage settings
			cam.configs.put("1549", req);
			ret(did, type, 0);
			break;
		default:
			ret(did, type, -1);
			break;
		}
	}

	/** 1074: {"RecInfo":{"path":0,"date":yyyyMMdd}} gives the periods in pages of 20; {"li":{"p":dir}} the directory's totals */
	private static void recordInfo(String did, Camera cam, JSONObject req) throws JSONException {
		JSONObject ri = req.optJSONObject("RecInfo");
		if (ri != null) {
			String date = String.valueOf(ri.optInt("date"));
			List<Camera.RecFile> day = cam.files(date);
			int i = 0;
			do {
				JSONArray period = new JSONArray();
				for (int k = 0; k < 20 && i < day.size(); k++, i++) {
					Camera.RecFile f = day.get(i);
					period.put(new JSONObject().put("start", Integer.parseInt(f.name.substring(0, 6)))
							.put("end", Integer.parseInt(f.name.substring(7, 13))).put("type", f.type));
				}
				reply(did, 1075, new JSONObject().put("RecInfo", new JSONObject().put("date", date).put("period", period)).toString());
			} while (i < day.size());
			return;
		}
		JSONObject li = req.optJSONObject("li");
		int n = li == null ? 0 : cam.files(dateOf(li.optString("p"))).size();
		reply(did, 1075, new JSONObject().put("li", new JSONObject().put("t", cam.cardTotal).put("u", cam.usedMB()).put("n", n)).toString());
	}

	/** 1078: {"rfop":{"op":..,"p":path,...}}: 0 play, 6 stop, 8 seek (stm in µs), 2/4 faster forward/backward, 20 pause (para0 1) or go on, 14 delete */
	private static void fileOp(String did, Camera cam, Session s, JSONObject op) throws JSONException {
		int o = op == null ? -1 : op.optInt("op", -1);
		Playback p = s.playback;
		boolean ok = true;
		switch (o) {
		case 0:
			ok = playFile(did, s, op.optString("p"));
			break;
		case 6:
			stopPlayback(s);
			break;
		case 8:
			ok = p != null;
			if (ok) {
				p.pos = Math.min(p.to, p.from + op.optLong("stm") / 1000);
			}
			break;
		case 2:
		case 4:
			ok = p != null;
			if (ok) {
				int speed = op.optInt("speed");
				p.rate = speed <= 0 ? 1 : o == 2 ? speed : -speed;
				p.paused = false;
			}
			break;
		case 20:
			ok = p != null;
			if (ok) {
				p.paused = op.optInt("para0") == 1;
			}
			break;
		case 14:
			Camera.RecFile f = cam.file(op.optString("p"));
			ok = f != null && cam.files.remove(f);
			break;
		default:
			ok = false;
		}
		reply(did, 1079, new JSONObject().put("ret", ok ? 0 : -1).put("rfop", new JSONObject().put("op", o)).toString());
	}

	/** The camera restarts: streams end, and the session logs in again once it is back. */
	private static void reboot(final String did) {
		final Session s = sessions.get(did);
		if (s == null || s.state != ONLINE) {
			return;
		}
		stopStreams(s);
		s.state = CONNECTING;
		post(REBOOT_MS, () -> login(did, s));
	}

	private static void videoFrame(String did, Session s, int fps) {
		byte[] jpg;
		int[] wh;
		synchronized (LOCK) {
			if (sessions.get(did) != s || s.video == null) {
				return;
			}
			Camera cam = cameras.get(did);
			wh = cam.frameSize(s.stream);
			jpg = cam.picture(s.stream, cam.clockText());
			write(recorders.get(did), jpg, jpg.length);
			s.frameNo++;
		}
		BridgeService b = bridge();
		if (b != null) {
			long now = System.currentTimeMillis();
			b.VideoData(did, jpg, LIVE_JPEG, jpg.length, wh[0], wh[1], (int) (now / 1000), (short) (now % 1000), FMT_JPEG, s.frameNo, fps);
		}
	}

	private static void audioFrame(String did, Session s) {
		byte[] pcm;
		synchronized (LOCK) {
			if (sessions.get(did) != s || s.audio == null) {
				return;
			}
			Camera cam = cameras.get(did);
			int samples = cam.sampleRate() * AUDIO_MS / 1000;
			pcm = cam.pcm(s.audioSample, samples);
			s.audioSample += samples;
		}
		BridgeService b = bridge();
		if (b != null) {
			b.AudioData(pcm, pcm.length);
		}
	}

	private static boolean playFile(String did, Session s, String path) {
		Camera.RecFile f = cameras.get(did).file(path);
		if (f == null) {
			return false;
		}
		if (s.playback != null && path.equals(s.playback.path)) {
			return true; // already playing it
		}
		return startPlayback(did, s, new Playback(f.start, f.end, path));
	}

	private static boolean startPlayback(final String did, final Session s, final Playback p) {
		stopPlayback(s);
		if (cameras.get(did).fileAt(p.pos) == null) {
			return false;
		}
		s.playback = p;
		p.task = repeat(PLAYBACK_MS, () -> playbackFrame(did, s, p));
		return true;
	}

	private static void stopPlayback(Session s) {
		if (s.playback != null) {
			cancel(s.playback.task);
			s.playback = null;
		}
	}

	/** One step of a playback: the picture recorded at p.pos, with its sound; gaps are skipped. */
	private static void playbackFrame(String did, Session s, Playback p) {
		byte[] jpg, pcm;
		int[] wh;
		int sec;
		boolean coded;
		synchronized (LOCK) {
			if (s.playback != p || p.paused) {
				return;
			}
			Camera cam = cameras.get(did);
			Camera.RecFile f = cam.fileAt(p.pos);
			if (f == null || p.pos < p.from || Math.max(p.pos, f.start) >= p.to) {
				stopPlayback(s); // the end
				return;
			}
			p.pos = Math.max(p.pos, f.start);
			wh = cam.frameSize(0);
			jpg = cam.picture(0, Camera.localText(p.pos));
			int samples = cam.sampleRate() * PLAYBACK_MS / 1000;
			pcm = cam.pcm(p.pos * cam.sampleRate() / 1000, samples);
			write(recorders.get(did), jpg, jpg.length);
			// a file's player counts seconds into the file, the timeline takes clock seconds
			sec = (int) ((p.path != null ? p.pos - p.from : p.pos) / 1000);
			p.pos += PLAYBACK_MS * p.rate;
			coded = hardDecode.contains(did);
		}
		BridgeService b = bridge();
		if (b != null) {
			if (coded) {
				b.CallBack_PalybackH264Data(did, jpg, FMT_JPEG, jpg.length, sec, (short) 0, wh[0], wh[1]);
			} else {
				b.CallBack_PlaybackVideoData(did, jpg, FMT_JPEG, jpg.length, wh[0], wh[1], sec, 0);
			}
			b.CallBack_PlaybackAudioData(did, pcm, sec, pcm.length, 0);
		}
	}

	private static void transferStep(Transfer t, int percent) {
		synchronized (LOCK) {
			if (!transfers.contains(t)) {
				return;
			}
			try {
				if (t.out == null) {
					t.out = open(t.local);
					if (t.out == null) {
						throw new IOException("cannot open");
					}
					t.out.write(t.head);
					t.done = t.head.length;
				}
				long until = t.size * percent / 100;
				byte[] zeros = new byte[64 * 1024];
				while (t.done < until) {
					int n = (int) Math.min(zeros.length, until - t.done);
					t.out.write(zeros, 0, n);
					t.done += n;
				}
				if (percent == 100) {
					t.out.close();
					transfers.remove(t);
				}
			} catch (IOException e) {
				Log.e(TAG, "download to " + t.local + " failed: " + e);
				transfers.remove(t);
				close(t.out);
				return;
			}
		}
		BridgeService b = bridge();
		if (b != null) {
			b.TransferFileProgressCallback(t.did, 0, t.id, t.local, percent, (int) t.done);
		}
	}

	/**
	 * The camera in hotspot mode (AddDeviceBindingActivity): it takes the UDP packet "DH" 0x11 0x01,
	 * SSID at 4 and password at 68, joins that network and answers {"uuid":..,"pwd":..} after an
	 * 8-byte header, from the loopback address (the app ignores packets from its own addresses).
	 */
	private static void startHotspot() {
		final DatagramSocket sock;
		synchronized (LOCK) {
			if (hotspot != null) {
				return;
			}
			try {
				sock = new DatagramSocket(null);
				sock.setReuseAddress(true);
				sock.bind(new InetSocketAddress(HOTSPOT_PORT));
			} catch (IOException e) {
				Log.w(TAG, "no hotspot camera: " + e);
				return;
			}
			hotspot = sock;
		}
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1024];
			while (!sock.isClosed()) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				try {
					sock.receive(in);
					if (in.getLength() < 132 || buf[0] != 'D' || buf[1] != 'H' || buf[2] != 0x11) {
						continue;
					}
					byte[] json = null;
					synchronized (LOCK) {
						for (Camera cam : cameras.values()) {
							if (cam.network == null) {
								String ssid = text(buf, 4, 64), pwd = text(buf, 68, 64);
								// a network that is not around, or a wrong password, leaves the camera offline
								if (Phone.cameraJoins(ssid, pwd)) {
									cam.joinWifi(ssid, pwd);
								}
								json = new JSONObject().put("uuid", cam.did).put("pwd", cam.password).toString().getBytes(StandardCharsets.UTF_8);
								break;
							}
						}
					}
					if (json == null) {
						continue;
					}
					byte[] out = new byte[8 + json.length];
					out[0] = 'D';
					out[1] = 'H';
					out[2] = 0x11;
					out[3] = 0x08;
					for (int i = 0; i < 4; i++) {
						out[4 + i] = (byte) (json.length >> (8 * i));
					}
					System.arraycopy(json, 0, out, 8, json.length);
					sock.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), in.getPort()));
				} catch (IOException e) {
					if (!sock.isClosed()) {
						Log.w(TAG, "hotspot: " + e);
					}
				} catch (JSONException e) {
					Log.w(TAG, "hotspot: " + e);
				}
			}
		}, "camera-hotspot");
		t.setDaemon(true);
		t.start();
	}

	// ================= plumbing =================

	private static Session online(String did) {
		Session s = sessions.get(did);
		return s != null && s.state == ONLINE ? s : null;
	}

	private static void stopStreams(Session s) {
		cancel(s.video);
		cancel(s.audio);
		s.video = s.audio = null;
		s.talking = false;
		stopPlayback(s);
	}

	private static String dateOf(String dir) {
		// root/yyyyMM/dd
		String[] seg = dir.split("/");
		return seg.length < 2 ? "" : seg[seg.length - 2] + seg[seg.length - 1];
	}

	private static void ret(String did, int type, int ret) {
		reply(did, type + 1, "{\"ret\":" + ret + "}");
	}

	private static void reply(final String did, final int type, final String body) {
		post(0, () -> deliver(did, type, body));
	}

	private static void deliver(String did, int type, String body) {
		BridgeService b = bridge();
		if (b != null) {
			b.JavaCallBackProcessCommand(did, type, body);
		}
	}

	private static BridgeService bridge() {
		return BridgeService.mSelf;
	}

	private static ScheduledExecutorService worker() {
		synchronized (LOCK) {
			if (worker == null) {
				worker = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread t = new Thread(r, "p2p-callback");
					t.setDaemon(true);
					return t;
				});
			}
			return worker;
		}
	}

	private static Runnable guarded(final Runnable r) {
		return () -> {
			try {
				r.run();
			} catch (Throwable e) {
				Log.e(TAG, "callback failed", e);
			}
		};
	}

	private static void post(long delayMs, Runnable r) {
		worker().schedule(guarded(r), delayMs, TimeUnit.MILLISECONDS);
	}

	private static ScheduledFuture<?> repeat(long periodMs, Runnable r) {
		return worker().scheduleAtFixedRate(guarded(r), periodMs, periodMs, TimeUnit.MILLISECONDS);
	}

	private static void cancel(ScheduledFuture<?> f) {
		if (f != null) {
			f.cancel(false);
		}
	}

	private static OutputStream open(String path) {
		try {
			File f = new File(path);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			return new FileOutputStream(f);
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + path + ": " + e);
			return null;
		}
	}

	private static boolean write(OutputStream o, byte[] data, int len) {
		if (o == null || data == null) {
			return false;
		}
		try {
			o.write(data, 0, Math.min(len, data.length));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "write failed: " + e);
			return false;
		}
	}

	private static void close(OutputStream o) {
		if (o != null) {
			try {
				o.close();
			} catch (IOException e) {
				Log.w(TAG, "close: " + e);
			}
		}
	}

	private static String text(byte[] b, int from, int max) {
		int n = 0;
		while (n < max && b[from + n] != 0) {
			n++;
		}
		return new String(b, from, n, StandardCharsets.UTF_8);
	}
}
