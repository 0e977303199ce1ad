/*
 * Lets the user view and edit a camera's weekly power schedule, held in the static
 * mIPCPowerScheduleCfg, whose Week array has eight entries: index 0 for every day and 1 to 7 for
 * Monday through Sunday. On start, the first period of each entry becomes a display string in
 * dayArr, and reloadData builds the list rows from the Enable flags: a switch per day plus a time
 * row for each enabled day, with the seven weekdays listed only while every-day is off. Switch
 * taps flip Enable in the shared config, and time-row taps open LuEditTimerActivity, whose result
 * is written back into dayArr. Saving turns dayArr back into integer periods, sends the whole
 * config as JSON through Cmds, and closes the screen.
 */
package com.soldavio.lianya.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.ListViewItems.LuSwitcherItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

public class LuPowerScheduleActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {
    /**
     * Read by convertNewProtocol in onCreate, so it must be assigned before the activity starts;
     * switch taps and saving then change this shared object in place.
     */
    public static JSONStructProtocal.IPCPowerScheduleCfg_st mIPCPowerScheduleCfg;
    /**
     * Used only when saving, to send the schedule to the camera.
     */
    public static ServiceStub mServiceStub;
    private CameraParamsBean mCameraParamsBean;
    /**
     * These ids are keys into mTitleMap and tags on the switch views, and a time row's id is the
     * Week index, a '#', and g_timer_1_cell.
     */
    private final String g_everyday_cell = "g_everyday_cell";
    private final String g_monday_cell = "g_monday_cell";
    private final String g_tuesday_cell = "g_tuesday_cell";
    private final String g_wednesday_cell = "g_wednesday_cell";
    private final String g_thursday_cell = "g_thursday_cell";
    private final String g_friday_cell = "g_friday_cell";
    private final String g_saturday_cell = "g_saturday_cell";
    private final String g_sunday_cell = "g_sunday_cell";

    private final String g_timer_1_cell = "g_timer_1_cell";
    private final String g_general_split_cell = "g_general_split_cell";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;

    private List<LuSettingItem> mDataList = new ArrayList<>();

    private Map<String, String> mTitleMap = new HashMap<>();

