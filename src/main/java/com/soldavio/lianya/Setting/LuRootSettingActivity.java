/*
 * Shows the settings screen for one camera whose id arrives in the "cameraid" intent extra. It
 * builds a list of setting entries from the camera's cached parameters and opens a sub-screen or
 * dialog when an entry is tapped. On creation it registers a ServiceStub with the shared
 * BridgeService and requests device info on a background thread. Replies reach the stub, are
 * wrapped in Messages and are handled on the main thread, where the reported model is stored and
 * the list rebuilt. The header lets the user rename or delete the camera; each runs its
 * BridgeService call in an AsyncTask and treats status 200 as success.
 */
package com.soldavio.lianya.Setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.AddDevice.AddDeviceActivity;
import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Login.LuModifyLoginPwdActivity;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.DeviceAttributeListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.LuInputAlertDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list item-click and header click listener; onCreate registers it for the list,
 * the name row and the delete button.
 */
public class LuRootSettingActivity extends LuBasicActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "SettingActivity";
    /**
     * Device id read from the intent; it is the key for the cached camera bean and is passed on to
     * every sub-screen as "cameraid".
     */
    private String strDID;
    /**
     * Shared camera record fetched from BridgeService by id; the list contents, the rename and the
     * delete read it, and the device-info reply writes mDevModel into it.
     */
    private CameraParamsBean mCameraParamsBean;
    private ListView mListView = null;

    DeviceAttributeListAdapter mAdapter;
    private TextView dev_id_tv, dev_name_tv;
    private View name_setting_lay;
    private Button del_dev_btn;
    /**
     * Backing list for mAdapter; updateSettingListItem clears and refills this same instance, so
     * the adapter sees the new rows after a notify without being rebuilt.
     */
    private List<DeviceAttrBean> listItems = new ArrayList<>();

    private String cameraName, user, pwd;
    /**
     * Static listener told about a successful delete; being static, it is shared by every instance
     * and must be assigned from outside this class.
     */
    public static LuRootSettingActivityInterface mInterface;
    /**
     * The item ids below are matched by onItemClick's switch on DeviceAttrBean.id, so each must be
     * distinct; their numeric values carry no other meaning in this class.
     */
    public final static int DEV_UPDATE_SETTING = 9;

    private final int DEV_SDCard = 2;
    private final int DEV_ALARM = 3;
    private final int DEV_WIFI = 4;
    private final int DEV_W3G4G = 6;
    private final int DEV_USER = 7;
    private final int DEV_DATETIME = 8;
    private final int DEV_GB28181 = 15;
    private final int DEV_OSD = 21;
    private final int DEV_REBOOT = 23;
    private final int DEV_MODIFY_P2P_PWD = 24;
    private final int DEV_RESOTRE_FACTORY_SETTING = 25;
    private final int DEV_AUDIO = 26;
    private final int DEV_VIDEO_ENCODE = 27;
    private final int DEV_IP = 31;
    private final int DEV_RTSP = 32;
    private final int DEV_485 = 33;
    private final int DEV_AP = 34;
    private final int DEV_FORCE_CONFIG_NET = 35;
    private final int DEV_GPIO = 36;
    private final int DEV_LOCATION = 37;
    private final int DEV_LITEOS = 28;

    /**
     * Reads BridgeService.mSelf once, when the activity object is constructed; a later
     * reassignment of mSelf is not seen through this field.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initData and findView, because building the list and filling the header
        // both read strDID and mCameraParamsBean.
        getDataFromOther();
        setContentView(R.layout.device_attribute);
        applayCustomActionBar(getString(R.string.lianya_setting_title));
        LuUtil.translucentStatusBar(this, true);
        // Fills listItems while mAdapter is still null, so updateSettingListItem skips its notify
        // on this first call.
        initData();
        findView();
        name_setting_lay.setOnClickListener(this);
        del_dev_btn.setOnClickListener(this);

        // The adapter is given the same listItems instance, which is what lets onItemClick index
        // listItems by the clicked position.
        mAdapter = new DeviceAttributeListAdapter(this, listItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Hands the camera's system version string from the cached bean to the adapter.
        mAdapter.setDevVersion(mCameraParamsBean.mIPCNetSysInfo.sys_ver);

        dev_id_tv.setText(strDID);
        dev_name_tv.setText(cameraName);
        // Has to follow setAdapter, since setListViewHeight returns without resizing when the list
        // has no adapter.
        setListViewHeight(mListView);

        // The stub is registered before the request thread starts, so the device-info reply (1095)
        // can be routed back here. willReturnBack or onDestroy removes it again.
        mBridgeService.setServiceStub(mServiceStub);

        // The info request is sent off the main thread; its reply comes back through mServiceStub
        // and ends in P2PMsgHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cmds.getDevInfo(mServiceStub, strDID);
            }
        }).start();
    }

    /**
     * Looks up the shared camera bean for the id in the intent and copies its name, user and
     * password into fields used by the header and the sub-screen intents.
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        mCameraParamsBean = BridgeService.getCameraBean(strDID);
        cameraName = mCameraParamsBean.name;
        user = mCameraParamsBean.user;
        pwd = mCameraParamsBean.pwd;
    }

    private void initData() {
        updateSettingListItem();
    }

    /**
     * Rebuilds the rows in display order. A devType of 1 gets only three rows: password, wireless
     * and version. Any other type gets the full list, where the cellular row appears only when
     * mobileNetInfo is set and the LiteOS row only when supportLiteos() is true. With neither
     * present there are 19 rows; with both there are 21.
     */
    private void updateSettingListItem() {
        Resources resources = getResources();
        listItems.clear();
        if (mCameraParamsBean.devType == 1) {
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_password,
                    resources.getString(R.string.lianya_setting_modify_pwd), DEV_MODIFY_P2P_PWD));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_wifi,
                    resources.getString(R.string.lianya_setting_wireless), DEV_WIFI));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_version,
                    resources.getString(R.string.setting_version), DEV_UPDATE_SETTING));
        } else {
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_password,
                    resources.getString(R.string.lianya_setting_modify_pwd), DEV_MODIFY_P2P_PWD));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_wifi,
                    resources.getString(R.string.lianya_setting_wireless), DEV_WIFI));
            if (mCameraParamsBean.mobileNetInfo != null) {
                listItems.add(new DeviceAttrBean(R.mipmap.lianya_4g_5,
                        resources.getString(R.string.lianya_setting_cellular), DEV_W3G4G));
            }
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_sd,
                    resources.getString(R.string.lianya_setting_record), DEV_SDCard));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_voice,
                    resources.getString(R.string.lianya_setting_audio_param), DEV_AUDIO));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_police,
                    resources.getString(R.string.lianya_setting_alarm), DEV_ALARM));
            if (mCameraParamsBean.supportLiteos()) {
                listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_liteos,
                        resources.getString(R.string.setting_liteos_title), DEV_LITEOS));
            }
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_encoder,
                    resources.getString(R.string.lianya_setting_video_param), DEV_VIDEO_ENCODE));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_osd,
                    resources.getString(R.string.lianya_setting_osd), DEV_OSD));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_time,
                    resources.getString(R.string.lianya_setting_time), DEV_DATETIME));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_lan,
                    getString(R.string.lianya_setting_wired), DEV_IP));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_rtsp,
                    getString(R.string.lianya_setting_rtsp), DEV_RTSP));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_485,
                    getString(R.string.lianya_setting_485), DEV_485));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_gb28181,
                    getString(R.string.lianya_setting_gb28181), DEV_GB28181));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_ap,
                    getString(R.string.lianya_setting_ap), DEV_AP));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_force_net,
                    getString(R.string.lianya_setting_force_config_net), DEV_FORCE_CONFIG_NET));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_gpio,
                    getString(R.string.lianya_setting_gpio), DEV_GPIO));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_location,
                    getString(R.string.lianya_setting_location), DEV_LOCATION));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_version,
                    resources.getString(R.string.setting_version), DEV_UPDATE_SETTING));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_restart,
                    resources.getString(R.string.lianya_setting_reboot), DEV_REBOOT));
            listItems.add(new DeviceAttrBean(R.mipmap.lianya_confg_reset,
                    resources.getString(R.string.lianya_setting_reset), DEV_RESOTRE_FACTORY_SETTING));
        }

        // Null on the call from onCreate, which runs before the adapter exists; later calls, such
        // as after the device-info reply, refresh the visible list.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private void findView() {
        mListView = (ListView) findViewById(R.id.settinglist);
        name_setting_lay = findViewById(R.id.name_setting_lay);
        dev_id_tv = (TextView) findViewById(R.id.dev_id_tv);
        dev_name_tv = (TextView) findViewById(R.id.dev_name_tv);
        del_dev_btn = (Button) findViewById(R.id.del_dev_btn);
        // In AP mode the delete button is hidden, and onClick likewise ignores taps on the name
        // row.
        if (mBridgeService.isAPMode) {
            del_dev_btn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes listItems directly because the adapter wraps that list. Dispatch
        // then goes by the row's id, not its position, so rows may be reordered or skipped per
        // device type without changing what each one opens.
        DeviceAttrBean bean = listItems.get(position);
        Intent intent;
        switch (bean.id) {
            case DEV_WIFI:
                intent = new Intent(LuRootSettingActivity.this, SettingWifiActivity.class);
                intent.putExtra("cameraid", strDID);
                intent.putExtra("camera_name", cameraName);
                // Request code 110 is used so that onActivityResult can close this screen too when
                // the sub-screen returns result code 110.
                startActivityForResult(intent, 110);
                break;
            case DEV_SDCard:
                // SD card, alarm and OSD rows do nothing for cameras flagged oldProtocal; no
                // message is shown.
                if (!mCameraParamsBean.oldProtocal) {
                    intent = new Intent(this, SettingSDCardActivity.class);
                    intent.putExtra("cameraid", strDID);
                    intent.putExtra("camera_name", cameraName);
                    startActivity(intent);
                }
                break;
            case DEV_DATETIME:
                intent = new Intent(this, SettingDateActivity.class);
                intent.putExtra("cameraid", strDID);
                intent.putExtra("camera_name", cameraName);
                startActivity(intent);
                break;
            case DEV_W3G4G:
                intent = new Intent(this, SettingMobileNetworkActivity.class);
                intent.putExtra("cameraid", strDID);
                startActivity(intent);
                break;
            case DEV_AUDIO:
                intent = new Intent(this, SettingAudioActivity.class);
                intent.putExtra("cameraid", strDID);
                intent.putExtra("camera_name", cameraName);
                startActivity(intent);
                break;
            case DEV_USER:
                intent = new Intent(this, AddDeviceActivity.class);
                intent.putExtra("camera_option", 2);
                intent.putExtra("camera_name", cameraName);
                intent.putExtra("cameraid", strDID);
                intent.putExtra("camera_user", user);
                intent.putExtra("camera_pwd", pwd);
                startActivity(intent);
                break;
            case DEV_ALARM:
                if (!mCameraParamsBean.oldProtocal) {
                    intent = new Intent(this, LuHumanAlarmConfigActivity.class);
                    intent.putExtra("cameraid", strDID);
                    intent.putExtra("camera_name", cameraName);
                    startActivityForResult(intent, 110);
                }
                break;
            case DEV_REBOOT:
                // After confirmation the reboot command is sent and this screen closes at once,
                // without waiting for any reply from the device.
                LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip),
                        getString(R.string.lianya_setting_reboot_confirm), new LuUtil.LuConfirmDialogInterface() {
                            @Override
                            public void didClickedOK() {
                                Cmds.IPCNetRebootDevice(mServiceStub, strDID);
                                showMessage(m_context, R.string.lianya_setting_reboot_ok);
                                finish();
                            }
                        });
                break;
            case DEV_RESOTRE_FACTORY_SETTING:
                // Same flow as reboot: confirm, send the restore command, show the toast and
                // finish without awaiting a reply.
                LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip),
                        getString(R.string.lianya_setting_reset_confirm), new LuUtil.LuConfirmDialogInterface() {
                            @Override
                            public void didClickedOK() {
                                Cmds.IPCNetRestoreToFactorySetting(mServiceStub, strDID);
                                showMessage(m_context, R.string.lianya_setting_reset_ok);
                                finish();
                            }
                        });
                break;
            case DEV_UPDATE_SETTING:
                Intent devIntent = new Intent(this, FirmwareVersionActivity.class);
                devIntent.putExtra("camera_name", cameraName);
                devIntent.putExtra("cameraid", strDID);
                startActivity(devIntent);
                break;
            // The password screen is opened through LuUtil.gotoActivity with a Bundle using the
            // keys "isModifyDevicePwd" and "devid", not the "cameraid" extra the other screens
            // get.
            case DEV_MODIFY_P2P_PWD: {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isModifyDevicePwd", true);
                bundle.putString("devid", mCameraParamsBean.did);
                LuUtil.gotoActivity(m_context, LuModifyLoginPwdActivity.class, bundle);
                break;
            }
            case DEV_VIDEO_ENCODE: {
                Intent i = new Intent(LuRootSettingActivity.this, SettingImgEncodeActivity.class);
                i.putExtra("cameraid", strDID);
                i.putExtra("camera_name", cameraName);
                startActivity(i);
                break;
            }
            case DEV_IP: {
                Intent i = new Intent(LuRootSettingActivity.this, SettingIPConfigActivity.class);
                i.putExtra("camera_name", cameraName);
                i.putExtra("cameraid", strDID);
                startActivityForResult(i, 110);
                break;
            }
            // The 485, GPIO, location, GB28181 and forced network-config rows open no screen; each
            // shows only an OK dialog with the same lianya_setting_is_oem text.
            case DEV_485: {
                LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip),
                        getString(R.string.lianya_setting_is_oem), null);
                break;
            }
            case DEV_GPIO: {
                LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip),
                        getString(R.string.lianya_setting_is_oem), null);
                break;
            }
            case DEV_LOCATION: {
                LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip),
                        getString(R.string.lianya_setting_is_oem), null);
                break;
            }
            case DEV_RTSP: {
                Intent i = new Intent(LuRootSettingActivity.this, SettingRTSPInfoActivity.class);
                i.putExtra("camera_name", cameraName);
                i.putExtra("cameraid", strDID);
                startActivityForResult(i, 110);
                break;
            }
            case DEV_OSD:
                if (!mCameraParamsBean.oldProtocal) {
                    Intent i = new Intent(this, SettingOSDActivity.class);
                    i.putExtra("cameraid", strDID);
                    i.putExtra("camera_name", cameraName);
                    startActivity(i);
                }
                break;
            case DEV_GB28181: {
                LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip),
                        getString(R.string.lianya_setting_is_oem), null);
                break;
            }
            case DEV_AP: {
                Intent i = new Intent(LuRootSettingActivity.this, SettingWifiAPActivity.class);
                i.putExtra("camera_name", cameraName);
                i.putExtra("cameraid", strDID);
                startActivityForResult(i, 110);
                break;
            }
            case DEV_FORCE_CONFIG_NET: {
                LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip),
                        getString(R.string.lianya_setting_is_oem), null);
                break;
            }
            case DEV_LITEOS: {
                Intent i = new Intent(LuRootSettingActivity.this, LuLiteosConfigActivity.class);
                i.putExtra("cameraid", strDID);
                i.putExtra("camera_name", cameraName);
                startActivityForResult(i, 110);
                break;
            }
            default:
                break;
        }
    }

    private void changeCameraPassWord(String devId, String devname, String uuid, String username, String newpwd) {
        mIPCNetUserInfo_st.Op = "Change";
        mIPCNetUserInfo_st.Passwd = newpwd;
        Cmds.setSetUserInfo(mServiceStub, mCameraParamsBean.getDid(), mIPCNetUserInfo_st.toJSONString());
        new Thread(new Runnable() {
            public void run() {
                mBridgeService.updataCamera(mCameraParamsBean.getDid(), devname, uuid, username, newpwd);
            }
        }).start();
    }

    String model = "IPC201601201815";
    private int mTryTimes = 0;

    /**
     * Forwards each reply to P2PMsgHandler, with the message id as what and the raw JSON under
     * "json", so parsing and UI updates run on the handler's thread and not the caller's.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int nMsg, String str) {
            LuLog.d(TAG, "msg:" + nMsg);
            Bundle bundle = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = nMsg;
            bundle.putString("json", str);
            msg.setData(bundle);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    /**
     * Created with the no-argument Handler constructor during activity construction, so it binds
     * to that thread's Looper, the main thread, and may touch views.
     */
    private Handler P2PMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int msgType = msg.what;
            JSONObject result = null;
            String json = bundle.getString("json");
            // Text that fails to parse leaves result null, and the message is dropped; message ids
            // other than 1095 are also ignored.
            try {
                result = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result == null) return;
            switch (msgType) {
                // device info reply
                case 1095:
                    try {
                        // org.json's getJSONObject throws JSONException when "Dev.Info" is
                        // missing, so that case ends in the catch and the list is not rebuilt.
                        JSONObject object = result.getJSONObject("Dev.Info");
                        if (object != null) {
                            // If the reply has no "Model", the field keeps its previous value and
                            // that value is still stored in the bean.
                            if (object.has("Model")) model = object.getString("Model");
                            mCameraParamsBean.mDevModel = model;
                        } else {
                            return;
                        }
                        // The list is rebuilt after the reply arrives, and it reads
                        // mCameraParamsBean again as it rebuilds.
                        updateSettingListItem();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            // Renaming is ignored in AP mode, matching the hidden delete button there; the dialog
            // opens prefilled with the current name.
            case R.id.name_setting_lay: {
                if (BridgeService.mSelf.isAPMode) {
                    return;
                }
                LuInputAlertDialog.Builder builder = new LuInputAlertDialog.Builder(m_context,
                        getString(R.string.lianya_add_alias), getString(R.string.lianya_setting_alias_placehold),
                        mCameraParamsBean.name, new LuInputAlertDialog.LuInputDialogInterface() {
                    @Override
                    public void didSetContent(String text) {
                        // A blank or whitespace-only entry falls back to the device id as the
                        // alias, e.g. "   " becomes the value of mCameraParamsBean.did.
                        if (text.trim().length() == 0) {
                            text = mCameraParamsBean.did;
                        }
                        modifyCameraAlias(text);
                    }
                });
                builder.create().show();
                break;
            }
            case R.id.del_dev_btn:
                showDelSureDialog(this);
                break;
        }
    }

    /**
     * Shows a loading dialog, then calls updataCamera on a worker thread with the new alias, the
     * device id in both id positions, and the stored user and password. Back on the main thread it
     * closes the dialog and, on status 200, shows the new alias in the header.
     */
    void modifyCameraAlias(final String alias) {
        LuDialog.getInstance().showLoading(m_context, null);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return mBridgeService.updataCamera(mCameraParamsBean.did,
                        alias, mCameraParamsBean.did, mCameraParamsBean.getUser(), mCameraParamsBean.getPwd());
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                LuDialog.getInstance().close();
                if (result == 200) {
                    dev_name_tv.setText(alias);
                    showMessage(m_context, R.string.global_save_succeed);
                } else {
                    showMessage(m_context, R.string.global_save_failed);
                }
            }
        }.execute();
    }

    /**
     * The stub is removed on both the return-back path and in onDestroy, so no further replies are
     * posted to this screen's handler once it is leaving.
     */
    public void willReturnBack() {
        mBridgeService.removeServiceStub(mServiceStub);
        super.willReturnBack();
    }

    @Override
    protected void onDestroy() {
        mBridgeService.removeServiceStub(mServiceStub);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LuLog.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        // Request 200 with result 1 rebuilds the rows; updateSettingListItem already notifies the
        // adapter itself once it exists.
        if (requestCode == 200 && resultCode == 1) {
            updateSettingListItem();
            mAdapter.notifyDataSetChanged();
        }
        // A sub-screen opened with request 110 that returns 110 closes this screen too; 110 is
        // also the result this screen sets after deleting the camera.
        if (requestCode == 110 && resultCode == 110)
            finish();
    }

    /**
     * Sizes the list to the full height of its content. Each row is inflated and measured with
     * spec 0, which is MeasureSpec.UNSPECIFIED, so it reports its natural height; the dividers
     * between rows are then added. For example, 3 rows of 120px with 2px dividers give 360 + 2 * 2
     * = 364px.
     */
    public void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Callback for code outside this screen; it is called only after deleteCamera returns 200, and
     * it receives the removed camera's bean.
     */
    public interface LuRootSettingActivityInterface {
        void didRemoveCamera(CameraParamsBean bean);
    }

    /**
     * One settings row: the icon resource, the shown label and the item id that onItemClick
     * switches on. As a non-static inner class, each instance holds a reference to the activity.
     */
    public class DeviceAttrBean {
        public String name;
        public int id;
        public int icon_res_id;

        public DeviceAttrBean(int resId, String name, int id) {
            this.name = name;
            this.id = id;
            this.icon_res_id = resId;
        }
    }

    public void showDelSureDialog(Context context) {
        // The confirm text is the tip string followed by name and id, e.g. a camera named Door
        // with id X1 gives "<tip> Door(X1)".
        String tip = String.format("%s %s(%s)", getString(R.string.lu_setting_delete_device_tip),
                mCameraParamsBean.getName(), mCameraParamsBean.getDid());
        LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), tip, new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                new AsyncTask<Void, Void, Integer>() {
                    boolean bShowLoading = false;

                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The loading dialog is shown only when getUserStatus() is true;
                        // bShowLoading records this so that close is called only when the dialog
                        // was shown.
                        if (BridgeService.mSelf.getUserStatus()) {
                            bShowLoading = true;
                            LuDialog.getInstance().showLoading(LuRootSettingActivity.this, null);
                        }
                    }
                    @Override
                    protected Integer doInBackground(Void... params) {
                        // Runs on a worker thread and returns BridgeService's status code;
                        // onPostExecute treats only 200 as success.
                        return mBridgeService.deleteCamera(mCameraParamsBean.getDid());
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        if (bShowLoading) LuDialog.getInstance().close();
                        // On success the listener is told, result 110 is set for whoever started
                        // this screen, and the screen finishes. On any other code the message is
                        // BridgeService's errorStr, and the screen stays open.
                        if (result == 200) {
                            Toast.makeText(LuRootSettingActivity.this,
                                    getResources().getString(R.string.lu_setting_delete_device_ok),
                                    Toast.LENGTH_LONG).show();
                            if (mInterface != null) mInterface.didRemoveCamera(mCameraParamsBean);
                            setResult(110);
                            finish();
                        }else {
                            Toast.makeText(LuRootSettingActivity.this, BridgeService.mSelf.errorStr,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        if ( bShowLoading ) LuDialog.getInstance().close();
                    }
                }.execute();
            }
        });
    }
}
