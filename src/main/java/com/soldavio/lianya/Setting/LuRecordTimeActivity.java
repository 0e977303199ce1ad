/*
 * Edits a weekly schedule of up to two time periods per slot. It covers supplementary recording,
 * or, when isAlarmTime is set, motion or PIR alarms, with the human-detection schedule kept in
 * step. The configurations come from the static fields, which must be filled before onCreate;
 * convertNewProtocol turns each slot's integer periods into "HH:MM:SS - HH:MM:SS" strings in
 * dayArr, and reloadData builds the list rows from each slot's Enable flag. Toggling a day switch
 * flips Enable and rebuilds the rows, while tapping a period row opens LuEditTimerActivity for a
 * result that is written back into dayArr. Saving merges overlapping periods, copies dayArr into
 * the configuration objects and sends them to the camera through Cmds before closing.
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

/**
 * 补录时间控制，报警录像时间控制
 */

public class LuRecordTimeActivity extends LuBasicActivity  implements LuSettingAdapter.LuSettingAdapterCallback
{

    /**
     * Camera looked up in onCreate from the "cameraid" extra; saveBtnAction uses its did to
     * address every send command.
     */
    private CameraParamsBean mCameraParamsBean;
    /**
     * Row ids for the switch rows, also keys into mTitleMap. createHolder and updateHolder list
     * the eight day keys in the order every day, Monday … Sunday, and a key's position in that
     * list is the slot index into Week, RecTime and dayArr.
     */
    private final String g_everyday_cell = "g_everyday_cell";
    private final String g_monday_cell = "g_monday_cell";
    private final String g_tuesday_cell = "g_tuesday_cell";
    private final String g_wednesday_cell = "g_wednesday_cell";
    private final String g_thursday_cell = "g_thursday_cell";
    private final String g_friday_cell = "g_friday_cell";
    private final String g_saturday_cell = "g_saturday_cell";
    private final String g_sunday_cell = "g_sunday_cell";

    /**
     * Row-id suffixes for the two period rows. reloadData prefixes them with the slot index and
     * "#", so "3#g_timer_2_cell" is the second period of slot 3 (Wednesday).
     */
    private final String g_timer_1_cell = "g_timer_1_cell";
    private final String g_timer_2_cell = "g_timer_2_cell";

    /**
     * One id shared by all separator rows; nothing reads it back, so many rows can carry the same
     * id.
     */
    private final String g_general_split_cell = "g_general_split_cell";

    /**
     * When true, alarm mode shows only the first period row per slot in reloadData, and recording
     * mode loads only the first period in convertNewProtocol.
     */
    public static boolean onlyOneTimer = false; //是否只有一个时间段

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;

    /**
     * Rows currently shown, rebuilt by reloadData; createHolder, updateHolder and
     * itemClickedAction all index it by list position.
     */
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private Map<String, String> mTitleMap = new HashMap<String, String>(); //每行名称

    /**
     * Selects whether Week of the motion/PIR config or RecTime of the recording config is read,
     * toggled and written back.
     */
    public static boolean isAlarmTime = false; //true表示报警时间段设置

    //补录时间
    public static JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st;

    //报警时间(移动侦测)
    public static JSONStructProtocal.IPCNetMdAlarmCfg_st mIPCNetMoveAlarmCfg ;

    //报警时间(人体感应)
    public static JSONStructProtocal.IPCNetPirAlarmCfg_st mIPCNetPirAlarmCfg;

    //报警时间(人形侦测)，与移动侦测/人体感应的时间段同步
    public static JSONStructProtocal.IPCNetHumDetAlarmCfg_st mIPCNetHumDetAlarmCfg;

    /**
     * Handle passed to every Cmds send in saveBtnAction.
     */
    public static ServiceStub mServiceStub;

    //一周的时间缓存段 保存的排列方式{每天，周一...周日}
    String[][] dayArr = new String[8][2];  //格式：{08:00:00 - 09:00:00, "09:00:00 - 10:00:00" }

