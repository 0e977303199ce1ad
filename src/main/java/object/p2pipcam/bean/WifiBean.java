package object.p2pipcam.bean;

/**
 * The camera's Wi-Fi settings as the Wi-Fi screen holds them: the network picked from the scan
 * (ssid, authtype = its encryption type, channel, signal) or the one read from the camera
 * (ssid, password, DHCP and fixed address, encryption).
 */
public class WifiBean {
    private String ssid;
    private String authtype;
    private int channel;
    private int dbm0;
    private String passwd;
    private boolean dhcp = true;
    private String ip;
    private String netmask;
    private String gateway;

    public int Flag;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getAuthtype() {
        return authtype;
    }

    public void setAuthtype(String authtype) {
        this.authtype = authtype;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setDbm0(int dbm0) {
        this.dbm0 = dbm0;
    }

    public void SetPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void enableDHCP(boolean enable) {
        this.dhcp = enable;
    }

    public void SetIP(String ip) {
        this.ip = ip;
    }

    public void SetNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void SetGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     * The encryption read from the camera. It is kept as the authtype, which the screen uses when
     * no scan entry was picked.
     */
    public void SetEncrypt(String encrypt) {
        this.authtype = encrypt;
    }
}
