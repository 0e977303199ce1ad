/*
 * Collects the Wi-Fi name and password the device will be set up with, and prefills them from the
 * phone's current connection once permissions are granted. On create, the dispatcher checks the
 * Wi-Fi and location permissions. A grant posts to permittionRequestHandler, which reads the
 * connected SSID and any password saved for it. Pressing next validates the SSID, may warn about a
 * 5 GHz network and then about an empty password, saves the password under the SSID, and opens
 * AddDeviceAPGuideActivity with request code 201. A result of 1 from that screen is passed back up
 * and closes this one; returning from the system Wi-Fi settings (request 300) refills the fields.
 */
package com.soldavio.lianya.AddDevice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.List;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.MyUtil;

import permissions.dispatcher.PermissionRequest;

public class AddDeviceByInputWiFiPasswdActivity extends  LuBasicActivity implements View.OnClickListener {
    private static final String TAG = "AddDeviceByInputWiFi...";
    private Button next_btn;
    private TextView wifi_notice_btn;
    private EditText wifi_ssid_et;
    private EditText wifi_pwd_et;
    private CheckBox wifi_pwd_show_chb;

    private WifiManager mWifiManager;

    // 经过上一个界面传过来
    private int mActionMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_by_input_wifi_passwd);
        applayCustomActionBar(getString(R.string.lianya_add_guide_title));

        LuUtil.translucentStatusBar(this,true);
        // Stays -1 when the caller sent no extra; the value is forwarded untouched in
        // doStartConfigWifi.
        mActionMode = getIntent().getIntExtra("add_device_action",-1);
        initView();
        initListener();


        // Runs after initView because a grant fills wifi_ssid_et and wifi_pwd_et through the
        // handler.
        AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);


    }

    private void initListener() {
        next_btn.setOnClickListener(this);
        wifi_notice_btn.setOnClickListener(this);
        wifi_pwd_show_chb.setOnClickListener(this);
    }

    private void initView() {
        next_btn = (Button) findViewById(R.id.next_btn);
        wifi_notice_btn = (TextView)findViewById(R.id.wifi_notice_btn);
        wifi_pwd_show_chb = (CheckBox)findViewById(R.id.wifi_pwd_show_chb);
        wifi_pwd_et = (EditText)findViewById(R.id.pwd_et);
        wifi_ssid_et = (EditText)findViewById(R.id.wifi_ssid_et);
    }

    /**
     * Looks up the SSID in the latest scan results and returns true when its frequency in MHz lies
     * strictly between 4900 and 5900. The first result with a matching SSID wins. If the SSID is
     * null or missing from the list, the frequency stays 0 and the answer is false. Example: a
     * network seen at 5180 gives true, one at 2412 gives false.
     */
    public static boolean isWifi5G(String ssid, Context context) {
        boolean is5GHz = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int frequency = 0;
        if (ssid != null) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(ssid)) {
                    frequency = scanResult.frequency;
                    break;
                }
            }
        }
        // 5 GHz band
        if (frequency > 4900 && frequency < 5900) {
            is5GHz = true;
        }
        return is5GHz;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.next_btn:
            {
                // The SSID is trimmed of surrounding spaces, but the password is taken as typed.
                final String wifi_ssid = wifi_ssid_et.getText().toString().trim();
                String pwd = "";
                boolean flag = wifi_pwd_et.getText() != null & wifi_pwd_et.getText().length() >1;
                if (flag)
                {
                    pwd = wifi_pwd_et.getText().toString();
                }

                // An empty SSID only shows a toast; break leaves the switch without starting
                // configuration.
                if (wifi_ssid.length() == 0)
                {
                    Toast.makeText(this, getString(R.string.lianya_setting_wireless_name_placehold), Toast.LENGTH_SHORT).show();
                    break;
                }
                // A 5 GHz network needs confirmation first; only the OK callback carries on to
                // startConfigWifi.
                if(isWifi5G(wifi_ssid,this))
                {
                    final String wifi_pwd = pwd;

                    LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip),
                            getString(R.string.config_net_maybe_5g),
                            new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {
                                    startConfigWifi(wifi_ssid,wifi_pwd);
                                }
                            }
                    );
                }else {
                    startConfigWifi(wifi_ssid,pwd);
                }

                break;
            }
            case R.id.wifi_notice_btn:
            {
                // Opens the system Wi-Fi settings; request code 300 makes onActivityResult refill
                // the fields on return.
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent,300);
                break;
            }
            case R.id.wifi_pwd_show_chb:
            {
                // Switches between plain and masked text; the typeface is reset in both branches
                // because changing to a password input type can change the field's font.
                if(((CheckBox)v).isChecked())
                {
                    wifi_pwd_et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    wifi_pwd_et.setTypeface(Typeface.DEFAULT);
                }
                else
                {
                    wifi_pwd_et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    wifi_pwd_et.setTypeface(Typeface.DEFAULT);
                }
                break;
            }
        }
    }

    /**
     * Second confirmation step: an empty password asks the user to confirm before
     * doStartConfigWifi runs, while any other password goes straight through.
     */
    private void startConfigWifi(final String wifi_ssid,final String wifi_pwd)
    {
        if(wifi_pwd.length() == 0)  // 弹出警告对话框
        {
            LuUtil.showConfirmDialog(m_context,
                    getString(R.string.global_tip),
                    getString(R.string.config_net_wifi_pwd_empty),
                    new LuUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            doStartConfigWifi(wifi_ssid,wifi_pwd);
                        }
                    }
            );
        }else{
            doStartConfigWifi(wifi_ssid,wifi_pwd);
        }
    }

    /**
     * Saves the password keyed by SSID so the handler can restore it the next time this network is
     * connected, then passes the action mode, the SSID as "cameraid" and the password as
     * "camera_pwd" to the guide screen.
     */
    private void doStartConfigWifi(final String wifi_ssid,final String wifi_pwd) {
        LuDefaultSetting.setPasswordToSSID(m_context, wifi_ssid, wifi_pwd);
        Intent intent = new Intent(this,AddDeviceAPGuideActivity.class);
        intent.putExtra("add_device_action", mActionMode);
        intent.putExtra("cameraid",wifi_ssid);
        intent.putExtra("camera_pwd",wifi_pwd);
        startActivityForResult(intent,201);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LuLog.e(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        // Result 1 from the guide is passed on unchanged so the caller can close as well.
        if (requestCode == 201 && resultCode == 1) {
            setResult(1);
            finish();
        }else if(requestCode == 300)
        {
            permittionRequestHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Created as a field initializer on the main thread, so handleMessage runs there and may touch
     * the views; every message triggers a refresh whatever its what value. The fields are left
     * untouched if the Wi-Fi service or connection info is unavailable or the SSID is null.
     */
    Handler permittionRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            mWifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            if (mWifiManager == null) {
                LuLog.e(TAG, "mWifiManager is null");
                return;
            }
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                LuLog.e(TAG, "mWifiManager.getConnectionInfo() failed!");
                return;
            }

            String strSSID = MyUtil.getWiFiSSID(m_context);
            LuLog.d(TAG,"ssid:" + strSSID);

            if (strSSID != null) {
                wifi_ssid_et.setText(strSSID);
                // Restores a password stored by doStartConfigWifi for this SSID.
                String strPsw = LuDefaultSetting
                        .getPasswordBySSID(m_context,strSSID);
                wifi_pwd_et.setText(strPsw);
            }
        }
    };

    /**
     * Called by the dispatcher once all its permissions are held; it posts to the handler instead
     * of reading Wi-Fi state directly.
     */
    public void permissionSucceed()
    {
        LuLog.d(TAG, "permissionSucceed");
        permittionRequestHandler.sendEmptyMessage(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }

    /**
     * Goes straight to the system permission prompt without showing an explanation.
     */
    public void permissionShowRationable(PermissionRequest request)
    {
        LuLog.d(TAG,"permissionShowRationable");
        request.proceed();
    }


    /**
     * Both denial callbacks only log, so the fields stay empty for manual entry.
     */
    public void permissionDenied()
    {
        LuLog.d(TAG,"permissionDenied");
    }


    public void permissionAskAgain()
    {
        LuLog.d(TAG,"permissionAskAgain");
    }
}
