/*
 * Plays back a recorded file stored on a remote camera, with fullscreen video, audio, a seek bar,
 * speed controls and snapshots. On first start it opens audio output, starts native playback of
 * fileModel.devPath and sends a JSON "rfop" command through mServiceStub. Decoded frames arrive
 * through setVideoData or callBackH264Data and go to the display view, and each frame's timestamp
 * is posted to the UI handler to move the time label and seek bar. Audio chunks are wrapped and
 * queued into a CustomBuffer drained by AudioPlayer. User actions change playState locally and
 * send matching commands. A one-second repeating message hides the tool bars after five idle
 * ticks.
 */
package com.soldavio.lianya.Playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DisplayManager.LuConnectView;
import com.soldavio.lianya.DisplayManager.LuDisplayView;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import calvaza.nativecaller.NativeCaller;

import java.util.Date;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, display view callback and media stream receiver; onCreate
 * registers it with BridgeService as the playback video target and stream receiver.
 */
public class LuPrivateFilePlaybackActivity extends LuBasicActivity implements View.OnClickListener, LuDisplayView.LuDisplayViewCallback, VideoAudioDataCallback {
    ConstraintLayout mConstraintLayout;

    LinearLayout ll_land_top;
    LinearLayout ll_backword;
    ImageView iv_backward;
    TextView tv_backward;
    LinearLayout ll_forward;
    ImageView iv_forward;
    TextView tv_forward;
    LinearLayout ll_frame;
    LinearLayout ll_normal;
    ImageButton btn_snap;

    LinearLayout ll_seek;
    TextView tv_time;
    ImageButton btn_play;
    SeekBar playback_seekbar;

    LuDisplayView mDispView;
    public BridgeService mBridgeService;
    private CameraParamsBean mCamModel;

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();

    /**
     * Static input that must be assigned before the activity starts, because onCreate reads
     * iDuration and play() reads devPath from it.
     */
    public static LuRemoteFileModel fileModel;
    /**
     * Marker written into the head of every queued audio chunk in setAudioData.
     */
    private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
    private static final int LuPlaybackState_play = 0;
    private static final int LuPlaybackState_pause = 1;
    private static final int LuPlaybackState_stop = 2;
    /**
     * Starts as stop so the first resume() goes through play(), and so stop() can tell whether
     * playback was ever started.
     */
    int playState = LuPlaybackState_stop;

    /**
     * One speed step from 0 to 4 shared by both directions; which direction is active is shown by
     * whether the forward or the backward button is selected.
     */
    int mPlayForwardOrBackward;

    /**
     * Duration in milliseconds, also used as the seek bar maximum, so seek bar progress is in
     * milliseconds too.
     */
    int totalTime = 0;
    /**
     * True while the user drags the seek bar; frame timestamps then stop moving the bar so they
     * don't fight the drag.
     */
    boolean isSeeking = false;
    boolean isDestroy = false;
    /**
     * When true, hideToolView only resets the idle count and leaves the bars as they are.
     */
    boolean bIgnoreHideTools = false;

    private LuGlobalIntentReceiver mGlobalReceiver = null;

    /**
     * Repackages each incoming service message into a Message whose what is the message type, with
     * the JSON text under "json" and the device id under "uuid", and posts it to P2PMsgHandler.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        public void onMessageRecieve(String did, int type, String data) {
            LuLog.d(TAG, "msg:" + type);
            Bundle b = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = type;
            b.putString("json", data);
            b.putString("uuid", did);
            msg.setData(b);
            P2PMsgHandler.sendMessage(msg);
        }

    };

    String totalTimeStr = "00:00";
    String curTimeStr = "00:00";
    int currentTime = 0;
    /**
     * Counts one-second ticks since the last user interaction; most controls reset it to 0.
     */
    int hideToolTimerCount = 0;

    static final int g_hide_tool_msg = 110;
    static final int g_update_time_msg = 111;

    private CustomBuffer AudioBuffer = null;
    private AudioPlayer audioPlayer = null;


    /**
     * Unpacks the Bundle built by mServiceStub and parses its JSON; a parse failure is printed and
     * js_obj stays null.
     */
    private Handler P2PMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int msgType = msg.what;
            String jsonData = b.getString("json");
            String did = b.getString("uuid");
            JSONObject js_obj = null;

            try {
                js_obj = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    };

    //*************生命周期函数***************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_file_playback);

