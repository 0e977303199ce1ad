package object.p2pipcam.bean;

/**
 * One access point from the camera's Wi-Fi scan, as listed by the Wi-Fi settings screens.
 * dbm0 is the signal value the camera reports (RSSI); Flag > 0 marks a network the camera has
 * saved, and Flag 2 one saved with a fixed address (dhcp false).
 */
public class WifiScanBean {
    private String did;
    private String ssid;
    private String security;
    private int dbm0;
    private int channel;

    public boolean connected;
    public boolean dhcp = true;
    public int Flag;
    public String IP;
    public String Getway;
    public String Netmask;
    public String DNS1;
    public String DNS2;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /** The encryption type, for example "WPA2-PSK". */
    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public int getDbm0() {
        return dbm0;
    }

    public void setDbm0(int dbm0) {
        this.dbm0 = dbm0;
    }

    /** The scan reply carries no channel, so this stays 0 unless set. */
    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
