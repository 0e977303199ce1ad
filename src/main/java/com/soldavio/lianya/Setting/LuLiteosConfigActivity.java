/*
 * Shows and edits two camera settings, a power schedule and a PIR alarm config, for the camera
 * whose did arrives in the launching intent. onCreate builds a fixed five-row list, shows a
 * loading dialog and asks the camera for both configs. Replies come in through mServiceStub, are
 * posted to P2PMsgHandler and parsed into mIPCNetPirCfg and mIPCPowerScheduleCfg, which every row
 * reads when drawn. Toggling a switch row edits those two objects and sends both back with
 * saveBtnAction. Tapping a schedule row hands the same objects and stub to a child screen through
 * its static fields; onStart clears those fields again and registers the stub, and onStop
 * unregisters it.
 */
package com.soldavio.lianya.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.ListViewItems.LuSwitcherItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 低功耗设置页面
 */
public class LuLiteosConfigActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {
    /**
     * Cell ids act as keys in mTitleMap, as LuSettingItem cellid values and as switch-view tags;
     * being final fields set from literals, they are constants and can serve as switch case
     * labels.
     */
    private final String g_liteos_enable_cell = "g_liteos_enable_cell";
    private final String g_liteos_time_cell = "g_liteos_time_cell";
    private final String g_pir_enable_cell = "g_pir_enable_cell";
    private final String g_pir_time_cell = "g_pir_time_cell";
    private final String g_general_split_cell = "g_general_split_cell";

