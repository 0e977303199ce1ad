/*
 * Shows and edits a camera's motion and human-detection alarm settings and its recording mode as a
 * list of setting rows. onCreate asks the device for the current motion alarm config, the human
 * alarm config (only when the camera supports it) and the recording config. Replies arrive through
 * mServiceStub, are reposted to P2PMsgHandler and parsed into the config objects this activity
 * holds, and the list is then rebuilt by reloadData. Row taps and switch clicks change those
 * objects in place and send them back through saveAlarmConfig or Cmds.setAvRecorderConf. The alarm
 * area and schedule are edited in other activities, which get the current values through intent
 * extras or static fields of LuRecordTimeActivity.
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
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.LuChoiseItemDialog;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/** 人体侦测报警设置Activity */
public class LuHumanAlarmConfigActivity extends LuBasicActivity
implements LuSettingAdapter.LuSettingAdapterCallback
{
  //设置项标识
  private final String g_enable_alarm_cell      = "g_enable_alarm_cell";
  /**
   * Row ids are used both as keys into mTitleMap and as switch tags, which tell the shared click
   * listener in createHolder which row was hit.
   */
  private final String g_enable_human_cell      = "g_enable_human_cell";
  private final String g_trigger_push_cell      = "g_trigger_push_cell";
  private final String g_record_type_cell       = "g_record_type_cell";
  private final String g_alarm_sensitivity_cell = "g_alarm_sensitivity_cell";
  private final String g_alarm_area_cell        = "g_alarm_area_cell";
  private final String g_alarm_time_cell        = "g_alarm_time_cell";
  private final String g_general_split_cell     = "g_general_split_cell";
  /**
   * The values of these record modes are indexes into recordTypeArr. A 1073 reply maps recorder
   * Enable true to 1 and false to 0.
   */
  public static final int LuRecordType_alarm  = 0;
  public static final int LuRecordType_always = LuRecordType_alarm+1;
  /**
   * Index of the selected recording mode. The record type row shows recordTypeArr at this index.
   */
  int recordType = LuRecordType_alarm;

  // 设置项
  private LuSettingAdapter mListAdapter = null;
  private ListView         mListView    = null;    //设置项列表控件
  /**
   * Rows in display order. The adapter receives this same list, and createHolder, updateHolder and
   * itemClickedAction index it by list position.
   */
  private List<LuSettingItem> mDataList = new ArrayList<>();    //设置项数据列表
  private Map<String, String> mTitleMap = new HashMap();        //设置项标题列表
  /**
   * Nine sensitivity labels; the label at index i stands for md.Sensitive value i + 1.
   */
  List<String> alarmSensArr = new ArrayList();
  List<String> recordTypeArr = new ArrayList<>();    //录像模式

  //当前查阅的控制设备
  private CameraParamsBean mCameraParamsBean;

  //设备报警与录像参数
  private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
  /**
   * Working copies of the device configs. They are filled by 1069 and 1073 replies, edited by the
   * UI and serialized with toJSONString when sent back. mIPCNetRecordGetCfg_st only serves as the
   * body of the record-config request.
   */
  private JSONStructProtocal.IPCNetMdAlarmCfg_st   mIPCNetMoveAlarmCfg   = mJSONStructProtocal.new IPCNetMdAlarmCfg_st();
  private JSONStructProtocal.IPCNetHumDetAlarmCfg_st mIPCNetHumDetAlarmCfg = mJSONStructProtocal.new IPCNetHumDetAlarmCfg_st();
  private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
  private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st    = mJSONStructProtocal.new IPCNetRecordCfg2_st();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_general_setting);
    applayCustomActionBar(getString(R.string.lianya_setting_alarm));
    LuUtil.translucentStatusBar(this, true);

    // getDataFromOther must run first because it resolves mCameraParamsBean, which reloadData and
    // the requests below read.
    getDataFromOther();
    initTitleMap();
    initView();
    reloadData();

    // 请求设备当前设置信息
    LuDialog.getInstance().showLoading(m_context, null);
    // The motion config is always requested, and the human config only for cameras that report
    // support. Both replies come back as 1069 and are told apart in the handler by their Src text.
    Cmds.IPCNetGetAlarm(mServiceStub, mCameraParamsBean.did, "md");
    if(mCameraParamsBean.supportHumanDetect()){
      Cmds.IPCNetGetAlarm(mServiceStub, mCameraParamsBean.did, "hmshp");
    }
    // The loading dialog shown above is closed only when this request's 1073 reply arrives, and
    // that reply also rebuilds the list.
    Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, mCameraParamsBean.did, mIPCNetRecordGetCfg_st.toJSONString());
  }

  @Override
  protected void onStart() {
    super.onStart();
    /* 注册服务，接收数据 */
    BridgeService.mSelf.setServiceStub(mServiceStub);

    // Clears the static hand-off fields that the schedule row fills before it launches
    // LuRecordTimeActivity, so they stop pointing at this activity's configs once control is back
    // here.
    LuRecordTimeActivity.mServiceStub = null;
    LuRecordTimeActivity.isAlarmTime = false;
    LuRecordTimeActivity.onlyOneTimer = false;
    LuRecordTimeActivity.mIPCNetMoveAlarmCfg = null;
    LuRecordTimeActivity.mIPCNetHumDetAlarmCfg = null;
    LuRecordTimeActivity.mIPCNetPirAlarmCfg = null;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Unregistering stops device replies from reaching this activity while it is hidden. onStart
    // registers it again on return.
    BridgeService.mSelf.removeServiceStub(mServiceStub);
  }

  /**
   * Looks up the camera by the "cameraid" extra, then fills the sensitivity and record-mode label
   * lists.
   */
  private void getDataFromOther() {
    Intent intent = getIntent();
    String did = intent.getStringExtra("cameraid");
    mCameraParamsBean = BridgeService.mSelf.getCamera(did);



    //报警灵敏度
    alarmSensArr.add(String.format("1(%s)",getString(R.string.lianya_setting_alarm_high)));
    // Position i corresponds to Sensitive = i + 1. Positions 0, 4 and 8 carry the high, medium and
    // low labels.
    alarmSensArr.add("2");
    alarmSensArr.add("3");
    alarmSensArr.add("4");
    alarmSensArr.add(String.format("5(%s)",getString(R.string.lianya_setting_alarm_medium)));
    alarmSensArr.add("6");
    alarmSensArr.add("7");
    alarmSensArr.add("8");
    alarmSensArr.add(String.format("9(%s)",getString(R.string.lianya_setting_alarm_low)));

    // The order must match LuRecordType_alarm (0) and LuRecordType_always (1), because recordType
    // indexes this list.
    recordTypeArr.add(getString(R.string.lianya_devlist_enable_alarm_ok_record_by_motion));
    recordTypeArr.add(getString(R.string.lianya_devlist_enable_alarm_ok_record_allday));
  }

  private void initView()
  {
    mListView = (ListView)findViewById(R.id.listview);
    mListAdapter = new LuSettingAdapter(m_context);
    // The adapter calls back into createHolder and updateHolder on this activity to build and fill
    // each row.
    mListAdapter.setInterface(this);
    mListView.setAdapter(mListAdapter);

    //cell点击事件
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on any row goes to itemClickedAction. Switch images also get their own listener in
        // createHolder.
        itemClickedAction(position);
      }
    });
  }

  /****** 初始化设置项标题字典 ************/
  public void initTitleMap() {
    mTitleMap.put(g_enable_alarm_cell, getString(R.string.alarm_type_motion_detect));
    mTitleMap.put(g_enable_human_cell, getString(R.string.alarm_type_audio_detect));

    mTitleMap.put(g_trigger_push_cell, getString(R.string.setting_human_push));
    mTitleMap.put(g_record_type_cell, getString(R.string.setting_human_rectype));
    mTitleMap.put(g_alarm_sensitivity_cell, getString(R.string.setting_human_sensitive));
    mTitleMap.put(g_alarm_area_cell, getString(R.string.setting_human_area));
    mTitleMap.put(g_alarm_time_cell, getString(R.string.setting_human_rec_time));
  }

  //reload data to show
  public void reloadData()
  {
    // Rebuilds the rows while holding a lock on mDataList. Cameras whose supportLiteos() is true
    // get only the switch rows and the separator; others also get the record type, sensitivity,
    // area and schedule rows. The third argument is the row's bottom-line flag, which updateHolder
    // reads.
    synchronized (mDataList) {
      mDataList.clear();
      // cell类型: 2 开关项, 1 分隔项, 0 普通项
      mDataList.add(new LuSettingItem(2, g_enable_alarm_cell, true));
      // The human switch row exists only when the camera supports human detection.
      if(mCameraParamsBean.supportHumanDetect()){
        mDataList.add(new LuSettingItem(2, g_enable_human_cell, true));
      }
      mDataList.add(new LuSettingItem(1, g_general_split_cell, false));
      if(!this.mCameraParamsBean.supportLiteos())
      {
        mDataList.add(new LuSettingItem(0, g_record_type_cell, true));
        mDataList.add(new LuSettingItem(0, g_alarm_sensitivity_cell, true));
        mDataList.add(new LuSettingItem(0, g_alarm_area_cell, true));
        mDataList.add(new LuSettingItem(0, g_alarm_time_cell, true));
      }
      mListAdapter.setDataList(mDataList);
    }
  }

  /****** 创建设置项视图 ************/
  @Override
  public Object createHolder(int position, View contentView) {
    // Picks a holder by cell type. Switch rows (2) get a click listener and plain rows (0) a
    // general holder. Separators (1) get null, which updateHolder skips.
    LuSettingItem item = mDataList.get(position);

    if (item.celltype == 2) {
      LuSwitcherItemViewHolde holdTmp = new LuSwitcherItemViewHolde(contentView);
      holdTmp.detailTextView.setVisibility(View.GONE);
      holdTmp.setSwitcherOnClicked(new View.OnClickListener() {
        @Override
        public void onClick(View switcherView) {
          // updateHolder set this tag to the row id, so one listener serves every switch row.
          String cellid = (String)switcherView.getTag();

          switch (cellid) {
            case g_enable_alarm_cell:
            {
              // Motion and human detection are kept exclusive: turning motion on turns human off,
              // while turning motion off leaves human as it was. Either change sends both configs
              // through saveAlarmConfig.
              mIPCNetMoveAlarmCfg.Enable = !mIPCNetMoveAlarmCfg.Enable;
              if(mCameraParamsBean.supportHumanDetect() && mIPCNetMoveAlarmCfg.Enable){
                mIPCNetHumDetAlarmCfg.Enable = false;
              }

              saveAlarmConfig();
              mListAdapter.notifyDataSetChanged();
              break;
            }
            case g_enable_human_cell:
            {
              // The mirror case: enabling human detection switches motion off.
              mIPCNetHumDetAlarmCfg.Enable = !mIPCNetHumDetAlarmCfg.Enable;
              if(mIPCNetHumDetAlarmCfg.Enable){
                mIPCNetMoveAlarmCfg.Enable = false;
              }

              saveAlarmConfig();
              mListAdapter.notifyDataSetChanged();
              break;
            }
            case g_trigger_push_cell:
            {
              // One toggle flips the P2P upload flag for both snapshots and recordings, and also
              // for the human config when it is supported.
              boolean P2P = !mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.P2P;
              mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.P2P = P2P;
              mIPCNetMoveAlarmCfg.Operation.RecCfg.UploadCfg.P2P = P2P;
              if(mCameraParamsBean.supportHumanDetect()){
                mIPCNetHumDetAlarmCfg.Operation.SnapCfg.UploadCfg.P2P = P2P;
                mIPCNetHumDetAlarmCfg.Operation.RecCfg.UploadCfg.P2P = P2P;
              }

              saveAlarmConfig();
              mListAdapter.notifyDataSetChanged();
              break;
            }
          }
        }
      });
      return holdTmp;

    } else if (item.celltype == 0) {
      LuGeneralItemViewHolde holdTmp = new LuGeneralItemViewHolde(contentView);
      return holdTmp;
    }

    return null;
  }

  /****** 设置项内容 ************/
  @Override
  public void updateHolder(int position, Object cellHold) {
    // Separator rows have a null holder and are left as inflated.
    if(null == cellHold){
      return;
    }

    LuSettingItem item = mDataList.get(position);
    if(null == item){
      return;
    }

    if (item.celltype == 2) {
      LuSwitcherItemViewHolde holdTmp = (LuSwitcherItemViewHolde)cellHold;
      holdTmp.showBottomLint(item.bHasBottomLine);
      String titleTxt = mTitleMap.get(item.cellid);
      holdTmp.titleTextView.setText(titleTxt);

      // Tagging the switch with the row id lets the listener built in createHolder find the row.
      holdTmp.switcherImageView.setTag(item.cellid);
      switch (item.cellid) {
        case g_enable_alarm_cell: {
          holdTmp.openSwitcher(mIPCNetMoveAlarmCfg.Enable);
          break;
        }
        case g_enable_human_cell: {
          holdTmp.openSwitcher(mIPCNetHumDetAlarmCfg.Enable);
          break;
        }
        case g_trigger_push_cell: {
          // The push row shows the snapshot P2P flag as its state.
          holdTmp.openSwitcher(mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.P2P);
          break;
        }
      }

    } else if (item.celltype == 0) {
      LuGeneralItemViewHolde holdTmp = (LuGeneralItemViewHolde)cellHold;
      String titleTxt = mTitleMap.get(item.cellid);
      holdTmp.titleTextView.setText(titleTxt);
      holdTmp.showBottomLint(item.bHasBottomLine);
      // Cleared first so that only the three rows handled below show detail text.
      holdTmp.detailTextView.setText("");
      switch (item.cellid) {
        case g_alarm_sensitivity_cell:
          String alarmSenString = alarmSensValue();
          holdTmp.detailTextView.setText(alarmSenString);
          break;
        case g_alarm_time_cell:
          String alarmTimeString = alarmTimeValue();
          holdTmp.detailTextView.setText(alarmTimeString);
          break;
          case g_record_type_cell:
              // recordType is 0 or 1, as set by the dialog or by a 1073 reply.
              holdTmp.detailTextView.setText(recordTypeArr.get(recordType));
              break;
      }
    }
  }

  /** 获取当前报警灵敏度 */
  public String alarmSensValue()
  {
    // Maps device sensitivity 1..9 to list index 0..8; for example, Sensitive 5 gives index 4, the
    // "5(medium)" label. Values outside 1..9 fall back to the first label.
    final int sensc = mIPCNetMoveAlarmCfg.md.Sensitive - 1;
    if(sensc<0||sensc>=alarmSensArr.size()){
      return alarmSensArr.get(0);
    }
    return alarmSensArr.get(sensc);
  }

  /** 获取当前报警时间段描述 */
  public String alarmTimeValue()
  {
    // Builds the schedule text from mIPCNetMoveAlarmCfg.Week. An enabled entry 0 means every day
    // and takes precedence. Otherwise entry 7 and entries 1..6 are listed as Sunday and then
    // Monday to Saturday. For example, with entries 1 and 7 enabled the result reads Sunday,Monday
    // in the current language. If nothing is enabled, the result is an empty string.
    String w = "";

    //全天
    JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg0 = mIPCNetMoveAlarmCfg.Week[0];
    if (ipcNetTimerCfg0 != null && ipcNetTimerCfg0.Enable)
    {
      w = getString(R.string.global_every_day);
      return w;
    }

    //星期
    JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg1 = mIPCNetMoveAlarmCfg.Week[1];
    JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg2 = mIPCNetMoveAlarmCfg.Week[2];
    JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg3 = mIPCNetMoveAlarmCfg.Week[3];
    JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg4 = mIPCNetMoveAlarmCfg.Week[4];
    JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg5 = mIPCNetMoveAlarmCfg.Week[5];
    JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg6 = mIPCNetMoveAlarmCfg.Week[6];
    JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg7 = mIPCNetMoveAlarmCfg.Week[7];
    if (ipcNetTimerCfg7 != null && ipcNetTimerCfg7.Enable)
    {
      w = w + getString(R.string.lianya_week_sunday) + ",";
    }
    if (ipcNetTimerCfg1 != null && ipcNetTimerCfg1.Enable)
    {
      w = w + getString(R.string.lianya_week_monday) + ",";
    }
    if (ipcNetTimerCfg2 != null && ipcNetTimerCfg2.Enable)
    {
      w = w + getString(R.string.lianya_week_tuesday) + ",";
    }
    if (ipcNetTimerCfg3 != null && ipcNetTimerCfg3.Enable)
    {
      w = w + getString(R.string.lianya_week_wednesday) + ",";
    }
    if (ipcNetTimerCfg4 != null && ipcNetTimerCfg4.Enable)
    {
      w = w + getString(R.string.lianya_week_thursday) + ",";
    }
    if (ipcNetTimerCfg5 != null && ipcNetTimerCfg5.Enable)
    {
      w = w + getString(R.string.lianya_week_friday) + ",";
    }
    if (ipcNetTimerCfg6 != null && ipcNetTimerCfg6.Enable)
    {
      w = w + getString(R.string.lianya_week_saturday) + ",";
    }

    // Drops the trailing comma left after the last day.
    if(w.endsWith(",")){
      w = w.substring(0, w.length()-1);
    }

    return w;
  }

  /** 设置项点击事件 */
  public void itemClickedAction(int position)
  {
    // Only the sensitivity, record type, area and schedule rows react to taps; other ids match no
    // case.
    LuSettingItem item = mDataList.get(position);
    if(null==item) return;

    switch (item.cellid)
    {
      case g_alarm_sensitivity_cell:
      {
        LuChoiseItemDialog.Builder builder = new LuChoiseItemDialog.Builder(m_context, mTitleMap.get(item.cellid), alarmSensArr);
        final LuChoiseItemDialog dialog = builder.create();
        dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
          @Override
          public void didSelectItem(int viewTag, int data){
            // Dialog index 0..8 becomes Sensitive 1..9, matching alarmSensArr.
            mIPCNetMoveAlarmCfg.md.Sensitive = data+1;

            //提交到设备
            saveAlarmConfig();
            mListAdapter.notifyDataSetChanged();
          }
        });
        dialog.show();
        break;
      }
      case g_record_type_cell:
      {
        LuChoiseItemDialog.Builder builder = new LuChoiseItemDialog.Builder(m_context, mTitleMap.get(item.cellid), recordTypeArr);
        final LuChoiseItemDialog dialog = builder.create();
        dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
          @Override
          public void didSelectItem(int i, int recordType) {
                // Choosing index 0 disables the recorder config's continuous recording, and index
                // 1 enables it. The recorder config is sent first, then both alarm configs.
                LuHumanAlarmConfigActivity.this.recordType = recordType;
                if (LuHumanAlarmConfigActivity.this.recordType == LuRecordType_alarm) {
                  LuHumanAlarmConfigActivity.this.mIPCNetRecordCfg_st.Enable = false;
                } else {
                  LuHumanAlarmConfigActivity.this.mIPCNetRecordCfg_st.Enable = true;
                }
                Cmds.setAvRecorderConf(LuHumanAlarmConfigActivity.this.mServiceStub, LuHumanAlarmConfigActivity.this.mCameraParamsBean.did, LuHumanAlarmConfigActivity.this.mIPCNetRecordCfg_st.toJSONString());
                saveAlarmConfig();
                mListAdapter.notifyDataSetChanged();
              }
        });
        dialog.show();
        break;
      }
      case g_alarm_area_cell:
      {
        // Unpacks the first six 32-bit mask words into one flag per cell, 192 cells in all. Bit j
        // of word i becomes Area[i*32+j]; for example, bit 3 of word 1 sets Area[35].
        for(int i=0;i<6;i++)
        {
          for (int j = 0; j < 32; j++)
          {
            if ((mIPCNetMoveAlarmCfg.md.Area.BitMask[i] & (1 << j)) != 0)
            {
              Area[i * 32 + j] = 1;
            } else
            {
              Area[i * 32 + j] = 0;
            }
          }
        }

        // Request code 200 lets onActivityResult recognise the returned grid and sensitivity.
        Intent intent1 = new Intent(this, AlarmAreaSelectionActivity.class);
        intent1.putExtra("cameraid", mCameraParamsBean.did);
        intent1.putExtra("camera_alarm_area", Area);
        intent1.putExtra("camera_alarm_sen", mIPCNetMoveAlarmCfg.md.Sensitive);
        startActivityForResult(intent1, 200);
        break;
      }
      case g_alarm_time_cell:
      {
        // LuRecordTimeActivity takes its inputs from these static fields rather than the intent.
        // It receives references to the live config objects, not copies. onStart clears the fields
        // again.
        LuRecordTimeActivity.mServiceStub = mServiceStub;
        LuRecordTimeActivity.isAlarmTime = true;
        LuRecordTimeActivity.onlyOneTimer = false;
        LuRecordTimeActivity.mIPCNetMoveAlarmCfg = mIPCNetMoveAlarmCfg;
        LuRecordTimeActivity.mIPCNetHumDetAlarmCfg = mIPCNetHumDetAlarmCfg;
        LuRecordTimeActivity.mIPCNetPirAlarmCfg = null;
        Intent intent = new Intent(this, LuRecordTimeActivity.class);
        intent.putExtra("cameraid", mCameraParamsBean.did);
        // On return, request code 100 only refreshes the list.
        startActivityForResult(intent, 100);
        break;
      }
    }
  }
  /**
   * Scratch grid for the area screen. The area case fills its first 192 of the 256 slots.
   */
  int[] Area = new int[256];


  //提交报警设置到设备
  private void saveAlarmConfig()
  {
    //灵敏度最小为1
    if(mIPCNetMoveAlarmCfg.md.Sensitive<=0)
    {
      mIPCNetMoveAlarmCfg.md.Sensitive=1;
    }
    // 未启用任何时间段时改为全天
    boolean is24H = true;
    // If none of Week entries 0..7 is enabled, Week[0] is replaced by a new entry for day 0 with
    // one period from Start 0 to End 235959, which alarmTimeValue then shows as every day. The
    // loop reads eight entries of Week.
    for (int i=0; i<8; i++)
    {
      JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg = mIPCNetMoveAlarmCfg.Week[i];
      if (ipcNetTimerCfg != null && ipcNetTimerCfg.Enable)
      {
        is24H = false;
        break;
      }
    }
    if (is24H)
    {
      // 24H
      mIPCNetMoveAlarmCfg.Week[0] = mJSONStructProtocal.new IPCNetTimerCfg_st();
      mIPCNetMoveAlarmCfg.Week[0].Enable = true;
      mIPCNetMoveAlarmCfg.Week[0].Day = 0;
      IPCNetPeriod_st ipcNetPeriod_st = new IPCNetPeriod_st();
      ipcNetPeriod_st.Start = 0;
      ipcNetPeriod_st.End = 235959;
      mIPCNetMoveAlarmCfg.Week[0].Period.add(ipcNetPeriod_st);
    }

    // Every save sets these operation values whatever was edited before: recording and snapshots
    // on, RecTime 60, PreRecTime 5, one picture at Interval 50, and P2P and Local upload on for
    // snapshots and recordings.
    mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable = true;
    mIPCNetMoveAlarmCfg.Operation.RecCfg.RecTime = 60;
    mIPCNetMoveAlarmCfg.Operation.RecCfg.PreRecTime = 5;
    mIPCNetMoveAlarmCfg.Operation.SnapCfg.Enable = true;
    mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.P2P = true;
    mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.Local = true;
    mIPCNetMoveAlarmCfg.Operation.SnapCfg.PicNum = 1;
    mIPCNetMoveAlarmCfg.Operation.SnapCfg.Interval = 50;
    mIPCNetMoveAlarmCfg.Operation.RecCfg.UploadCfg.P2P = true;
    mIPCNetMoveAlarmCfg.Operation.RecCfg.UploadCfg.Local = true;

    // The motion config is sent first. The set result comes back as 1067 in P2PMsgHandler.
    Cmds.IPCNetSetAlarm(this.mServiceStub, this.mCameraParamsBean.did, mIPCNetMoveAlarmCfg.toJSONString());

    // For cameras that support human detection, the human config gets a MatchRate of at least 1,
    // the same all-day default and the same operation values, and is sent next.
    if(mCameraParamsBean.supportHumanDetect()){
      if(this.mIPCNetHumDetAlarmCfg.hmshp.MatchRate<=0)
      {
        mIPCNetHumDetAlarmCfg.hmshp.MatchRate=1;
      }

      is24H = true;
      for (int i=0; i<8; i++)
      {
        JSONStructProtocal.IPCNetTimerCfg_st ipcNetTimerCfg = mIPCNetHumDetAlarmCfg.Week[i];
        if (ipcNetTimerCfg != null && ipcNetTimerCfg.Enable)
        {
          is24H = false;
          break;
        }
      }
      if (is24H)
      {
        // 24H
        this.mIPCNetHumDetAlarmCfg.Week[0] = mJSONStructProtocal.new IPCNetTimerCfg_st();
        this.mIPCNetHumDetAlarmCfg.Week[0].Enable = true;
        this.mIPCNetHumDetAlarmCfg.Week[0].Day = 0;
        IPCNetPeriod_st ipcNetPeriod_st = new IPCNetPeriod_st();
        ipcNetPeriod_st.Start = 0;
        ipcNetPeriod_st.End = 235959;
        this.mIPCNetHumDetAlarmCfg.Week[0].Period.add(ipcNetPeriod_st);
      }

      mIPCNetHumDetAlarmCfg.Operation.RecCfg.Enable = true;
      mIPCNetHumDetAlarmCfg.Operation.RecCfg.RecTime = 60;
      mIPCNetHumDetAlarmCfg.Operation.RecCfg.PreRecTime = 5;
      mIPCNetHumDetAlarmCfg.Operation.SnapCfg.Enable = true;
      mIPCNetHumDetAlarmCfg.Operation.SnapCfg.UploadCfg.P2P = true;
      mIPCNetHumDetAlarmCfg.Operation.SnapCfg.UploadCfg.Local = true;
      mIPCNetHumDetAlarmCfg.Operation.SnapCfg.PicNum = 1;
      mIPCNetHumDetAlarmCfg.Operation.SnapCfg.Interval = 50;
      mIPCNetHumDetAlarmCfg.Operation.RecCfg.UploadCfg.P2P = true;
      mIPCNetHumDetAlarmCfg.Operation.RecCfg.UploadCfg.Local = true;
      Cmds.IPCNetSetAlarm(this.mServiceStub, this.mCameraParamsBean.did, mIPCNetHumDetAlarmCfg.toJSONString());
    }
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only resultCode 2 from the area screen is applied; any other result leaves the configs
    // unchanged.
    if (requestCode == 200)
    {
      if (resultCode == 2)
      {
        int[] Areatemp = data.getIntArrayExtra("camera_alarm_area");
        if (Areatemp != null)
        {
          // Zeroes every motion mask word. For cameras with human detection, the zero is copied
          // into the human mask, so both masks start clear.
          for(int i=0;i<mIPCNetMoveAlarmCfg.md.Area.BitMask.length;i++)
          {
            mIPCNetMoveAlarmCfg.md.Area.BitMask[i]=0;
            if(mCameraParamsBean.supportHumanDetect()){
              mIPCNetHumDetAlarmCfg.hmshp.Area.BitMask[i] = mIPCNetMoveAlarmCfg.md.Area.BitMask[i];
            }
          }

          // Rebuilds words 0..5 from the returned grid, where a cell equal to 1 sets bit j of word
          // i. After each set bit the human word is overwritten with the motion word, so the two
          // masks stay equal.
          for(int i=0;i<6;i++)
          {
            for (int j = 0; j < 32; j++)
            {
              if (Areatemp[i * 32 + j] == 1)
              {
                mIPCNetMoveAlarmCfg.md.Area.BitMask[i] = mIPCNetMoveAlarmCfg.md.Area.BitMask[i]|(1<<j);
                if(mCameraParamsBean.supportHumanDetect()){
                  mIPCNetHumDetAlarmCfg.hmshp.Area.BitMask[i] = mIPCNetMoveAlarmCfg.md.Area.BitMask[i];
                }
              }
            }
          }

        }

        data.getIntExtra("camera_alarm_ch", -1);
        // -1 marks a missing extra. Only values of 0 or more replace the sensitivity, and
        // saveAlarmConfig then raises 0 to 1.
        int sen = data.getIntExtra("camera_alarm_sen", -1);
        if (sen >= 0)
        {
          mIPCNetMoveAlarmCfg.md.Sensitive = sen;
        }

        //提交
        saveAlarmConfig();
      }
    } else if (requestCode == 100)
    {
      // Returning from the schedule screen only redraws; nothing is sent from here.
      mListAdapter.notifyDataSetChanged();
    }
  }



  /**
   * Each device reply is repacked into a Message, with the reply code as what and the JSON text
   * and device id in a Bundle. The Message is then handled on P2PMsgHandler's thread instead of
   * the caller's.
   */
  private ServiceStub mServiceStub = new ServiceStub()
  {
    @Override
    public void onMessageRecieve(String devid, int action, String data)
    {
      LuLog.d(LuHumanAlarmConfigActivity.this.TAG, "msg:"+action);
      Bundle bundle = new Bundle();
      Message msg = P2PMsgHandler.obtainMessage();
      msg.what = action;
      bundle.putString("json", data);
      bundle.putString("uuid", devid);
      msg.setData(bundle);
      P2PMsgHandler.sendMessage(msg);
    }
  };

  /**
   * Created without an explicit Looper, so it is bound to the thread that builds the activity.
   */
  private Handler P2PMsgHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      final Bundle data = msg.getData();

      final int what = msg.what;
      final String json = data.getString("json");
      data.getString("uuid");
      JSONObject jo = null;

      try {
        jo = new JSONObject(json);
      } catch (JSONException e)
      {
        e.printStackTrace();
      }
      // A reply whose body fails to parse as a JSON object is dropped after its stack trace is
      // printed.
      if (jo == null) return;

      switch (what) {
        case 1067:
          // 报警设置结果
          try {
            int nRet = jo.getInt("ret");
            // Only on ret 0 are the current configs serialized and cached as JSON on
            // mCameraParamsBean. A nonzero ret leaves the cache untouched.
            if (0 == nRet) {
              String setstr = mIPCNetMoveAlarmCfg.toJSONString();
              JSONObject josetmd = new JSONObject(setstr);
              mCameraParamsBean.mMotionAlarmJson = josetmd;

              if(mIPCNetHumDetAlarmCfg!=null){
                setstr = mIPCNetHumDetAlarmCfg.toJSONString();
                josetmd = new JSONObject(setstr);
                mCameraParamsBean.mHumanAlarmJson = josetmd;
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 1069:{
          // 报警参数
          if(json.contains("Src.md")){
            mIPCNetMoveAlarmCfg.parseJSON(jo);
          }else if(json.contains("Src.hmshp")){
            mIPCNetHumDetAlarmCfg.parseJSON(jo);
          }
          break;
        }
        case 1073:
          // 录像参数
          mIPCNetRecordCfg_st.parseJSON(jo);
          // Recorder Enable true becomes LuRecordType_always (1), and false becomes
          // LuRecordType_alarm (0).
          recordType = (mIPCNetRecordCfg_st.Enable == true) ? 1 : 0;
          reloadData();
          LuDialog.getInstance().close();
          break;
        case 1071:
          // On a 1071 reply, caches the recorder config as currently held, which is the one the
          // record-type dialog last sent.
          String json1 = mIPCNetRecordCfg_st.toJSONString();
          try {
            mCameraParamsBean.mRecordCfgJson = new JSONObject(json1);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
      }
    }
  };
}
