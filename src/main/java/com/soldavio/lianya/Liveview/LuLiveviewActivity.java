/*
 * Runs a live camera screen that plays either one camera, named by the "devid" intent extra, or a
 * grid of cameras restored from the comma-separated "MosaicList" preference. Device replies reach
 * mServiceStub, are posted to m_P2PMsgHandler, parsed into per-device config maps keyed by device
 * id, and shown in the status, PTZ and image views only when they belong to the focused display
 * view. Video and audio frames come in through the stream callbacks and are passed to mDispLayout.
 * The button handlers act on the focused view's binding to record, listen, talk, take snapshots or
 * change streams through NativeCaller and Cmds. On leaving, doBackAction saves the camera list
 * back to the preference, then stops recording, listening and video before deinitialising the
 * layout.
 */
package com.soldavio.lianya.Liveview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.DemoApplication;
import com.soldavio.lianya.DisplayManager.LuCameraManageCenter;
import com.soldavio.lianya.DisplayManager.LuConnectView;
import com.soldavio.lianya.DisplayManager.LuDisplayBindingInfo;
import com.soldavio.lianya.DisplayManager.LuDisplayManager;
import com.soldavio.lianya.DisplayManager.LuDisplayView;
import com.soldavio.lianya.LocalAlbum.LuLinearLayoutButton;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.Setting.LuRootSettingActivity;
import com.soldavio.lianya.cloud.LuSelectDeviceDialog;

import calvaza.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.customComponent.LuImageSettingView;
import object.p2pipcam.customComponent.LuLiveviewSegmentBtn;
import object.p2pipcam.customComponent.LuPTZControlView;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher annotation makes the library generate
 * LuLiveviewActivityPermissionsDispatcher, which startTalk and onRequestPermissionsResult call for
 * RECORD_AUDIO. The implemented interfaces let the display layout, PTZ views, bridge service,
 * audio recorder and settings screen call back into this activity.
 */
