/*
 * Shows and edits the IP settings (address, netmask, gateway, DNS, DHCP) of the camera whose id
 * arrives in the "cameraid" extra. On create it registers a ServiceStub with the shared
 * BridgeService and asks for the network strategy; replies reach the stub, are relayed to
 * P2PMsgHandler and parsed as JSON there. The strategy reply fixes curNetwork and sends a second
 * request for the wifi, wired or mobile config, and a wifi or wired config reply fills its struct,
 * redraws the form through reloadData and closes the spinner. The device* getters read from
 * whichever struct matches curNetwork, the DHCP button flips that struct's flag, and the save
 * action copies the form back, sends it and finishes. The stub is removed on both the back and the
 * save path.
 */
package com.soldavio.lianya.Setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingIPConfigActivity extends LuBasicActivity implements View.OnClickListener
{
    private static final String TAG = "SettingWifiActivity";
    private String strDID;

    /**
     * Values stored in curNetwork, chosen from the strategy's CurNetwork string in the 1534 case.
     */
    private static final int LuCurrentNetwork_wired = 0;
    private static final int LuCurrentNetwork_wifi = 1;
    private static final int LuCurrentNetwork_mobile = 2;
    /**
     * Stays -1 (no network) until the strategy response arrives. An unrecognised network type also
     * leaves it unchanged.
     */
    int curNetwork = -1;

    /**
     * The three structs are inner instances of one JSONStructProtocal, made once and reused: each
     * reply's parseJSON fills the same object, and the save path edits and serialises it in place.
     */
    private JSONStructProtocal mJSONStructProtocal               = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetNetworkStrategy_st mIPCNetNetworkStrategy_st = mJSONStructProtocal.new IPCNetNetworkStrategy_st();
    private JSONStructProtocal.IPCNetEthConfig_st mIPCNetEthConfig_st         = mJSONStructProtocal.new IPCNetEthConfig_st();
    private JSONStructProtocal.IPCNetWirelessConfig_st mIPCNetWirelessConfig_st   = mJSONStructProtocal.new IPCNetWirelessConfig_st();
    /**
     * Read once when the activity is constructed; the activity only adds and removes its own stub
     * on it.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private ProgressDialog progressDialog;

    EditText                        ip_addr_et;
    EditText                        netmask_et;
    EditText                        gateway_et;
    EditText                        dns1_et;
    EditText                        dns2_et;
    Button                          btn_dhcp;
    private ServiceStub mServiceStub = new ServiceStub()
    {
        @Override
        public void onMessageRecieve(String did, int msg, String message)
        {
            LuLog.d(TAG, "msg:" + msg);
            Bundle bundle = new Bundle();
            Message msg1 = P2PMsgHandler.obtainMessage();
            msg1.what = msg;
            bundle.putString("json", message);
            msg1.setData(bundle);
            P2PMsgHandler.sendMessage(msg1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getDataFromOther();
        setContentView(R.layout.activity_ip_config);
        applayCustomActionBar(getString(R.string.lianya_setting_wired));
        ((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_setting_save);
        LuUtil.translucentStatusBar(this, true);
        // The spinner is closed only in the wired and wireless reply cases below.
        progressDialog = new ProgressDialog(SettingIPConfigActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.global_loading));
        progressDialog.show();
        findView();
        // The stub is registered before the request is sent so that the reply has a receiver.
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.IPCNetGetNetworkStrategy(mServiceStub, strDID);
    }

    @Override
    public void willReturnBack()
    {
        mBridgeService.removeServiceStub(mServiceStub);
        super.willReturnBack();
    }

    private void getDataFromOther()
    {
        strDID = getIntent().getStringExtra("cameraid");
    }

    private void findView()
    {
        btn_dhcp = (Button) findViewById(R.id.btn_dhcp);
        btn_dhcp.setOnClickListener(this);
        ip_addr_et = (EditText) findViewById(R.id.ip_addr_et);
        netmask_et = (EditText) findViewById(R.id.netmask_et);
        gateway_et = (EditText) findViewById(R.id.gateway_et);
        dns1_et = (EditText) findViewById(R.id.dns1_et);
        // The DNS fields start disabled; reloadData sets their state once a config has arrived.
        dns1_et.setEnabled(false);
        dns2_et = (EditText) findViewById(R.id.dns2_et);
        dns2_et.setEnabled(false);
    }

    /**
     * Created during activity construction, so this no-argument Handler is bound to that thread's
     * looper and processes messages in arrival order.
     */
    private Handler P2PMsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            int msgId = msg.what;
            String jsonFunString = bundle.getString("json");
            JSONObject jsnData = null;

            try
            {
                jsnData = new JSONObject(jsonFunString);
            } catch (JSONException e)
            {
                jsnData = null;
                e.printStackTrace();
            }
            // Text that does not parse as a JSON object is dropped without any update.
            if (jsnData == null)
            {
                return;
            }
            switch (msgId)
            {
                // network strategy response
                case 1534: {
                    mIPCNetNetworkStrategy_st.parseJSON(jsnData);

                    // Lower-casing lets "WiFi" or "WIRED" match; any other value leaves curNetwork
                    // unchanged and sends no follow-up request.
                    String netType = mIPCNetNetworkStrategy_st.CurNetwork.toLowerCase();
                    if (netType.equals("wifi"))
                    {
                        curNetwork = LuCurrentNetwork_wifi;
                        Cmds.IPCNetGetWiFi(mServiceStub, strDID, "null");
                    } else if (netType.equals("wired"))
                    {
                        curNetwork = LuCurrentNetwork_wired;
                        Cmds.IPCNetGetWiredNetwork(mServiceStub, strDID, "null");
                    } else if (netType.equals("mobile"))
                    {
                        curNetwork = LuCurrentNetwork_mobile;
                        Cmds.IPCNetGetMobileNetwork(mServiceStub, strDID);
                    }
                }
                break;
                // wired network response
                case 1043: {
                    mIPCNetEthConfig_st.parseJSON(jsnData);
                    reloadData();
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }
                break;
                // wireless network response
                case 1051: {
                    mIPCNetWirelessConfig_st.parseJSON(jsnData);
                    reloadData();
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }
                break;
            }
        }
    };

    void reloadData()
    {
        // With DHCP on, the address fields are disabled and greyed; with it off they are editable
        // in the normal text colour. Example: a wired reply with DhcpEnble false gives editable
        // fields showing mIPCNetEthConfig_st's values. The DNS fields follow the enabled state but
        // keep their colour.
        boolean dhcpenable = deviceDHCPEnable();

        btn_dhcp.setBackgroundResource(dhcpenable ? R.mipmap.btn_enable : R.mipmap.btn_disable);
        int color = 0;
        if (dhcpenable)
        {
            color = R.color.disableStateColor;
        } else
        {
            color = R.color.generalTextColor;
        }

        // Each field's text is rewritten from the struct, so anything typed in the form is
        // replaced on every redraw.
        ip_addr_et.setText(deviceIP());
        ip_addr_et.setEnabled(!dhcpenable);
        ip_addr_et.setTextColor(ContextCompat.getColor(m_context, color));
        netmask_et.setText(deviceNetMask());
        netmask_et.setEnabled(!dhcpenable);
        netmask_et.setTextColor(ContextCompat.getColor(m_context, color));
        gateway_et.setText(deviceGateway());
        gateway_et.setEnabled(!dhcpenable);
        gateway_et.setTextColor(ContextCompat.getColor(m_context, color));
        dns1_et.setText(deviceDNS1());
        dns1_et.setEnabled(!dhcpenable);
        dns2_et.setText(deviceDNS2());
        dns2_et.setEnabled(!dhcpenable);
    }

    boolean deviceDHCPEnable()
    {
        if (curNetwork == LuCurrentNetwork_wifi)
        {
            return mIPCNetWirelessConfig_st.DhcpEnble;
        } else if (curNetwork == LuCurrentNetwork_wired)
        {
            return mIPCNetEthConfig_st.DhcpEnble;
        }
        // Mobile or unknown network counts as DHCP on, which keeps every field disabled.
        return true;
    }

    String deviceDNS2()
    {
        if (curNetwork == LuCurrentNetwork_wifi)
        {
            return mIPCNetWirelessConfig_st.DNS2;
        } else if (curNetwork == LuCurrentNetwork_wired)
        {
            return mIPCNetEthConfig_st.DNS2;
        }
        // Empty text is shown when the network is neither wifi nor wired; the same holds for the
        // other getters below.
        return "";
    }

    String deviceDNS1()
    {
        if (curNetwork == LuCurrentNetwork_wifi)
        {
            return mIPCNetWirelessConfig_st.DNS1;
        } else if (curNetwork == LuCurrentNetwork_wired)
        {
            return mIPCNetEthConfig_st.DNS1;
        }
        return "";
    }

    String deviceGateway()
    {
        if (curNetwork == LuCurrentNetwork_wifi)
        {
            return mIPCNetWirelessConfig_st.Getway;
        } else if (curNetwork == LuCurrentNetwork_wired)
        {
            return mIPCNetEthConfig_st.Getway;
        }
        return "";
    }

    String deviceNetMask()
    {
        if (curNetwork == LuCurrentNetwork_wifi)
        {
            return mIPCNetWirelessConfig_st.Netmask;
        } else if (curNetwork == LuCurrentNetwork_wired)
        {
            return mIPCNetEthConfig_st.Netmask;
        }
        return "";
    }

    String deviceIP()
    {
        if (curNetwork == LuCurrentNetwork_wifi)
        {
            return mIPCNetWirelessConfig_st.IP;
        } else if (curNetwork == LuCurrentNetwork_wired)
        {
            return mIPCNetEthConfig_st.IP;
        }
        return "";
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_dhcp)
        {
            // Flips the flag on the active struct only; with mobile or no network nothing changes
            // and reloadData redraws the same state. Typed, unsaved values are overwritten by the
            // redraw.
            if (curNetwork == LuCurrentNetwork_wifi)
            {
                mIPCNetWirelessConfig_st.DhcpEnble = !deviceDHCPEnable();
            } else if (curNetwork == LuCurrentNetwork_wired)
            {
                mIPCNetEthConfig_st.DhcpEnble = !deviceDHCPEnable();
            }
            reloadData();
        }
    }

    /**
     * Acts as the save action; isEditMode is not consulted. The success message, result 110 and
     * finish() happen without waiting for any reply. The success message and result are given
     * only when a config was sent.
     */
    @Override
    public void willEnterEditMode(boolean isEditMode)
    {
        String ip = ip_addr_et.getText().toString();
        String netmask = netmask_et.getText().toString();
        String gateway = gateway_et.getText().toString();
        String dns1 = dns1_et.getText().toString();
        if (dns1.length() == 0 || dns1.equals("0.0.0.0"))
        {
            dns1 = "8.8.8.8";
        }
        String dns2 = dns2_et.getText().toString();
        if (dns2.length() == 0 || dns2.equals("0.0.0.0"))
        {
            dns2 = "8.8.4.4";
        }
        boolean sent = false;
        if (curNetwork == LuCurrentNetwork_wifi)
        {
            // Form values are copied only when DHCP is off; with DHCP on the struct keeps the
            // values the device sent and only its flag reflects the user's choice.
            if (!deviceDHCPEnable())
            {
                mIPCNetWirelessConfig_st.IP = ip;
                mIPCNetWirelessConfig_st.Netmask = netmask;
                mIPCNetWirelessConfig_st.Getway = gateway;
                mIPCNetWirelessConfig_st.DNS1 = dns1;
                mIPCNetWirelessConfig_st.DNS2 = dns2;
            }
            // Ctrl is set to 2 only on the wireless path; the wired struct is sent without it.
            mIPCNetWirelessConfig_st.Ctrl = 2;
            String str = mIPCNetWirelessConfig_st.toJSONString();
            // If serialisation yields null, the request is skipped and no success is reported.
            if (str != null)
            {
                Cmds.IPCNetSetWiFi(mServiceStub, strDID, str);
                sent = true;
            }
        } else if (curNetwork == LuCurrentNetwork_wired)
        {
            if (!deviceDHCPEnable())
            {
                mIPCNetEthConfig_st.IP = ip;
                mIPCNetEthConfig_st.Netmask = netmask;
                mIPCNetEthConfig_st.Getway = gateway;
                mIPCNetEthConfig_st.DNS1 = dns1;
                mIPCNetEthConfig_st.DNS2 = dns2;
            }
            String str = mIPCNetEthConfig_st.toJSONString();
            if (str != null)
            {
                Cmds.IPCNetSetWiredNetwork(mServiceStub, strDID, str);
                sent = true;
            }
        }
        if (sent)
        {
            showMessage(m_context, R.string.global_save_succeed);
            setResult(110);
        }
        // The stub is removed and the screen closed whether or not anything was sent.
        mBridgeService.removeServiceStub(mServiceStub);
        finish();
    }
}
