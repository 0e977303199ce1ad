/*
 * Shows a camera's recorded footage for one day: a time ruler lists the recorded segments, and
 * dragging it seeks the remote playback to the chosen second. onCreate builds the views and a
 * LuPlaybackCenter and asks it for the record configuration. onStart starts playback and searches
 * the day's records. The search reply arrives in didLoadRecordInfoForDay, which fills the ruler
 * and picks a start position. The end of a ruler drag, didEndScrollWithSecond, maps the second to
 * a timestamp and seeks. Frames pushed in by BridgeService are passed to the display only while
 * isDestroy and isPaused are both false. Broadcasts restart playback when an offline camera comes
 * online, and they move the ruler as the stream advances.
 */
package com.soldavio.lianya.Playback;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DemoApplication;
import com.soldavio.lianya.DisplayManager.LuConnectView;
import com.soldavio.lianya.DisplayManager.LuDisplayBindingInfo;
import com.soldavio.lianya.DisplayManager.LuDisplayManager;
import com.soldavio.lianya.DisplayManager.LuDisplayView;
import com.soldavio.lianya.DisplayManager.LuPlayBackStatusView;
import com.soldavio.lianya.Liveview.ConstraintUtil;
import com.soldavio.lianya.Liveview.LuLiveviewActivity;
import com.soldavio.lianya.LocalAlbum.LuLinearLayoutButton;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.cloud.LuCloudTimeInfoModel;
import com.soldavio.lianya.cloud.LuRecordControlRulerView;

import calvaza.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.VideoAudioDataCallback;