@RuntimePermissions
public class LuLiveviewActivity extends LuBasicActivity implements LuDisplayView.LuDisplayViewCallback, LuDisplayManager.LuDisplayManagerCallback, VideoAudioDataCallback
        , LuPTZControlView.LuPTZControlViewCallback, View.OnClickListener, View.OnTouchListener, CustomAudioRecorder.AudioRecordResult
        , LuRootSettingActivity.LuRootSettingActivityInterface {

    /**
     * Message code for the one-second idle tick. onCreate posts the first tick, handleMessage
     * posts each following one, and doBackAction or onDestroy removes any pending tick.
     */
    static final int g_hide_tool_msg      = 110;
    /**
     * Taken from BridgeService.mSelf in onCreate, which registers this activity's stub and stream
     * receiver on it; the stub is removed again when the screen is left.
     */
    public BridgeService mBridgeService;

    /**
     * Camera for single-view mode, or null when there is no "devid" extra or the id is unknown.
     * Null switches onCreate to grid mode, makes doViewAppear start at once, and makes the
     * receiver treat every status change as a grid update.
     */
    private CameraParamsBean   mCamModel;
    /**
     * Frame animation taken from iv_speak_state's background in setupSubviews, started and stopped
     * together with talk.
     */
    private AnimationDrawable  mSpeakStateAnimal;

    ImageView iv_speak_state;
    RelativeLayout rl_speak;
    ImageButton    btn_speak;


    ConstraintLayout      mConstraintLayout;
    LuImageSettingView    image_setting_view;

    ConstraintUtil        constraintUtil;
    private LuLiveviewSegmentBtn mControlSegment = null;
    private LuLiveviewSegmentBtn mPTZSegment = null;
    private LuLiveviewSegmentBtn mSpeakSegment = null;

    LuLinearLayoutButton btn_record = null;
    LuLinearLayoutButton btn_indicator = null;

	/**
	 * Shared singleton that holds the channel list, the page size and the devices of the current
	 * page; onCreate resets its channels before filling them for this screen.
	 */
	private LuCameraManageCenter mCameraManager  = LuCameraManageCenter.getInstance();

    /**
     * Serves only as the outer instance for creating the protocol's inner struct classes with the
     * "mJSONStructProtocal.new" syntax.
     */
    private JSONStructProtocal mJSONStructProtocal  = new JSONStructProtocal();

    //设备信息的保存，每次在网络查询动作之后执行保存操作
    //以下是每次界面初始化的时候去网络查询
    Map<String, JSONStructProtocal.IPCPtzCmd_st>      mIPCPtzCmdMap      = new HashMap<>();      //device params class
    /**
     * One control-message object shared by all three PTZ views, not kept per device.
     */
    JSONStructProtocal.IPCPtzCtrlMsg_st                mIPCPtzCtrlMsg_st  = mJSONStructProtocal.new IPCPtzCtrlMsg_st();      //device params class
    /**
     * Like the PTZ map, the record, alarm and colour maps are keyed by device id. Each entry is
     * created on the first reply and reused afterwards, so parseJSON updates it in place and
     * updateToolViewsForCamera can show cached values when focus moves.
     */
    Map<String, JSONStructProtocal.IPCNetRecordCfg2_st> mIPCNetRecordMap   = new HashMap<>();
    Map<String, JSONStructProtocal.IPCNetMdAlarmCfg_st> mIPCNetMoveAlarmMap = new HashMap<>();
    Map<String, JSONStructProtocal.IPCNetCamColorCfg_st> mIPCNetCamColorMap = new HashMap<>();

    /**
     * Display grid; curDisplayView is the focused pane, and most actions return early when it or
     * its bindingInfo is null.
     */
    LuDisplayManager mDispLayout;
    /**
     * Set by doBackAction so onDestroy does not repeat the teardown and doStartRecord skips its
     * finish toast while the screen closes.
     */
    boolean           isDestroy         = false;
    /**
     * Set when the single camera is offline at first appearance; the status receiver then starts
     * video once the camera reports online.
     */
    boolean           bWaitOnline       = false;
    boolean           isRecording       = false;

    /**
     * Guard that lets appearStartVideo start the streams only once. settingBtnAction sets it back
     * to true so the video restarts when the settings screen returns and onStart runs.
     */
    boolean           needAutoStartVideo = true;

    /**
     * Listening and recording both use the device audio stream, so each stop path only stops
     * device audio when the other flag no longer needs it.
     */
    boolean           isListen          = false;
    boolean           isTalking         = false;

    /**
     * While true, hideToolView returns without changing visibility; it is raised around layout
     * changes.
     */
    boolean           bIgnoreHideTools  = false;

    /**
     * Picks the stream index passed to IPCNetStartVideo: true gives 0 and false gives 1. It starts
     * false, so video opens on stream 1 until the resolution dialog changes it.
     */
    boolean          isHDStream; //视频是否高清

	/**
	 * Registered in onCreate for "camera_status_change" and unregistered by doBackAction or
	 * onDestroy.
	 */
	private LuGlobalIntentReceiver mGlobalReceiver    = null;

    /**
     * onMessageRecieve only packs the device id, message id and JSON text into a Bundle and posts
     * it. Parsing and view updates therefore run on m_P2PMsgHandler's looper, which is the main
     * thread because the handler is built during activity construction.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String id, int msgId, String cdata) {
            LuLog.d(TAG, "msg:" + msgId);
            Bundle b = new Bundle();

            // obtainMessage takes a pooled message; the "json" and "uuid" keys must match what
            // handleMessage reads back.
            Message msg = m_P2PMsgHandler.obtainMessage();
            msg.what = msgId;
            b.putString("json", cdata);
            b.putString("uuid", id);
            msg.setData(b);
            m_P2PMsgHandler.sendMessage(msg);
        }
    };

    LuLiveStatusview status_view;
    /**
     * Kept in sync by checkScreenOrigination. It decides what back does, whether tools may hide,
     * and whether the speak and PTZ segment actions do anything.
     */
    boolean           isLandscape = false;

    /**
     * Both are set when recording starts and read again when it stops, so the finished file is
     * registered with the same path and start time.
     */
    String  recordFilepath = null;
    Date    recordFileDate = null;

    /**
     * Counts idle ticks toward hiding the landscape tools; hideToolView and checkScreenOrigination
     * reset it to 0.
     */
    int     hideToolTimerCount = 0;
    /**
     * Loop flags for the digital zoom threads; clearing a flag ends that thread's loop.
     */
    private boolean mZoomInRunning  = false;
    private boolean mZoomOutRunning = false;


    @SuppressLint("HandlerLeak")
    private Handler m_P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // A payload that is not valid JSON is logged and the message is dropped before any
            // case runs.
            Bundle b = msg.getData();
            int msgId = msg.what;
            String json  = b.getString("json");
            String uuid  = b.getString("uuid");

            JSONStructProtocal.IPCNetMdAlarmCfg_st cfg_st_alarm;
            JSONStructProtocal.IPCPtzCmd_st        cfg_st;
            JSONStructProtocal.IPCNetRecordCfg2_st cfg_st_record;
            JSONStructProtocal.IPCNetCamColorCfg_st cfg_st_cam;


            JSONObject jsonResult = null;
            try {
                jsonResult = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonResult == null)
                return;

            switch (msgId) {
                // Logged as a device status report. It acts only for the focused camera, and the
                // values shown come from bindingInfo.camModel, not from the reply; the reply only
                // picks which part gets refreshed.
                case 1548:
                {
                    LuLog.d(TAG, "IPCNET_DEV_STATUS_REPORT");
                    if(mDispLayout.curDisplayView == null ||
                            mDispLayout.curDisplayView.bindingInfo == null ||
                            !mDispLayout.curDisplayView.bindingInfo.camModel.did.equals(uuid))
                        return;
                    LuDisplayBindingInfo bindingInfo = mDispLayout.curDisplayView.bindingInfo;

                    // An else-if chain, so only the first key found is refreshed; a reply holding
                    // both "Battery" and "WiFi" refreshes only the battery.
                    if (jsonResult.has("Indicator")) {
                        updateHotkeyUI(bindingInfo.camModel.HotKeyList);
                    } else if(jsonResult.has("Battery")) {
                        LuLog.i(TAG, "battery is: " + jsonResult);
                        status_view.setBatteryInfo(bindingInfo.camModel.batteryInfo);
                    } else if(jsonResult.has("WiFi")) {
                        LuLog.i(TAG, "WiFi: " + jsonResult);
                        status_view.setWifiInfo(bindingInfo.camModel.wifiInfo);
                    } else if(jsonResult.has("MobileNet")) {
                        LuLog.i(TAG, "MobileNet: " + jsonResult);
                        status_view.setMobileNetInfo(bindingInfo.camModel.mobileNetInfo);
                    }

                } break;

                case 1069:        //查询得到移动侦测报警信息
                    // Get-or-create, so the alarm setting is cached even for cameras that are not
                    // focused and is shown when they gain focus.
                    cfg_st_alarm = mIPCNetMoveAlarmMap.get(uuid);
                    if (cfg_st_alarm == null) {
                        cfg_st_alarm = mJSONStructProtocal.new IPCNetMdAlarmCfg_st();
                        mIPCNetMoveAlarmMap.put(uuid, cfg_st_alarm);
                    }
                    cfg_st_alarm.parseJSON(jsonResult);

                    if(mDispLayout.curDisplayView != null &&
                            mDispLayout.curDisplayView.bindingInfo.camModel.did.equals(uuid)
                            ) {
                        // Only the focused camera's alarm indicator is changed; other cameras keep
                        // the cached value until updateToolViewsForCamera reads it.
                        status_view.setAlarmed(cfg_st_alarm.Enable);
                    }
                    break;
                // PTZ configuration reply. It is cached per device and, when the portrait PTZ view
                // is bound to the same device, pushed into all existing PTZ views through
                // updatePTZInfo.
                case 1409:
                {
                    if(mIPCPtzCmdMap.containsKey(uuid)) {
                        cfg_st = mIPCPtzCmdMap.get(uuid);
                    }
                    else {
                        cfg_st  = mJSONStructProtocal.new IPCPtzCmd_st();
                        mIPCPtzCmdMap.put(uuid, cfg_st);
                    }
                    cfg_st.parseJSON(jsonResult);
                    if(ptz_control_view != null && ptz_control_view.camModel.did.equals(uuid)) {
                        updatePTZInfo(cfg_st);
                    }
                }   break;
                // Recording configuration reply, cached per device and get-or-create like the
                // others.
                case 1073:
                    cfg_st_record = mIPCNetRecordMap.get(uuid);
                    if (cfg_st_record == null) {
                        cfg_st_record = mJSONStructProtocal.new IPCNetRecordCfg2_st();
                        mIPCNetRecordMap.put(uuid, cfg_st_record);
                    }
                    cfg_st_record.parseJSON(jsonResult);

                    if(mDispLayout.curDisplayView != null &&
                            mDispLayout.curDisplayView.bindingInfo.camModel.did.equals(uuid)
                            ) {
                        // The recording indicator is on only when recording is enabled and disk
                        // status is 1 or 2; for example, Enable true with status 0 shows it off.
                        if((cfg_st_record.Enable) && (cfg_st_record.DiskInfo.Status == 2 || cfg_st_record.DiskInfo.Status == 1)) {
                            status_view.setRecording(true);
                        } else {
                            status_view.setRecording(false);
                        }
                    }
                    break;
                // Picture colour configuration reply. SetDefault is forced to false after each
                // parse before the values reach the image view, as updateToolViewsForCamera also
                // does.
                case 1497:
                    cfg_st_cam = mIPCNetCamColorMap.get(uuid);
                    if (cfg_st_cam == null) {
                        cfg_st_cam = mJSONStructProtocal.new IPCNetCamColorCfg_st();
                        mIPCNetCamColorMap.put(uuid, cfg_st_cam);
                    }
                    cfg_st_cam.parseJSON(jsonResult);
                    cfg_st_cam.SetDefault = false;

                    if (image_setting_view != null && image_setting_view.camModel.did.equals(uuid)) {
                        image_setting_view.setImageParam(cfg_st_cam);
                    }
                    break;


                // When the image view exists, the picture configuration is asked for again for the
                // image view's camera. The cache entry is looked up by the reply's uuid and its
                // JSON is sent as the request body; a new empty struct is used when none exists.
                case 1495:
                    if (image_setting_view != null && image_setting_view.camModel != null) {
                        cfg_st_cam = mIPCNetCamColorMap.get(uuid);
                        if (cfg_st_cam == null) {
                            cfg_st_cam = mJSONStructProtocal.new IPCNetCamColorCfg_st();
                            mIPCNetCamColorMap.put(uuid, cfg_st_cam);
                        }
                        Cmds.IPCNetGetCamPictCfg(mServiceStub, image_setting_view.camModel.did, cfg_st_cam.toJSONString());
                    }
                    break;
                // Hot key reply. A nonzero "ret" or a reply for an unfocused camera is ignored; a
                // missing key raises JSONException, which is only logged.
                case 1089: //indicator
                    try {
                        if(jsonResult.getInt("ret") != 0)
                            return;
                        if(mDispLayout.curDisplayView == null ||
                                !mDispLayout.curDisplayView.bindingInfo.camModel.did.equals(uuid)) {
                            return;
                        }
                        LuDisplayBindingInfo bindingInfo = mDispLayout.curDisplayView.bindingInfo;
                        String Name = jsonResult.getString("Name");
                        int Value = jsonResult.getInt("Val");
                        // Only the first hot key whose name equals the reply's "Name" is updated;
                        // the indicator button is refreshed from the whole list afterwards.
                        for(CameraParamsBean.AppHotKey hotKey : bindingInfo.camModel.HotKeyList ){
                            if(hotKey.Name.contentEquals(Name)) {
                                hotKey.Value = Value;
                                break;
                            }
                        }
                        updateHotkeyUI(bindingInfo.camModel.HotKeyList);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
    };

    public LuLiveviewActivity()
    {
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the application-wide notification flag to false when this screen is created.
        DemoApplication.g_enableNotification = false;
        setContentView(R.layout.activity_lu_liveview);
        applayCustomActionBar(getString(R.string.lianya_liveview_title));

        ((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_live_pipe);
        translucentStatusBar(true);

        // Clears both static playback flags on HardwareDecorder before live streams start.
        HardwareDecorder.isCloudPlayback = false;
        HardwareDecorder.isCameraPlayback = false;


        // Needs BridgeService.mSelf to exist already. Registering the stub and this activity
        // routes device replies and media frames here.
        mBridgeService =  BridgeService.mSelf;
        mBridgeService.setServiceStub(mServiceStub);
        mBridgeService.setMediaStreamReciver(this);

        final String did = getIntent().getStringExtra("devid");
        if(did != null) {
            mCamModel = BridgeService.mSelf.getCamera(did);
        }

        //判断是否已经设置了多画面分割的设置
        mCameraManager.resetChannel();
        // Single-view mode: the split button is hidden, and the page holds one camera.
        if(mCamModel != null) {
            ((LuActionBar) mActionBar).showNormalRightBtn(false);
            mCameraManager.addCamera(mCamModel);
            mCameraManager.updatePageSize(1);      //单路播放
        } else {
            ((LuActionBar) mActionBar).showNormalRightBtn(true);
            //SplitInit
            mCameraManager.updatePageSize(4);

            //获取设置好的分屏值，播放.
            String mosaicStringList = LuDefaultSetting.getStringForKey(m_context, "MosaicList", null);
            // Grid mode restores the saved list in order. For example "A,,B," splits to
            // ["A","","B"], since Java drops trailing empty parts; the empty entry is skipped, and
            // an unknown id is skipped without using up a channel, so A gets playIndex 0 and B
            // gets 1.
            if(mosaicStringList != null ) {
                String[] devids = mosaicStringList.split(",");
                int channel = 0;
                for(String did1 : devids){
                    if (did1.length() == 0) continue;
                    CameraParamsBean bean = BridgeService.mSelf.getCamera(did1);
                    if(bean != null) {
                        LuDisplayBindingInfo bindingInfo = new LuDisplayBindingInfo(bean, 0);
                        bindingInfo.playIndex = channel;
                        mCameraManager.addChannel(bindingInfo);
                        channel ++;
                    }
                }
            }
        }

        //init all views
        LuConnectView.g_bEnableAddChannel = true;
        // setupSubviews reads mCameraManager.pageSize and curDevices, so the channels must be set
        // up before this call.
        setupSubviews();

        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera_status_change"); //上线
        m_context.registerReceiver(mGlobalReceiver, intentFilter);
        // The configuration-change callback reports changes, not the starting orientation, so a
        // screen that opens in landscape applies the landscape layout here.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            checkScreenOrigination(true);
        }
        // Starts the idle tick that handleMessage keeps posting every second.
        mUIHandler.sendEmptyMessageDelayed(g_hide_tool_msg, 1000);
    }

    /**
     * doViewAppear runs each time the screen becomes visible; mIsFirstAppear is cleared
     * afterwards, so only the first appearance can wait for an offline single camera.
     */
    @Override
    protected void onStart() {
        super.onStart();
        doViewAppear();
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mConstraintLayout  = findViewById(R.id.constraintLayout);
        ll_land_top        = findViewById(R.id.ll_land_top);
        btn_indicator      = findViewById(R.id.btn_indicator);
        btn_indicator.setOnClickListener(this);
        portrait_tool_view = findViewById(R.id.portrait_tool_view);
        portrait_tool_view.setOnClickListener(this);

        iv_speak_state = findViewById(R.id.iv_speak_state);
        // The cast needs iv_speak_state to have an animation-list background in the layout; stop()
        // makes sure it is idle until talk starts.
        mSpeakStateAnimal = (AnimationDrawable) iv_speak_state.getBackground();
        mSpeakStateAnimal.stop();

        status_view    = findViewById(R.id.status_view);

        findViewById(R.id.ll_exit_fullscreen).setOnClickListener(this);
        mDispLayout = findViewById(R.id.display_layout);
        // Page size sets the number of panes; it is passed to initialize together with the factor
        // 16.
        final int layoutNumber = mCameraManager.pageSize;

        final int factor = 16;

        mDispLayout.initialize(this, layoutNumber, factor);
        mDispLayout.setInterface(this);
        mDispLayout.bindingDevices(mCameraManager.curDevices);
        // Pause is allowed in portrait; checkScreenOrigination turns it off in landscape and back
        // on in portrait.
        mDispLayout.setSupportPause(true);

        rl_speak       = findViewById(R.id.rl_speak);
        // setOnClickListener(null) still makes the view clickable, so taps on the speak panel are
        // consumed and do not reach views below it.
        rl_speak.setOnClickListener(null);
        btn_speak      = findViewById(R.id.btn_speak);
        // A touch listener instead of a click listener gives press-and-hold talk: onTouch starts
        // talk on down and stops it on up or cancel.
        btn_speak.setOnTouchListener(this);

        findViewById(R.id.btn_image_set).setOnClickListener(this);
        findViewById(R.id.btn_snap).setOnClickListener(this);
        btn_record = findViewById(R.id.btn_record);
        btn_record.setOnClickListener(this);
        //segment view

        //ptz
        mPTZSegment = findViewById(R.id.segment_ptz_btn);
        mPTZSegment.setSelected(false);
        mPTZSegment.setTitleText(getString(R.string.lianya_liveview_ptz));
        mPTZSegment.setOnClickListener(this);

        //control
        mControlSegment = findViewById(R.id.segment_control_btn);
        // The control segment starts selected; the three segments act as one choice, and each
        // action selects exactly one.
        mControlSegment.setSelected(true);
        mControlSegment.setTitleText(getString(R.string.lianya_liveview_control));
        mControlSegment.setOnClickListener(this);

        //speak
        mSpeakSegment = findViewById(R.id.segment_speak_btn);
        mSpeakSegment.setSelected(false);
        mSpeakSegment.setTitleText(getString(R.string.lianya_liveview_control_speak));
        mSpeakSegment.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only forces portrait; the screen is left only from portrait.
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            willReturnBack();
        }

    }

    @Override
    public void willReturnBack() {
       // The teardown runs before the base class handles the return.
       doBackAction();
       super.willReturnBack();
    }

    private void doBackAction() {
       isDestroy     = true;

       // Removing the tick first stops it from touching views while they are torn down.
       mUIHandler.removeMessages(g_hide_tool_msg);

       // Unregistering a receiver that is not registered throws, so the call is wrapped and
       // failures are ignored.
       try {
           m_context.unregisterReceiver(mGlobalReceiver);
       }
       catch (Exception e)
       {

       }
       mBridgeService.removeServiceStub(mServiceStub);
       // Saves the cameras in the grid as a list with a comma after each id; two cameras A and B
       // give "A,B,", which onCreate parses back by skipping empty parts.
       StringBuffer buffer = new StringBuffer();


       List<CameraParamsBean> mosaicBean = mCameraManager.allCameras();
       for(int i = 0; i < mosaicBean.size(); i ++) {
           buffer.append(mosaicBean.get(i).did + ",");
       }
       LuDefaultSetting.setStringForKey(m_context, "MosaicList", buffer.toString());
       // Previews are captured before video stops, while panes still show frames.
       snapShotPreviews();
       // Recording stops before listening: with listening on, doStartRecord leaves device audio
       // running, and startListen(false) then stops it because isRecording is already false.
       if (isRecording)
           doStartRecord(false);
       if (isListen) {
           startListen(false);
       }
       // Stops every bound stream; after this the display layout is deinitialised, so nothing may
       // use it.
       startVideo(false);
       mDispLayout.deInitialize();
    }

    @Override
    protected void onDestroy() {
        LuLog.d(TAG, "....onDestroy....");
        // Runs only if doBackAction did not. It repeats the tick removal, receiver unregistration
        // and stub removal, but not the video and recording stops.
        if (!isDestroy) {
            mUIHandler.removeMessages(g_hide_tool_msg);
            try {
                m_context.unregisterReceiver(mGlobalReceiver);
            } catch (Exception e) {
            }
            mBridgeService.removeServiceStub(mServiceStub);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape is treated as portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            checkScreenOrigination(true);
        } else {
            checkScreenOrigination(false);
        }
    }

    /**
     * Switches the whole screen between portrait and landscape. It resets the idle count, swaps
     * the fullscreen window flags, shows or hides the action bar, status bar and segment bars, and
     * then lays out the display grid again.
     */
    public void checkScreenOrigination(boolean isLand) {
        hideToolTimerCount = 0;
        if (!isLand) {
            mDispLayout.setSupportPause(true);
            LuLog.d(TAG, "default is landscape false");
            isLandscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            hideActionBar(false);
            findViewById(R.id.navigation_imgview).setVisibility(View.VISIBLE);
            status_view.setVisibility(View.VISIBLE);
            findViewById(R.id.segment_layout).setVisibility(View.VISIBLE);
            ll_land_top.setVisibility(View.GONE);

            // The landscape overlays are created lazily, so each is null-checked before it is
            // hidden.
            if(land_bottom_view != null) {
                land_bottom_view.setVisibility(View.GONE);
            }
            if(land_ptz_control_view != null) {
                land_ptz_control_view.setVisibility(View.GONE);
            }
            if(land_ptz_zoom_view != null) {
                land_ptz_zoom_view.setVisibility(View.GONE);
            }
        } else {
            mDispLayout.setSupportPause(false);
            LuLog.d(TAG, "default is landscape true");
            isLandscape = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideActionBar(true);
            findViewById(R.id.navigation_imgview).setVisibility(View.GONE);
            status_view.setVisibility(View.GONE);
            findViewById(R.id.segment_layout).setVisibility(View.GONE);
            ll_land_top.setVisibility(View.VISIBLE);
            // The landscape bottom bar is created on the first switch to landscape and reused
            // after that.
            if(land_bottom_view == null) {
                addLandBottomView();
            }
            land_bottom_view.setVisibility(View.VISIBLE);
        }
        relayoutDisplayview();
    }

    /**
     * Builds new constraints for the display grid each time. In landscape it fills the parent; in
     * portrait it sits under the status view with "h,16:10", which sets height from width, so a
     * width of 1080 gives a height of 675.
     */
    public void relayoutDisplayview() {
        constraintUtil = new ConstraintUtil(mConstraintLayout);
        ConstraintUtil.ConstraintBegin displayLayoutConstraintBegin = constraintUtil.begin();
        displayLayoutConstraintBegin.clear(R.id.display_layout);
        displayLayoutConstraintBegin.Start_toStartOf(R.id.display_layout, R.id.constraintLayout);
        displayLayoutConstraintBegin.End_toEndOf(R.id.display_layout, R.id.constraintLayout);
        if(isLandscape) {
            displayLayoutConstraintBegin.Top_toTopOf(R.id.display_layout, R.id.constraintLayout);
            displayLayoutConstraintBegin.Bottom_toBottomOf(R.id.display_layout, R.id.constraintLayout);
        }
        else {
            displayLayoutConstraintBegin.Top_toBottomOf(R.id.display_layout, R.id.status_view);
            displayLayoutConstraintBegin.setDimensionRatio(R.id.display_layout, "h,16:10");
        }
        displayLayoutConstraintBegin.commit();
        //end relayount displaylayout
    }


//view creation
    LuLandBottomView land_bottom_view;
    LuPTZControlView land_ptz_control_view;
    LuPTZControlView land_ptz_zoom_view;
    LuPTZControlView ptz_control_view;
    LuPortraitToolview portrait_tool_view ;
    LinearLayout     ll_land_top;

    /**
     * Builds the landscape bottom bar in code, pinned to the bottom of the parent. This activity
     * handles its clicks and touches, and the record, listen, stream label and multi-screen states
     * are copied from the current portrait state so the new bar matches.
     */
    void addLandBottomView() {
        land_bottom_view = new LuLandBottomView(m_context);
        land_bottom_view.setId(R.id.land_bottom_view);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomToBottom = R.id.constraintLayout;
        layoutParams.startToStart = R.id.constraintLayout;
        layoutParams.endToEnd = R.id.constraintLayout;
        land_bottom_view.setLayoutDirection(mConstraintLayout.getLayoutDirection());
        land_bottom_view.setLayoutParams(layoutParams);
        land_bottom_view.setOnClickListener(this);
        land_bottom_view.setOnTouchListener(this);
        mConstraintLayout.addView(land_bottom_view);

        land_bottom_view.iv_record.setSelected(isRecording);
        land_bottom_view.iv_listen.setSelected(isListen);

        land_bottom_view.tv_stream.setText(portrait_tool_view.tv_stream.getText());
        land_bottom_view.iv_multi_screen.setSelected(portrait_tool_view.iv_multi_screen.isSelected());
    }
//button action
    void settingBtnAction() {
        // Opening settings needs a focused camera and is refused while recording, since video must
        // stop first.
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;
        if(isRecording) {
            showMessage(m_context, R.string.lianya_liveview_recording);
            return;
        }
        if(isListen) {
            startListen(false);
        }
        // Stops listening and every stream, then sets needAutoStartVideo so onStart restarts video
        // on return. Request code 200 is what onActivityResult checks for.
        startVideo(false);
        needAutoStartVideo = true;
        LuRootSettingActivity.mInterface = this;
        Intent intent = new Intent(m_context, LuRootSettingActivity.class);
        intent.putExtra("cameraid", bindingInfo.camModel.did);
        startActivityForResult(intent, 200);
    }

    /**
     * Toggles the speak panel in portrait only; showing it hides the PTZ and image panels, and
     * hiding it selects the control segment.
     */
    void speakBtnAction() {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        if (!isLandscape) {
            if(rl_speak.getVisibility() == View.VISIBLE) {
                rl_speak.setVisibility(View.GONE);
                mSpeakSegment.setSelected(false);
                mPTZSegment.setSelected(false);
                mControlSegment.setSelected(true);
            } else {
                rl_speak.setVisibility(View.VISIBLE);
                if(ptz_control_view != null)
                ptz_control_view.setVisibility(View.GONE);
                if(image_setting_view != null) {
                    image_setting_view.setVisibility(View.GONE);
                }
                mSpeakSegment.setSelected(true);
                mPTZSegment.setSelected(false);
                mControlSegment.setSelected(false);
            }
        }
    }

    /**
     * Toggles the portrait PTZ panel. The panel is created on first use with height 0 between the
     * display grid and the segment bar, so the constraints size it; ptzCmd may be null until a PTZ
     * reply is cached.
     */
    void ptzBtnAction() {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        if (!isLandscape) {
            if (ptz_control_view == null) {

                ptz_control_view = new LuPTZControlView(m_context, 0);
                ptz_control_view.setId(R.id.ptz_control_view);
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                        0);
                layoutParams.topToBottom = R.id.display_layout;
                layoutParams.bottomToTop = R.id.segment_layout;
                layoutParams.endToEnd = R.id.constraintLayout;
                ptz_control_view.setLayoutDirection(mConstraintLayout.getLayoutDirection());
                ptz_control_view.setLayoutParams(layoutParams);
                ptz_control_view.setCallback(this);
                mConstraintLayout.addView(ptz_control_view);
                ptz_control_view.setVisibility(View.GONE);
                ptz_control_view.mServiceStub =  mServiceStub;
                ptz_control_view.camModel     =  bindingInfo.camModel;
                ptz_control_view.ptzCmd       =  mIPCPtzCmdMap.get(bindingInfo.camModel.did);
                ptz_control_view.mIPCPtzCtrlMsg_st = mIPCPtzCtrlMsg_st;
            }

            if(ptz_control_view.getVisibility() == View.VISIBLE) {
                ptz_control_view.setVisibility(View.GONE);
                mSpeakSegment.setSelected(false);
                mPTZSegment.setSelected(false);
                mControlSegment.setSelected(true);
            } else {
                // Each time the panel opens the PTZ configuration is requested again; the reply
                // reaches the PTZ case of the handler, which pushes it into the views.
                Cmds.getDevPtz(mServiceStub, bindingInfo.camModel.did);
                ptz_control_view.setVisibility(View.VISIBLE);
                rl_speak.setVisibility(View.GONE);
                if(image_setting_view != null) {
                    image_setting_view.setVisibility(View.GONE);
                }
                mSpeakSegment.setSelected(false);
                mPTZSegment.setSelected(true);
                mControlSegment.setSelected(false);
            }
        }
    }

    /**
     * Landscape PTZ has two views built on first use: mode 1 is a direction pad at the lower
     * start, and mode 2 is a zoom strip at the end between the top bar and the bottom bar. Both
     * are shown and hidden together, and the direction pad's visibility decides which.
     */
    void landPtzBtnAction() {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        if (land_ptz_control_view == null) {
            land_ptz_control_view = new LuPTZControlView(m_context, 1);
            land_ptz_control_view.setId(R.id.land_ptz_control_view);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((int)getResources().getDimension(R.dimen.general_margin_150),
                    (int)getResources().getDimension(R.dimen.general_margin_150));
            layoutParams.startToStart = R.id.constraintLayout;
            layoutParams.bottomToTop = R.id.land_bottom_view;
            layoutParams.setMargins((int)getResources().getDimension(R.dimen.general_margin_20), 0, 0, (int)getResources().getDimension(R.dimen.general_margin_20));
            land_ptz_control_view.setLayoutDirection(mConstraintLayout.getLayoutDirection());
            land_ptz_control_view.setLayoutParams(layoutParams);
            land_ptz_control_view.setCallback(this);
            mConstraintLayout.addView(land_ptz_control_view);
            land_ptz_control_view.setVisibility(View.GONE);
            land_ptz_control_view.mServiceStub =  mServiceStub;
            land_ptz_control_view.camModel     =  bindingInfo.camModel;
            land_ptz_control_view.ptzCmd       =  mIPCPtzCmdMap.get(bindingInfo.camModel.did);
            land_ptz_control_view.mIPCPtzCtrlMsg_st = mIPCPtzCtrlMsg_st;
        }
        if (land_ptz_zoom_view == null) {
            land_ptz_zoom_view = new LuPTZControlView(m_context, 2);
            land_ptz_zoom_view.setId(R.id.land_ptz_zoom_view);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((int)getResources().getDimension(R.dimen.general_margin_50),
                    (int)getResources().getDimension(R.dimen.general_margin_120));
            layoutParams.endToEnd = R.id.constraintLayout;
            layoutParams.bottomToTop = R.id.land_bottom_view;
            layoutParams.topToBottom = R.id.ll_land_top;
            layoutParams.setMarginEnd((int)getResources().getDimension(R.dimen.general_margin_20));
            land_ptz_zoom_view.setLayoutDirection(mConstraintLayout.getLayoutDirection());
            land_ptz_zoom_view.setLayoutParams(layoutParams);
            land_ptz_zoom_view.setCallback(this);
            mConstraintLayout.addView(land_ptz_zoom_view);
            land_ptz_zoom_view.setVisibility(View.GONE);
            land_ptz_zoom_view.mServiceStub =  mServiceStub;
            land_ptz_zoom_view.camModel     =  bindingInfo.camModel;
            land_ptz_zoom_view.ptzCmd       =  mIPCPtzCmdMap.get(bindingInfo.camModel.did);
            land_ptz_zoom_view.mIPCPtzCtrlMsg_st = mIPCPtzCtrlMsg_st;
        }

        if(land_ptz_control_view.getVisibility() == View.VISIBLE) {
            land_ptz_control_view.setVisibility(View.GONE);
            land_ptz_zoom_view.setVisibility(View.GONE);
            // Requires land_bottom_view, which exists once the screen has entered landscape, where
            // this action's button lives.
            land_bottom_view.iv_land_ptz.setSelected(false);
        } else {
            Cmds.getDevPtz(mServiceStub, bindingInfo.camModel.did);
            land_ptz_control_view.setVisibility(View.VISIBLE);
            land_ptz_zoom_view.setVisibility(View.VISIBLE);
            land_bottom_view.iv_land_ptz.setSelected(true);
        }
    }

    /**
     * Returns to the plain control state by hiding the PTZ, image and speak panels; it does not
     * need a focused camera.
     */
    void controlBtnAction() {
        if(ptz_control_view != null)
            ptz_control_view.setVisibility(View.GONE);
        if(image_setting_view != null) {
            image_setting_view.setVisibility(View.GONE);
        }
        rl_speak.setVisibility(View.GONE);
        mControlSegment.setSelected(true);
        mPTZSegment.setSelected(false);
        mSpeakSegment.setSelected(false);
    }

    /**
     * Opens the image settings panel for the focused camera, creating it on first use. It asks the
     * device for the picture configuration of channel 0, shows the cached values at once, and the
     * colour reply refreshes them later. It only shows the panel; other segment actions hide it.
     */
    void imageBtnAction() {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        if (image_setting_view == null) {
            image_setting_view = new LuImageSettingView(m_context);
            image_setting_view.setId(R.id.image_setting_view);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                    0);
            layoutParams.topToBottom = R.id.display_layout;
            layoutParams.bottomToTop = R.id.segment_layout;
            layoutParams.endToEnd = R.id.constraintLayout;
            image_setting_view.setLayoutDirection(mConstraintLayout.getLayoutDirection());
            image_setting_view.setLayoutParams(layoutParams);
            mConstraintLayout.addView(image_setting_view);
            image_setting_view.mServiceStub = mServiceStub;
            image_setting_view.camModel     = bindingInfo.camModel;
        }


        JSONStructProtocal.IPCNetCamColorCfg_st cfg_st_cam  = mJSONStructProtocal.new IPCNetCamColorCfg_st();
        cfg_st_cam.ViCh = 0;
        Cmds.IPCNetGetCamPictCfg(mServiceStub, bindingInfo.camModel.did, cfg_st_cam.toJSONString());

        cfg_st_cam = mIPCNetCamColorMap.get(bindingInfo.camModel.did);
        if (cfg_st_cam == null) {
            cfg_st_cam = mJSONStructProtocal.new IPCNetCamColorCfg_st();
            mIPCNetCamColorMap.put(bindingInfo.camModel.did, cfg_st_cam);
        }
        image_setting_view.setImageParam(cfg_st_cam);

        if (image_setting_view.getVisibility() == View.GONE)
            image_setting_view.setVisibility(View.VISIBLE);

    }

    void snapBtnAction() {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        // A null bitmap means no frame could be captured, so a failure toast is shown and no file
        // is written.
        Bitmap bitmap = mDispLayout.curDisplayView.captureVideoBitmap();
        if(bitmap == null) {
            showMessage(m_context, R.string.global_save_failed);
            return;
        }
        // One timestamp is used for both the file name (pattern did_yyyyMMdd_HHmmss.SSS.jpg) and
        // the stored date, so the two match.
        Date cdate = new Date(System.currentTimeMillis());
        String filepath = LuUtil.getPicturePath() + bindingInfo.camModel.did + "_" +
                DateUtil.parseDateToStr(cdate, "yyyyMMdd_HHmmss.SSS") + ".jpg";

        LuFileManager.saveBitmap(bitmap, filepath);

        // After saving, the picture is registered with the bridge service and a
        // "camera_media_change" broadcast names the camera so listeners can refresh.
        mBridgeService.createVideoOrPic(bindingInfo.camModel.did, "picture",
                filepath, DateUtil.parseDateToStr(cdate, "yyyy-MM-dd HH:mm:ss"));

        Intent intent = new Intent("camera_media_change");
        intent.putExtra("cameraid", bindingInfo.camModel.did);
        sendBroadcast(intent);

        showMessage(m_context, R.string.lianya_liveview_snapshot_ok);
    }

    void recordBtnAction() {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        // Toggles recording by passing the opposite of the current state.
        doStartRecord(!isRecording);
    }

    /**
     * Sends the indicator hot key's next value from getAddOneValue; the button changes only when
     * the hot key reply comes back, not here.
     */
    void indicatorBtnAction() {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        for (CameraParamsBean.AppHotKey hotKey : bindingInfo.camModel.HotKeyList) {
            if (hotKey.Name.equals("Indicator")) {
                int value = hotKey.getAddOneValue();
                // The JSON is built by hand; for a next value of 1 it reads
                // {"Name":"Indicator","Val":1}.
                String cmdData = "{\"Name\":\"" + hotKey.Name + "\",\"Val\":" + value + "}";
                Cmds.IPCNetSetHotKeyCfg(mServiceStub, bindingInfo.camModel.did, cmdData);
                break;
            }
        }
    }

    void listenBtnAction () {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        // Toggles listening; startListen returns without doing anything when the state does not
        // change.
        startListen(!isListen);
    }

    void resBtnAction() {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        // Builds the resolution dialog. The 4K and HD choices both request stream 0 and set
        // isHDStream true, differing only in label; SD requests stream 1 and sets it false. Each
        // choice clears the focused pane's buffer first and updates both toolbars' labels.
        final Dialog lDialog = new Dialog(m_context, R.style.GeneralDialogStyle);
        lDialog.setContentView(R.layout.r_resolution_selection_dialog_layout);
        Button cancel_btn = (Button) lDialog.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });

        Button resl_4k_btn = (Button) lDialog.findViewById(R.id.resl_4k_btn);
        resl_4k_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portrait_tool_view.tv_stream.setText("4K");
                if(land_bottom_view != null)
                    land_bottom_view.tv_stream.setText("4K");
                isHDStream = true;
                mDispLayout.curDisplayView.cleanBuff();
                Cmds.IPCNetChangeVideoStream(mServiceStub, bindingInfo.camModel.did, 0 ,   //highest stream
                        0);
                lDialog.dismiss();
            }
        });
        Button resl_hd_btn = (Button) lDialog.findViewById(R.id.resl_hd_btn);
        resl_hd_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portrait_tool_view.tv_stream.setText(R.string.lianya_liveview_hd);
                if(land_bottom_view != null)
                    land_bottom_view.tv_stream.setText(R.string.lianya_liveview_hd);
                isHDStream = true;
                mDispLayout.curDisplayView.cleanBuff();
                Cmds.IPCNetChangeVideoStream(mServiceStub, bindingInfo.camModel.did, 0 ,   //highest stream
                        0);
                lDialog.dismiss();
            }
        });
        Button resl_sd_btn = (Button) lDialog.findViewById(R.id.resl_sd_btn);
        resl_sd_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portrait_tool_view.tv_stream.setText(R.string.lianya_liveview_sd);
                if(land_bottom_view != null)
                    land_bottom_view.tv_stream.setText(R.string.lianya_liveview_sd);
                isHDStream = false;
                mDispLayout.curDisplayView.cleanBuff();
                Cmds.IPCNetChangeVideoStream(mServiceStub, bindingInfo.camModel.did, 0 ,   //lowest stream
                        1);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Starts recording the focused camera when forceRecord is true and stops it otherwise. A stop
     * call with nothing recording still runs the stop path.
     */
    void doStartRecord(boolean forceRecord) {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        if(forceRecord) {

            isRecording = true;
            mDispLayout.curDisplayView.setRecordState(true);
            recordFileDate = new Date(System.currentTimeMillis());
            recordFilepath = LuUtil.getVideoPath() + bindingInfo.camModel.did + "_" +
                    DateUtil.parseDateToStr(recordFileDate, "yyyyMMdd_HHmmss.SSS") + ".mp4";

            // Recording needs device audio; when listening is on, audio is already running and is
            // not started again.
            if(!isListen)
            NativeCaller.IPCNetStartAudio(bindingInfo.camModel.did, 0);

            // The recorder mode is 2 for MJPEG frames and 1 otherwise; the same file path is later
            // used to register the video.
            if(mDispLayout.curDisplayView.isMjpegData())
            NativeCaller.StartLocalMediaRecorder(bindingInfo.camModel.did, 2,
                    recordFilepath, 1, 1);
            else
                NativeCaller.StartLocalMediaRecorder(bindingInfo.camModel.did, 1,
                        recordFilepath, 1, 1);

            btn_record.setSelected(true);
            if(land_bottom_view != null){
                land_bottom_view.iv_record.setSelected(true);
            }
        } else {

            isRecording = false;
            // Device audio is left running when listening still needs it.
            if(!isListen)
            NativeCaller.IPCNetStopAudio(bindingInfo.camModel.did, 0);
            NativeCaller.StopLocalMediaRecorder(bindingInfo.camModel.did, 0);

            mDispLayout.curDisplayView.setRecordState(false);
            btn_record.setSelected(false);
            if(land_bottom_view != null){
                land_bottom_view.iv_record.setSelected(false);
            }

            // Registers the finished video with the path and start date saved when recording
            // began, then announces it with a "camera_media_change" broadcast.
            mBridgeService.createVideoOrPic(bindingInfo.camModel.did, "video",
                    recordFilepath, DateUtil.parseDateToStr(recordFileDate, "yyyy-MM-dd HH:mm:ss"));

            Intent intent = new Intent("camera_media_change");
            intent.putExtra("cameraid", bindingInfo.camModel.did);
            sendBroadcast(intent);
            // The finish toast is skipped when the stop comes from leaving the screen.
            if(!isDestroy)
            showMessage(m_context, R.string.lianya_liveview_record_video_finish);
        }
    }

    /**
     * Clears the indicator button and then selects it only for an "Indicator" key with value 1.
     * With no such key it stays clear; with several, the last one decides.
     */
    public void updateHotkeyUI(List<CameraParamsBean.AppHotKey> hotKeyList) {
        btn_indicator.setSelected(false);

        for(CameraParamsBean.AppHotKey hotKey : hotKeyList){
            LuLog.e(TAG, "Indicator:" + hotKey.Name + " value:" + hotKey.Value);
            if(hotKey.Name.contentEquals("Indicator")) {
                btn_indicator.setSelected(hotKey.Value == 1);
            }
        }
    }


    //控制
    void startListen(boolean listen) {
        // Returns when the state does not change, so repeated calls do not start or stop audio
        // twice.
        if(isListen == listen)
            return;

        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        isListen = listen;
        // The sample rate comes from the first audio input of the camera's system info, or 0 when
        // that array is null.
        int sampleRate = bindingInfo.camModel.mIPCNetSysInfo.audio_input != null ? bindingInfo.camModel.mIPCNetSysInfo.audio_input[0].SampleRate : 0;
        mDispLayout.openListen(isListen, sampleRate);
        if(isListen) {
            NativeCaller.IPCNetStartAudio(bindingInfo.camModel.did, 0);
            portrait_tool_view.iv_listen.setSelected(true);
            if(land_bottom_view != null){
                land_bottom_view.iv_listen.setSelected(true);
            }
        }
        else {
            // When recording, the device audio stream is kept for the recorder and only the local
            // playback and icons change.
            if(!isRecording)
            NativeCaller.IPCNetStopAudio(bindingInfo.camModel.did, 0);
            portrait_tool_view.iv_listen.setSelected(false);
            if(land_bottom_view != null){
                land_bottom_view.iv_listen.setSelected(false);
            }
        }
    }