        // Sets a fixed title on the custom action bar, then switches the window to fullscreen and
        // hides the bar.
        applayCustomActionBar("回放");
        translucentStatusBar(true);
        // 取消强制非全屏的Flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // 全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar(true);

        // Clears both decoder playback flags before this screen's decoding starts.
        HardwareDecorder.isCloudPlayback = false;
        HardwareDecorder.isCameraPlayback = false;

        // Converts the file duration in seconds to milliseconds, e.g. 125 becomes 125000; this
        // must run before setupSubviews, which passes totalTime to setTotalTime.
        totalTime = fileModel.iDuration * 1000;

        // Registers this activity for service messages, playback video and media stream data
        // before any playback command is sent.
        mBridgeService = BridgeService.mSelf;
        mBridgeService.setServiceStub(mServiceStub);
        mBridgeService.setPlayBackVideo(this);
        mBridgeService.setMediaStreamReciver(this);

        // mCamModel is only set when a "did" extra is given, yet setupSubviews and every command
        // read mCamModel.did, so launching needs a did that resolves to a camera.
        String did = getIntent().getStringExtra("did");
        if (did != null)
            mCamModel = BridgeService.mSelf.getCamera(did);

        // Must come after mCamModel is resolved, since setupSubviews uses its did for the decode
        // mode.
        LuConnectView.g_bEnableAddChannel = false;
        setupSubviews();

        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("camera_status_change");
        // Registered on m_context; onDestroy unregisters it from the same context.
        m_context.registerReceiver(this.mGlobalReceiver, localIntentFilter);