public class LuRulerPlaybackActivity  extends LuBasicActivity
        implements LuDisplayView.LuDisplayViewCallback,
                    LuDisplayManager.LuDisplayManagerCallback,
                    VideoAudioDataCallback,
                    LuRecordControlRulerView.LuRecordControlRulerViewCallback,
                    LuPlaybackCenter.hivideo_RemoteFileCenterInterface
{

    /**
     * Taken from the BridgeService.mSelf singleton in onCreate. This activity is set as its media
     * stream and playback receiver, so video and audio callbacks come in through it.
     */
    public BridgeService mBridgeService;

    private CameraParamsBean mCamModel;
    /**
     * Binds the single display cell to mCamModel at index 0. It is built in onCreate before
     * setupSubviews, which passes it to bindingDevices.
     */
    LuDisplayBindingInfo bindingInfo;
    private ImageButton btn_record,btn_listen;
    LuDisplayManager mDispLayout;
    private LuRecordControlRulerView mRulerView = null;
    private LuPlayBackStatusView mStatusView = null;
    ConstraintUtil constraintUtil;
    ConstraintLayout mConstraintLayout;

    /**
     * Set first in doBackAction. Once true, every media callback returns at once, and stopping a
     * recording no longer shows its toast.
     */
    boolean isDestroy = false;
    /**
     * True when the camera was offline at creation. The status-change receiver then waits for it
     * to come online and posts g_reconnect_video_msg.
     */
    boolean bWaitOnline = false;
    boolean isRecording = false;
    /**
     * Lets onStart start playback once. It is cleared after use and set again when leaving for the
     * file list or live view, so returning to this screen restarts playback.
     */
    boolean needAutoStartVideo = true;
    boolean isListen = false;
    boolean bIgnoreHideTools = false;
    /**
     * Becomes true only on the first successful seek in didEndScrollWithSecond. doStopPlayback
     * acts only while it is true.
     */
    boolean didOpenPlayback = false;
    /**
     * While true, setVideoData, setAudioData and callBackH264Data drop incoming data. It is set on
     * scroll start, on day change and on stop, and cleared when a seek succeeds.
     */
    boolean isPaused = false;

    /**
     * What handleMessage switches on: one self-reposting tick for hiding the tools, and one
     * delayed playback restart.
     */
    static final int g_hide_tool_msg = 110;
    static final int g_reconnect_video_msg = 111;


    /**
     * Target playback moment in epoch seconds, or -1 for none. didLoadRecordInfoForDay uses it
     * once to position the ruler and then resets it to -1.
     */
    long willPlaybackTime = -1;
    String defaultPlaybackDatetime;
    //用于将前一界面的视频截屏路径传递过来做预览
    String previewPath = null;

    private LuGlobalIntentReceiver mGlobalReceiver = null;
    LuPlaybackCenter playbackCenter;
    private boolean isLandscape = false;

    LuLinearLayoutButton btn_calendar;
    String recordFilepath = null;
    Date recordFileDate = null;
    /**
     * Counts one-second ticks since the last reset. checkScreenOrigination and hideToolView reset
     * it, and the ruler is hidden on the fifth tick.
     */
    int  hideToolTimerCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The global flag is cleared on entry.
        DemoApplication.g_enableNotification = false;

        setContentView(R.layout.activity_ruler_playback);
        applayCustomActionBar(getString(R.string.lianya_devlist_playback));
        ((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.playback_list);
        ((LuActionBar)mActionBar).setNormalRight2BtnImg(R.mipmap.playback_live);
        translucentStatusBar(true);

        // The static decoder flags are set before any frames can arrive, marking this session as
        // camera playback rather than cloud playback.
        HardwareDecorder.isCloudPlayback = false;
        HardwareDecorder.isCameraPlayback = true;

        mBridgeService = BridgeService.mSelf;
        mBridgeService.setMediaStreamReciver(this);

        Intent intent = getIntent();
        String did = intent.getStringExtra("cameraid");

        if(did != null){
            mCamModel = BridgeService.mSelf.getCamera(did);
            bindingInfo = new LuDisplayBindingInfo(mCamModel,0);
        }

        LuConnectView.g_bEnableAddChannel = false;

        setupSubviews();

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {    //横屏
            // The orientation at start-up is applied through checkScreenOrigination, because
            // onConfigurationChanged only fires on later rotations.
            checkScreenOrigination(true);
        }


        // Starts the one-second tick that handleMessage keeps reposting.
        mUIHandler.sendEmptyMessageDelayed(g_hide_tool_msg,1000);

        if(intent.hasExtra("defaultPlaybackDatetime")){
            defaultPlaybackDatetime = intent.getStringExtra("defaultPlaybackDatetime");
            Date date = DateUtil.parseStrToDate(defaultPlaybackDatetime,"yyyy-MM-dd HH:mm:ss");
            // The parsed "yyyy-MM-dd HH:mm:ss" extra becomes epoch seconds.
            // didLoadRecordInfoForDay uses this value to place the ruler at that moment.
            willPlaybackTime = date.getTime() / 1000;
        }else{
            // With no extra, the current time is used, so the center opens on today.
            // willPlaybackTime stays -1, so the ruler later goes to the latest segment of today.
            defaultPlaybackDatetime = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()),"yyyy-MM-dd HH:mm:ss");
            willPlaybackTime = -1;
        }

        if(intent.hasExtra("previewPath")){
            previewPath = intent.getStringExtra("previewPath");
        }

        playbackCenter = new LuPlaybackCenter(m_context,mCamModel);
        playbackCenter.setInterface(this);
        playbackCenter.setCurDatetimeStr(defaultPlaybackDatetime);
        btn_calendar.setTitleText(playbackCenter.curDateStr);

        // An offline camera gets no record configuration request here. Auto start is also turned
        // off, so onStart does nothing until the receiver sees the camera come online.
        if(mCamModel.isOnline()){
            bWaitOnline = false;
            playbackCenter.getRecordConfig();
        }else{
            bWaitOnline = true;
            needAutoStartVideo = false;
        }

        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera_status_change");
        intentFilter.addAction("g_updateStreamInfoIntent");
        // This receiver is unregistered in doBackAction or onDestroy.
        m_context.registerReceiver(mGlobalReceiver,intentFilter);

    }

    protected void onStart(){
        super.onStart();

        // The last argument is 0 when the display manager uses hardware decoding and 1 otherwise.
        NativeCaller.SetSoftDecode(mCamModel.did,mDispLayout.isHWDecode() ? 0 : 1);

        // The receivers are registered again on every start, because the live view or file list
        // screen opened from here may have replaced them.
        mBridgeService.setPlayBackVideo(this);
        mBridgeService.setMediaStreamReciver(this);

        if(needAutoStartVideo){
            needAutoStartVideo = false;
            playbackCenter.startPlayback();
            // The day search is skipped while curDateStr is still null.
            if(playbackCenter.curDateStr != null)
                playbackCenter.searchRecordInfoForDay(playbackCenter.curDateStr);
        }


        if(this.mIsFirstAppear){
            this.mIsFirstAppear = false;
        }

    }

    protected void onStop(){
        super.onStop();
    }

    public void setupSubviews(){
        super.setupSubviews();

        mConstraintLayout = findViewById(R.id.constraintLayout);
        btn_calendar = findViewById(R.id.btn_calendar);

        mDispLayout = (LuDisplayManager)findViewById(R.id.display_layout);
        // The display manager is set up as a one-by-one grid, and the camera's cell starts playing
        // at once.
        mDispLayout.initialize(this,1,1);
        mDispLayout.setInterface(this);
        mDispLayout.bindingDevices(Arrays.asList(bindingInfo));
        mDispLayout.setSupportPause(false);
        mDispLayout.playWithIdentify(mCamModel.did);

        btn_record = (ImageButton)findViewById(R.id.btn_record);
        btn_listen = (ImageButton)findViewById(R.id.btn_listen);

        mRulerView = (LuRecordControlRulerView)findViewById(R.id.record_rulerview);
        mRulerView.setInterface(this);

        mStatusView = (LuPlayBackStatusView)findViewById(R.id.status_view);
        mStatusView.setInterface(this);

    }

    @Override
    public void onBackPressed() {

        // In landscape, Back first returns to portrait; only a portrait Back leaves the screen.
        if (isLandscape){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            willReturnBack();
        }
    }

    public void willReturnBack(){
        // Teardown runs before the base class's return handling.
        this.doBackAction();
        super.willReturnBack();
    }

    private void doBackAction(){
        // This flag is set before recording and listening are stopped. The stop toast is then
        // suppressed, and any late frames are ignored.
        isDestroy = true;
        mUIHandler.removeMessages(g_hide_tool_msg);
        // doBackAction and onDestroy both unregister the receiver. The second call throws
        // IllegalArgumentException, which is caught here.
        try {
            this.m_context.unregisterReceiver(mGlobalReceiver);
        }catch (Exception e){
        }

        if(isRecording){
            doStartRecord(false);
        }

        if(isListen){
            startListen(false);
        }

        // Recording and listening are stopped before playback, so the local recorder and the audio
        // path close while the stream is still up.
        doStopPlayback();
        playbackCenter.onDestroy();

        mDispLayout.deInitialize();
    }


    @Override
    protected void onDestroy() {

        LuLog.d(TAG,"....onDestroy....");
        mUIHandler.removeMessages(g_hide_tool_msg);
        try {
            this.m_context.unregisterReceiver(mGlobalReceiver);
        }catch (Exception e){
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkScreenOrigination(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public void checkScreenOrigination(boolean flag) {

        hideToolTimerCount = 0;
        // Portrait shows the action bar, calendar, status, bottom bar and fullscreen button, and
        // allows pause. Landscape hides all of them and sets the window to fullscreen. Both then
        // rebuild the constraints.
        if (flag==false) {
            mDispLayout.setSupportPause(true);
            LuLog.d(TAG, "default is landscape false");
            isLandscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            hideActionBar(false);
            findViewById(R.id.navigation_imgview).setVisibility(View.VISIBLE);

            findViewById(R.id.rl_calendar).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_status).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_fullscreen).setVisibility(View.VISIBLE);

        } else {
            mDispLayout.setSupportPause(false);
            LuLog.d(TAG, "default is landscape true");

            isLandscape = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideActionBar(true);
            findViewById(R.id.navigation_imgview).setVisibility(View.GONE);

            findViewById(R.id.rl_calendar).setVisibility(View.GONE);
            findViewById(R.id.ll_status).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
            findViewById(R.id.btn_fullscreen).setVisibility(View.GONE);

        }

        relayoutDisplayview();
    }

    /**
     * Two constraint passes run through one builder, each with its own commit. The first places
     * the video and the second places the ruler.
     */
    public void relayoutDisplayview(){


        constraintUtil = new ConstraintUtil(mConstraintLayout);
        ConstraintUtil.ConstraintBegin constraintBegin = constraintUtil.begin();
        constraintBegin.clear(R.id.display_layout);
        constraintBegin.Start_toStartOf(R.id.display_layout,R.id.constraintLayout);
        constraintBegin.End_toEndOf(R.id.display_layout,R.id.constraintLayout);

        if(isLandscape){
            constraintBegin.Top_toTopOf(R.id.display_layout,R.id.constraintLayout);
            constraintBegin.Bottom_toBottomOf(R.id.display_layout,R.id.constraintLayout);

        }else {
            constraintBegin.Top_toBottomOf(R.id.display_layout,R.id.navigation_imgview);
            // In portrait the video is sized by width: "h,16:10" gives a height of 200 for a width
            // of 320.
            constraintBegin.setDimensionRatio(R.id.display_layout,"h,16:10");
        }

        constraintBegin.commit();

        //status and control doesn't float other layout, so need to defined a height
        constraintBegin.clear(R.id.record_rulerview);
        if(isLandscape){
            // In landscape the ruler sits at the bottom over the full-screen video. In portrait it
            // sits below the calendar row.
            constraintBegin.Bottom_toBottomOf(R.id.record_rulerview,R.id.constraintLayout);
        }else {
            constraintBegin.Top_toBottomOf(R.id.record_rulerview,R.id.rl_calendar);
        }
        constraintBegin.Start_toStartOf(R.id.record_rulerview,R.id.constraintLayout);
        constraintBegin.End_toEndOf(R.id.record_rulerview,R.id.constraintLayout);
        int height = (int)m_context.getResources().getDimension(R.dimen.general_margin_100);
        constraintBegin.setHeight(R.id.record_rulerview,height);
        constraintBegin.commit();
    }


    public void snapBtnAction(View view) {
        // The frame currently on the display view is captured. A null bitmap is reported as a save
        // failure.
        Bitmap bmp = mDispLayout.curDisplayView.captureVideoBitmap();
        if(bmp == null){
            this.showMessage(m_context,R.string.global_save_failed);
        }else{
            Date date = new Date(System.currentTimeMillis());
            // The file name is the device id plus a millisecond timestamp, so two snapshots in the
            // same second get different names.
            String pictureFile = LuUtil.getPicturePath()+mCamModel.did +"_"+ DateUtil.parseDateToStr(date,"yyyyMMdd_HHmmss.SSS")+".jpg";
            LuFileManager.saveBitmap(bmp,pictureFile);

            // The picture is registered with the bridge service, and a camera_media_change
            // broadcast carrying the camera id follows.
            mBridgeService.createVideoOrPic(mCamModel.did,"picture",pictureFile,DateUtil.parseDateToStr(date,"yyyy-MM-dd HH:mm:ss"));

            Intent intent = new Intent("camera_media_change");
            intent.putExtra("cameraid",mCamModel.did);
            sendBroadcast(intent);

            this.showMessage(m_context,R.string.lianya_liveview_snapshot_ok);
        }
    }

    public void recordBtnAction(View view) {
        doStartRecord(!isRecording);
    }

    public void listenBtnAction(View view) {
        startListen(!isListen);
    }

    void snapShotPreviews(){
    }

    void showFilesAction(){
        // The file list and live view cannot be opened while recording; the user gets a message
        // instead. Listening is stopped and playback closed, and auto start is set so onStart
        // resumes playback on return.
        if(isRecording){
            this.showMessage(m_context,R.string.lianya_liveview_recording);
            return;
        }

        if(isListen){
            startListen(false);
        }

        doStopPlayback();
        needAutoStartVideo = true;

        Bundle bundle = new Bundle();
        bundle.putString("devid",mCamModel.did);
        // The file list opens on the day currently shown.
        bundle.putString("date",playbackCenter.curDateStr);
        LuUtil.gotoActivity(m_context, LuRemoteFilesActivity.class,bundle);
    }

    void liveviewAction(){
        if(isRecording){
            this.showMessage(m_context,R.string.lianya_liveview_recording);
            return;
        }

        if(isListen){
            startListen(false);
        }

        doStopPlayback();
        needAutoStartVideo = true;

        Bundle bundle = new Bundle();
        bundle.putString("devid",mCamModel.did);
        LuUtil.gotoActivity(m_context, LuLiveviewActivity.class,bundle);
    }


    public void exitFullscreenAction(View view) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void enterFullscreenAction(View view) {
        // The sensor landscape setting allows either landscape direction. The layout change itself
        // happens in onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    void doStartRecord(boolean onoff){
        if(onoff){
            isRecording = true;
            mDispLayout.setRecordState(isRecording);
            // The start time and path are kept in fields because the stop branch uses them to
            // register the finished file.
            recordFileDate = new Date(System.currentTimeMillis());
            recordFilepath = LuUtil.getVideoPath()+mCamModel.did +"_"+DateUtil.parseDateToStr(recordFileDate,"yyyyMMdd_HHmmss.SSS")+".mp4";
            NativeCaller.StartLocalMediaRecorder(this.mCamModel.did,100,recordFilepath,1,1);
            btn_record.setSelected(true);
        }else{
            isRecording = false;
            // The recorder is stopped before the file is registered with the bridge service and
            // announced by broadcast.
            NativeCaller.StopLocalMediaRecorder(this.mCamModel.did,100);
            mDispLayout.setRecordState(isRecording);

            btn_record.setSelected(false);

            mBridgeService.createVideoOrPic(mCamModel.did,"video",recordFilepath,DateUtil.parseDateToStr(recordFileDate,"yyyy-MM-dd HH:mm:ss"));

            Intent intent = new Intent("camera_media_change");
            intent.putExtra("cameraid",mCamModel.did);
            sendBroadcast(intent);

            if(!isDestroy)
                this.showMessage(m_context,R.string.lianya_liveview_record_video_finish);
        }
    }

    void startListen(boolean onoff){
        // A request for the state already in force returns early, so the display's audio is not
        // opened or closed twice.
        if(isListen == onoff)
            return;

        isListen = onoff;

        int sampleRate = 0;
        // The sample rate comes from the camera's first audio input and is 0 when there is no
        // audio input info.
        if(mCamModel.mIPCNetSysInfo.audio_input != null)
            sampleRate = mCamModel.mIPCNetSysInfo.audio_input[0].SampleRate;

        mDispLayout.openListen(isListen,sampleRate);

        if(isListen){
            btn_listen.setSelected(true);
        }else{
            btn_listen.setSelected(false);
        }
    }

    void doStopPlayback(){
        if(didOpenPlayback){
            playbackCenter.stopPlayback();
            // After stopping, isPaused is set, so frames that are still arriving get dropped.
            mDispLayout.stopWithIdentify(mCamModel.did,2);
            didOpenPlayback = false;
            isPaused = true;
        }
    }


    @Override
    public void singleTapOnDisplayView(LuDisplayView displayView) {

        // A tap toggles the ruler only in landscape. In portrait the ruler always stays visible.
        if(isLandscape){
            //如果可见
            if(mRulerView.getVisibility() == View.VISIBLE){
                hideToolView(true);
            }else{
                hideToolView(false);
            }
        }
    }

    @Override
    public void doubleTapOnDisplayView(LuDisplayView displayView) {

    }

    @Override
    public boolean enableSelectDisplayView(LuDisplayView displayView) {
        return false;
    }

    @Override
    public void focusOnDisplayView(LuDisplayView displayView) {

    }

    @Override
    public void digitZoomValueChanged(float value) {

    }

    @Override
    public void didEnterExlusive(boolean enter, LuDisplayView displayView) {

    }

    @Override
    public void addChannelForDisplayView(LuDisplayView displayView, int boardIndex) {

    }

    @Override
    public void willChange2LayoutType(int type) {

    }

    @Override
    public void willShowNextDisplayGroup(boolean backward) {

    }

    @Override
    public void beginScroll() {
        // Frames are dropped while the ruler is dragged, so the picture does not jump ahead of the
        // chosen position.
        isPaused = true;
        playbackCenter.pausePlayback();
    }

    @Override
    public void updateScrollDirection(boolean forward) {
        // The status view shows 1 for a forward drag and 2 for a backward one.
        mStatusView.setPlayBackStatusType(forward ? 1 : 2);
    }

    @Override
    public void didEndScrollWithSecond(int second) {

        Log.d(TAG,"定位到位置 " + second);
        // The segments for the current day come from the center's cache, keyed by curDateStr.
        List<LuCloudTimeInfoModel> infoArrM = playbackCenter.videoInfoDictM.get(playbackCenter.curDateStr);
        boolean bGoodSecond = false;
        long willPlayback = 0; //时间戳
        if(infoArrM != null) {
            long maxTimestamp = 0;
            //一次性多给三秒，用作数据中间间隔之间的策略
            for (int i = 0; i <= 2; i ++) {
                second += i;
                for (LuCloudTimeInfoModel infoModel : infoArrM) {
                    if (infoModel.startSecond <= second && second <= infoModel.endSecond) {
                        // The day offset is turned into an epoch time through the segment's own
                        // origin. With startSecond 3600 and startTimeStamp T, a second of 3700
                        // plays from T+100.
                        willPlayback = second + (infoModel.startTimeStamp - infoModel.startSecond);
                        LuLog.d(TAG, infoModel.startTimeStamp + " and " + infoModel.endTimeStamp + " will play " + willPlayback);
                        bGoodSecond = true;
                        break;
                    }
                }

                for (LuCloudTimeInfoModel infoModel : infoArrM) {
                    if(maxTimestamp < infoModel.endTimeStamp){
                        maxTimestamp = infoModel.endTimeStamp;
                    }
                }
                if (bGoodSecond) {
                    break;
                }
            }
        }else{
            LuLog.d(TAG,"没有该日期的数据 " + playbackCenter.curDateStr);
        }

        if(bGoodSecond  && infoArrM.size() > 0){//回放

            mStatusView.setPlayBackStatusType(0);
            Date ddd = new Date(willPlayback * 1000);
            // The seek takes the date and the time as integers in the yyyyMMdd and HHmmss forms.
            String dayStr = DateUtil.parseDateToStr(ddd,"yyyyMMdd");
            String timeStr = DateUtil.parseDateToStr(ddd,"HHmmss");
            LuLog.i(TAG,"即将播放 "+ dayStr + " " + timeStr);

            mDispLayout.playWithIdentify(mCamModel.did);
            isPaused = false;

            playbackCenter.seekPlayback(Integer.parseInt(dayStr),Integer.parseInt(timeStr));
            //只启动一次
            if(!didOpenPlayback){
                didOpenPlayback = true;
                if(isListen)
                    startListen(true);
            }
        }else{
            LuLog.d(TAG,"该位置没有数据。。。。");
            // A drop with no segment leaves playback paused. The status view shows 4 when the card
            // is present and 5 when it is missing.
            mStatusView.setPlayBackStatusType(playbackCenter.hasSDCard ? 4 : 5);
        }
    }

    @Override
    public String getPreviewPath() {
        return previewPath;
    }

    @Override
    public void willEnterEditMode(boolean bFocus) {

        if(bFocus){
            showFilesAction();
        }else {
            liveviewAction();
        }
    }


    @Override
    public void handleMessage(Message msg) {

        switch (msg.what)
        {

            case g_hide_tool_msg:
            {
                // The counter reaches 5 once and is then held at 5, so the ruler is hidden only
                // once per reset, and never again until a tap or rotation resets the count.
                hideToolTimerCount ++;
                if(hideToolTimerCount == 5){
                    hideToolView(true);
                }else if(hideToolTimerCount > 5){
                    hideToolTimerCount = 5;
                }

                // The message reposts itself for the life of the screen, and doBackAction or
                // onDestroy removes it.
                mUIHandler.sendEmptyMessageDelayed(g_hide_tool_msg,1000);
            }
            break;

            case g_reconnect_video_msg:
            {
                // This runs 500 ms after the camera comes online. It repeats the startup work that
                // onCreate and onStart skipped while offline.
                playbackCenter.getRecordConfig();

                // Auto start is cleared so onStart does not start playback a second time.
                needAutoStartVideo = false;

                playbackCenter.startPlayback();
                if(playbackCenter.curDateStr != null)
                    playbackCenter.searchRecordInfoForDay(playbackCenter.curDateStr);
            }
            break;


        }
    }

    void hideToolView(boolean bHide){
        // Each call restarts the five-second countdown, even when the call ends up doing nothing.
        hideToolTimerCount = 0;
        if(bIgnoreHideTools) return;
        // Hiding is refused in portrait, where the ruler is part of the fixed layout.
        if(!isLandscape && bHide){
            return;
        }

        mRulerView.setVisibility(bHide ? View.GONE : View.VISIBLE);
    }


    void loadRecordInfoByDay(String  datetimeStr){

        // Playback is paused and the display goes back to a connecting state until the new day's
        // records arrive.
        isPaused = true;
        playbackCenter.pausePlayback();
        mDispLayout.updateConnectState(2,mCamModel.did);
        mStatusView.setPlayBackStatusType(0);

        playbackCenter.setCurDatetimeStr(datetimeStr);
        // The pending target moment is dropped, so the new day opens on its own default position.
        willPlaybackTime = -1;
        btn_calendar.setTitleText(playbackCenter.curDateStr);
        playbackCenter.searchRecordInfoForDay(playbackCenter.curDateStr);
    }

    public void nextDayBtnAction(View view) {

        Date ddd = DateUtil.parseStrToDate(playbackCenter.curDateStr,"yyyy-MM-dd");
        // The date string is moved by exactly 86,400,000 ms, one day, and reformatted as
        // "yyyy-MM-dd".
        ddd.setTime(ddd.getTime() + 1000 * 60 * 60 * 24);
        loadRecordInfoByDay(DateUtil.parseDateToStr(ddd,"yyyy-MM-dd"));

    }

    public void prevDayBtnAction(View view) {

        Date ddd = DateUtil.parseStrToDate(playbackCenter.curDateStr,"yyyy-MM-dd");
        ddd.setTime(ddd.getTime() - 1000 * 60 * 60 * 24);
        loadRecordInfoByDay(DateUtil.parseDateToStr(ddd,"yyyy-MM-dd"));
    }

    public void dateSelectBtnAction(View view) {
        // curDateStr is expected as "yyyy-MM-dd". The month is made zero-based for
        // DatePickerDialog, so "03" becomes 2, and onDateSet adds 1 back.
        int mYear = Integer.valueOf(playbackCenter.curDateStr.substring(0,4));
        int mMonth = Integer.valueOf(playbackCenter.curDateStr.substring(5,7)) - 1;
        int mDay = Integer.valueOf(playbackCenter.curDateStr.substring(8,10));

        DatePickerDialog dialog = new DatePickerDialog(m_context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                String resultDate = String.format("%04d-%02d-%02d",year,month+1,dayOfMonth);
                // Choosing the day already shown does not reload it.
                if(!resultDate.equals(playbackCenter.curDateStr)){
                    loadRecordInfoByDay(resultDate);
                }
            }

        }, mYear, mMonth, mDay);

        dialog.show();
    }

    @Override
    public void updateSDCardState() {
        // Only a missing card is reported, with status 5, on the UI thread, because the callback
        // may come from another thread.
        if(!playbackCenter.hasSDCard){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatusView.setPlayBackStatusType(5);
                }
            });
        }
    }

    @Override
    public void didLoadRecordInfoForDay(String curDateStr) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The list is read from the center's cache for its current day. A missing entry
                // becomes an empty list, so the ruler is still reset.
                List<LuCloudTimeInfoModel> infoArrM = playbackCenter.videoInfoDictM.get(playbackCenter.curDateStr);
                if(infoArrM == null){
                    infoArrM = new ArrayList<>();
                }

                if(infoArrM.size() == 0){
                    mStatusView.setPlayBackStatusType(playbackCenter.hasSDCard ? 4 : 5);
                }

                LuLog.d(TAG,"didLoadRecordInfoForDay self.willPlaybackTime " + willPlaybackTime);
                if(willPlaybackTime > 0){
                    // An explicit target is placed as its offset from curDateBaseTimeInterval,
                    // then cleared so it is used only once.
                    mRulerView.setRecordInfoArr(infoArrM,(int)(willPlaybackTime - playbackCenter.curDateBaseTimeInterval));
                    willPlaybackTime = -1;
                }else{
                    //如果是当天则定位到距离当前时间最近的一个数据的位置 否则定位到最初位置
                    if(DateUtil.parseDateToStr(new Date(System.currentTimeMillis()),"yyyy-MM-dd").equals(curDateStr)){

                        long curTime = System.currentTimeMillis() / 1000;
                        LuLog.d(TAG,"1111111 curTime = " + curTime);

                        long lastFileTimeStamp = 0;
                        if(infoArrM.size() > 0){
                            // For today, the ruler starts at the last segment's start, taken as
                            // the last list entry.
                            lastFileTimeStamp = infoArrM.get(infoArrM.size() - 1).startTimeStamp;
                        }

                        if(lastFileTimeStamp != 0){
                            curTime = lastFileTimeStamp - playbackCenter.curDateBaseTimeInterval;
                        }
                        LuLog.d(TAG,"2222222 curTime = " + curTime);

                        mRulerView.setRecordInfoArr(infoArrM,(int)curTime);
                    }else{
                        LuLog.d(TAG,"非当天 直接定位到最初位置");
                        // For other days, -1 is passed for the position.
                        mRulerView.setRecordInfoArr(infoArrM,-1);
                    }
                }
            }
        });
    }

    @Override
    public void setVideoData(String identify, byte[] data, int type, int length, int videoWidth, int videoHeight, int format, long date_line_timestamp) {

        if(this.isDestroy || isPaused)return;

        // Format values 11 through 18 are passed on with type 0, and all other values with type 1.
        if (format < 11 || format >= 19)//非h264
        {
            mDispLayout.setVideoData(mCamModel.did, data, 1, length, videoWidth, videoHeight, format, date_line_timestamp);
        }
        else
        {
            mDispLayout.setVideoData(mCamModel.did, data, 0, length, videoWidth, videoHeight, format, date_line_timestamp);
        }

        // Once frames flow and the user is not dragging, the status view is set to 6.
        if(!mRulerView.isScrolling){
            mStatusView.setPlayBackStatusType(6);
        }
    }

    @Override
    public void setAudioData(byte[] data, int datalength, int audioCodecId) {

        if(this.isDestroy || isPaused)return;

        // Audio is decoded only while listening is on; otherwise it is dropped.
        if (isListen)//开启音频
        {
            mDispLayout.setAudioData(data, datalength, audioCodecId);
        }
    }

    @Override
    public void callBackH264Data(String identify, byte[] data, int format, int length, int videoWidth, int videoHeight, long date_line_timestamp) {

        if(this.isDestroy || isPaused)return;

        // Frames are forwarded only when the display uses hardware decoding.
        if (mDispLayout.isHWDecode())//硬解码
        {
            int type = (format < 11 || format >= 19)?1:0;
            setVideoData(identify, data, type, length, videoWidth, videoHeight, format, date_line_timestamp);
        }

    }

    class LuGlobalIntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "camera_status_change":
                    String did = intent.getStringExtra("devid");
                    LuLog.d(TAG,"CAMERA_INTENT_STATUS_CHANGE " + did);
                    // Status changes from other cameras are ignored.
                    if(!did.equals(mCamModel.did)){
                        LuLog.d(TAG,"111111 CAMERA_INTENT_STATUS_CHANGE " + did + " " + mCamModel.did);
                        break;
                    }

                    if(bWaitOnline){
                        LuLog.d(TAG,"3333333 CAMERA_INTENT_STATUS_CHANGE " + did);
                        // The reconnect is posted only once, on the first change that finds the
                        // camera online, because bWaitOnline is cleared at the same time.
                        if(mCamModel.isOnline()){
                            LuLog.d(TAG,"444444 CAMERA_INTENT_STATUS_CHANGE " + did);
                            bWaitOnline = false;
                            mUIHandler.sendEmptyMessageDelayed(g_reconnect_video_msg,500);

                        }
                    }else{

                        LuLog.d(TAG,"2222222 CAMERA_INTENT_STATUS_CHANGE " + did);
                    }
                    break;
                case "g_updateStreamInfoIntent":
                    // The stream position arrives as a long extra, default 0, and is narrowed to
                    // an int for the ruler.
                    long timestamp = intent.getLongExtra("timestamp",0);

                    // While the user is dragging, the ruler is not moved, so updates cannot
                    // override the drag.
                    if(!mRulerView.isScrolling)
                        mRulerView.updateCurrentSecond((int)timestamp);
                    break;

            }
        }
    }
}