    /**
     * Order matters here. The camera is resolved first, convertNewProtocol fills dayArr from the
     * static configs, and initView creates mListAdapter; only then can reloadData build rows and
     * hand them to the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_general_setting);
        applayCustomActionBar(getString(R.string.record_time_set_title));
        ((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_setting_save); //保存按钮
        LuUtil.translucentStatusBar(this, true);
        String cid = getIntent().getStringExtra("cameraid");
        mCameraParamsBean = BridgeService.mSelf.getCamera(cid);

        convertNewProtocol();
        initView();
        reloadData();
    }

    /**
     * Registers this activity as the adapter callback, so the adapter asks createHolder and
     * updateHolder for each row, and forwards row taps to itemClickedAction with the list
     * position.
     */
    private void initView() {

        mListView = (ListView)findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                itemClickedAction(position);
            }
        });
        initTitleMap();
    }

    /**
     * Maps switch row ids and the two timer suffixes to localized titles. Separator ids get no
     * entry, and updateHolder strips the "N#" prefix before looking up a period row's title.
     */
    public void initTitleMap() {
        mTitleMap.put(g_everyday_cell, getString(R.string.global_every_day));
        mTitleMap.put(g_sunday_cell, getString(R.string.lianya_week_sunday));
        mTitleMap.put(g_monday_cell, getString(R.string.lianya_week_monday));
        mTitleMap.put(g_tuesday_cell, getString(R.string.lianya_week_tuesday));
        mTitleMap.put(g_wednesday_cell, getString(R.string.lianya_week_wednesday));
        mTitleMap.put(g_thursday_cell, getString(R.string.lianya_week_thursday));
        mTitleMap.put(g_friday_cell, getString(R.string.lianya_week_friday));
        mTitleMap.put(g_saturday_cell, getString(R.string.lianya_week_saturday));
        mTitleMap.put(g_timer_1_cell,  getString(R.string.lianya_setting_time_timer1));
        mTitleMap.put(g_timer_2_cell,  getString(R.string.lianya_setting_time_timer2));
    }

    //单元类型：0 普通，1 分隔，2 开关
    public void reloadData() {
        // Rebuilds the rows while holding a lock on the list. The list is a separator, the
        // every-day switch, and that switch's period rows when slot 0 is enabled. Only when slot 0
        // is off or null do the seven weekday groups follow, each a separator, a switch and, if
        // that day is enabled, its period rows. Example with two timers, every day off and only
        // Monday on: 2 + 7×2 + 2 = 18 rows.
        synchronized (mDataList) {
            mDataList.clear();
            mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
            if (isAlarmTime) {

                // In alarm mode the motion config is used whenever it is non-null, otherwise the
                // PIR config; one of the two must be set.
                JSONStructProtocal.IPCNetTimerCfg_st everydayCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[0] :mIPCNetPirAlarmCfg.Week[0]);
                mDataList.add(new LuSettingItem(2, g_everyday_cell, true));
                // An enabled every-day slot shows its period rows, and the per-day groups below
                // are skipped entirely.
                if (everydayCfg!=null && everydayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "0#" + g_timer_1_cell, true));
                    if (!onlyOneTimer) {
                        mDataList.add(new LuSettingItem(0, "0#" + g_timer_2_cell, true));
                    }
                }

                // A null slot 0 counts as disabled, so the weekday groups still appear.
                if (everydayCfg == null || !everydayCfg.Enable) {
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    // Slots 1–7 are Monday to Sunday, matching the digit before "#" on each period
                    // row id.
                    JSONStructProtocal.IPCNetTimerCfg_st mondayCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[1] :mIPCNetPirAlarmCfg.Week[1]);
                    mDataList.add(new LuSettingItem(2, g_monday_cell, true));
                    if (mondayCfg!=null && mondayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "1#" + g_timer_1_cell, true));
                        if (!onlyOneTimer) {
                            mDataList.add(new LuSettingItem(0, "1#" + g_timer_2_cell, true));
                        }
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st tuesdayCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[2] :mIPCNetPirAlarmCfg.Week[2]);
                    mDataList.add(new LuSettingItem(2, g_tuesday_cell, true));
                    if (tuesdayCfg!=null && tuesdayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "2#" + g_timer_1_cell, true));
                        if (!onlyOneTimer) {
                            mDataList.add(new LuSettingItem(0, "2#" + g_timer_2_cell, true));
                        }
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st wednesdayCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[3] :mIPCNetPirAlarmCfg.Week[3]);
                    mDataList.add(new LuSettingItem(2, g_wednesday_cell, true));
                    if (wednesdayCfg!=null && wednesdayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "3#" + g_timer_1_cell, true));
                        if (!onlyOneTimer) {
                            mDataList.add(new LuSettingItem(0, "3#" + g_timer_2_cell, true));
                        }
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st thursdayCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[4] :mIPCNetPirAlarmCfg.Week[4]);
                    mDataList.add(new LuSettingItem(2, g_thursday_cell, true));
                    if (thursdayCfg!=null && thursdayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "4#" + g_timer_1_cell, true));
                        if (!onlyOneTimer) {
                            mDataList.add(new LuSettingItem(0, "4#" + g_timer_2_cell, true));
                        }
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st fridayCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[5] :mIPCNetPirAlarmCfg.Week[5]);
                    mDataList.add(new LuSettingItem(2, g_friday_cell, true));
                    if (fridayCfg!=null && fridayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "5#" + g_timer_1_cell, true));
                        if (!onlyOneTimer) {
                            mDataList.add(new LuSettingItem(0, "5#" + g_timer_2_cell, true));
                        }
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st saturdayCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[6] :mIPCNetPirAlarmCfg.Week[6]);
                    mDataList.add(new LuSettingItem(2, g_saturday_cell, true));
                    if (saturdayCfg!=null && saturdayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "6#" + g_timer_1_cell, true));
                        if (!onlyOneTimer) {
                            mDataList.add(new LuSettingItem(0, "6#" + g_timer_2_cell, true));
                        }
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st sundayCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[7] :mIPCNetPirAlarmCfg.Week[7]);
                    mDataList.add(new LuSettingItem(2, g_sunday_cell, true));
                    if (sundayCfg!=null && sundayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "7#" + g_timer_1_cell, true));
                        if (!onlyOneTimer) {
                            mDataList.add(new LuSettingItem(0, "7#" + g_timer_2_cell, true));
                        }
                    }
                }
            } else {
                //补录时间
                JSONStructProtocal.IPCNetTimerCfg_st everydayCfg = mIPCNetRecordCfg_st.RecTime[0];
                // Recording mode shows both period rows for an enabled slot regardless of
                // onlyOneTimer; mIPCNetRecordCfg_st itself must be non-null.
                mDataList.add(new LuSettingItem(2, g_everyday_cell, true));
                if (everydayCfg!=null && everydayCfg.Enable) {
                    mDataList.add(new LuSettingItem(0, "0#" + g_timer_1_cell, true));
                    mDataList.add(new LuSettingItem(0, "0#" + g_timer_2_cell, true));
                }

                if (everydayCfg == null || !everydayCfg.Enable) {
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st mondayCfg = mIPCNetRecordCfg_st.RecTime[1];
                    mDataList.add(new LuSettingItem(2, g_monday_cell, true));
                    if (mondayCfg!=null && mondayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "1#" + g_timer_1_cell, true));
                        mDataList.add(new LuSettingItem(0, "1#" + g_timer_2_cell, true));
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st tuesdayCfg = mIPCNetRecordCfg_st.RecTime[2];
                    mDataList.add(new LuSettingItem(2, g_tuesday_cell, true));
                    if (tuesdayCfg!=null && tuesdayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "2#" + g_timer_1_cell, true));
                        mDataList.add(new LuSettingItem(0, "2#" + g_timer_2_cell, true));
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st wednesdayCfg = mIPCNetRecordCfg_st.RecTime[3];
                    mDataList.add(new LuSettingItem(2, g_wednesday_cell, true));
                    if (wednesdayCfg!=null && wednesdayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "3#" + g_timer_1_cell, true));
                        mDataList.add(new LuSettingItem(0, "3#" + g_timer_2_cell, true));
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st thursdayCfg = mIPCNetRecordCfg_st.RecTime[4];
                    mDataList.add(new LuSettingItem(2, g_thursday_cell, true));
                    if (thursdayCfg!=null && thursdayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "4#" + g_timer_1_cell, true));
                        mDataList.add(new LuSettingItem(0, "4#" + g_timer_2_cell, true));
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st fridayCfg = mIPCNetRecordCfg_st.RecTime[5];
                    mDataList.add(new LuSettingItem(2, g_friday_cell, true));
                    if (fridayCfg!=null && fridayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "5#" + g_timer_1_cell, true));
                        mDataList.add(new LuSettingItem(0, "5#" + g_timer_2_cell, true));
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st saturdayCfg = mIPCNetRecordCfg_st.RecTime[6];
                    mDataList.add(new LuSettingItem(2, g_saturday_cell, true));
                    if (saturdayCfg!=null && saturdayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "6#" + g_timer_1_cell, true));
                        mDataList.add(new LuSettingItem(0, "6#" + g_timer_2_cell, true));
                    }
                    mDataList.add(new LuSettingItem(1, g_general_split_cell, true));
                    JSONStructProtocal.IPCNetTimerCfg_st sundayCfg = mIPCNetRecordCfg_st.RecTime[7];
                    mDataList.add(new LuSettingItem(2, g_sunday_cell, true));
                    if (sundayCfg!=null && sundayCfg.Enable) {
                        mDataList.add(new LuSettingItem(0, "7#" + g_timer_1_cell, true));
                        mDataList.add(new LuSettingItem(0, "7#" + g_timer_2_cell, true));
                    }
                }
            }
            // Hands the same list object to the adapter after every rebuild.
            mListAdapter.setDataList(mDataList);
        }
    }

    //将新的8包结构数据转换为dayArr
    void convertNewProtocol() {
        // Each period's Start/End integer is zero-padded to six digits and split into hours,
        // minutes and seconds. For example, Start 83000 becomes "083000" and then "08:30:00", and
        // End 235959 becomes "23:59:59". A null slot gets two empty strings. A slot with fewer
        // than two periods leaves the unfilled entries untouched, which is null on first run.
        // Later code treats both null and empty as "no period".
        if (isAlarmTime) {
            for (int i=0 ; i<8; ++i) {
                JSONStructProtocal.IPCNetTimerCfg_st timerCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[i] :mIPCNetPirAlarmCfg.Week[i]);
                String[] arr = dayArr[i];
                if (null == timerCfg) {
                    arr[0] = "";
                    arr[1] = "";
                } else {
                    // At most two periods are loaded, so any further ones in Period are not kept
                    // in dayArr and are lost when save rebuilds Period.
                    for (int j=0; j<2 && j<timerCfg.Period.size(); ++j) {
                        IPCNetPeriod_st period = timerCfg.Period.get(j);
                        String start = String.format("%06d", period.Start);
                        String end = String.format("%06d", period.End);
                        arr[j] = String.format("%s:%s:%s - %s:%s:%s", start.substring(0,2), start.substring(2,4),start.substring(4,6),
                                end.substring(0, 2), end.substring(2, 4), end.substring(4, 6));
                    }
                }
            }
        } else {
            for (int i=0 ; i<8; ++i) {
                JSONStructProtocal.IPCNetTimerCfg_st timerCfg = mIPCNetRecordCfg_st.RecTime[i];
                String[] arr = dayArr[i];
                if (null == timerCfg) {
                    arr[0] = "";
                    arr[1] = "";
                } else {
                    // Recording mode also stops after the first period when onlyOneTimer is set.
                    for (int j=0; j<2 && j<timerCfg.Period.size() && !(onlyOneTimer && j>=1); ++j) {
                        IPCNetPeriod_st period = timerCfg.Period.get(j);
                        String start = String.format("%06d", period.Start);
                        String end = String.format("%06d", period.End);
                        arr[j] = String.format("%s:%s:%s - %s:%s:%s", start.substring(0,2), start.substring(2,4),start.substring(4,6),
                                end.substring(0, 2), end.substring(2, 4), end.substring(4, 6));
                    }
                }
            }
        }
    }

    /**
     * Only switch rows (type 2) and period rows (type 0) get a holder; separators return null,
     * which updateHolder skips.
     */
    @Override
    public Object createHolder(int i, View view) {
        Object resultObject = null;
        LuSettingItem item = mDataList.get(i);

        //开关类型
        if (item.celltype == 2) {

            LuSwitcherItemViewHolde holder = new LuSwitcherItemViewHolde(view);
            // Switch rows hide their detail text; only period rows show one.
            holder.detailTextView.setVisibility(View.GONE);
            holder.setSwitcherOnClicked(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The day key comes from the tag that updateHolder puts on the switch image.
                    // Its position in the key list is the slot index, so a tag not found in the
                    // list is ignored.
                    String tag = (String) v.getTag();
                    List<String> cmds = Arrays.asList(new String[]{ g_everyday_cell,g_monday_cell,g_tuesday_cell, g_wednesday_cell,g_thursday_cell,
                            g_friday_cell,g_saturday_cell,g_sunday_cell});

                    int index = cmds.indexOf(tag);
                    if (index>=0) {
                        if (LuRecordTimeActivity.isAlarmTime) {
                            //报警时间设置
                            JSONStructProtocal.IPCNetTimerCfg_st timerCfg =  (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[index] :mIPCNetPirAlarmCfg.Week[index]);
                            // A missing slot is created and stored in whichever alarm config is
                            // active before toggling, so a day that arrived as null can still be
                            // switched on.
                            if (timerCfg == null) {
                                timerCfg = new JSONStructProtocal().new IPCNetTimerCfg_st();
                                if (mIPCNetMoveAlarmCfg!=null)
                                    mIPCNetMoveAlarmCfg.Week[index] = timerCfg;
                                else
                                    mIPCNetPirAlarmCfg.Week[index] = timerCfg;
                            }
                            timerCfg.Enable = !timerCfg.Enable;
                            // Turning on every day preloads its first period with the whole day,
                            // so the row shows a range rather than "none". This overwrites any
                            // earlier first period of slot 0.
                            if (index==0 && timerCfg.Enable)
                                dayArr[0][0] = "00:00:00 - 23:59:59";

                            // Here the human-detection schedule mirrors only the Enable flag,
                            // creating its slot if needed; its periods are copied from dayArr on
                            // save.
                            if (null!=mIPCNetHumDetAlarmCfg) {
                                JSONStructProtocal.IPCNetTimerCfg_st pointTimerCfg = mIPCNetHumDetAlarmCfg.Week[index];
                                if (pointTimerCfg == null) {
                                    pointTimerCfg = new JSONStructProtocal().new IPCNetTimerCfg_st();
                                    mIPCNetHumDetAlarmCfg.Week[index] = pointTimerCfg;
                                }
                                pointTimerCfg.Enable = timerCfg.Enable;
                            }
                        } else {
                            //补录时间设置
                            JSONStructProtocal.IPCNetTimerCfg_st timerCfg = mIPCNetRecordCfg_st.RecTime[index];
                            // Recording mode toggles in place with no null check, so
                            // RecTime[index] must exist.
                            timerCfg.Enable = !timerCfg.Enable ;
                        }

                        // A full rebuild is needed rather than a notify, because toggling a slot
                        // adds or removes its period rows and, for slot 0, the whole weekday
                        // section.
                        reloadData();
                    }
                }
            });
            resultObject = holder;
        } else if (item.celltype == 0) {
            LuGeneralItemViewHolde holder = new LuGeneralItemViewHolde(view);
            resultObject = holder;
        }
        return resultObject;
    }

    /**
     * Binds row data to a holder; separator rows have no holder and return at once.
     */
    @Override
    public void updateHolder(int i, Object holder) {
        if (holder == null)
            return;
        LuSettingItem item = mDataList.get(i);
        if (item == null)
            return;

        //开关类型
        if (item.celltype == 2) {
            LuSwitcherItemViewHolde itemViewHolde = (LuSwitcherItemViewHolde)holder;
            itemViewHolde.showBottomLint(item.bHasBottomLine);
            itemViewHolde.titleTextView.setText(mTitleMap.get(item.cellid));
            // The tag carries the row id to the click listener set up in createHolder.
            itemViewHolde.switcherImageView.setTag(item.cellid);

            List<String> cmds = Arrays.asList(new String[]{ g_everyday_cell,g_monday_cell,g_tuesday_cell, g_wednesday_cell,g_thursday_cell,
                    g_friday_cell,g_saturday_cell,g_sunday_cell});
            int index = cmds.indexOf(item.cellid);
            if (index>=0) {
                if (isAlarmTime) {
                    //报警时间设置
                        JSONStructProtocal.IPCNetTimerCfg_st timerCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[index] :mIPCNetPirAlarmCfg.Week[index]);
                    // A null slot displays as switched off.
                    itemViewHolde.openSwitcher(timerCfg!=null?timerCfg.Enable:false);
                } else {
                    //补录时间设置
                    JSONStructProtocal.IPCNetTimerCfg_st timerCfg = mIPCNetRecordCfg_st.RecTime[index];
                    itemViewHolde.openSwitcher(timerCfg!=null?timerCfg.Enable:false);
                }
            }
        } else if (item.celltype == 0) {
            // Period row ids have the form "slot#suffix". For example, "5#g_timer_1_cell" gives
            // day 5 (Friday) and the first-period title, and shows dayArr[5][0].
            String cellid = item.cellid.split("#")[1];
            int day = Integer.parseInt(item.cellid.split("#")[0]);
            LuGeneralItemViewHolde generalItemViewHolde = (LuGeneralItemViewHolde)holder;
            generalItemViewHolde.titleTextView.setText(mTitleMap.get(cellid));
            generalItemViewHolde.showBottomLint(item.bHasBottomLine);
            // Cleared first, so a recycled holder does not keep the previous row's text if the
            // suffix matches neither case.
            generalItemViewHolde.detailTextView.setText("");

            switch (cellid) {
                case g_timer_1_cell: {
                    String period = dayArr[day][0];
                    // Null and empty both show the "none" text; this covers periods never loaded
                    // and periods deleted through result code 119.
                    String showText = (period!=null && period.length()>0)?period:getString(R.string.lianya_setting_time_timer_none);
                    generalItemViewHolde.detailTextView.setText(showText);
                    break;
                }
                case g_timer_2_cell: {
                    String period = dayArr[day][1];
                    String showText = (period!=null && period.length()>0)?period:getString(R.string.lianya_setting_time_timer_none);
                    generalItemViewHolde.detailTextView.setText(showText);
                    break;
                }
            }
        }
    }

    /**
     * Only period rows, whose ids contain "#", react to a tap. The stored range is split on " - "
     * to prefill the editor, and an empty slot prefills the whole day 00:00:00–23:59:59. The day
     * and period index go out with the request so onActivityResult knows which dayArr entry to
     * replace. Request code 200 must match the check there.
     */
    public void itemClickedAction(int index) {
        LuSettingItem item = mDataList.get(index);
        if (item == null)
            return;

        if (!item.cellid.contains("#"))
            return;

        String cellid = item.cellid.split("#")[1];
        int day = Integer.parseInt(item.cellid.split("#")[0]);
        String[] arr = dayArr[day];   //{08:00:00 - 09:00:00, "09:00:00 - 10:00:00" }
        String startTime = "00:00:00";
        String endTime = "23:59:59";
        switch (cellid) {
            case g_timer_1_cell: {
                String period = arr[0];
                if (null!=period && period.length()>0) {
                    String[] tmpArr = period.split(" - ");
                    startTime = tmpArr[0];
                    endTime = tmpArr[1];
                }

                Intent intent = new Intent(this, LuEditTimerActivity.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("day", day);
                // timeIndex 0 selects the first column of dayArr for this day; the second case
                // sends 1.
                intent.putExtra("timeIndex", 0);
                startActivityForResult(intent, 200);
                break;
            }
            case g_timer_2_cell: {
                String period = arr[1];
                if (null!=period && period.length()>0) {
                    String[] tmpArr = period.split(" - ");
                    startTime = tmpArr[0];
                    endTime = tmpArr[1];
                }

                Intent intent = new Intent(this, LuEditTimerActivity.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("day", day);
                intent.putExtra("timeIndex", 1);
                startActivityForResult(intent, 200);
                break;
            }
        }
    }

    /**
     * Works in three stages: merge overlapping periods within each slot of dayArr, copy dayArr
     * into the active config objects, then send them. Each slot is handled on its own, and the
     * merge never compares different days.
     */
    public void saveBtnAction() {

        //尝试合并时间段
        for (int i=0; i<8; ++i) {
            String[] arr = dayArr[i];

            //第一、第二个时间段
            String timerString1 = arr[0];
            String timerString2 = arr[1];
            // Only slots holding two well-formed ranges are merge candidates; a null or empty
            // second period leaves the slot as it is.
            if (null!=timerString1 && timerString1.contains(" - ")
                    && null!=timerString2 && timerString2.contains(" - ")
                    ) {
                timerString1 = timerString1.replace(":", "");
                timerString2 = timerString2.replace(":", "");
                String[] timerList1 = timerString1.split(" - ");
                String[] timerList2 = timerString2.split(" - ");
                int start1 = Integer.parseInt(timerList1[0]);
                int end1 = Integer.parseInt(timerList1[1]);
                int start2 = Integer.parseInt(timerList2[0]);
                int end2 = Integer.parseInt(timerList2[1]);

                // Times compare as HHMMSS integers. "08:00:00 - 10:00:00" and "09:00:00 -
                // 11:00:00" become 80000–100000 and 90000–110000. Neither starts after the other
                // ends, so they merge into 80000–110000. Ranges that only touch, such as one
                // ending and the next starting at 100000, merge as well, because the test is
                // strict.
                if (start1>end2 || start2>end1)
                    continue;

                int startValue = Math.min(start1, start2);
                int endValue = Math.max(end1, end2);

                // The merged range is written without colons, e.g. "080000 - 110000". The copy
                // below strips colons before parsing, so both forms yield the same integers.
                arr[0] = String.format("%06d - %06d", startValue, endValue);
                arr[1] = "";
            }
        }

        if (isAlarmTime) {
            for (int i=0; i<8; ++i) {
                JSONStructProtocal.IPCNetTimerCfg_st timerCfg = (mIPCNetMoveAlarmCfg!=null?mIPCNetMoveAlarmCfg.Week[i] :mIPCNetPirAlarmCfg.Week[i]);
                // Slots that are null in the config are skipped.
                if (timerCfg!=null) {
                    timerCfg.Day = i;
                    String[] arr = dayArr[i];
                    // Period is cleared and rebuilt from dayArr, so deletions and merges replace
                    // whatever the camera supplied. An empty string splits into a single part and
                    // is dropped by the length check.
                    timerCfg.Period.clear();
                    for (int j=0; j<2 && j<arr.length; ++j)  {
                        String timerString = arr[j];
                        if (null!=timerString) {
                            String[] tmpList = timerString.split(" - ");
                            if (tmpList.length==2) {
                                IPCNetPeriod_st period = new IPCNetPeriod_st();
                                String tmpString1 = tmpList[0];
                                String tmpString2 = tmpList[1];
                                period.Start = Integer.parseInt(tmpString1.replace(":", ""));
                                period.End = Integer.parseInt(tmpString2.replace(":", ""));
                                timerCfg.Period.add(period);
                            }
                        }
                    }

                    // In alarm mode a slot left with no periods is switched off before sending.
                    if (timerCfg.Period.size() == 0) {
                        timerCfg.Enable = false;
                    }

                    // The human-detection slot gets the same periods, but only if it already
                    // exists; saving does not create it, unlike the toggle.
                    if (null!= mIPCNetHumDetAlarmCfg && null!=mIPCNetHumDetAlarmCfg.Week[i]) {
                        JSONStructProtocal.IPCNetTimerCfg_st pointTimerCfg = mIPCNetHumDetAlarmCfg.Week[i];
                        pointTimerCfg.Day = i;
                        String[] tmpArr = dayArr[i];
                        pointTimerCfg.Period.clear();
                        for (int j=0; j<2 && j<tmpArr.length; ++j)  {
                            String timerString = tmpArr[j];
                            if (null!=timerString) {
                                String[] tmpList = timerString.split(" - ");
                                if (tmpList.length==2) {
                                    IPCNetPeriod_st period = new IPCNetPeriod_st();
                                    String tmpString1 = tmpList[0];
                                    String tmpString2 = tmpList[1];
                                    period.Start = Integer.parseInt(tmpString1.replace(":", ""));
                                    period.End = Integer.parseInt(tmpString2.replace(":", ""));
                                    pointTimerCfg.Period.add(period);
                                }
                            }
                        }
                        if (pointTimerCfg.Period.size() == 0) {
                            pointTimerCfg.Enable = false;
                        }
                    }
                }
            }

            // Only one of the motion or PIR configs is sent, preferring motion, followed by the
            // human-detection config when present; all go through the same alarm command.
            if (null!=mIPCNetMoveAlarmCfg) {
                Cmds.IPCNetSetAlarm(mServiceStub, mCameraParamsBean.did, mIPCNetMoveAlarmCfg.toJSONString());
            } else {
                Cmds.IPCNetSetAlarm(mServiceStub, mCameraParamsBean.did,mIPCNetPirAlarmCfg.toJSONString());

            }

            if (null!=mIPCNetHumDetAlarmCfg) {
                Cmds.IPCNetSetAlarm(mServiceStub, mCameraParamsBean.did,mIPCNetHumDetAlarmCfg.toJSONString());
            }

        } else {
            for (int i=0; i<8; ++i) {
                JSONStructProtocal.IPCNetTimerCfg_st timerCfg = mIPCNetRecordCfg_st.RecTime[i];
                // Recording mode skips null slots and, unlike alarm mode, keeps Enable as toggled
                // even when no periods remain.
                if (timerCfg == null)
                    continue;
                timerCfg.Day = i;
                String[] arr = dayArr[i];
                timerCfg.Period.clear();
                for (int j=0; j<2 && j<arr.length; ++j)  {
                    String timerString = arr[j];
                    if (null!=timerString) {
                        String[] tmpList = timerString.split(" - ");
                        if (tmpList.length==2) {
                            IPCNetPeriod_st period = new IPCNetPeriod_st();
                            String tmpString1 = tmpList[0];
                            String tmpString2 = tmpList[1];
                            period.Start = Integer.parseInt(tmpString1.replace(":", ""));
                            period.End = Integer.parseInt(tmpString2.replace(":", ""));
                            timerCfg.Period.add(period);
                        }
                    }
                }
            }
            // The whole recording config, all eight slots, goes out in one command.
            Cmds.setAvRecorderConf(mServiceStub,mCameraParamsBean.did,mIPCNetRecordCfg_st.toJSONString());
        }

        // Reports success and closes straight after issuing the sends.
        showMessage(m_context, R.string.global_save_succeed);
        finish();
    }

    /**
     * Adapter callback used as the save trigger; isEditMode is ignored, and saving ends the
     * activity.
     */
    @Override
    public void willEnterEditMode(boolean isEditMode) {

        //保存数据
        saveBtnAction();
    }


    /**
     * Handles the editor's reply to request 200. Code 110 stores "start - end" in
     * dayArr[day][timeIndex]: for example, day 2, index 1, 07:00:00 and 08:30:00 give dayArr[2][1]
     * = "07:00:00 - 08:30:00". Code 119 clears that entry, and any other code changes nothing. A
     * notify is enough because the set of rows is unchanged and only the detail text read from
     * dayArr differs. Nothing reaches the camera until save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 ) {
            if (resultCode==110) {
                //编辑成功
                int day = data.getIntExtra("day", 0);
                // Missing extras fall back to slot 0 and the first period.
                int timeIndex = data.getIntExtra("timeIndex", 0);
                String resultValue = String.format("%s - %s", data.getStringExtra("startTime"), data.getStringExtra("endTime"));
                dayArr[day][timeIndex] = resultValue;
                mListAdapter.notifyDataSetChanged();
            } else if (resultCode == 119) {
                //时间段删除
                int day = data.getIntExtra("day", 0);
                int timeIndex = data.getIntExtra("timeIndex", 0);
                dayArr[day][timeIndex] = "";
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

}