        // Starts the repeating idle tick; handleMessage schedules each next tick one second later.
        mUIHandler.sendEmptyMessageDelayed(g_hide_tool_msg, 1000);

    }


    @Override
    protected void onStart() {
        super.onStart();

        // mIsFirstAppear limits audio start and play() to the first onStart, so coming back from
        // the background does not restart the file.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            // Opens audio output at 8000 Hz before play() so early audio chunks find a running
            // player.
            openListen(true, 8000);
            play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // failure is swallowed to let super.onDestroy always run.
        try {
            m_context.unregisterReceiver(mGlobalReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    class LuGlobalIntentReceiver extends BroadcastReceiver {
        LuGlobalIntentReceiver() {
        }

        public void onReceive(Context paramAnonymousContext, Intent intent) {
            switch (intent.getAction()) {
                case "camera_status_change": {
                    break;
                }
            }
        }
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();

        mConstraintLayout = (ConstraintLayout) findViewById(R.id.constraintLayout);

        ll_land_top = (LinearLayout) findViewById(R.id.ll_land_top);

        ll_backword = (LinearLayout) findViewById(R.id.ll_backword);
        ll_backword.setOnClickListener(this);
        iv_backward = (ImageView) findViewById(R.id.iv_backward);
        tv_backward = (TextView) findViewById(R.id.tv_backward);

        ll_forward = (LinearLayout) findViewById(R.id.ll_forward);
        ll_forward.setOnClickListener(this);
        iv_forward = (ImageView) findViewById(R.id.iv_forward);
        tv_forward = (TextView) findViewById(R.id.tv_forward);

        ll_frame = (LinearLayout) findViewById(R.id.ll_frame);
        ll_frame.setOnClickListener(this);

        ll_normal = (LinearLayout) findViewById(R.id.ll_normal);
        ll_normal.setOnClickListener(this);

        btn_snap = (ImageButton) findViewById(R.id.btn_snap);
        btn_snap.setOnClickListener(this);

        ll_seek = (LinearLayout) findViewById(R.id.ll_seek);

        tv_time = (TextView) findViewById(R.id.tv_time);
        btn_play = (ImageButton) findViewById(R.id.btn_play);
        btn_play.setOnClickListener(this);

        playback_seekbar = (SeekBar) findViewById(R.id.playback_seekbar);

        // setMin exists only from API 26; on older versions the minimum is already 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            playback_seekbar.setMin(0);
        }

        setTotalTime(totalTime);

        playback_seekbar.setEnabled(true);
        // A selected play button means "playing"; onClick uses this state to choose pause or
        // resume.
        btn_play.setSelected(true);

        findViewById(R.id.ll_exit_fullscreen).setOnClickListener(this);

        playback_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Any progress change, including the ones setCurrentTime makes from frame
                // timestamps, resets the idle countdown.
                hideToolTimerCount = 0;
                // Only drags by the user update the label here; the seek itself is sent when the
                // drag ends.
                if (b) {
                    LuLog.i(TAG, "onProgressChanged: " + i);
                    setCurrentTime(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends op 8 with "stm" set to the progress times 1000, e.g. progress 75000 gives
                // 75000000, then marks playback as playing and clears isSeeking so frame
                // timestamps move the bar again.
                JSONObject json = new JSONObject();
                try {
                    JSONObject para = new JSONObject();
                    para.put("si", 0);
                    para.put("t", mCamModel.did);
                    para.put("p", "null");
                    para.put("op", 8);
                    para.put("stm", seekBar.getProgress() * 1000L);
                    json.put("rfop", para);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mServiceStub.sendMessage(mCamModel.did, 1078, json.toString());

                playState = LuPlaybackState_play;
                seekBar.setEnabled(true);
                btn_play.setSelected(true);

                isSeeking = false;
            }
        });


        mDispView = findViewById(R.id.display_layout);
        mDispView.setActivity(this);
        // Always true on API 16 and above; NativeCaller then gets 0 for this mode and 1 otherwise.
        boolean mDecodeMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? true : false;
        mDispView.setDecodeMode(mDecodeMode);
        NativeCaller.SetSoftDecode(mCamModel.did, mDecodeMode ? 0 : 1);
        mDispView.setInterface(this);
        mDispView.resumeVideo();
        mDispView.playVideo();
        // Puts the display view straight into state 2 so frames are shown without a separate
        // connect step.
        mDispView.setConnectSate(2);

    }

    @Override
    public void willReturnBack() {
        // Stops the idle tick, audio and playback before the base class handles leaving the
        // screen.
        doBackAction();

        super.willReturnBack();
    }

    /**
     * Calls openListen(false, 0), which expects the player created by openListen(true, 8000) in
     * onStart.
     */
    private void doBackAction() {
        isDestroy = true;
        mUIHandler.removeMessages(g_hide_tool_msg);
        openListen(false, 0);
        stop();
    }

    /**
     * Sets the seek bar maximum in milliseconds and formats minutes and seconds, e.g. 125000 gives
     * 2 and 5, so the label reads "00:00/02:05".
     */
    void setTotalTime(int time) {
        totalTime = time;
        playback_seekbar.setMax(totalTime);

        int second = (time / 1000) % 60;
        int minute = (time / 1000) / 60;
        totalTimeStr = String.format("%02d:%02d", minute, second);

        tv_time.setText("00:00/" + totalTimeStr);
    }

    /**
     * Minutes are not wrapped at 60, so 3725000 shows as "62:05"; 75000 gives "01:15" followed by
     * the total.
     */
    void setCurrentTime(int currTime) {
        currentTime = currTime;
        playback_seekbar.setProgress(currentTime);

        int second = (currTime / 1000) % 60;
        int minute = (currTime / 1000) / 60;
        curTimeStr = String.format("%02d:%02d", minute, second);

        tv_time.setText(curTimeStr + "/" + totalTimeStr);
    }


    /**
     * Grabs the current frame; if there is none, a failure message is shown and nothing is saved.
     */
    void snapBtnAction() {
        Bitmap bmp = mDispView.captureVideoBitmap();
        if (bmp == null) {
            showMessage(m_context, R.string.global_save_failed);
            return;
        }
        Date date = new Date(System.currentTimeMillis());
        // Names the file from the picture folder, the camera id and a millisecond timestamp, so
        // snapshots taken less than a millisecond apart would share a name.
        String disName = LuUtil.getPicturePath() + mCamModel.did + "_" + DateUtil.parseDateToStr(date, "yyyyMMdd_HHmmss.SSS") + ".jpg";
        LuFileManager.saveBitmap(bmp, disName);
        // Records the picture with the service, then broadcasts "camera_media_change" with the
        // camera id so other screens can refresh their media lists.
        mBridgeService.createVideoOrPic(mCamModel.did, "picture", disName, DateUtil.parseDateToStr(date, "yyyy-MM-dd HH:mm:ss"));
        Intent intent = new Intent("camera_media_change");
        intent.putExtra("cameraid", mCamModel.did);
        sendBroadcast(intent);
        showMessage(m_context, R.string.lianya_liveview_snapshot_ok);
    }

    /**
     * While paused, a press resumes at speed 0 and clears both direction labels; otherwise it
     * switches from backward to forward at 1x, or steps the forward speed 1, 2, 3, 4 and then back
     * to 0.
     */
    void fowardBtnAction() {
        hideToolTimerCount = 0;
        if (playState == LuPlaybackState_pause) { // paused ==> play at normal speed
            playState = LuPlaybackState_play;
            mPlayForwardOrBackward = 0;

            iv_forward.setSelected(false);
            tv_forward.setSelected(false);
            tv_forward.setText(getString(R.string.playback_forward) + mPlayForwardOrBackward + "x");

            iv_backward.setSelected(false);
            tv_backward.setSelected(false);
            tv_backward.setText(getString(R.string.playback_backward) + "0x");

            playback_seekbar.setEnabled(true);
            btn_play.setSelected(true);

        } else {
            if (iv_backward.isSelected()) {
                mPlayForwardOrBackward = 1;

                iv_backward.setSelected(false);
                tv_backward.setSelected(false);
                tv_backward.setText(getString(R.string.playback_backward) + "0x");
            } else {
                mPlayForwardOrBackward++;
                if (mPlayForwardOrBackward > 4)
                    mPlayForwardOrBackward = 0;
            }

            // At speed 0 the forward button is deselected and its label reads 0x.
            iv_forward.setSelected(mPlayForwardOrBackward > 0);
            tv_forward.setSelected(mPlayForwardOrBackward > 0);
            tv_forward.setText(getString(R.string.playback_forward) + mPlayForwardOrBackward + "x");
        }

        // Sends op 2 with the new speed in every branch, including speed 0 after a resume from
        // pause.
        JSONObject json = new JSONObject();
        try {
            JSONObject para = new JSONObject();
            para.put("si", 0);
            para.put("t", mCamModel.did);
            para.put("p", "null");
            para.put("op", 2);
            para.put("speed", mPlayForwardOrBackward);
            json.put("rfop", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mServiceStub.sendMessage(mCamModel.did, 1078, json.toString());
    }

    /**
     * Mirrors fowardBtnAction for the backward direction: resume from pause at 0, switch from
     * forward at 1x, or step 1 to 4 and wrap to 0.
     */
    void backwardBtnAction() {
        hideToolTimerCount = 0;
        if (playState == LuPlaybackState_pause) { // paused ==> play at normal speed
            playState = LuPlaybackState_play;
            mPlayForwardOrBackward = 0;

            iv_backward.setSelected(false);
            tv_backward.setSelected(false);
            tv_backward.setText(getString(R.string.playback_backward) + mPlayForwardOrBackward + "x");

            iv_forward.setSelected(false);
            tv_forward.setSelected(false);
            tv_forward.setText(getString(R.string.playback_forward) + "0x");

            playback_seekbar.setEnabled(true);
            btn_play.setSelected(true);
        } else {
            if (iv_forward.isSelected()) {
                mPlayForwardOrBackward = 1;

                iv_forward.setSelected(false);
                tv_forward.setSelected(false);
                tv_forward.setText(getString(R.string.playback_forward) + "0x");
            } else {
                mPlayForwardOrBackward++;
                if (mPlayForwardOrBackward > 4) {
                    mPlayForwardOrBackward = 0;
                }

            }

            iv_backward.setSelected(mPlayForwardOrBackward > 0);
            tv_backward.setSelected(mPlayForwardOrBackward > 0);
            tv_backward.setText(getString(R.string.playback_backward) + mPlayForwardOrBackward + "x");
        }


        // Sends op 4 with the backward speed step.
        JSONObject json = new JSONObject();
        try {
            JSONObject para = new JSONObject();
            para.put("si", 0);
            para.put("t", mCamModel.did);
            para.put("p", "null");
            para.put("op", 4);
            para.put("speed", mPlayForwardOrBackward);
            json.put("rfop", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mServiceStub.sendMessage(mCamModel.did, 1078, json.toString());

    }

    /**
     * Clears both directions to 0x and, if paused, marks playback as playing again before sending
     * op 4 with speed 0.
     */
    void normalBtnAction() {
        hideToolTimerCount = 0;
        mPlayForwardOrBackward = 0;

        iv_backward.setSelected(false);
        tv_backward.setSelected(false);
        tv_backward.setText(getString(R.string.playback_backward) + mPlayForwardOrBackward + "x");

        iv_forward.setSelected(false);
        tv_forward.setSelected(false);
        tv_forward.setText(getString(R.string.playback_forward) + mPlayForwardOrBackward + "x");

        if (playState == LuPlaybackState_pause) { // paused ==> play at normal speed
            playState = LuPlaybackState_play;
            playback_seekbar.setEnabled(true);
            btn_play.setSelected(true);
        }

        JSONObject json = new JSONObject();
        try {
            JSONObject para = new JSONObject();
            para.put("si", 0);
            para.put("t", mCamModel.did);
            para.put("p", "null");
            para.put("op", 4);
            para.put("speed", mPlayForwardOrBackward);
            json.put("rfop", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mServiceStub.sendMessage(mCamModel.did, 1078, json.toString());

    }

    void frameBtnAction() {
        hideToolTimerCount = 0;
        // Frame stepping only resets the idle count and shows a fixed message.
        showMessage(m_context, "暂不支持");
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Each time the count reaches 5, hideToolView hides the bars and resets the count to
            // 0, so while nothing is touched the hide repeats every five ticks.
            case g_hide_tool_msg: {
                hideToolTimerCount++;
                if (hideToolTimerCount == 5) {
                    hideToolView(true);
                } else if (hideToolTimerCount > 5) {
                    hideToolTimerCount = 5;
                }
                // Reschedules itself every time, so the tick runs until doBackAction removes it.
                mUIHandler.sendEmptyMessageDelayed(g_hide_tool_msg, 1000);
                break;
            }
            case g_update_time_msg: {
                // arg1 holds the frame timestamp in seconds, so 75 becomes 75000 ms and shows
                // "01:15".
                setCurrentTime(msg.arg1 * 1000);
                break;
            }
        }
    }

    void hideToolView(boolean hide) {
        hideToolTimerCount = 0;
        // The count is reset before this check, so even with hiding disabled the countdown starts
        // again.
        if (bIgnoreHideTools) {
            return;
        }

        // Both bars are toggled together behind the null check on the top bar.
        if (ll_land_top != null) {
            ll_land_top.setVisibility((hide) ? View.GONE : View.VISIBLE);
            ll_seek.setVisibility((hide) ? View.GONE : View.VISIBLE);
        }
    }

    void play() {
        // Playback commands synchronize on the activity so state changes and their commands happen
        // one at a time.
        synchronized (this) {
            // Starts native playback of the remote path, then sends op 0 with the same path in
            // "p".
            NativeCaller.IPCNetStartPlayback(mCamModel.did, fileModel.devPath);

            JSONObject json = new JSONObject();
            try {
                JSONObject para = new JSONObject();
                para.put("si", 0);
                para.put("t", mCamModel.did);
                para.put("p", fileModel.devPath);
                para.put("op", 0);
                json.put("rfop", para);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mServiceStub.sendMessage(mCamModel.did, 1078, json.toString());

            playState = LuPlaybackState_play;
        }
    }

    /**
     * Sends op 20 with para0 set to 1 and shows the play button as not playing.
     */
    void pause() {
        synchronized (this) {
            JSONObject json = new JSONObject();
            try {
                JSONObject para = new JSONObject();
                para.put("si", 0);
                para.put("t", mCamModel.did);
                para.put("p", "null");
                para.put("op", 20);
                para.put("para0", 1);
                json.put("rfop", para);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mServiceStub.sendMessage(mCamModel.did, 1078, json.toString());
            LuLog.i(TAG, "send pause cmd: " + json);
            playState = LuPlaybackState_pause;
            btn_play.setSelected(false);

        }
    }

    void resume() {
        // A stopped session cannot be resumed by command, so it is started again from the file
        // path.
        if (playState == LuPlaybackState_stop) { // if stop, then replay
            play();
            return;
        }

        synchronized (this) {
            JSONObject json = new JSONObject();
            try {
                JSONObject para = new JSONObject();
                para.put("si", 0);
                para.put("t", mCamModel.did);
                para.put("p", "null");
                // Same op 20 as pause, with para0 set to 0.
                para.put("op", 20);
                para.put("para0", 0);
                json.put("rfop", para);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mServiceStub.sendMessage(mCamModel.did, 1078, json.toString());
            LuLog.i(TAG, "send resume cmd: " + json);

            playState = LuPlaybackState_play;
            btn_play.setSelected(true);
        }

    }

    void stop() {
        synchronized (this) {
            // Makes repeated stop calls cheap: native stop and the op 6 command are sent only once
            // per started session.
            if (playState == LuPlaybackState_stop)
                return;

            NativeCaller.IPCNetStopPlayback(mCamModel.did);

            JSONObject json = new JSONObject();
            try {
                JSONObject para = new JSONObject();
                para.put("si", 0);
                para.put("t", mCamModel.did);
                para.put("p", "null");
                para.put("op", 6);

                json.put("rfop", para);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mServiceStub.sendMessage(mCamModel.did, 1078, json.toString());

            playState = LuPlaybackState_stop;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_backword: {
                backwardBtnAction();
                break;
            }
            case R.id.btn_play: {
                // A selected button means playing, so the click pauses; otherwise it resumes or
                // replays.
                if (btn_play.isSelected()) {
                    hideToolTimerCount = 0;
                    pause();
                } else {
                    hideToolTimerCount = 0;
                    resume();
                }

                break;
            }
            case R.id.ll_forward: {
                fowardBtnAction();
                break;
            }
            case R.id.ll_frame: {
                frameBtnAction();
                break;
            }
            case R.id.ll_normal: {
                normalBtnAction();
                break;
            }
            case R.id.btn_snap: {
                snapBtnAction();
                break;
            }
            case R.id.ll_exit_fullscreen: {
                willReturnBack();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates the buffer and player once and reuses them; the buffer is cleared on every open and
     * close so stale audio is never played, and a rate of 0 or less falls back to 8000 Hz.
     */
    public void openListen(boolean listen, int audioSampleRate) {
        if (listen) {
            if (audioPlayer == null) {
                AudioBuffer = new CustomBuffer();
                audioPlayer = new AudioPlayer(AudioBuffer);
            }
            AudioBuffer.ClearAll();
            if (audioSampleRate <= 0) {
                audioSampleRate = 8000;
            }

            audioPlayer.AudioPlayStart(audioSampleRate);
        } else {
            // Expects the player to exist, which only openListen(true, ...) creates.
            audioPlayer.AudioPlayStop();
            AudioBuffer.ClearAll();
        }
    }

    @Override
    public void singleTapOnDisplayView(LuDisplayView lpDisplayView) {
        // Toggles both tool bars, using the top bar's visibility as the current state.
        if (ll_land_top.getVisibility() == View.VISIBLE) {
            hideToolView(true);
        } else {
            hideToolView(false);
        }
    }

    @Override
    public void doubleTapOnDisplayView(LuDisplayView lpDisplayView) {

    }

    @Override
    public void digitZoomValueChanged(float scale) {

    }

    @Override
    public void willShowNextDisplayGroup(boolean forward) {

    }

    @Override
    public String getPreviewPath() {
        // No preview path is given for this screen.
        return null;
    }

    @Override
    public void addChannelForDisplayView(LuDisplayView view, int channel) {

    }

    @Override
    public void setVideoData(String did, byte[] data, int type, int length, int width, int height, int frameType, long timestamp) {
        // Every frame reaches the display; the time update is skipped while the user drags so the
        // thumb stays where the finger put it.
        mDispView.setVideoData(data, type, length, width, height, frameType);
        if (!isSeeking) {

            Message msg = new Message();
            msg.what = g_update_time_msg;
            // The timestamp is narrowed to int and read as seconds by handleMessage.
            msg.arg1 = (int) timestamp;
            mUIHandler.sendMessage(msg);
        }
    }

    @Override
    public void setAudioData(byte[] data, int length, int type) {
        // Audio is dropped until openListen has created and started the player, and again after it
        // is stopped.
        if (audioPlayer == null || !audioPlayer.isAudioPlaying()) {
            return;
        }

        // Wraps the raw chunk with its length, the start code and its type so AudioPlayer can read
        // it from the shared buffer.
        CustomBufferHead head = new CustomBufferHead();
        CustomBufferData bufferData = new CustomBufferData();

        head.length = length;
        head.startcode = AUDIO_BUFFER_START_CODE;
        bufferData.head = head;
        bufferData.type = type;
        bufferData.data = data;

        AudioBuffer.addData(bufferData);
    }

    /**
     * Types 11 to 18 are passed on as 0 and all others as 1, e.g. 12 gives 0 and 19 gives 1.
     */
    @Override
    public void callBackH264Data(String did, byte[] h264, int type, int length, int width, int height, long timestamp) {
        // Type values 11 to 18 map to 0 and all others to 1. The raw type travels on as the frame
        // type.
        setVideoData(did, h264, (type >= 11 && type < 19) ? 0 : 1, length, width, height, type, timestamp);
    }
}