    private CameraParamsBean mCameraParamsBean;
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Both config objects are inner-class instances of mJSONStructProtocal; they are filled in
     * place by parseJSON and shared by reference with the child screens, so they are never
     * replaced.
     */
    private JSONStructProtocal.IPCNetPirAlarmCfg_st mIPCNetPirCfg = mJSONStructProtocal.new IPCNetPirAlarmCfg_st();
    private JSONStructProtocal.IPCPowerScheduleCfg_st mIPCPowerScheduleCfg = mJSONStructProtocal.new IPCPowerScheduleCfg_st();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_general_setting);
        applayCustomActionBar(getString(R.string.setting_liteos_title));
        LuUtil.translucentStatusBar(this, true);

        // Order matters: the did must be loaded before the requests below, and initView must
        // create mListAdapter before reloadData hands it the rows.
        getDataFromOther();
        initTitleMap();
        initView();
        reloadData();

        // The dialog stays up until the power schedule reply (case 1411) closes it; the PIR reply
        // does not close it.
        LuDialog.getInstance().showLoading(m_context, null);
        Cmds.IPCNetGetAlarm(mServiceStub, mCameraParamsBean.did, "pir");
        Cmds.IPCNetGetPowerSchedule(mServiceStub, mCameraParamsBean.did);
    }

    /**
     * The callback only packs the id, JSON text and did into a Message; the Handler, built with no
     * looper argument while the activity is constructed, runs handleMessage on that thread's
     * looper, the UI thread.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msg_id, String msg_content) {
            LuLog.d(TAG, "msg:" + msg_id);
            Bundle bundle = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msg_id;
            bundle.putString("json", msg_content);
            bundle.putString("uuid", did);
            msg.setData(bundle);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        BridgeService.mSelf.setServiceStub(mServiceStub);

        // Returning from a child screen runs onStart again, so the references handed over in
        // itemClickedAction are dropped here.
        LuRecordTimeActivity.mServiceStub = null;
        LuRecordTimeActivity.isAlarmTime = false;
        LuRecordTimeActivity.onlyOneTimer = false;
        LuRecordTimeActivity.mIPCNetMoveAlarmCfg = null;
        LuRecordTimeActivity.mIPCNetHumDetAlarmCfg = null;
        LuRecordTimeActivity.mIPCNetPirAlarmCfg = null;

        LuPowerScheduleActivity.mServiceStub = null;
        LuPowerScheduleActivity.mIPCPowerScheduleCfg = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without this the bridge would keep calling a stub whose handler belongs to a hidden
        // activity.
        BridgeService.mSelf.removeServiceStub(mServiceStub);
    }

    private void getDataFromOther() {
        String did = getIntent().getStringExtra("cameraid");
        // A missing "cameraid" extra or unknown did leaves mCameraParamsBean as whatever getCamera
        // returns, and the did reads in onCreate depend on it.
        mCameraParamsBean = BridgeService.mSelf.getCamera(did);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });
    }

    public void initTitleMap() {
        mTitleMap.put(g_liteos_enable_cell, getString(R.string.setting_liteos_timer_power));
        mTitleMap.put(g_liteos_time_cell, getString(R.string.setting_liteos_timer_power_schedule));
        mTitleMap.put(g_pir_enable_cell, getString(R.string.setting_liteos_triger_power));
        mTitleMap.put(g_pir_time_cell, getString(R.string.setting_liteos_triger_power_schedule));
    }

    // cell types: 2 = switch, 0 = general, 1 = split
    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();
            mDataList.add(new LuSettingItem(2, g_liteos_enable_cell, true));
            mDataList.add(new LuSettingItem(0, g_liteos_time_cell, true));
            mDataList.add(new LuSettingItem(1, g_general_split_cell, false));
            mDataList.add(new LuSettingItem(2, g_pir_enable_cell, true));
            mDataList.add(new LuSettingItem(0, g_pir_time_cell, true));
            mListAdapter.setDataList(mDataList);
        }
    }

    /**
     * Mirror of the timer switch: updateHolder sets it true when any power schedule Week entry is
     * enabled, and the click handler flips it before rewriting the entries.
     */
    boolean liteosEnable = false;
    @Override
    public Object createHolder(int position, View convertView) {
        LuSettingItem item = mDataList.get(position);
        // Split rows (celltype 1) get a null holder, which updateHolder skips.
        if (item.celltype == 2) {
            LuSwitcherItemViewHolde holde = new LuSwitcherItemViewHolde(convertView);
            holde.detailTextView.setVisibility(View.GONE);
            holde.setSwitcherOnClicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the cellid that updateHolder stores on switcherImageView.
                    String cellid = (String) v.getTag();
                    switch (cellid) {
                        case g_liteos_enable_cell:
                            liteosEnable = !liteosEnable;
                            // The two modes exclude each other: turning the timer on disables PIR
                            // and enables all non-null Week entries 0 to 7; turning it off
                            // disables them all.
                            if (liteosEnable) {
                                mIPCNetPirCfg.Enable = false;
                                for (int i = 0; i < 8; i ++) {
                                    JSONStructProtocal.IPCNetTimerCfg_st week = mIPCPowerScheduleCfg.Week[i];
                                    if (week != null) {
                                        week.Enable = true;
                                    }
                                }
                            } else {
                                for (int i = 0; i < 8; i ++) {
                                    JSONStructProtocal.IPCNetTimerCfg_st week = mIPCPowerScheduleCfg.Week[i];
                                    if (week != null) {
                                        week.Enable = false;
                                    }
                                }
                            }
                            // The refresh recomputes liteosEnable from the Week entries, so the
                            // switch reflects the config rather than the flag alone.
                            mListAdapter.notifyDataSetChanged();
                            // Both configs are sent on every toggle, even when only one changed.
                            saveBtnAction();
                            break;

                        case g_pir_enable_cell:
                            mIPCNetPirCfg.Enable = !mIPCNetPirCfg.Enable;
                            // Turning PIR on disables every power schedule Week entry; turning it
                            // off leaves the schedule untouched.
                            if (mIPCNetPirCfg.Enable) {
                                for (int i = 0; i < 8; i ++) {
                                    JSONStructProtocal.IPCNetTimerCfg_st week = mIPCPowerScheduleCfg.Week[i];
                                    if (week != null) {
                                        week.Enable = false;
                                    }
                                }
                            }
                            mListAdapter.notifyDataSetChanged();
                            saveBtnAction();
                            break;
                    }
                }
            });
            return holde;
        } else if (item.celltype == 0) {
            return new LuGeneralItemViewHolde(convertView);
        }
        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        // Null holder means a split row from createHolder, which has no text to fill.
        if (holder == null) return;
        LuSettingItem item = mDataList.get(position);
        if (item == null) return;
        if (item.celltype == 2) {
            LuSwitcherItemViewHolde holde = (LuSwitcherItemViewHolde) holder;
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            holde.switcherImageView.setTag(item.cellid);
            switch (item.cellid) {
                case g_liteos_enable_cell:
                    // Example: Week[3] enabled and all others off or null sets the flag true and
                    // the switch shows on; all off leaves it false.
                    liteosEnable = false;
                    for (int i = 0; i < 8; i ++) {
                        JSONStructProtocal.IPCNetTimerCfg_st week = mIPCPowerScheduleCfg.Week[i];
                        if (week != null && week.Enable) {
                            liteosEnable = true;
                            break;
                        }
                    }
                    holde.openSwitcher(liteosEnable);
                    break;

                case g_pir_enable_cell:
                    holde.openSwitcher(mIPCNetPirCfg.Enable);
                    break;
            }
        } else if (item.celltype == 0) {
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) holder;
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            holde.showBottomLint(item.bHasBottomLine);
            // Cleared first so a recycled holder does not keep another row's detail text.
            holde.detailTextView.setText("");
            switch (item.cellid) {
                case g_liteos_time_cell:
                    holde.detailTextView.setText(liteosTimeValue());
                    break;

                case g_pir_time_cell:
                    holde.detailTextView.setText(pirTimeValue());
                    break;
            }
        }
    }

    /**
     * Index 0 stands for the every-day label and short-circuits the rest; otherwise names are
     * listed from index 7 (Sunday), then 1 to 6. Example: only Week[7] and Week[1] enabled gives
     * the Sunday and Monday labels joined by a comma, the trailing comma having been cut; none
     * enabled gives "".
     */
    public String liteosTimeValue() {
        String value = "";
        JSONStructProtocal.IPCNetTimerCfg_st week0 = mIPCPowerScheduleCfg.Week[0];
        if (week0 != null && week0.Enable)
            return getString(R.string.global_every_day);
        JSONStructProtocal.IPCNetTimerCfg_st week1 = mIPCPowerScheduleCfg.Week[1];
        JSONStructProtocal.IPCNetTimerCfg_st week2 = mIPCPowerScheduleCfg.Week[2];
        JSONStructProtocal.IPCNetTimerCfg_st week3 = mIPCPowerScheduleCfg.Week[3];
        JSONStructProtocal.IPCNetTimerCfg_st week4 = mIPCPowerScheduleCfg.Week[4];
        JSONStructProtocal.IPCNetTimerCfg_st week5 = mIPCPowerScheduleCfg.Week[5];
        JSONStructProtocal.IPCNetTimerCfg_st week6 = mIPCPowerScheduleCfg.Week[6];
        JSONStructProtocal.IPCNetTimerCfg_st week7 = mIPCPowerScheduleCfg.Week[7];
        if (week7 != null && week7.Enable) {
            value += (getString(R.string.lianya_week_sunday) + ",");
        }
        if (week1 != null && week1.Enable) {
            value += (getString(R.string.lianya_week_monday) + ",");
        }
        if (week2 != null && week2.Enable) {
            value += (getString(R.string.lianya_week_tuesday) + ",");
        }
        if (week3 != null && week3.Enable) {
            value += (getString(R.string.lianya_week_wednesday) + ",");
        }
        if (week4 != null && week4.Enable) {
            value += (getString(R.string.lianya_week_thursday) + ",");
        }
        if (week5 != null && week5.Enable) {
            value += (getString(R.string.lianya_week_friday) + ",");
        }
        if (week6 != null && week6.Enable) {
            value += (getString(R.string.lianya_week_saturday) + ",");
        }
        if (value.endsWith(",")) {
            value = value.substring(0, value.length() -1);
        }
        return value;
    }

    /**
     * Same formatting as liteosTimeValue, but over the PIR alarm config's Week entries.
     */
    public String pirTimeValue() {
        String value = "";
        JSONStructProtocal.IPCNetTimerCfg_st week0 = mIPCNetPirCfg.Week[0];
        if (week0 != null && week0.Enable)
            return getString(R.string.global_every_day);
        JSONStructProtocal.IPCNetTimerCfg_st week1 = mIPCNetPirCfg.Week[1];
        JSONStructProtocal.IPCNetTimerCfg_st week2 = mIPCNetPirCfg.Week[2];
        JSONStructProtocal.IPCNetTimerCfg_st week3 = mIPCNetPirCfg.Week[3];
        JSONStructProtocal.IPCNetTimerCfg_st week4 = mIPCNetPirCfg.Week[4];
        JSONStructProtocal.IPCNetTimerCfg_st week5 = mIPCNetPirCfg.Week[5];
        JSONStructProtocal.IPCNetTimerCfg_st week6 = mIPCNetPirCfg.Week[6];
        JSONStructProtocal.IPCNetTimerCfg_st week7 = mIPCNetPirCfg.Week[7];
        if (week7 != null && week7.Enable) {
            value += (getString(R.string.lianya_week_sunday) + ",");
        }
        if (week1 != null && week1.Enable) {
            value += (getString(R.string.lianya_week_monday) + ",");
        }
        if (week2 != null && week2.Enable) {
            value += (getString(R.string.lianya_week_tuesday) + ",");
        }
        if (week3 != null && week3.Enable) {
            value += (getString(R.string.lianya_week_wednesday) + ",");
        }
        if (week4 != null && week4.Enable) {
            value += (getString(R.string.lianya_week_thursday) + ",");
        }
        if (week5 != null && week5.Enable) {
            value += (getString(R.string.lianya_week_friday) + ",");
        }
        if (week6 != null && week6.Enable) {
            value += (getString(R.string.lianya_week_saturday) + ",");
        }
        if (value.endsWith(",")) {
            value = value.substring(0, value.length() -1);
        }
        return value;
    }

    public void itemClickedAction(int position) {
        LuSettingItem item = mDataList.get(position);
        // The split row's cellid matches neither case, so tapping it does nothing.
        if (item == null) return;
        switch (item.cellid) {
            case g_liteos_time_cell:

                // Static fields are set before the launch so the child screen finds them on start;
                // it receives the same config object, so its edits land in mIPCPowerScheduleCfg
                // directly.
                LuPowerScheduleActivity.mServiceStub = mServiceStub;
                LuPowerScheduleActivity.mIPCPowerScheduleCfg = mIPCPowerScheduleCfg;

                Intent intent = new Intent(this, LuPowerScheduleActivity.class);
                intent.putExtra("cameraid", mCameraParamsBean.did);
                startActivityForResult(intent, 100);
                break;

            case g_pir_time_cell:

                LuRecordTimeActivity.mServiceStub = mServiceStub;
                // The PIR config is the only alarm config handed over; the move and
                // human-detection slots are cleared so values from an earlier launch are not seen.
                LuRecordTimeActivity.isAlarmTime = true;
                LuRecordTimeActivity.onlyOneTimer = true;

                LuRecordTimeActivity.mIPCNetPirAlarmCfg = mIPCNetPirCfg;
                LuRecordTimeActivity.mIPCNetHumDetAlarmCfg = null;
                LuRecordTimeActivity.mIPCNetMoveAlarmCfg = null;

                Intent intent2 = new Intent(this, LuRecordTimeActivity.class);
                intent2.putExtra("cameraid", mCameraParamsBean.did);
                // Both children use request code 100, which onActivityResult checks before
                // refreshing.
                startActivityForResult(intent2, 100);

                break;
        }
    }

    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int message = msg.what;
            String msgContent = bundle.getString("json");
            bundle.getString("uuid");

            JSONObject jsonObject = null;
            // Unparsable content is logged and the message dropped, leaving both configs as they
            // were.
            try { jsonObject = new JSONObject(msgContent); } catch (JSONException e) { e.printStackTrace(); }
            if (jsonObject == null) return;

            switch (message) {
                // alarm config, applied only when it carries the pir source
                case 1069:
                    // The reply is applied to mIPCNetPirCfg only when its raw text contains
                    // "Src.pir"; the list is not refreshed here, so the PIR rows show it on the
                    // next redraw.
                    if (msgContent.contains("Src.pir")) {
                        mIPCNetPirCfg.parseJSON(jsonObject);
                    }
                    break;

                // power schedule config
                case 1411:
                    // reloadData rebuilds the rows and hands them to the adapter, so every row is
                    // redrawn from the new schedule.
                    mIPCPowerScheduleCfg.parseJSON(jsonObject);
                    reloadData();
                    LuDialog.getInstance().close();
                    break;
            }
        }
    };

    void saveBtnAction() {
        // Each config is serialised from its current in-memory state.
        Cmds.IPCNetSetAlarm(mServiceStub, mCameraParamsBean.did, mIPCNetPirCfg.toJSONString());
        Cmds.IPCNetSetPowerSchedule(mServiceStub, mCameraParamsBean.did, mIPCPowerScheduleCfg.toJSONString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // The child edited the shared config objects in place, so a redraw is enough to show
            // the changes, with no new request to the camera.
            mListAdapter.notifyDataSetChanged();
        }
    }
}
