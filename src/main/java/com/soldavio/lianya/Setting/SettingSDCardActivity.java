/*
 * Shows and edits a camera's SD-card recording configuration over the P2P bridge. On create it
 * looks up the camera bean from the "cameraid" extra, shows a loading spinner with a timeout,
 * registers mServiceStub with BridgeService and requests the record config on a worker thread.
 * Replies reaching the stub are reposted by type to P2PMsgHandler, and the 1073 reply fills
 * mIPCNetRecordCfg_st and the widgets. Each user edit writes into that same struct and calls
 * setSDCardSchedule, which sends the whole struct back. isIgnoreConfig is raised while a reply is
 * applied so that widget callbacks fired during that time send nothing, and schedule editing goes
 * through SettingTimerActivity via its static mTimerCfg.
 */
package com.soldavio.lianya.Setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.Arrays;

import object.p2pipcam.adapter.RecorderScheduleListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingSDCardActivity extends LuBasicActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,
		android.widget.AdapterView.OnItemClickListener{
	private static final String TAG = "SettingSDCardActivity";
	private TextView tvSdRemain = null;
	private TextView tvSdTotal = null;
	private TextView sdcard_status_tv = null;
	private Button btnFormat = null;
	private CheckBox cbxConverage = null;
	private ComboBox record_mode_cb;
	private CheckBox remote_video_record_enable_cb;
	private CheckBox cbxRecordTime = null;
	private String[] mRecorDurationListStr;
	private String[] mRecoChListStr;
	private String[] mRecModeList;
	private int mRecoCh = 0;
	private View view;
	/**
	 * Delay in milliseconds before runnable may dismiss the loading dialog opened in onCreate;
	 * formatting uses its own 50000 ms delay instead.
	 */
	private final int TIMEOUT = 3000;
	private String strDID = null;
	private ComboBox mRecordDurationListView;
	private TextView rec_time_tv;
	private ComboBox stream_channel_cb;
	private ProgressDialog progressDialog = null;
	/**
	 * Read by runnable: while it is false, the timeout dismisses the progress dialog.
	 */
	private boolean successFlag = false;
	/**
	 * Message codes for handler: FAILED and SUCCESS each show a save result, and SUCCESS also
	 * unregisters the stub and closes the activity.
	 */
	private final int FAILED = 0;
	private final int SUCCESS = 1;
	private final int PARAMS = 2;
	private CameraParamsBean mCameraParamsBean;
	private int mSensorIndex = 0; // current Channel index
	/**
	 * Disk sizes in MB taken from DiskInfo in the 1073 reply; both stay 0 until then, and a total
	 * of 0 or less blocks formatting.
	 */
	private int mTotalCapacity = 0;
	private int mRemainCapacity = 0;
	private int mPackageType = 0;
	/**
	 * Keeps 100 until a 1073 reply supplies ReserveSize.
	 */
	private int mReserveSize = 100;
	private BridgeService mBridgeService = BridgeService.mSelf;
	/**
	 * Sent as Path in config requests; starts from the camera bean and is replaced by
	 * DiskInfo.Path from each 1073 reply.
	 */
	private String mStorageRootDir;

	/**
	 * mIPCNetRecordGetCfg_st is the body of the get request; mIPCNetRecordCfg_st is the live
	 * config that replies fill, the widgets change and setSDCardSchedule serializes.
	 */
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st =
			mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st =
			mJSONStructProtocal.new IPCNetRecordCfg2_st();

	/**
	 * Eight entries built by initScheduleList; index 0 is the every-day entry and 1 to 7 are
	 * single days.
	 */
	private ArrayList<RecorderScheduleListAdapter.RecorderSchedule> mScheduleList;
	private RecorderScheduleListAdapter mAdapter; // Record Schedule;
	/**
	 * True while P2PMsgHandler applies a reply, so checkbox and combo callbacks triggered in that
	 * window return before calling setSDCardSchedule.
	 */
	boolean isIgnoreConfig = false;

	/**
	 * Moves each P2P reply into P2PMsgHandler, with the reply type as what and the JSON text under
	 * the "json" key that the handler reads back.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int type, String content) {
			LuLog.d(TAG, "msg:" + type);
			Bundle bundle = new Bundle();
			Message message = SettingSDCardActivity.this.P2PMsgHandler.obtainMessage();
			message.what = type;
			bundle.putString("json", content);
			message.setData(bundle);
			SettingSDCardActivity.this.P2PMsgHandler.sendMessage(message);
		}
	};

	/**
	 * Posted by onCreate and showFormatDialog so that a reply that never comes does not leave the
	 * spinner showing.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (!successFlag) {
				successFlag = false;
				progressDialog.dismiss();
			}
		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FAILED:
					showMessage(m_context, R.string.global_save_failed);
					break;
				case SUCCESS:
					showMessage(m_context, R.string.global_save_succeed);
					// The stub is removed before finish so no later reply reaches this closing
					// activity.
					mBridgeService.removeServiceStub(mServiceStub);
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		// getDataFromOther has already called finish when no bean exists; returning here skips the
		// layout and the config request.
		if (mCameraParamsBean == null) return;
		setContentView(R.layout.settingsdcard);
		applayCustomActionBar(getString(R.string.lianya_setting_record));
		LuUtil.translucentStatusBar(this,true);

		progressDialog = new ProgressDialog(SettingSDCardActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.global_loading));

		progressDialog.show();
		handler.postDelayed(runnable, TIMEOUT);

		// findView must run before setLister, which attaches listeners and data to the views it
		// looks up.
		findView();
		setLister();

		mScheduleList = new ArrayList<RecorderScheduleListAdapter.RecorderSchedule>();
		// The adapter must exist before initScheduleList, because each RecorderSchedule is created
		// as an inner instance of mAdapter.
		mAdapter = new RecorderScheduleListAdapter(this, mScheduleList);

		initScheduleList();

		// The stub is registered before the request is sent so the 1073 reply has somewhere to
		// arrive.
		mBridgeService.setServiceStub(mServiceStub);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Vi and Path select the sensor and storage root for the request.
				mIPCNetRecordGetCfg_st.Vi = mSensorIndex;
				mIPCNetRecordGetCfg_st.Path = mStorageRootDir;
				Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, strDID,
						mIPCNetRecordGetCfg_st.toJSONString());
			}
		}).start();
	}

	@Override
	public void willReturnBack() {
		// Unregisters the stub on back navigation so replies stop reaching this activity.
		mBridgeService.removeServiceStub(mServiceStub);
		super.willReturnBack();
	}

	/**
	 * Fills the list with eight default entries indexed 0 to 7; their enable flags are set later
	 * from the 1073 reply.
	 */
	private void initScheduleList(){
		mScheduleList.clear();
		for(int i = 0; i < 8; i++) {
			RecorderScheduleListAdapter.RecorderSchedule schedule = mAdapter.new RecorderSchedule();
			schedule.index = i;
			schedule.start1 = "00:00:00";
			schedule.start2 = "00:00:00";
			schedule.end1 = "11:59:59";
			schedule.end2 = "11:59:59";
			mScheduleList.add(schedule);
		}
		LuLog.e("mScheduleList",mScheduleList.size()+"");
	}
	/**
	 * Reads the camera id from the intent and fetches its bean; when none is found the activity
	 * finishes and mStorageRootDir stays null.
	 */
	private void getDataFromOther() {
		strDID = getIntent().getStringExtra("cameraid");
		LuLog.i("info", "did:" + strDID);
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		if (mCameraParamsBean != null)
		{
			mStorageRootDir = mCameraParamsBean.mStorageRootDir;
		}
		else
		{
			finish();
		}
	}

	private void setLister() {
		btnFormat.setOnClickListener(this);
		cbxConverage.setOnCheckedChangeListener(this);
		cbxRecordTime.setOnCheckedChangeListener(this);
		findViewById(R.id.rl_record_time).setOnClickListener(this);

		// The duration combo starts with a single placeholder until a 1073 reply supplies the real
		// options.
		mRecorDurationListStr = new String[1];
		mRecorDurationListStr[0] = "2";
		mRecordDurationListView.setData(mRecorDurationListStr);
		mRecordDurationListView.setListViewOnClickListener(new  RecordDurationListClickListener());

		// Position 0 is HD and 1 is SD; RecordChannelListClickListener stores the chosen position
		// as the channel.
		mRecoChListStr = new String[2];
		mRecoChListStr[0] = getResources().getString(R.string.lianya_setting_record_hd);
		mRecoChListStr[1] = getResources().getString(R.string.lianya_setting_record_sd);
		stream_channel_cb.setData(mRecoChListStr);
		stream_channel_cb.setListViewOnClickListener(new  RecordChannelListClickListener());

		// Position 0 is automatic and 1 is manual recording; the chosen position is stored
		// directly as Mode.
		mRecModeList = new String[2];
		mRecModeList[0] = getResources().getString(R.string.lianya_setting_record_auto_rec);
		mRecModeList[1] = getResources().getString(R.string.lianya_setting_record_manule_rec);
		record_mode_cb.setData(mRecModeList);
		record_mode_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			@Override
			public void onItemClick(int nPos) {
				if(isIgnoreConfig == true)return;

				mIPCNetRecordCfg_st.Mode = nPos;
				setSDCardSchedule();
			}
		});

		remote_video_record_enable_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isIgnoreConfig == true)return;

				mIPCNetRecordCfg_st.Enable = isChecked;
				if (mIPCNetRecordCfg_st.Enable) {
					remote_video_record_enable_cb.setBackgroundResource(R.mipmap.btn_enable);
				} else {
					remote_video_record_enable_cb.setBackgroundResource(R.mipmap.btn_disable);
				}
				// if no other day is scheduled, the every-day entry follows the switch
				boolean bEnable = false;
				RecorderScheduleListAdapter.RecorderSchedule item;
				for (int i = 1; i < 8; i++) {
					item = (RecorderScheduleListAdapter.RecorderSchedule) mScheduleList
							.get(i);
					bEnable = mScheduleList.get(i).enable;
					if(bEnable == true){
						break;
					}
				}
				if(bEnable == false) {
					((RecorderScheduleListAdapter.RecorderSchedule) mScheduleList
							.get(0)).enable = isChecked;
				}
				setSDCardSchedule();
			}
		});
	}

	private void findView() {
		tvSdRemain = (TextView) findViewById(R.id.tv_sd_remain);
		tvSdTotal = (TextView) findViewById(R.id.tv_sd_total);
		sdcard_status_tv = (TextView) findViewById(R.id.sdcard_status_tv);

		btnFormat = (Button) findViewById(R.id.btn_format);
		cbxConverage = (CheckBox) findViewById(R.id.cbx_coverage);
		record_mode_cb = (ComboBox)findViewById(R.id.record_mode_cb);
		remote_video_record_enable_cb = (CheckBox)findViewById(R.id.remote_video_record_enable_cb);
		cbxRecordTime = (CheckBox) findViewById(R.id.cbx_record_time);
		mRecordDurationListView = (ComboBox)findViewById(R.id.record_duration_cb);
		stream_channel_cb = (ComboBox)findViewById(R.id.stream_channel_cb);
		rec_time_tv = (TextView) findViewById(R.id.rec_time_tv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_format:
			{
				if(mTotalCapacity <= 0)
				{
					showMessage(m_context, R.string.lianya_setting_record_no_card);
					return;
				}

				showFormatDialog();
			}
				break;
			case R.id.rl_record_time:
				SettingTimerActivity.mTimerCfg =
						mIPCNetRecordCfg_st.RecTime;
				Intent intent = new Intent(this, SettingTimerActivity.class);
				intent.putExtra("cameraid", strDID);
				startActivityForResult(intent, 100);
				break;
			default:
				break;
		}
	}

	/**
	 * Parses the reply JSON and branches on the message type; text that fails to parse returns
	 * before isIgnoreConfig is raised.
	 */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int msgid = msg.what;
			JSONObject jsonObj = null;
			String jsonString = bundle.getString("json");
			try {
				jsonObj = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(jsonObj == null) return;
			int nRet = -1;
			// Stays raised for the whole switch; the early break in case 1071 leaves the switch,
			// so the reset at the end still runs.
			isIgnoreConfig = true;
			switch (msgid) {
				// ret 0 means the camera accepted the config; any other value shows a save failure
				// and nothing is cached.
				case 1071: // record config set reply
					try {
						nRet = jsonObj.getInt("ret");
						if(progressDialog.isShowing())
							progressDialog.dismiss();

						if (nRet != 0) {
							showMessage(m_context, R.string.global_save_failed);
							break;
						}

						String jsonStr=mIPCNetRecordCfg_st.toJSONString();

						try {
							// After a successful set reply, the config that was sent is cached on
							// the camera bean as JSON.
							mCameraParamsBean.mRecordCfgJson = new JSONObject(jsonStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 1073: // record config reply
					// When parsing fails, only the progress dialog is dismissed below.
					if (mIPCNetRecordCfg_st.parseJSON(jsonObj)) {
						LuLog.d(TAG, "mIPCNetRecordCfg_st.parseJSON -----------------> ");

						tvSdTotal.setText(mIPCNetRecordCfg_st.DiskInfo.Total + " MB");
						tvSdRemain.setText(mIPCNetRecordCfg_st.DiskInfo.Free + " MB");

						cbxConverage.setChecked(mIPCNetRecordCfg_st.AutoDel);
						if(mIPCNetRecordCfg_st.AutoDel)
						{
							cbxConverage.setBackgroundResource(R.mipmap.btn_enable);
						} else {
							cbxConverage.setBackgroundResource(R.mipmap.btn_disable);
						}

						mTotalCapacity = mIPCNetRecordCfg_st.DiskInfo.Total;
						mRemainCapacity = mIPCNetRecordCfg_st.DiskInfo.Free;
						// Used percentage, clamped to 0 to 100. Example: Total 1000 and Free 30
						// give 970*100/1000 = 97. A total of 0 leaves it at 0, which avoids
						// dividing by zero.
						int percent = 0;
						if(mTotalCapacity != 0) {
							percent = (mTotalCapacity-mRemainCapacity)*100/mTotalCapacity;
						}

						if(percent > 100){
							percent = 100;
						}

						if(percent < 0){
							percent = 0;
						}
						mStorageRootDir = mIPCNetRecordCfg_st.DiskInfo.Path;//set current root path
						// Status -1 shows a mount error and 1 shows card inserted. Status 2 shows
						// inserted below 95 percent used and full from 95 upward, so the 97 above
						// reads as full. Any other status shows no card.
						int strId = R.string.lianya_setting_record_no_card;
						switch (mIPCNetRecordCfg_st.DiskInfo.Status){
							case -1:
								strId = R.string.sdcard_status_mount_error;
								break;
							case 1:
								strId = R.string.lianya_setting_record_insert_card;
								break;
							case 2:
								if(percent < 95)
								{
									strId = R.string.lianya_setting_record_insert_card;
								}
								else
								{
									strId = R.string.sdcard_status_full;
								}
								break;
							default:
								break;
						}
						sdcard_status_tv.setText(strId);

						// Each option value becomes a label such as "5 min"; RecMins is a position
						// in this list, not a minute count.
						mRecorDurationListStr =new String[mIPCNetRecordCfg_st.RecMinsOption.length];
						for(int i=0;i<mIPCNetRecordCfg_st.RecMinsOption.length;i++){
							mRecorDurationListStr[i]=mIPCNetRecordCfg_st.RecMinsOption[i]+" min";
						}
						LuLog.e("mRecorDurationListStr", Arrays.toString(mRecorDurationListStr));

						// An out-of-range index is pulled back to the last option; for example, 3
						// options and RecMins 5 gives 2.
						if(mIPCNetRecordCfg_st.RecMins >= mIPCNetRecordCfg_st.RecMinsOption.length)
						{
							mIPCNetRecordCfg_st.RecMins = mIPCNetRecordCfg_st.RecMinsOption.length - 1;
						}
						mRecordDurationListView.setData(mRecorDurationListStr);
						mRecordDurationListView.setCurPos(mIPCNetRecordCfg_st.RecMins);
						mRecordDurationListView.notifyDataSetChanged();

						mRecoCh = mIPCNetRecordCfg_st.Ch;
						stream_channel_cb.setCurPos(mRecoCh);
						record_mode_cb.setCurPos(mIPCNetRecordCfg_st.Mode);

						// Only min(RecTime length, 8) entries are updated; an entry is enabled
						// when that day has at least one period.
						int nCnt = mIPCNetRecordCfg_st.RecTime.length;
						RecorderScheduleListAdapter.RecorderSchedule
								item;
						if(mScheduleList.size() < nCnt)
						{
							nCnt = (int)mScheduleList.size();
						}
						for(int i = 0; i < nCnt; i++) {
							item = (RecorderScheduleListAdapter.RecorderSchedule) mScheduleList
									.get(i);
							if (mIPCNetRecordCfg_st.RecTime[i].Period.size() > 0) {
								item.enable = true;
							} else {
								item.enable = false;
							}
							if (mIPCNetRecordCfg_st.RecTime[i].Period.size() > 0) {
								IPCNetPeriod_st st = mIPCNetRecordCfg_st.RecTime[i].Period
										.get(0);
							}
							if (mIPCNetRecordCfg_st.RecTime[i].Period.size() > 1) {
								IPCNetPeriod_st st = mIPCNetRecordCfg_st.RecTime[i].Period
										.get(1);
							}
						}

						LuLog.e("mScheduleList",mScheduleList.toString());

						mPackageType = mIPCNetRecordCfg_st.PackageType;
						// ReserveSize is truncated to int.
						mReserveSize = (int)mIPCNetRecordCfg_st.ReserveSize;

						remote_video_record_enable_cb.setChecked(mIPCNetRecordCfg_st.Enable);
						if(mIPCNetRecordCfg_st.Enable)
						{
							remote_video_record_enable_cb.setBackgroundResource(R.mipmap.btn_enable);
						} else {
							remote_video_record_enable_cb.setBackgroundResource(R.mipmap.btn_disable);
						}

						int nTotalCapacity = mIPCNetRecordCfg_st.DiskInfo.Total;
						int nRemainCapacity1 = mIPCNetRecordCfg_st.DiskInfo.Free;


						updateTimeUI();
					}

					// The dialog is dismissed whether or not parsing succeeded.
					if(progressDialog.isShowing())
						progressDialog.dismiss();

					break;
				case 1079: // record setting reply
					// getJSONObject throws when "rfop" is absent; the catch absorbs that after the
					// dialog has already been dismissed.
					try {
						nRet = jsonObj.getInt("ret");
						if(progressDialog.isShowing())
							progressDialog.dismiss();

						JSONObject rfopOjb=jsonObj.getJSONObject("rfop");
						if(rfopOjb!=null){
							rfopOjb.getInt("op");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				case 1508: // format disk reply
					// When "ret" is missing, nRet stays -1 and the format is reported as failed.
					try {
						nRet = jsonObj.getInt("ret");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					if(progressDialog.isShowing())
						progressDialog.dismiss();

					// Both 0 and 100 count as a successful format; the config is then requested
					// again to refresh the disk figures, using the root path from the last 1073
					// reply.
					if (nRet == 0||nRet==100) {
						showMessage(m_context, R.string.lianya_setting_format_succeed);

						mIPCNetRecordGetCfg_st.Vi= mSensorIndex;
						mIPCNetRecordGetCfg_st.Path= mStorageRootDir;
						Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, strDID,
								mIPCNetRecordGetCfg_st.toJSONString());
					} else {
						showMessage(m_context, R.string.lianya_setting_format_failed);
					}
					break;
				default:
					break;
			}

			isIgnoreConfig = false;
		};
	};

	/**
	 * Asks for confirmation. On OK it allows 50 s before the timeout dismisses the spinner, then
	 * sends the format command for the bean's did; the result arrives as reply 1508.
	 */
	void showFormatDialog(){
		LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip),
				getString(R.string.lianya_setting_format_confirm), new LuUtil.LuConfirmDialogInterface() {
					@Override
					public void didClickedOK() {
						handler.postDelayed(runnable, 50000L);
						progressDialog.show();
						Cmds.IPCNetFormatDisk(mServiceStub, mCameraParamsBean.did);
					}
				});
	}

	/**
	 * Sends the whole record config. Vi is always 0 and Ch is taken from mRecoCh; the camera
	 * answers with reply 1071.
	 */
	public void setSDCardSchedule(){
		mIPCNetRecordCfg_st.Vi= 0;
		mIPCNetRecordCfg_st.Ch= mRecoCh;

		JSONStructProtocal.IPCNetTimerCfg_st[] TimeCfg_st = mIPCNetRecordCfg_st.RecTime;
		boolean bHasSetting = false;
		// A timer entry counts as active only when it is non-null, enabled and has at least one
		// period.
		for(JSONStructProtocal.IPCNetTimerCfg_st item : TimeCfg_st){
			if((item != null) && item.Enable && (item.Period.size() > 0)) {
				bHasSetting = true;
				break;
			}
		}

		// without any active schedule, record all day every day
		if(bHasSetting == false){
			if(mIPCNetRecordCfg_st.RecTime[0] != null) {
				mIPCNetRecordCfg_st.RecTime[0].Enable = true;
				mIPCNetRecordCfg_st.RecTime[0].Day = 0;
				mIPCNetRecordCfg_st.RecTime[0].Period.clear();
			}

			// Start 0 and End 235959 form the single all-day period that the rule above calls for.
			IPCNetPeriod_st period_st = new IPCNetPeriod_st();
			period_st.Start = 0;
			period_st.End = 235959;

			mIPCNetRecordCfg_st.RecTime[0].Period.add(period_st);
		}

		Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isIgnoreConfig == true)return;

		switch (buttonView.getId()) {
			case R.id.cbx_coverage:
				mIPCNetRecordCfg_st.AutoDel = isChecked;
				if(mIPCNetRecordCfg_st.AutoDel)
				{
					cbxConverage.setBackgroundResource(R.mipmap.btn_enable);
				} else {
					cbxConverage.setBackgroundResource(R.mipmap.btn_disable);
				}

				setSDCardSchedule();
				break;
			default:
				break;
		}
	}

	/**
	 * Stores the picked position as RecMins, an index into RecMinsOption.
	 */
	private class RecordDurationListClickListener implements ComboBox.ListViewItemClickListener {
		@Override
		public void onItemClick(int nPos) {
			if(isIgnoreConfig == true)return;

			mIPCNetRecordCfg_st.RecMins = nPos;
			setSDCardSchedule();
		}
	}

	private class RecordChannelListClickListener implements ComboBox.ListViewItemClickListener {
		@Override
		public void onItemClick(int nPos) {
			if(isIgnoreConfig == true)return;

			// setSDCardSchedule copies mRecoCh into Ch before sending.
			mRecoCh = nPos;

			// The resolution lookup only runs when sys info, the first video input and its
			// resolution list are all present and the list has an entry for the chosen channel.
			if(mCameraParamsBean.mIPCNetSysInfo != null && mCameraParamsBean.mIPCNetSysInfo.video_input[0] != null && mCameraParamsBean.mIPCNetSysInfo.video_input[0].Resl != null
					&& nPos < mCameraParamsBean.mIPCNetSysInfo.video_input[0].Resl.length) {
				JSONStructProtocal.IPCNetResolution_st recordRes = mCameraParamsBean.mIPCNetSysInfo.video_input[0].Resl[nPos];
			}
			setSDCardSchedule();
		}
	}

	/**
	 * Shows every day when entry 0 is enabled. Otherwise it joins the enabled days, with Day 1 to
	 * 7 mapped to Monday to Sunday in array order; for example, Monday and Wednesday build
	 * ",Monday,Wednesday" and substring(1) drops the leading comma. With no day selected, the
	 * label keeps its old text.
	 */
	private void updateTimeUI(){
		LuLog.d(TAG,"everyday:"+mIPCNetRecordCfg_st.RecTime[0].Enable);
		if(mIPCNetRecordCfg_st.RecTime[0].Enable){
			rec_time_tv.setText(R.string.global_every_day);
		}else {
			String week = "";
			boolean isSelectDay = false;
			for (JSONStructProtocal.IPCNetTimerCfg_st time : mIPCNetRecordCfg_st.RecTime) {
				LuLog.d(TAG, "day:" + time.Day + " enable:" + time.Enable);
				if (time.Day == 1) {
					if (time.Enable) {
						week = week + "," + getString(R.string.lianya_week_monday);
						isSelectDay = true;
					}
				} else if (time.Day == 2) {
					if (time.Enable) {
						week = week + "," + getString(R.string.lianya_week_tuesday);
						isSelectDay = true;
					}
				} else if (time.Day == 3) {
					if (time.Enable) {
						week = week + "," + getString(R.string.lianya_week_wednesday);
						isSelectDay = true;
					}
				} else if (time.Day == 4) {
					if (time.Enable) {
						week = week + "," + getString(R.string.lianya_week_thursday);
						isSelectDay = true;
					}
				} else if (time.Day == 5) {
					if (time.Enable) {
						week = week + "," + getString(R.string.lianya_week_friday);
						isSelectDay = true;
					}
				} else if (time.Day == 6) {
					if (time.Enable) {
						week = week + "," + getString(R.string.lianya_week_saturday);
						isSelectDay = true;
					}
				} else if (time.Day == 7) {
					if (time.Enable) {
						week = week + "," + getString(R.string.lianya_week_sunday);
						isSelectDay = true;
					}
				}
			}
			if (isSelectDay) {
				rec_time_tv.setText(week.substring(1));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 100:
				if (resultCode==100) {
					LuLog.d(TAG, "update timer setting!");
					mIPCNetRecordCfg_st.RecTime = SettingTimerActivity.mTimerCfg;
					updateTimeUI();
					setSDCardSchedule();
				}
				break;
			default:
				break;
		}
	}
}
