package object.p2pipcam.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Small helpers for screen sizes and the phone's Wi-Fi.
 */
public class MyUtil {

    /** dp to whole pixels for this screen, rounded. */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * The SSID of the Wi-Fi the phone is on, without the quotes Android puts around it, or null
     * when there is none or it may not be read (location permission missing, Wi-Fi off).
     */
    public static String getWiFiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid == null) {
            return null;
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // Android reports this placeholder when it hides the name.
        if (ssid.length() == 0 || ssid.equals("<unknown ssid>")) {
            return null;
        }
        return ssid;
    }
}
