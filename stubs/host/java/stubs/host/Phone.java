package stubs.host;

import android.content.Context;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.core.content.FileProvider;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.DemoApplication;
import com.soldavio.lianya.Fragment.LuDeviceListFragment;
import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.TabbarMainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.p2pipcam.dialog.LuDialog;
import stubs.camera.ShadowNativeCaller;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of the phone that the app reads from the system: its Wi-Fi, its ringer and its media player; and the end of the app's process. */
public final class Phone {

	/** The home network the phone is on, on 2.4 and on 5 GHz, and the hotspot of the camera in hotspot mode. */
	public static final String HOME_WIFI = "HomeNet", HOME_WIFI_5G = "HomeNet-5G", CAMERA_HOTSPOT = "IPC-HOTSPOT";
	/** The home network's password, on both bands; the hotspot is open. */
	public static final String HOME_WIFI_PASSWORD = "home-secret";
	/** The networks around the phone: name, password, frequency in MHz. */
	private static final Object[][] AROUND = {{HOME_WIFI, HOME_WIFI_PASSWORD, 2437}, {HOME_WIFI_5G, HOME_WIFI_PASSWORD, 5180}, {CAMERA_HOTSPOT, "", 2412}};

	private Phone() {
	}

	/** The phone as a user has it: on the home Wi-Fi, the ringer up, and every sound the app plays playable. */
	public static void setUp() throws UnknownHostException {
		joinWifi(HOME_WIFI);
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * The app's process ends (the user closes it, or the app ends itself): what the end of a process
	 * clears goes, the app's singletons, screens, device states and loading dialog window, its camera
	 * sessions, and FileProvider's folders of the app; stored data stays.
	 */
	public static void endApp() {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowNativeCaller.endApp();
		LuDialog.getInstance().close();
		DemoApplication.g_enableNotification = true;
		LuLoginActivity.mSelf = null;
		TabbarMainActivity.mSelf = null;
		TabbarMainActivity.g_didInitMainActivity = false;
		LuDeviceListFragment.mSelf = null;
		LuDeviceStateCenter.getInstance().resetState();
		BridgeService.mSelf = new BridgeService();
	}

	/** Whether a camera, which has 2.4 GHz only, joins the network around the phone with this name and password. */
	public static boolean cameraJoins(String ssid, String password) {
		for (Object[] network : AROUND) {
			if (network[0].equals(ssid) && network[1].equals(password) && (int) network[2] < 2500) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the phone onto a Wi-Fi network around it: the phone's address there (a camera's hotspot
	 * gives 192.168.10.x, which the app checks for), the networks it sees with their bands, and a
	 * DHCP lease whose broadcast address stays on this machine, where the camera stand-in listens.
	 */
	public static void joinWifi(String ssid) throws UnknownHostException {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName(CAMERA_HOTSPOT.equals(ssid) ? "192.168.10.100" : "192.168.1.50"));
		shadowOf(wifi).setConnectionInfo(info);
		List<ScanResult> seen = new ArrayList<>();
		for (Object[] network : AROUND) {
			seen.add(ShadowScanResult.newInstance((String) network[0], "02:00:00:00:00:0" + seen.size(), network[1].equals("") ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", -50, (int) network[2]));
		}
		shadowOf(wifi).setScanResults(seen);
		DhcpInfo lease = new DhcpInfo();
		lease.ipAddress = ByteBuffer.wrap(InetAddress.getByName("localhost").getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
		lease.netmask = ByteBuffer.wrap(InetAddress.getByName("255.0.0.0").getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
		shadowOf(wifi).setDhcpInfo(lease);
	}
}
