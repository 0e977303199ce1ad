/*
 * Shows a camera's installed firmware version, looks up the newest version on an update server,
 * and lets the user start a device upgrade and switch automatic upgrading on or off. onCreate
 * loads the camera record from the bridge service, shows a shared spinner, registers mServiceStub
 * and asks the device for its upgrade configuration. Device replies are turned into Messages keyed
 * by command code and handled on the main thread by P2PMsgHandler. A parsed 1099 reply starts a
 * worker thread that fetches update.json for the device pid; the parsed server version goes to
 * sysVerhander, which compares it with the installed version and reveals the update button.
 * Pressing that button sends the upgrade info to the device, later 1081 replies drive the progress
 * bar, and a 15-minute timeout closes the screen.
 */
package com.soldavio.lianya.Setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersionActivity extends LuBasicActivity implements View.OnClickListener {
    private static final String TAG = "OthersSettingActivity";

    public static final int FT_SYSTEM = 0;

    private String language;
    private String did;
    /**
     * Taken from the static instance when the activity is constructed, so the bridge service must
     * already exist at that point.
     */
    private BridgeService bridgeService = BridgeService.mSelf;
    private String LocalSysver = "noinfo";
    private CameraParamsBean mDeviceData;
    private ProgressDialog progressDialog = null;

    /**
     * Delay in milliseconds after which onCreate's runnable hides the spinner, whether or not the
     * device has answered.
     */
    private final int TIMEOUT = 5000;
    private final int GetDatasuccess = 1;
    private final int FT_CUSTOM = 1;
    private final int FT_VENDOR = 2;
    String HardVersion, UserMinReq;
    private TextView tvsysver;
    private TextView tv_service_sysver;
    private ImageView sys_new;
    private RelativeLayout service_sysver;
    private TextView dev_model_tv;

    private Button updateButton;

    /**
     * Base address for firmware files, which are resolved as base + "/ipc_firmware/" + pid + "/" +
     * file name, for example update.json.
     */
    public static final String updateServer = "http://firmware.example/comdownload";

    private LinearLayout update_progress_layout;
    private ProgressBar update_progress;
    private CheckBox auto_update;
    private TextView setting_upgrade_progress_tv;

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Filled from the device's 1099 reply; its AutoUpgrade flag sets the checkbox in sysVerhander.
     */
    private JSONStructProtocal.IPCNetUpgradeCfg_st mIPCNetUpgradeCfg_st = mJSONStructProtocal.new IPCNetUpgradeCfg_st();
    /**
     * Filled from the server's update.json on a worker thread, then read on the main thread;
     * startUpdate adds download URLs to it and sends it to the device.
     */
    private JSONStructProtocal.IPCNetUpgradeInfo_st mIPCNetUpgradeInfo_st = mJSONStructProtocal.new IPCNetUpgradeInfo_st();

    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int cmd, String parameter) {
            LuLog.d(TAG, "msg:" + cmd);
            Bundle data = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = cmd;
            data.putString("json", parameter);
            msg.setData(data);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_others);
        applayCustomActionBar(getString(R.string.setting_version));
        LuUtil.translucentStatusBar(this, true);
        // Must run before initView, because initView reads the device model and app_ver from
        // mDeviceData.
        getData();
        language = Locale.getDefault().getCountry();
        showDiglog();
        initView();
        // Safety net: the spinner is dismissed after TIMEOUT even if no reply ever arrives.
        hander.postDelayed(runnable, TIMEOUT);
        // The stub is registered before the request is sent so that the reply reaches this screen.
        bridgeService.setServiceStub(mServiceStub);
        // P2PMsgHandler parses a 1099 reply into mIPCNetUpgradeCfg_st and then starts the server
        // lookup.
        Cmds.getGetUpgradeCfg(mServiceStub, did);
    }

    private void initView() {
        service_sysver = (RelativeLayout) findViewById(R.id.service_sysver);
        tv_service_sysver = (TextView) findViewById(R.id.new_firmware_version_tv);
        tv_service_sysver.setOnClickListener(this);
        dev_model_tv = (TextView) findViewById(R.id.dev_model_tv);
        dev_model_tv.setText(mDeviceData.mDevModel);
        service_sysver.setOnClickListener(this);
        sys_new = (ImageView) findViewById(R.id.issysnew);// 系统新状态

        updateButton = (Button) findViewById(R.id.btn_update);
        updateButton.setOnClickListener(this);

        setting_upgrade_progress_tv = (TextView) findViewById(R.id.setting_upgrade_progress_tv);
        update_progress_layout = (LinearLayout) findViewById(R.id.update_progress_layout);

        update_progress = (ProgressBar) findViewById(R.id.update_progress);
        update_progress.setMax(100);

        tvsysver = (TextView) findViewById(R.id.current_firmware_version_tv);// 系统版本
        auto_update = (CheckBox) findViewById(R.id.auto_update);
        // Only user changes are sent to the device: sysVerhander sets just_update around its own
        // setChecked call, so the listener skips the send and clears the flag.
        auto_update.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (!just_update) {
                    JSONStructProtocal.IPCNetAutoUpgrade_st auto_upgrade = mJSONStructProtocal.new IPCNetAutoUpgrade_st();
                    auto_upgrade.AutoUpgrade = arg1;
                    Cmds.setDevAutoUpdate(mServiceStub, did, auto_upgrade.toJSONString());
                }
                just_update = false;
            }
        });
        LuLog.d(TAG, "DevVer:" + mDeviceData.mIPCNetSysInfo.app_ver);
        // This installed version is also the baseline that sysVerhander compares the server
        // version against.
        tvsysver.setText(mDeviceData.mIPCNetSysInfo.app_ver);
    }

    private void showDiglog() {
        progressDialog = new ProgressDialog(this);
        // 设置进度条风格，风格为圆形，旋转的
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置ProgressDialog 提示信息
        progressDialog.setMessage(getString(R.string.others_status));
        // 显示
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so the 15-minute finish() and the UI handlers cannot act after
        // the activity is gone.
        timeOutHander.removeMessages(0);
        hander.removeCallbacksAndMessages(null);
        sysVerhander.removeCallbacksAndMessages(null);
        P2PMsgHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Compares dot-separated versions segment by segment and returns the first non-zero result. A
     * missing segment counts as "0", and all-digit pairs are compared as BigInteger, so long digit
     * runs cannot overflow. Any other pair falls back to String.compareTo. For example, "1.2.10"
     * vs "1.2.9" is positive because 10 > 9, "1.2" vs "1.2.0" is 0, and "1.2a" vs "1.2b" is
     * compared as text and is negative. Only the sign is meaningful.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                c = new BigInteger(x).compareTo(new BigInteger(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private void getData() {
        did = getIntent().getStringExtra("cameraid");
        LuLog.i("info", "language:" + language);
        BridgeService bridgeService = BridgeService.mSelf;
        mDeviceData = bridgeService.getCamera(did);
    }

    // 取本地版本号的第四段
    private int checkversion() {
        String[] parts = LocalSysver.split("\\.");
        String LocalSysSubver = null;
        for (int i = 0; i < parts.length; i++) {
            System.out.println(parts[i]);
            LocalSysSubver = parts[3];
        }
        int a = Integer.parseInt(LocalSysSubver);
        return a;
    }

    /**
     * Shared spinner-dismiss action, posted after TIMEOUT and whenever the manual check fails.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    private Handler hander = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(android.os.Message msg) {
            // On GetDatasuccess, starts the background download and shows HardVersion in the
            // server-version label.
            if (msg.what == GetDatasuccess) {
                getFirmware();
                tv_service_sysver.setText(HardVersion);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
    };

    private Handler sysVerhander = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(android.os.Message msg) {
            // msg.obj carries the app_ver string that the worker thread parsed from update.json.
            String newSysVersion = (String) msg.obj;
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            LuLog.e("info", "sys:" + newSysVersion);
            tv_service_sysver.setText(newSysVersion);
            // 程序设置勾选状态时不向设备发送命令
            just_update = true;
            auto_update.setChecked(mIPCNetUpgradeCfg_st.AutoUpgrade.AutoUpgrade);
            // Cleared here as well, because setChecked invokes the listener only when the state
            // actually changes, so the listener may not have reset the flag.
            just_update = false;
            // If the server version is not newer, the label falls back to the installed version.
            // For example, server "2.1.3" vs installed "2.1.10" is negative, so nothing is
            // offered; server "2.2" vs "2.1.10" is positive, which shows the new marker and the
            // update button.
            if (compareVersion(newSysVersion, mDeviceData.mIPCNetSysInfo.app_ver) <= 0) {
                tv_service_sysver.setText(mDeviceData.mIPCNetSysInfo.app_ver);
            } else {
                sys_new.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.VISIBLE);
            }
        };
    };

    private Handler timeOutHander = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(android.os.Message msg) {
            // Fires 900000 ms after startUpdate unless onDestroy has removed the message.
            finish();
        };
    };

    private boolean just_update = false;
    private Handler P2PMsgHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle data = msg.getData();
            int cmd = msg.what;
            String json = data.getString("json");
            JSONObject result;
            try {
                result = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
            // A reply whose payload does not parse as a JSON object is dropped before the command
            // switch.
            if (result == null) {
                return;
            }
            switch (cmd) {
                // A ret of 0 or 100 means the upgrade was accepted; the visibility check shows the
                // progress area and toast only once. A ret of 610 is a progress report whose
                // percentage is in "p"; for example, p = 45 shows "... 45%".
                case 1081:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        int ret = result.getInt("ret");
                        if (ret == 0 || ret == 100) {
                            if (update_progress_layout.getVisibility() != View.VISIBLE) {
                                update_progress_layout.setVisibility(View.VISIBLE);
                                setting_upgrade_progress_tv.setText(getResources().getString(R.string.setting_upgrade_progress) + " 0%");
                                Toast t = Toast.makeText(FirmwareVersionActivity.this, getResources().getString(R.string.others_updateing), Toast.LENGTH_LONG);
                                t.show();
                            }
                        } else if (ret == 610) {
                            // If "p" is missing, getInt throws; the catch below leaves the
                            // progress unchanged.
                            int p = result.getInt("p");
                            update_progress.setProgress(p);
                            setting_upgrade_progress_tv.setText(getResources().getString(R.string.setting_upgrade_progress) + " " + p + "%");
                            if (p >= 100) {
                                // At 100% the device flag is cleared and the bar hidden, while the
                                // toast says the device is rebooting.
                                mDeviceData.isUpdateing = false;
                                Toast t = Toast.makeText(FirmwareVersionActivity.this, getResources().getString(R.string.rebooting_now), Toast.LENGTH_LONG);
                                t.show();
                                update_progress.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Continues only when the configuration parses. The server fetch runs on a new
                // thread because Android disallows network I/O on the main thread.
                case 1099: {
                    if (!mIPCNetUpgradeCfg_st.parseJSON(result)) {
                        break;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    LuLog.d(TAG, "parse mIPCNetUpgradeCfg_st successfully!");
                    new Thread() {
                        public void run() {
                            // A pid shorter than 8 characters, or a null pid, is treated as
                            // invalid and nothing is fetched.
                            if(mDeviceData.mIPCNetSysInfo.pid==null || mDeviceData.mIPCNetSysInfo.pid.length()<8){
                                LuLog.e(TAG, "dev " + mDeviceData.did + " pid invalid:"+mDeviceData.mIPCNetSysInfo.pid);
                                return;
                            }
                            String sysPath = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid + "/update.json";
                            if (getFirmwareVersion(sysPath, 0)) {
                                Message msg = new Message();
                                msg.obj = mIPCNetUpgradeInfo_st.app_ver;
                                // The result is passed through sysVerhander because views may only
                                // be touched on the main thread.
                                sysVerhander.sendMessage(msg);
                            }
                        }
                    }.start();
                }
                    break;
                case 1101:
                    try {
                        int ret = result.getInt("ret");
                        // Codes other than 0 and 100 get no feedback.
                        if (ret == 0 || ret == 100) {
                            Toast t = Toast.makeText(FirmwareVersionActivity.this, getResources().getString(R.string.global_operation_succeed), Toast.LENGTH_LONG);
                            t.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        };
    };

    // 获取服务器上的版本信息
    private boolean getFirmwareVersion(final String url, final int what) {
        HttpURLConnection conn = null;
        try {
            LuLog.i(TAG, "url:" + url);
            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                try {
                    // Reads in 4 KB chunks into memory until end of stream; the finally block
                    // closes the input on every path.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                if (out.size() > 0) {
                    String json = out.toString("UTF-8");
                    LuLog.d(TAG, "Read json from server:" + json);
                    JSONObject result;
                    try {
                        result = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return mIPCNetUpgradeInfo_st.parseJSON(result);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block releases the connection on every path, including the early
            // returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    // 获取服务器上的版本信息
    private void getFirmware() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(mDeviceData.mIPCNetSysInfo.pid==null || mDeviceData.mIPCNetSysInfo.pid.length()<8){
            LuLog.e(TAG, "dev " + mDeviceData.did + " pid invalid:"+mDeviceData.mIPCNetSysInfo.pid);
            return;
        }
        String sysPath = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid + "/update.json";
        getFirmwareData firmwareParam = new getFirmwareData();
        firmwareParam.url = sysPath;
        new Thread(firmwareParam).start();
    }

    /**
     * Downloads url with the Apache HttpClient, buffers the whole entity before reading it, and
     * logs the content; exceptions are printed and swallowed.
     */
    class getFirmwareData implements Runnable {
        public String url = "";

        @Override
        public void run() {
            LuLog.d(TAG, "url:" + url);
            try {
                HttpGet httpRequest = new HttpGet(url);
                HttpClient httpClient = new DefaultHttpClient();
                HttpEntity httpEntity = httpClient.execute(httpRequest).getEntity();
                int len = 4096;
                byte[] buf = new byte[len];

                HttpEntity hte = new BufferedHttpEntity(httpEntity);
                InputStream inputStream = hte.getContent();
                int a = inputStream.available();
                LuLog.d(TAG, "availabe:" + a);
                String ss = "";
                while (inputStream.read(buf) != -1) {
                }
                inputStream.close();
                ss = new String(buf, "utf-8");
                LuLog.d(TAG, "content:" + ss);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public class FirmwareUpateInfo {
        public String name, ver, url, check;

        public FirmwareUpateInfo(String n, String v, String u, String c) {
            name = n;
            ver = v;
            url = u;
            check = c;
        }
    }

    /**
     * Precondition: the device status must be 2; otherwise a failure toast is shown and nothing is
     * sent. The download URLs are built from the pid and the file names read from update.json, so
     * an earlier successful check must have filled mIPCNetUpgradeInfo_st. For example, pid
     * "ABCD1234" with app_name "app.bin" gives base/ipc_firmware/ABCD1234/app.bin.
     */
    private void startUpdate() throws JSONException {
        LuLog.d(TAG, "startUpdate");
        if (mDeviceData.getStatus() != 2) {
            Toast.makeText(this, getResources().getString(R.string.eth_setparams_failed), Toast.LENGTH_LONG).show();
            return;
        }
        mIPCNetUpgradeInfo_st.app_url = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid + "/" + mIPCNetUpgradeInfo_st.app_name;
        mIPCNetUpgradeInfo_st.sys_url = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid + "/" + mIPCNetUpgradeInfo_st.sys_name;
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        if (update_progress_layout.getVisibility() != View.VISIBLE) {
            update_progress_layout.setVisibility(View.VISIBLE);
        }
        setting_upgrade_progress_tv.setText(R.string.setting_upgrading_tips);

        // If toJSONString throws, the exception skips the following lines, so isUpdateing and the
        // timeout are set only after the command has been sent.
        Cmds.startUpdate(mServiceStub, did, mIPCNetUpgradeInfo_st.toJSONString());
        mDeviceData.isUpdateing = true;
        // 15 * 60 * 1000 = 900000 ms; if the device never finishes, the screen closes.
        timeOutHander.sendEmptyMessageDelayed(0,15*60*1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Manual re-check: on an invalid pid or a failed fetch it posts runnable to hide the
            // spinner; on success sysVerhander hides it.
            case R.id.service_sysver:
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // 启一个新线程，获取服务器上版本信息，并更新UI
                LuLog.d(TAG, "------");
                new Thread() {
                    public void run() {
                        if(mDeviceData.mIPCNetSysInfo.pid==null || mDeviceData.mIPCNetSysInfo.pid.length()<8){
                            LuLog.e(TAG, "dev " + mDeviceData.did + " pid invalid:"+mDeviceData.mIPCNetSysInfo.pid);
                            hander.post(runnable);
                            return;
                        }
                        String sysPath = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid + "/update.json";
                        if (getFirmwareVersion(sysPath, 0)) {
                            Message msg = new Message();
                            msg.obj = mIPCNetUpgradeInfo_st.app_ver;
                            sysVerhander.sendMessage(msg);
                        } else {
                            hander.post(runnable);
                        }
                    }
                }.start();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_update:
                try {
                    startUpdate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

}