    /**
     * One range string per Week index, in the form "HH:MM:SS - HH:MM:SS". An empty string or null
     * means no range.
     */
    String[][] dayArr = new String[8][1];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list adapter must exist before reloadData runs, and dayArr must be filled before
        // rows are drawn, which is why initView and convertNewProtocol come first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_general_setting);
        applayCustomActionBar(getString(R.string.record_time_set_title));
        ((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_setting_save);
        LuUtil.translucentStatusBar(this, true);
        String did = getIntent().getStringExtra("cameraid");
        // The camera bean supplies the device id that saveBtnAction sends the schedule to.
        mCameraParamsBean = BridgeService.mSelf.getCamera(did);
        convertNewProtocol();
        initView();
        reloadData();
    }


    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        // This activity acts as the adapter's callback, so the adapter builds and fills each row
        // through createHolder and updateHolder.
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        initTitleMap();
    }

    public void initTitleMap() {
        mTitleMap.put(g_everyday_cell, getString(R.string.global_every_day));
        mTitleMap.put(g_sunday_cell, getString(R.string.lianya_week_sunday));

        mTitleMap.put(g_monday_cell, getString(R.string.lianya_week_monday));
        mTitleMap.put(g_tuesday_cell, getString(R.string.lianya_week_tuesday));
        mTitleMap.put(g_wednesday_cell, getString(R.string.lianya_week_wednesday));
        mTitleMap.put(g_thursday_cell, getString(R.string.lianya_week_thursday));
        mTitleMap.put(g_friday_cell, getString(R.string.lianya_week_friday));
        mTitleMap.put(g_saturday_cell, getString(R.string.lianya_week_saturday));
        mTitleMap.put(g_timer_1_cell, getString(R.string.setting_liteos_power_time));
    }


    // cell types: 0 = general, 1 = split, 2 = switch
    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();
            // Row types are 0 for a time row, 1 for a split and 2 for a switch. A time row follows
            // its switch only while that day's config exists and is enabled.
            mDataList.add(new LuSettingItem(1, g_general_split_cell, true));

            JSONStructProtocal.IPCNetTimerCfg_st dayCfg = mIPCPowerScheduleCfg.Week[0];
            mDataList.add(new LuSettingItem(2, g_everyday_cell, true));
            if (dayCfg != null && dayCfg.Enable) {
                mDataList.add(new LuSettingItem(0, "0#" + g_timer_1_cell, true));
            }

            // While every-day is enabled, the weekday rows are left out, so the list holds just
            // the split, the every-day switch and its time row.
            if (dayCfg == null || !dayCfg.Enable) {
                mDataList.add(new LuSettingItem(1, g_general_split_cell, true));

                dayCfg = mIPCPowerScheduleCfg.Week[1];
                mDataList.add(new LuSettingItem(2, g_monday_cell, true));
                if (dayCfg != null && dayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "1#" + g_timer_1_cell, true));
                }
                mDataList.add(new LuSettingItem(1, g_general_split_cell, true));

                dayCfg = mIPCPowerScheduleCfg.Week[2];
                mDataList.add(new LuSettingItem(2, g_tuesday_cell, true));
                if (dayCfg != null && dayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "2#" + g_timer_1_cell, true));
                }
                mDataList.add(new LuSettingItem(1, g_general_split_cell, true));

                dayCfg = mIPCPowerScheduleCfg.Week[3];
                mDataList.add(new LuSettingItem(2, g_wednesday_cell, true));
                if (dayCfg != null && dayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "3#" + g_timer_1_cell, true));
                }
                mDataList.add(new LuSettingItem(1, g_general_split_cell, true));

                dayCfg = mIPCPowerScheduleCfg.Week[4];
                mDataList.add(new LuSettingItem(2, g_thursday_cell, true));
                if (dayCfg != null && dayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "4#" + g_timer_1_cell, true));
                }
                mDataList.add(new LuSettingItem(1, g_general_split_cell, true));

                dayCfg = mIPCPowerScheduleCfg.Week[5];
                mDataList.add(new LuSettingItem(2, g_friday_cell, true));
                if (dayCfg != null && dayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "5#" + g_timer_1_cell, true));
                }
                mDataList.add(new LuSettingItem(1, g_general_split_cell, true));

                dayCfg = mIPCPowerScheduleCfg.Week[6];
                mDataList.add(new LuSettingItem(2, g_saturday_cell, true));
                if (dayCfg != null && dayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "6#" + g_timer_1_cell, true));
                }
                mDataList.add(new LuSettingItem(1, g_general_split_cell, true));

                dayCfg = mIPCPowerScheduleCfg.Week[7];
                mDataList.add(new LuSettingItem(2, g_sunday_cell, true));
                if (dayCfg != null && dayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "7#" + g_timer_1_cell, true));
                }
            }
            mListAdapter.setDataList(mDataList);
        }
    }

    /**
     * 将新的协议数据转换成界面数据
     */
    void convertNewProtocol() {
        // For each of the eight entries, the first period becomes a string in dayArr. A null
        // config gives an empty string, and a config with no periods leaves the slot as null.
        for (int i = 0; i < 8; i++)
        {
            JSONStructProtocal.IPCNetTimerCfg_st dayCfg = mIPCPowerScheduleCfg.Week[i];
            String[] dayArr1 = dayArr[i];
            if(dayCfg == null)
            {
                dayArr1[0] = "";
            }
            else
            {
                for (int j = 0; j < 1; j++) {
                    if(j >= dayCfg.Period.size())
                    {
                        break;
                    }
                    IPCNetPeriod_st  timerCfg = dayCfg.Period.get(j);
                    // Padding to six digits lets the time be cut into pairs. For example, Start
                    // 80000 gives "080000", then "08:00:00".
                    String start = String.format("%06d", timerCfg.Start);
                    String end = String.format("%06d", timerCfg.End);
                    dayArr1[j] = String.format("%s:%s:%s - %s:%s:%s",
                            start.substring(0, 2), start.substring(2, 4), start.substring(4, 6),
                            end.substring(0, 2), end.substring(2, 4), end.substring(4, 6));
                }
            }
        }
    }

    @Override
    public Object createHolder(int index, View convertView) {
        LuSettingItem item = mDataList.get(index);
        // Split rows (type 1) get no holder, and updateHolder returns early for a null holder.
        if(item.celltype == 2)
        {
            LuSwitcherItemViewHolde holder = new LuSwitcherItemViewHolde(convertView);
            holder.detailTextView.setVisibility(View.GONE);

            holder.setSwitcherOnClicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the switch row's cell id, set in updateHolder. Its position in
                    // the list below is the Week index, so g_everyday_cell maps to 0 and
                    // g_sunday_cell to 7.
                    String tag = (String)view.getTag();
                    List<String> list = Arrays.asList(g_everyday_cell,
                            g_monday_cell,
                            g_tuesday_cell,
                            g_wednesday_cell,
                            g_thursday_cell,
                            g_friday_cell,
                            g_saturday_cell,
                            g_sunday_cell);
                    int day = list.indexOf(tag);
                    if(day >= 0)
                    {
                        JSONStructProtocal.IPCNetTimerCfg_st dayCfg = mIPCPowerScheduleCfg.Week[day];
                        if(dayCfg == null)
                        {
                            // A day with no config gets a new one before the flip, so its first
                            // tap always turns it on.
                            dayCfg = new JSONStructProtocal().new IPCNetTimerCfg_st();
                            mIPCPowerScheduleCfg.Week[day] = dayCfg;
                        }

                        dayCfg.Enable = !(dayCfg.Enable);
                        // When a weekday is turned on, dayArr keeps whatever it held. If that is
                        // empty, the row shows the "none" text, and saving with no range turns the
                        // day off again.
                        if(day == 0 && dayCfg.Enable)
                        { //每天开启时的默认时间
                            dayArr[0][0] = "00:00:00 - 23:59:59";
                        }
                        // Rebuilding the list is needed because the toggle adds or removes the
                        // time row, and for every-day it shows or hides all weekdays.
                        reloadData();
                    }
                }
            });
            return holder;
        }
        else if(item.celltype == 0)
        {
            return new LuGeneralItemViewHolde(convertView);
        }
        return null;
    }

    @Override
    public void updateHolder(int index, Object holder) {
        if(holder == null)
        {
            return;
        }
        LuSettingItem item = mDataList.get(index);
        if(item == null)
        {
            return;
        }

        if(item.celltype == 2)
        {
            LuSwitcherItemViewHolde vh = (LuSwitcherItemViewHolde) holder;
            vh.showBottomLint(item.bHasBottomLine);
            vh.titleTextView.setText(mTitleMap.get(item.cellid));
            // The click handler in createHolder reads this tag to find which day was toggled.
            vh.switcherImageView.setTag(item.cellid);

            List<String> list = Arrays.asList(g_everyday_cell,
                    g_monday_cell,
                    g_tuesday_cell,
                    g_wednesday_cell,
                    g_thursday_cell,
                    g_friday_cell,
                    g_saturday_cell,
                    g_sunday_cell);
            int day = list.indexOf(item.cellid);
            if(day >= 0)
            {
                JSONStructProtocal.IPCNetTimerCfg_st dayCfg = mIPCPowerScheduleCfg.Week[day];
                // A missing config shows the switch as off.
                vh.openSwitcher(dayCfg != null?dayCfg.Enable:false);
            }
        }
        else if(item.celltype == 0)
        {
            // For example, "3#g_timer_1_cell" gives the Wednesday entry, index 3, and reads its
            // range from dayArr[3][0].
            String cellid = item.cellid.split("#")[1];
            int day = Integer.parseInt(item.cellid.split("#")[0]);
            LuGeneralItemViewHolde vh = (LuGeneralItemViewHolde) holder;
            vh.titleTextView.setText(mTitleMap.get(cellid));
            vh.showBottomLint(item.bHasBottomLine);
            // Cleared first because the holder's view may be reused from another row.
            vh.detailTextView.setText("");
            int cellIndex = -1;
            switch (cellid) {
                case g_timer_1_cell:
                    cellIndex = 0;
                    break;
            }
            switch (cellIndex) {
                case 0: {
                    String content = dayArr[day][0];
                    // Null and empty slots both mean no range and show the "none" text.
                    if (content != null && content.length() > 0) {
                        vh.detailTextView.setText(content);
                    } else {
                        vh.detailTextView.setText(getString(R.string.lianya_setting_time_timer_none));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void itemClickedAction(int position) {
        LuSettingItem item = mDataList.get(position);

        if(item == null)
        {
            return;
        }
        // Only time rows carry a '#'. Switch and split rows end here, and switches have their own
        // click listener.
        if(item.cellid.contains("#") == false)
        {
            return;
        }
        String cellid = item.cellid.split("#")[1];
        int day = Integer.parseInt(item.cellid.split("#")[0]);
        String[] arr = dayArr[day];

        int index = -1;
        switch (cellid) {
            case g_timer_1_cell:
                index = 0;
                break;
            default:
                break;
        }
        switch (index) {
            case 0: {
                String content = arr[0];
                // A day with no range opens the editor with the full day, 00:00:00 to 23:59:59, as
                // its default.
                String startTime = "00:00:00";
                String endTime = "23:59:59";
                if (content != null && content.length() > 0) {
                    // Both convertNewProtocol and onActivityResult write the range with " - "
                    // between start and end, so the split gives exactly two parts.
                    String[] timeArr = content.split(" - ");
                    startTime = timeArr[0];
                    endTime = timeArr[1];
                }
                Intent intent = new Intent(this, LuEditTimerActivity.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("day", day);
                intent.putExtra("timeIndex", 0);
                // Request code 200 is the one onActivityResult checks, and the extras day and
                // timeIndex come back to say which slot to update.
                startActivityForResult(intent, 200);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rebuilds each existing config's periods from dayArr, sends the config, shows a success
     * message once the send call returns, and closes the activity. Null Week entries are left as
     * they are.
     */
    public void saveBtnAction() {

        for (int i = 0; i < 8; i++) {
            JSONStructProtocal.IPCNetTimerCfg_st dayCfg = mIPCPowerScheduleCfg.Week[i];
            if(dayCfg != null)
            {
                // The Week index is stored in Day, so 0 is every day and 1 to 7 are Monday to
                // Sunday.
                dayCfg.Day = i;
                String[] dayArr1 = dayArr[i];
                dayCfg.Period.clear();
                for (int j = 0; j < 1; j++) {
                    if (j >= dayArr1.length) {
                        break;
                    }
                    String dayStr = dayArr1[j];
                    if (dayStr != null) {
                        // An empty string splits into one part, so it adds no period.
                        String[] tempArr = dayStr.split(" - ");
                        if (tempArr.length == 2) {
                            IPCNetPeriod_st period = new IPCNetPeriod_st();
                            String start = tempArr[0];
                            String end = tempArr[1];
                            // Removing the colons reverses the display format. For example,
                            // "23:59:59" becomes "235959", which parses as 235959.
                            period.Start = Integer.parseInt(start.replace(":", ""));
                            period.End = Integer.parseInt(end.replace(":", ""));
                            dayCfg.Period.add(period);
                        }
                    }
                }
                if(dayCfg.Period.size() == 0) //如果没有时间段，就关闭状态
                {
                    dayCfg.Enable = false;
                }
            }
        }

        // The whole config is sent, every-day and weekday entries alike, keyed by the camera's
        // device id.
        Cmds.IPCNetSetPowerSchedule(mServiceStub, mCameraParamsBean.did, mIPCPowerScheduleCfg.toJSONString());

        showMessage(m_context, R.string.global_save_succeed);
        finish();
    }

    @Override
    public void willEnterEditMode(boolean isCurrentEditing) {
        // This callback is the save path, so it saves and closes the screen.
        saveBtnAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200: {
                switch (resultCode) {
                    case 110: { //保存数据
                        // Both extras default to 0, which is the every-day entry and the only
                        // range slot.
                        int day = data.getIntExtra("day", 0);
                        int timeIndex = data.getIntExtra("timeIndex", 0);
                        // Written in the same " - " form that itemClickedAction and saveBtnAction
                        // split on.
                        String otherDetail = String.format("%s - %s", data.getStringExtra("startTime"), data.getStringExtra("endTime"));
                        dayArr[day][timeIndex] = otherDetail;
                        // The set of rows does not change here, only a detail text, so redrawing
                        // is enough without rebuilding the list.
                        mListAdapter.notifyDataSetChanged();
                    }
                    break;
                    case 119: {//清除时间段
                        int day = data.getIntExtra("day", 0);
                        int timeIndex = data.getIntExtra("timeIndex", 0);
                        // An empty slot shows as "none", and at save time it leaves the day with
                        // no period, which turns that day off.
                        dayArr[day][timeIndex] = "";
                        mListAdapter.notifyDataSetChanged();
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }
}
