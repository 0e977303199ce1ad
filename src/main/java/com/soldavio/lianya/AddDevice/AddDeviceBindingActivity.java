/*
 * Pairs a camera through its own hotspot: it broadcasts the Wi-Fi name and password from the
 * launching intent over UDP every second until the device replies with its id, then waits for that
 * device to report a connected state and registers it. Two self-rescheduling handler messages
 * drive this on the UI thread: a one-second progress tick that gives up after mMaxConfigSecond
 * ticks, and a one-second resend of the credentials. A BroadCastUdp thread listens on the same
 * socket for the reply. The reply sets mRecvUUID, which every later step keys on: the connect
 * attempt, the status receiver, and the success or failure screen. exitConfigNet is the shared
 * stop path; the result screens report back through onActivityResult.
 */
package com.soldavio.lianya.AddDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

//此页面中的 ap，AP均表示  Access Point，即指设备的热点
public class AddDeviceBindingActivity extends LuBasicActivity {

    private static final String TAG = "AddDeviceBindingActivity";
    /**
     * Number of one-second ticks before giving up; the timer also divides by it to get a
     * percentage, so it must stay above zero.
     */
    private int mMaxConfigSecond = 100;//最大配网时间
    /**
     * Ticks counted so far; with the limit at 100, each tick is exactly one percent of the
     * progress bar.
     */
    private int mCurrentConfigSecond = 0;
    /**
     * Cleared by exitConfigNet and onDestroy; once it is false, the tick loop and the status
     * receiver both stop acting.
     */
    private boolean isConfiging = true;
    /**
     * Message codes for mUIHandler. The credential resend and the tick reschedule themselves; the
     * other three are sent once, from the UDP thread, the tick or the receiver.
     */
    private static final int g_config_ap_ssid_msg = 1;
    private static final int g_receive_ap_config_result_msg = 2;
    private static final int g_time_count_msg = 3;
    private static final int g_add_failed_msg = 4;
    private static final int g_add_succeed_msg = 5;
    ProgressBar progressBar;
    /**
     * Registered only after the device replies with its id, so before that the unregister calls
     * have nothing to remove and their exceptions are swallowed.
     */
    private LuGlobalBroadCast mGlobalBroadcast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_binding);
        applayCustomActionBar(getString(R.string.lianya_add_guide_title));
        LuUtil.translucentStatusBar(this, true);
        initView();

        // Both loops start at once: the first credential message also creates and starts the UDP
        // listener, and the first tick begins the timeout count.
        mUIHandler.sendEmptyMessage(g_config_ap_ssid_msg);
        mUIHandler.sendEmptyMessage(g_time_count_msg);
    }

    @Override
    public void willReturnBack() {
        // Back navigation leaves only after the user confirms, which then stops configuration and
        // returns result 1.
        showExitConfirm();
    }

    /**
     * Created with the looper of the thread that builds the activity, so the progress bar updates
     * here run on the UI thread even when messages come from the UDP or receiver threads.
     */
    private Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case g_add_succeed_msg : {

                    // Request code 201 is the same value that onActivityResult tests as 0x00C9.
                    Intent intent = new Intent(m_context, AddDeviceSucceedActivity.class);
                    intent.putExtra("succeed", true);
                    intent.putExtra("devid", mRecvUUID);
                    startActivityForResult(intent, 201);
                }break;

                case g_add_failed_msg: {

                    // Asks BridgeService to disconnect the id only when it holds no camera under
                    // it; mRecvUUID may still be null here if the device never replied.
                    if ( BridgeService.mSelf.getCamera(mRecvUUID) == null ) {

                        BridgeService.mSelf.disConnectCamera(mRecvUUID);
                    }

                    Intent intent = new Intent(m_context, AddDeviceFailedActivity.class);
                    startActivityForResult(intent, 201);
                }break;

                case g_time_count_msg: {

                    // A late tick after exitConfigNet or onDestroy ends the loop without
                    // rescheduling.
                    if ( !isConfiging ) {

                        return;
                    }

                    mCurrentConfigSecond += 1;
                    if ( mCurrentConfigSecond < mMaxConfigSecond ) {

                        // Integer percentage: at tick 37 of 100 this is 3700 / 100 = 37.
                        // Multiplying first keeps the precision for limits other than 100.
                        int per = (mCurrentConfigSecond*100) / mMaxConfigSecond;
                        progressBar.setProgress(per);
                        mUIHandler.sendEmptyMessageDelayed(g_time_count_msg, 1000);

                    }else {

                        // Reached on tick 100, roughly 100 seconds in. Configuration stops without
                        // leaving the page, and the failure screen is shown instead.
                        exitConfigNet(false);
                        mUIHandler.removeMessages(g_time_count_msg);
                        mUIHandler.sendEmptyMessage(g_add_failed_msg);
                    }
                }break;

                case g_config_ap_ssid_msg: {

                    // The listener thread is created on the first resend only; later resends reuse
                    // its socket.
                    if ( mAPConfigThread == null ) {

                        mAPConfigThread = new BroadCastUdp();
                        mAPConfigThread.start();
                    }

                    // The extra named cameraid is sent as the Wi-Fi name, and camera_pwd as its
                    // password.
                    String ssid = getIntent().getStringExtra("cameraid");
                    String pwd = getIntent().getStringExtra("camera_pwd");

                    mAPConfigThread.sendAPWiFiInfo(ssid, pwd);

                    // Repeats every second until the UDP thread accepts a device id or
                    // exitConfigNet removes this message.
                    mUIHandler.sendEmptyMessageDelayed(g_config_ap_ssid_msg, 1000);

                }break;

                case g_receive_ap_config_result_msg: {

                    // Sent ten seconds after the id arrives. It connects to the device with the
                    // fixed credentials admin/admin; the success path then waits for a
                    // camera_status_change broadcast for this id.
                    BridgeService.mSelf.ConnectTo(mRecvUUID, "admin", "admin");

                }break;

                default:
                    break;
            }
        }
    };

    private void initView() {

        progressBar = findViewById(R.id.progressbar);
        progressBar.setProgress(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 0x00C9 is 201, the request code for both result screens. Result 1 from either is passed
        // up and closes this page too.
        if (requestCode == 0x00C9) {
            if (resultCode == 1) {
                setResult(1);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {

        // The receiver exists only after a device reply, so unregistering can throw; the exception
        // is ignored.
        try {
            unregisterReceiver(mGlobalBroadcast);
        }catch (Exception e) { }
        isConfiging = false;
        if ( mAPConfigThread != null ) {

            mAPConfigThread.closesocket();
        }
        // Dropping every pending message stops both one-second loops and any scheduled connect
        // once the activity is gone.
        mUIHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showExitConfirm() {

        LuUtil.showConfirmDialog(m_context,
                getString(R.string.global_tip),
                getString(R.string.adddev_exit_confirm),
                new LuUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        exitConfigNet(true);
                    }
                }
        );
    }

    private void exitConfigNet(boolean backPrePage) {

        try {
            unregisterReceiver(mGlobalBroadcast);
        }catch (Exception e) { }

        // Cleared first so that any tick or status broadcast arriving afterwards does nothing.
        isConfiging = false;

        //停止通过udp发报给设备
        mAPConfigThread.closesocket();

        // Cancels the three self-scheduling or delayed messages; sending the success or failure
        // message is left to the caller.
        mUIHandler.removeMessages(g_time_count_msg);//取消定时器
        mUIHandler.removeMessages(g_config_ap_ssid_msg);
        mUIHandler.removeMessages(g_receive_ap_config_result_msg);

        if ( backPrePage ) {

            // Same rule as the failure path: BridgeService is told to disconnect the id only when
            // it holds no camera under it.
            if ( BridgeService.mSelf.getCamera(mRecvUUID) == null ) {

                BridgeService.mSelf.disConnectCamera(mRecvUUID);
            }

            // Same result value that onActivityResult passes up from the result screens.
            setResult(1);
            finish();
        }
    }

    /**
     * Builds the subnet broadcast address of the current Wi-Fi network from DHCP data, falling
     * back to 255.255.255.255.
     */
    private InetAddress getBroadcastAddress() {

        WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        InetAddress brodcastInetAddr = null;
        try {
            // This value is kept only if building the subnet address below fails.
            brodcastInetAddr = InetAddress.getByName("255.255.255.255");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Takes the lowest byte first into quads[0], so the int's low byte becomes the first
            // octet.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        try {
            brodcastInetAddr = InetAddress.getByAddress(quads);
        }catch (UnknownHostException e) {
            e.printStackTrace();
        }

        LuLog.d(TAG, "broadcastAddr:" + brodcastInetAddr.getHostAddress());
        return brodcastInetAddr;
    }

    /**
     * Owns one UDP socket that both broadcasts requests to the device and, in run, receives its
     * answer. Either closesocket or an accepted reply ends the receive loop.
     */
    public class BroadCastUdp extends Thread {

        /**
         * Requests go to this port. The socket itself binds to 8600 + 8 = 8608, so replies arrive
         * there.
         */
        private int DEFAULT_PORT = 8600;
        private final int MAX_DATA_PACKET_LENGTH = 1024;
        /**
         * Shared by the send packets and the receive packet; run reads replies from it starting at
         * offset 8.
         */
        private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
        /**
         * Volatile so that closesocket, called from another thread, is seen by the receive loop.
         */
        public volatile boolean mStarting = false;
        private DatagramSocket udpSocket;

        private final int SET_CONFIG_WIFI_CMD = 0x111;
        private final int SET_CONFIG_WIFI_CMD_RESP = 0x811;
        private final int GET_CONFIG_DEVICE_INFO_CMD = 0x112;
        private final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x812;
        private final int START_CODE = 0x4844;

        public BroadCastUdp() {

            try {
                // If binding fails, udpSocket stays null: sends then fail inside their own try
                // blocks, and run exits on its first receive.
                udpSocket = new DatagramSocket(DEFAULT_PORT + 0x08);
                udpSocket.setBroadcast(true);

            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each call builds and sends one packet on a fresh thread, so the one-second resend never
         * blocks the UI thread on network I/O.
         */
        public void sendAPWiFiInfo(final String ssid, final String pwd) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // 132-byte frame: header bytes 'D','H',0x11,0x01, then the Wi-Fi name from
                    // offset 4 and the password from offset 68, each zero-padded. A name of at
                    // most 64 bytes stays clear of the password field.
                    byte [] byteArray = new byte[132];
                    for (int n = 0; n < 132; n++) {
                        byteArray[n] = 0;
                    }
                    byteArray[0] = 'D';
                    byteArray[1] = 'H';
                    byteArray[2] = 0x11;
                    byteArray[3] = 0x01;

                    // Uses the platform default charset; the only terminator is the zero padding
                    // left after the copied bytes.
                    byte[] ssidBuffer = ssid.getBytes();
                    System.arraycopy(ssidBuffer, 0, byteArray, 4, ssidBuffer.length);

                    byte[] pwdBuffer = pwd.getBytes();
                    System.arraycopy(pwdBuffer, 0, byteArray, 68, pwdBuffer.length);

                    LuLog.d(TAG, "will config ssid " + ssid);

                    try {
                        DatagramPacket searchPacket = new DatagramPacket(buffer,MAX_DATA_PACKET_LENGTH);
                        // The broadcast address is recomputed for every send, so a change of Wi-Fi
                        // network between resends is picked up.
                        searchPacket.setAddress(getBroadcastAddress());
                        searchPacket.setData(byteArray);
                        searchPacket.setLength(132);
                        searchPacket.setPort(DEFAULT_PORT);
                        udpSocket.send(searchPacket);//发送广播
                        LuLog.e("udpSocket", "udpSocket.send(searchData)++" + byteArray.toString());

                    } catch (Exception e) {
                        LuLog.e(TAG, "sendAPWiFiInfo send failed: " + e.getMessage());
                    }
                }
            }).start();
        }

        /**
         * Sends a 36-byte query with header 'D','H',0x12,0x01 and the received id from offset 4.
         * It does nothing until an id of at least five characters has been stored.
         */
        public void getAPConfigResult() {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if ( mRecvUUID == null ) {

                        return;
                    }

                    if ( mRecvUUID.length() < 5 ) {

                        return;
                    }

                    byte [] byteArray = new byte[36];
                    for (int n = 0; n < 36; n++) {
                        byteArray[n] = 0;
                    }
                    byteArray[0] = 'D';
                    byteArray[1] = 'H';
                    byteArray[2] = 0x12;
                    byteArray[3] = 0x01;

                    byte[] uuid = mRecvUUID.getBytes();
                    System.arraycopy(uuid, 0, byteArray, 4, uuid.length);

                    try {

                        DatagramPacket searchPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
                        InetAddress broadcast = getBroadcastAddress();
                        searchPacket.setAddress(broadcast);
                        searchPacket.setData(byteArray);
                        searchPacket.setLength(36);
                        searchPacket.setPort(DEFAULT_PORT);
                        udpSocket.send(searchPacket);//发送广播

                        //补发一次这个包
                        if ( broadcast.getHostAddress().contentEquals("255.255.255.255") ) {

                            searchPacket.setAddress(InetAddress.getByName("255.255.255.255"));
                            udpSocket.send(searchPacket);
                        }

                    } catch (Exception e) {
                        LuLog.e(TAG, "getAPConfigResult send failed: " + e.getMessage());
                    }
                }
            }).start();
        }

        /**
         * Closing from another thread makes a blocked receive in run throw; because udpSocket is
         * then null, the loop breaks instead of retrying.
         */
        public void closesocket() {

            LuLog.i(TAG, "will closesocket....");

            mStarting = false;

            if ( udpSocket != null ) {

                udpSocket.close();
                udpSocket = null;
            }
        }

        /**
         * Listens until a device reply with an id arrives or the socket is closed. The accepted id
         * moves the activity from sending credentials to waiting for the device's status.
         */
        public void run() {

            LuLog.i(TAG, "will receive buffer...1111");
            DatagramPacket searchPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);

            LuLog.i(TAG, "will receive buffer...3333");
            mStarting = true;

            while (mStarting) {

                LuLog.i(TAG, "will receive buffer...");

                try {
                    udpSocket.receive(searchPacket);

                } catch (Exception e) {

                    LuLog.i(TAG, "will receive buffer...cached:" + e.getMessage());
                    // Any other receive error is retried for as long as the socket is still set.
                    if ( udpSocket == null ) {

                        break;
                    }
                    continue;
                }

                LuLog.i(TAG,"did receive buffer... recv len:"+searchPacket.getLength());

                // The first 8 bytes are skipped and the rest is decoded as UTF-8 JSON; packets of
                // 8 bytes or fewer are ignored.
                if ( searchPacket.getLength() > 8 ) {

                    byte[] newb = new byte[searchPacket.getLength()-8];
                    System.arraycopy(buffer, 8, newb, 0, searchPacket.getLength()-8);

                    String jsonString = null;
                    try {

                        jsonString = new String(newb, "utf-8");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        continue;
                    }

                    LuLog.e(TAG,"Recv json string:"+jsonString);

                    String localIp = searchPacket.getAddress().getHostAddress();
                    // Broadcasts sent by this phone can come back to it, so packets whose source
                    // is one of its own addresses are dropped.
                    if ( isLocalIP(localIp) ) {

                        continue;
                    }

                    //{"wifiStatus":"success"}
                    JSONObject object = null;
                    try {
                        object = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if ( object != null ) {

                        // Replies carrying wifiStatus are skipped. An accepted reply needs both
                        // pwd and uuid keys, because getString throws on a missing key and the
                        // packet is then ignored.
                        if ( object.has("wifiStatus") ) {

                            continue;
                        }

                        try {
                            object.getString("pwd");
                            mRecvUUID = object.getString("uuid");

                            // Closing the socket here ends the listening, so no further
                            // credentials go out; a later closesocket finds udpSocket null.
                            if ( !udpSocket.isClosed() ) {

                                udpSocket.close();
                                udpSocket = null;
                            }
                            mStarting = false;

                            LuLog.d(TAG, "设备接收到配置信息后，会立即返回设备ID，之后APP不必再发配置，而是改为接收配置结果");
                            mUIHandler.removeMessages(g_config_ap_ssid_msg);
                            // The status receiver is registered only now, once a device id exists
                            // to compare broadcasts against.
                            mGlobalBroadcast = new LuGlobalBroadCast();
                            IntentFilter openFilter = new IntentFilter("camera_status_change");
                            registerReceiver(mGlobalBroadcast, openFilter);

                            mUIHandler.sendEmptyMessageDelayed(g_receive_ap_config_result_msg, 10000);

                            break;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            LuLog.d(TAG, "did exit udp thread...");
            mStarting = false;

            // This also runs after a reply, when the socket is already null, so it closes the
            // socket only when the loop ended some other way.
            if ( udpSocket != null && !udpSocket.isClosed() ) {

                udpSocket.close();
                udpSocket = null;
            }
        }

        /**
         * Compares the string form of each non-loopback address on each interface. If the
         * interfaces cannot be listed, the address counts as not local.
         */
        private boolean isLocalIP(String hostIP) {

            try {
                Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                for (; nets.hasMoreElements(); ) {
                    NetworkInterface intf = nets.nextElement();
                    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ip = inetAddress.getHostAddress().toString();
                            if ( ip.contentEquals(hostIP) ) {

                                return true;
                            }

                        }
                    }
                }
            } catch (SocketException e) {

            }

            return false;
        }
    }
    /**
     * Created by the first credential message; exitConfigNet and onDestroy close its socket.
     */
    private BroadCastUdp mAPConfigThread = null;
    /**
     * Device id from the accepted reply, null until then. Written on the UDP thread and read by
     * the handler, the receiver and its worker thread.
     */
    private String mRecvUUID = null;

    /**
     * Reacts to camera_status_change broadcasts once the device id is known, turning a matching
     * state into the success path.
     */
    private class  LuGlobalBroadCast extends BroadcastReceiver {//进行监听反馈

        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();
            LuLog.d(TAG, "BroadcastReceiver ACTION:" + action);
            if ( action.equals("camera_status_change") ) {

                String devid = intent.getStringExtra("devid");

                // Ignores broadcasts after configuration has ended, before an id exists, or for
                // another device.
                if ( !isConfiging || mRecvUUID == null || !mRecvUUID.equals(devid) ) {

                    return;
                }

                int status = LuDeviceStateCenter.getInstance().stateForDevID(devid);
                // Only states 9 and 2 end configuration here. Other states leave the timeout
                // running, which can still lead to the failure screen.
                if ( status == 9 || status == 2 ) {

                    mUIHandler.removeMessages(g_receive_ap_config_result_msg);
                    // exitConfigNet(false) stops everything but keeps this page open. The success
                    // screen is started from it, and its result closes this page through
                    // onActivityResult.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            exitConfigNet(false);
                            if ( BridgeService.mSelf.getCamera(mRecvUUID) == null ) {

                                BridgeService.mSelf.disConnectCamera(mRecvUUID);
                                String n = mRecvUUID;
                                String u = mRecvUUID;
                                String p = "admin";
                                // Added only when BridgeService has no camera under the id, using
                                // the id as both name and uid, and admin as user and password.
                                BridgeService.mSelf.addCamera(n, u, p, p);
                            }
                            // Posted through the handler so the success screen is started on the
                            // UI thread.
                            mUIHandler.sendEmptyMessage(g_add_succeed_msg);
                        }
                    }).start();

                }

            }
        }
    }
}