//    对讲
    void startTalk(boolean start) {
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        if(start) {
            if(LuUtil.lacksPermission(m_context, Manifest.permission.RECORD_AUDIO)) {
                LuLiveviewActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
                return;
            }
            NativeCaller.IPCNetStartTalk(bindingInfo.camModel.did, 0);
            isTalking = true;
            btn_speak.setSelected(true);
            if(land_bottom_view != null){
                land_bottom_view.iv_speak.setSelected(true);
            }
            iv_speak_state.setVisibility(View.VISIBLE);
            mSpeakStateAnimal.start();
            // Passing this activity as the record callback sends microphone buffers to
            // AudioRecordData, which forwards them only while isTalking is true.
            mDispLayout.startTalk(true, this);
        } else {
            isTalking = false;
            mDispLayout.startTalk(false, null);
            iv_speak_state.setVisibility(View.GONE);
            mSpeakStateAnimal.stop();
            btn_speak.setSelected(false);
            if(land_bottom_view != null){
                land_bottom_view.iv_speak.setSelected(false);
            }
            // The flag is cleared and local capture stopped before the device talk session ends,
            // so no more buffers are sent.
            NativeCaller.IPCNetStopTalk(bindingInfo.camModel.did);
        }
    }

//running
    private void doViewAppear() {
        // On first appearance of an offline single camera a loading dialog is shown and
        // bWaitOnline is set; the status receiver starts video later. Every other case starts
        // video at once.
        if (mIsFirstAppear && mCamModel != null) {
            if(mCamModel.isOnline()) {
                appearStartVideo();
            } else {
                LuDialog.getInstance().showLoading(m_context, null);
                bWaitOnline = true;
            }
        } else {
            appearStartVideo();
        }
    }

    /**
     * The flag is cleared before the thread starts, so another onStart during startup does not
     * start the streams twice; startVideo(true) runs on a new thread.
     */
    private void appearStartVideo() {
        if (needAutoStartVideo) {
            needAutoStartVideo = false;
            mBridgeService.setMediaStreamReciver(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startVideo(true);
                }
            }).start();
        }
    }

    //多路处理
    private void startVideo(boolean start) {
        if (start) {
            List<LuDisplayBindingInfo> bindingInfoList = mDispLayout.allBindingInfo();
            for (LuDisplayBindingInfo bindingInfo : bindingInfoList) {
                doStartVideo(true, bindingInfo);
            }
        } else {
            if (isListen) {
                startListen(false);
            }
            List<LuDisplayBindingInfo> bindingInfoList = mDispLayout.allBindingInfo();
            for (LuDisplayBindingInfo bindingInfo : bindingInfoList) {
                doStartVideo(false, bindingInfo);
            }
        }
    }

    /**
     * Starts or stops one pane's stream, using the device id as the identifier in the display
     * layout.
     */
    private void doStartVideo(boolean start, LuDisplayBindingInfo bindingInfo) {
        final String ipAddress = bindingInfo.camModel.did;
        if (start) {
            // 2: online
            if(bindingInfo.camModel.getStatus() != 2)
                return;

            // Each start asks for the device's configuration first, so the handler's caches fill
            // for this camera.
            loadDeviceParam(bindingInfo.camModel);
            LuLog.d(TAG, "open video: " + bindingInfo.camModel.did + " with channel " + bindingInfo.channel);
            mDispLayout.playWithIdentify(ipAddress);
            // Software decoding is turned off (0) when the layout decodes in hardware and on (1)
            // otherwise, before video is requested.
            NativeCaller.SetSoftDecode(bindingInfo.camModel.did, mDispLayout.isHWDecode() ? 0 : 1);
            NativeCaller.IPCNetStartVideo(bindingInfo.camModel.did, 0, isHDStream ? 0 : 1);
        } else {
            LuLog.d(TAG, "close video:" + bindingInfo.camModel.did + " with channel " + bindingInfo.channel);
            NativeCaller.IPCNetStopVideo(bindingInfo.camModel.did, 0);
            // After the device stream stops, the pane is stopped with mode 2 and its play state is
            // refreshed from the camera model.
            mDispLayout.stopWithIdentify(ipAddress, 2);
            mDispLayout.updatePlayStateForCamera(bindingInfo.camModel, bindingInfo.channel);
        }
    }

    /**
     * Sends the queries whose replies fill the handler's caches: picture configuration for channel
     * 0, the "md" alarm setting, the PTZ configuration, a "list_all" request under message id
     * 1547, and the recorder configuration for channel 0 and the shown media path.
     */
    void loadDeviceParam(CameraParamsBean camModel) {
        JSONStructProtocal.IPCNetCamColorCfg_st cfg_st_cam  = mJSONStructProtocal.new IPCNetCamColorCfg_st();
        cfg_st_cam.ViCh = 0;
        Cmds.IPCNetGetCamPictCfg(mServiceStub, camModel.did, cfg_st_cam.toJSONString());

        Cmds.IPCNetGetAlarm(mServiceStub, camModel.did, "md");

        Cmds.getDevPtz(mServiceStub, camModel.did);

        mServiceStub.sendMessage(camModel.did, 1547, "{\"op\":\"list_all\"}");
        JSONStructProtocal.IPCNetRecordGetCfg_st camPara = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
        camPara.Vi = 0;
        camPara.Path = "/mnt/s0/media";
        Cmds.getAvRecorderConf(mServiceStub, camModel.oldProtocal, camModel.did, camPara.toJSONString());
    }

    /**
     * Removes the focused pane's camera. Recording and listening stop first because they depend on
     * its stream; then the video stops, the channel is deleted from the manager and the pane's
     * binding is cleared.
     */
    private void closeCurrentChannel() {
        if (mDispLayout.curDisplayView == null || mDispLayout.curDisplayView.bindingInfo == null) {
            showMessage(m_context, R.string.lianya_liveview_need_select_window);
            return;
        }
        if(isRecording) {
            doStartRecord(false);
        }
        if(isListen) {
            startListen(false);
        }
        doStartVideo(false, mDispLayout.curDisplayView.bindingInfo);
        mCameraManager.delChannel(mDispLayout.curDisplayView.bindingInfo);
        mDispLayout.clearCurrentBindingInfo();
    }

    void doOnlineStartVideo(final CameraParamsBean camModel) {
        final int channelNum = camModel.channelNum;
        for(int i = 0; i < channelNum; i++) {
            final String ipAddress = camModel.did;
            mDispLayout.bindInfoForIdentify(ipAddress);
        }
    }

    void doOfflineStopVideo(final CameraParamsBean camModel) {

    }

    /**
     * Changes the grid to split panes, or closes the focused channel when split is 0. It is
     * refused while recording. The sequence stops all video, changes the layout, binds the
     * manager's current devices and starts video again; for example the multi-screen button passes
     * 1 when grid mode is on and 4 when it is off.
     */
    public void changeSplitValue(int split) //pipe
    {
        if(split == 0) {
            closeCurrentChannel();
            return;
        }
        if (isRecording) {
            showMessage(m_context, R.string.lianya_liveview_recording);
            return;
        }
        bIgnoreHideTools = true;
        ((LuActionBar) mActionBar).showNormalRightBtn(split > 1);
        LuDisplayBindingInfo bindingInfo = null;

        // Leaving single view keeps the focused binding, so bindingDevices can place that camera
        // in the new grid.
        if(mCameraManager.pageSize == 1) {
            if(mDispLayout.curDisplayView != null)
                bindingInfo = mDispLayout.curDisplayView.bindingInfo;
        }

        mCameraManager.updatePageSize(split);

        mDispLayout.allBindingInfo();
        // Going to single view tells the manager which binding is the one camera to keep.
        if(split == 1 && mDispLayout.curDisplayView != null) {
            if (mDispLayout.curDisplayView.bindingInfo != null)
                mCameraManager.setCurDeviceForSplit1(
                        mDispLayout.curDisplayView.bindingInfo
                );
        }
        startVideo(false);
        mDispLayout.changeLayout(split);
        mDispLayout.bindingDevices(mCameraManager.curDevices, bindingInfo);
        startVideo(true);

        // Both toolbars' multi-screen icons follow the split, since onClick reads the portrait
        // icon to decide the next value.
        portrait_tool_view.iv_multi_screen.setSelected(split == 4);
        if(land_bottom_view != null){
            land_bottom_view.iv_multi_screen.setSelected(split == 4);
        }

        bIgnoreHideTools = false;
    }

    @Override
    public void focusOnDisplayView(LuDisplayView displayView) {
        LuLog.i(TAG, "will focus on display .....");
        if(displayView == null)
            return;
        LuDisplayBindingInfo bindingInfo = displayView.bindingInfo;
        if(bindingInfo == null)
            return;

        LuLog.i(TAG, "did focus on display " + bindingInfo.channelStr());
        updateToolViewsForCamera(bindingInfo);
    }

    /**
     * Binding focused last; used to move device audio when focus changes while listening.
     */
    private LuDisplayBindingInfo curBinding;
    /**
     * Points every tool view at the newly focused camera and fills it from the cached maps. Views
     * not yet created are skipped and take this camera when they are built.
     */
    private void updateToolViewsForCamera(LuDisplayBindingInfo bindingInfo)
    {
        if(bindingInfo == null)
            return;

        //status view
        updateHotkeyUI(bindingInfo.camModel.HotKeyList);
        status_view.setBatteryInfo(bindingInfo.camModel.batteryInfo);
        status_view.setWifiInfo(bindingInfo.camModel.wifiInfo);
        status_view.setMobileNetInfo(bindingInfo.camModel.mobileNetInfo);

        ((TextView)findViewById(R.id.tv_exit_title)).setText(bindingInfo.camModel.name);

        //image_param_view
        if(image_setting_view != null) {
            image_setting_view.camModel = bindingInfo.camModel;
            JSONStructProtocal.IPCNetCamColorCfg_st cfg_st_cam  = mIPCNetCamColorMap.get(bindingInfo.camModel.did);
            if(cfg_st_cam != null) {
                cfg_st_cam.SetDefault = false;
                image_setting_view.setImageParam(cfg_st_cam);
            }

        }
        //reset camModel of the ptz views

        if(ptz_control_view != null) {
            ptz_control_view.camModel = bindingInfo.camModel;
        }
        if(land_ptz_control_view != null) {
            land_ptz_control_view.camModel = bindingInfo.camModel;
        }
        if(land_ptz_zoom_view != null) {
            land_ptz_zoom_view.camModel = bindingInfo.camModel;
        }

        if(mIPCPtzCmdMap.containsKey(bindingInfo.camModel.did))
            updatePTZInfo(mIPCPtzCmdMap.get(bindingInfo.camModel.did));

        JSONStructProtocal.IPCNetRecordCfg2_st recordCfg_st =
                mIPCNetRecordMap.get(bindingInfo.camModel.did);
        if(recordCfg_st != null) {
            // Same rule as the record reply, with a null check on DiskInfo; with no cached config
            // the indicator is off.
            if((recordCfg_st.Enable) && (recordCfg_st.DiskInfo!= null && (recordCfg_st.DiskInfo.Status == 2 || recordCfg_st.DiskInfo.Status == 1))) {
                status_view.setRecording(true);
            } else {
                status_view.setRecording(false);
            }
        } else {
            status_view.setRecording(false);
        }

        JSONStructProtocal.IPCNetMdAlarmCfg_st moveAlarm = mIPCNetMoveAlarmMap.get(bindingInfo.camModel.did);
        if(moveAlarm != null) {
            status_view.setAlarmed(moveAlarm.Enable);
        }

        // While listening, moving focus stops device audio on the previous camera and starts it on
        // the new one; the local listening state stays the same.
        if(isListen) {
            if(bindingInfo != curBinding) {
                NativeCaller.IPCNetStopAudio(curBinding.camModel.did, 0);
                NativeCaller.IPCNetStartAudio(bindingInfo.camModel.did, 0);
            }
        }
        curBinding = bindingInfo;
    }

    /**
     * These zoom helpers only pass through to the display layout's zoom methods and return its
     * scale values.
     */
    public float willDigitZoomin() {
        return mDispLayout.zoomin();
    }

    public float willDigitZoomout() {
        return mDispLayout.zoomout();
    }

    public float getZoomscale() {
        return mDispLayout.zoomscale();
    }

    /**
     * Each call toggles: a running zoom-in loop is stopped, otherwise a thread is started that
     * posts setScale(1.1f, false) on the focused pane to the UI thread every 80 ms, about 12 times
     * a second, until the flag is cleared.
     */
    @Override
    public void willStartDigitZoomin(boolean isZoom) {
        if(mZoomInRunning) {
            mZoomInRunning = false;
        }
        else {
            mZoomInRunning = isZoom;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mZoomInRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDispLayout.curDisplayView.setScale(1.1f, false);
                            }
                        });
                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Same toggle as zoom-in, with a factor of 0.9 each step, shrinking the view while the flag
     * stays true.
     */
    @Override
    public void willStartDigitZoomout(boolean isZoom) {
        if(mZoomOutRunning) {
            mZoomOutRunning = false;
        }
        else {
            mZoomOutRunning = isZoom;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mZoomOutRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDispLayout.curDisplayView.setScale(0.9f, false);
                            }
                        });
                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }



    /**
     * Asks the layout to store a preview of every pane; doBackAction calls it while video is still
     * running.
     */
    void snapShotPreviews() {
        mDispLayout.snapAllPreviwes();
    }

    @Override
    public String getPreviewPath() {
        return null;
    }

    @Override
    public boolean enableSelectDisplayView(LuDisplayView selectedView) {
        // While recording, focus may not move to another pane because recording belongs to the
        // current one; returning false keeps the focus where it is.
        if(isRecording && mDispLayout.curDisplayView != selectedView) {
            showMessage(m_context, R.string.lianya_liveview_recording);
            return false;
        }
        return true;
    }

    @Override
    public void didEnterExlusive(boolean exclusive, LuDisplayView selectedView) {
    }


    @Override
    public void singleTapOnDisplayView(LuDisplayView displayView) {
        // Only landscape reacts: a tap hides the tools when the top bar shows and shows them when
        // it is hidden.
        if(isLandscape) {
            if(ll_land_top.getVisibility() == View.VISIBLE)
                hideToolView(true);
            else
                hideToolView(false);
        }
    }

    @Override
    public void doubleTapOnDisplayView(LuDisplayView displayView) {
    }

    @Override
    public void willChange2LayoutType(int value) {
        // The guard stays set while the layout changes and is cleared afterwards; changeSplitValue
        // also sets and clears it.
        bIgnoreHideTools = true;
        changeSplitValue(value);
        bIgnoreHideTools = false;
    }

    @Override
    public void addChannelForDisplayView(final LuDisplayView currentDisplay, int widgetIndex) {
        // Adding a camera is refused while recording, since the new stream would start beside a
        // recording tied to the focused pane.
        if(isRecording) {
            showMessage(m_context, R.string.lianya_liveview_recording);
            return;
        }
        // The widget's grid position is turned into the play index before the dialog opens, so the
        // callback can use it.
        final int playIndex = mCameraManager.converWidgetIndex2PlayIndex(widgetIndex);

         new LuSelectDeviceDialog.Builder(m_context, new LuSelectDeviceDialog.LuSelectDeviceDialogCallback() {
             @Override
             public void willSelectDevice(final String devid) {
                 LuLog.d(TAG, "will play " + devid + " with channel 0");
                 // Only channel 0 of the chosen device is added each time.
                 final int curChannel = 0;   //每次只添加通道0

                 CameraParamsBean camModel =BridgeService.getCameraBean(devid);
                 LuDisplayBindingInfo bindingInfo = new LuDisplayBindingInfo(camModel, curChannel);
                 mCameraManager.addChannel(bindingInfo);
                 // playIndex is set before sortChannels, so sorting places the new channel by its
                 // grid position.
                 bindingInfo.playIndex = playIndex;	 //添加通道对应的分屏索引
                 mCameraManager.sortChannels();       //排序
                 mDispLayout.bindDevice(bindingInfo, currentDisplay);
                 doStartVideo(true, bindingInfo);

                 // The updated list is saved right away in the same "A,B," form that onCreate
                 // reads, so the grid survives even without a normal exit.
                 StringBuffer buffer = new StringBuffer();
                 List<CameraParamsBean> mosaicBean = mCameraManager.allCameras();
                 for(int i = 0; i < mosaicBean.size(); i ++) {
                     buffer.append(mosaicBean.get(i).did + ",");
                 }
                 LuDefaultSetting.setStringForKey(m_context, "MosaicList", buffer.toString());
             }
         }).create().show();
    }

    @Override
    public void willShowNextDisplayGroup(boolean isNext) {
        //停止所有的播放窗口
        //查找是否有下一页或者上一页，如果有就执行
        LuLog.i(TAG, "will show next group: " + isNext);
        // Paging is refused while recording, and it does nothing when there is no page in the
        // requested direction.
        if(isRecording) {
            showMessage(m_context, R.string.lianya_liveview_recording);
            return;
        }
        // && binds tighter than ||, so this returns for a next request with no next page or a
        // previous request with no previous page.
        if(isNext && !mCameraManager.hasNextPage()  ||
                !isNext && !mCameraManager.hasPrevPage())
            return;
        // Both directions stop every stream, bind the new page's devices, then start streams for
        // them.
        if (isNext) {
            startVideo(false);
            mDispLayout.bindingDevices(mCameraManager.nextPageDevices());
            startVideo(true);
        } else {
            startVideo(false);
            mDispLayout.bindingDevices(mCameraManager.prevPageDevices());
            startVideo(true);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        /** 每秒计数一次，5秒未操作则隐藏工具栏 */
        if(msg.what == g_hide_tool_msg) {
            // The count climbs by one per tick; at 5, hideToolView runs and resets it to 0, so in
            // landscape idle tools hide about five seconds after the last reset. The clamp holds
            // the count at 5 if it ever passes 5.
            hideToolTimerCount++;
            if(hideToolTimerCount == 5) {
                hideToolView(true);
            } else if(hideToolTimerCount > 5) {
                hideToolTimerCount = 5;
            }
            // Posts the next tick itself, so the tick keeps running until its messages are
            // removed.
            mUIHandler.sendEmptyMessageDelayed(g_hide_tool_msg, 1000);
        }
    }

    void hideToolView(boolean hide) {
        // The count is reset before any early return, so a tap or tick always restarts the
        // five-second wait.
        hideToolTimerCount = 0;
        if(bIgnoreHideTools)
            return;
        // Hiding is only done in landscape; in portrait a hide request does nothing.
        if(!isLandscape && hide) {
            return;
        }
        if(land_bottom_view != null)
            land_bottom_view.setVisibility(hide ? View.GONE : View.VISIBLE);
        if(land_ptz_control_view != null)
            land_ptz_control_view.setVisibility(hide ? View.GONE : View.VISIBLE);
        if(land_ptz_zoom_view != null)
            land_ptz_zoom_view.setVisibility(hide ? View.GONE : View.VISIBLE);
        if(ll_land_top != null)
            ll_land_top.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

//events
    @Override
    public void onClick(View view) {
        // One handler serves the portrait toolbar, the landscape bar and the segment buttons, and
        // matching ids share an action. Orientation requests here reach checkScreenOrigination
        // through the configuration change.
        switch (view.getId()) {
            case R.id.ll_exit_fullscreen:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.ll_snap:
            case R.id.btn_snap:
                    snapBtnAction();
                break;
            case R.id.ll_multi_screen:
            case R.id.iv_multi_screen:
                    // The next split is read from the portrait icon even in landscape;
                    // changeSplitValue keeps both icons equal, so either gives the same answer.
                    changeSplitValue(portrait_tool_view.iv_multi_screen.isSelected() ? 1 : 4);
                break;
            case R.id.ll_stream:
            case R.id.rl_stream:
                    resBtnAction();
                break;
            case R.id.ll_land_ptz:
                    landPtzBtnAction();
                break;
            case R.id.ll_listen:
            case R.id.iv_listen:
                    listenBtnAction();
                break;
            case R.id.ll_record:
            case R.id.btn_record:
                    recordBtnAction();
                break;
            case R.id.btn_indicator:
                    indicatorBtnAction();
                break;
            case R.id.iv_setting:
                    settingBtnAction();
                break;
            case R.id.iv_fullscreen:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                break;
            case R.id.btn_image_set:
                    imageBtnAction();

                break;
            case R.id.segment_speak_btn:
                    speakBtnAction();
                break;
            case R.id.segment_ptz_btn:
                    ptzBtnAction();
                break;
            case R.id.segment_control_btn:
                    controlBtnAction();
                break;

        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        LuLog.d(TAG, "ontouch event: " + event . getAction());
        // Used for the speak button and the landscape bottom bar: down starts talk, up or cancel
        // stops it, and returning true takes all events from the view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTalk(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                startTalk(false);
                break;
        }
        return true;
    }

    @Override
    public void AudioRecordData(byte[] recordBuffer, int bytes) {
        // Microphone data is dropped unless talk is active and a pane is focused; empty reads with
        // zero bytes are not sent.
        if(!isTalking)
            return;
        LuDisplayView curDisView = mDispLayout.curDisplayView;
        final LuDisplayBindingInfo bindingInfo = curDisView == null ? null : curDisView.bindingInfo;
        if(bindingInfo == null)
            return;

        if(bytes > 0) {
            LuLog.i(TAG, "AudioRecordData:" + bytes);
            NativeCaller.IPCNetPutTalkData(bindingInfo.camModel.did, recordBuffer, bytes);
        }
    }

    @Override
    public void didRemoveCamera(CameraParamsBean camModel) {
        // For a removed camera, each binding found for its id is deleted from the manager and
        // collected, and the layout clears all collected bindings at once.
        final int channelNum = camModel.channelNum;

        List<LuDisplayBindingInfo> bindingInfoList = new ArrayList<>();
         for(int i = 0; i < channelNum; i++) {
             final String devid = camModel.did;
             LuDisplayBindingInfo bindingInfo = mDispLayout.bindInfoForIdentify(devid);
             if(bindingInfo != null)
             {
                 mCameraManager.delChannel(bindingInfo);
                 bindingInfoList.add(bindingInfo);
             }
         }
         mDispLayout.clearBindingInfo(bindingInfoList);
    }

    @Override
    public void setVideoData(String uuid, byte[] data, int type, int length, int width, int height, int frameType, long timestamp) {
        // Frames are handed to the display layout, which matches them to panes by uuid.
        mDispLayout.setVideoData(uuid, data, type, length, width, height, frameType, timestamp);
    }

    @Override
    public void setAudioData(byte[] data, int size, int timestamp) {
        // Device audio is played only while listening and not talking, so playback is muted during
        // talk.
        if (isListen && !isTalking)
            mDispLayout.setAudioData(data, size, timestamp);
    }

    @Override
    public void callBackH264Data(String uuid, byte[] data, int type, int length, int width, int height, long timestamp) {
        // Used only in hardware decode mode: types 11 to 18 are passed on as 0 and any other type
        // as 1, while the raw type goes in as frameType; for example type 12 gives 0 and type 19
        // gives 1.
        if (mDispLayout.isHWDecode())
            setVideoData(uuid, data, type >= 11 && type < 19 ? 0 : 1, length, width, height, type, timestamp);
    }

    /**
     * Sets the same config object on every PTZ view that exists; views created later get theirs
     * from mIPCPtzCmdMap.
     */
    void updatePTZInfo(final JSONStructProtocal.IPCPtzCmd_st  cfg_st) {
        if(ptz_control_view != null)
        ptz_control_view.ptzCmd = cfg_st;

        if(land_ptz_control_view != null)
            land_ptz_control_view.ptzCmd = cfg_st;
        if(land_ptz_zoom_view != null)
            land_ptz_zoom_view.ptzCmd = cfg_st;
    }

    @Override
    public void willEnterEditMode(boolean enter) {
        // Entering edit mode closes the focused channel through the split-0 path.
        changeSplitValue(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request can close this screen: a result of 110 in single-camera mode
        // with no cameras left in the manager leaves through the normal teardown.
        if(requestCode == 200 &&
           resultCode == 110 &&
           mCamModel != null &&
           mCameraManager.allCameras().size() == 0) {
            willReturnBack();
        }
    }

    /*
        permission acion start;
    */
    @NeedsPermission({ Manifest.permission.RECORD_AUDIO })
    public void permissionSucceed() {
        // Runs once RECORD_AUDIO is granted and only logs; talk does not start here, so the speak
        // button must be pressed again.
        LuLog.d(TAG, "permissionSucceed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the generated dispatcher, which calls the annotated grant, denial
        // or never-ask method.
        LuLiveviewActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({ Manifest.permission.RECORD_AUDIO })
    public void permissionShowRationable(final PermissionRequest request) {
        LuLog.d(TAG, "permissionShowRationable");
        // Goes ahead with the system request at once, without showing any rationale UI.
        request.proceed();
    }

    @OnPermissionDenied({ Manifest.permission.RECORD_AUDIO })
    public void permissionDenied() {
        // Denial is only logged; talk stays off because startTalk returned before starting it.
        LuLog.d(TAG, "permissionDenied");
    }

    @OnNeverAskAgain({Manifest.permission.RECORD_AUDIO })
    public void permissionAskAgain() {
        LuLog.d(TAG, "permissionAskAgain");
    }

    /**
     * Handles "camera_status_change". Broadcasts with "changed" false or with an id the bridge
     * service does not know are ignored. In grid mode, or for a camera other than the single one,
     * every pane's play state is refreshed and the device state decides what to do next. For the
     * single camera, video starts only while the screen waits for it to come online.
     */
    class LuGlobalIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "camera_status_change": {
                    String did = intent.getStringExtra("devid");
                    boolean changed = intent.getBooleanExtra("changed", true);
                    if(!changed)
                        return;
                    CameraParamsBean bean = BridgeService.mSelf.getCamera(did);
                    if(bean == null)
                        return;

                    if(mCamModel == null || !did.equals(mCamModel.did)) {
                        //1. 更新所有播放窗口的UI

                        mDispLayout.updatePlayStateForCamera(bean, -1);

                        //same device status changed
                        final int deviceState = LuDeviceStateCenter.getInstance().stateForDevID(did);
                        // The branch for state 2 is logged as automatic online handling, and state
                        // 6 as automatic offline handling; each loop checks the pane state by
                        // device id.
                        if (deviceState == 2) {
                            //自动上线处理
                            LuLog.i(TAG, did + " 自动++上线++处理");
                            boolean bPlaying = false;
                            for (int channel = 0; channel < bean.channelNum; channel++) {
                                if(mDispLayout.isStopedForIdentify(bean.did)) {
                                    bPlaying = true;
                                    break;
                                }
                            }
                            if(bPlaying)
                                doOnlineStartVideo(bean);
                        } else if (deviceState == 6) {
                            LuLog.i(TAG, did + " 自动--下线--处理");
                            boolean bPlaying = false;
                            for (int channel = 0; channel < bean.channelNum; channel++) {
                                if(mDispLayout.isPlayingForIdentify(bean.did)) {
                                    bPlaying = true;
                                    break;
                                }
                            }
                            if(bPlaying)
                                doOfflineStopVideo(bean);
                        }
                        break;
                    }
                    else {
                        // Handled only while waiting; a state of 6 or a model that is still
                        // offline keeps waiting.
                        if (!bWaitOnline)
                            return;
                        if (LuDeviceStateCenter.getInstance().stateForDevID(did) == 6)
                            return;

                        if (mCamModel != null && mCamModel.isOnline()) {
                            // The wait ends by clearing the flag, closing the loading dialog
                            // (errors ignored) and starting video through the usual once-only
                            // guard.
                            bWaitOnline = false;
                            try {
                                LuDialog.getInstance().close();
                            } catch (Exception e) {
                            }
                            appearStartVideo();
                        }
                    }
                } break;
                default:
                    break;
            }
        }
    }

    @Override
    public void digitZoomValueChanged(float value) {
    }
}
