package stubs.host;

import android.content.Context;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of the phone that the app reads from the system: its Wi-Fi, its ringer and its media player. */
public final class Phone {

	/** The home network the phone is on, and the hotspot of the camera in hotspot mode. */
	public static final String HOME_WIFI = "HomeNet", CAMERA_HOTSPOT = "IPC-HOTSPOT";

	private Phone() {
	}

	/** The phone as a user has it: on the home Wi-Fi, the ringer up, and every sound the app plays playable. */
	public static void setUp() throws UnknownHostException {
		joinWifi(HOME_WIFI);
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * Moves the phone onto a Wi-Fi network, seen on 2.4 GHz: the phone's address there (a camera's
	 * hotspot gives 192.168.10.x, which the app checks for) and a DHCP lease whose broadcast address
	 * stays on this machine, where the camera stand-in listens.
	 */
	public static void joinWifi(String ssid) throws UnknownHostException {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName(CAMERA_HOTSPOT.equals(ssid) ? "192.168.10.100" : "192.168.1.50"));
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
		DhcpInfo lease = new DhcpInfo();
		lease.ipAddress = ByteBuffer.wrap(InetAddress.getByName("localhost").getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
		lease.netmask = ByteBuffer.wrap(InetAddress.getByName("255.0.0.0").getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
		shadowOf(wifi).setDhcpInfo(lease);
	}
}
