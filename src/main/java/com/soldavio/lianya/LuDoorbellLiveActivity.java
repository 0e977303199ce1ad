/*
 * Runs a doorbell call screen for one camera. It either rings and waits for the user to answer, or
 * goes straight to live video. Once a call is answered it plays the camera's audio, draws decoded
 * video and sends microphone audio while the talk button is held. The device id from the intent
 * picks the camera model from the bridge service, and the activity registers itself there as
 * message stub, snapshot callback and media receiver. Device messages and snapshots reach the
 * views through handlers, and setLiveState switches the layout among waiting, audio-only and video
 * states. backAction undoes the registrations and streams before finishing.
 */
package com.soldavio.lianya;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LocalAlbum.LuLinearLayoutButton;
import com.noober.background.drawable.DrawableCreator;

import calvaza.nativecaller.NativeCaller;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.MyUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class LuDoorbellLiveActivity extends LuBasicActivity
        implements View.OnClickListener, CustomAudioRecorder.AudioRecordResult, VideoAudioDataCallback, View.OnTouchListener, SnapshotCallback {

    private static final String TAG = "doorbellLiveActivity";

    /**
     * Video view that decodes and draws frames; it is visible only in the accept-video state.
     */
    LiveStreamVideoView mDispMan;
    /**
     * Current layout state, one of the three LuDoorbellLiveState constants; only setLiveState
     * assigns it.
     */
    int liveState = 0;
    /**
     * Becomes true on the first frame accepted by setVideoData and false when video stops;
     * backAction saves a key-frame snapshot only while it is true.
     */
    boolean isPlaying = false;
    /**
     * Gates setVideoData: frames that arrive while this is false are dropped.
     */
    boolean isStartVideo = false;

    RelativeLayout connectingLayout;
    ConstraintLayout callingLayout;
    ImageView previewImgView;
    LinearLayout bottomTopLayout, bottomMiddleLayout;
    LuLinearLayoutButton rejectBtn, acceptVideoBtn, acceptAudioBtn, closeVideoBtn, listenBtn, speakBtn, listenBtn1, changeVoiceBtn;
    TextView timeTextView;

    /**
     * Mirror the audio-out and talk state, so startListen and startSpeak can return early on a
     * request for the state they are already in.
     */
    boolean isListening = false;
    boolean isSpeaking = false;

    /**
     * what-codes for mUIHandler: connecting overlay visibility, battery refresh and preview
     * reload.
     */
    private final static int g_playing_msg = 110;
    private static final int g_update_battery_msg = 111;
    private static final int g_update_preview_msg = 112;
    /**
     * Layout states used by setLiveState: ringing, audio only and live video.
     */
    private final static int LuDoorbellLiveState_wait_accept = 0;
    private final static int LuDoorbellLiveState_accept_audio = 1;
    private final static int LuDoorbellLiveState_accept_video = 2;

    /**
     * Queue filled by setAudioData and read by audioPlayer, which is built around it in
     * setupSubviews; startListen clears it on both start and stop so stale audio is not replayed.
     */
    private CustomBuffer AudioBuffer = null;
    private AudioPlayer audioPlayer = null;
    /**
     * Created on the first talk press and reused after that.
     */
    private CustomAudioRecorder customAudioRecorder = null;
    private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;

    private CameraParamsBean mCamModel;

    RelativeLayout speakLayout;
    AnimationDrawable speakAnimation = null;
    /**
     * Read from the intent; true starts in the ringing state, false opens video and audio right
     * away.
     */
    boolean isCallingMode;


    /**
     * Forwards each device message to P2PMsgHandler, carrying the message type as what and the
     * payload and device id in the bundle, so parsing runs on the handler's thread instead of the
     * caller's.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String parent, int msgType, String data) {
            LuLog.d(TAG, "msg:" + msgType);
            Bundle bl = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = (int) msgType;
            bl.putString("json", data);
            bl.putString("uuid", parent);
            msg.setData(bl);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    /**
     * Both are volatile because the ringtone thread writes mRingtone and reads ringtoneStopped,
     * while the UI thread sets the flag and stops the ringtone.
     */
    volatile Ringtone mRingtone = null;
    /**
     * Once set to true it is never cleared; playCallingSound checks it after starting playback, so
     * a call answered or hung up before the ringtone thread finished still ends the ring.
     */
    private volatile boolean ringtoneStopped = false;
    /**
     * Parses the payload as JSON and drops anything that fails to parse; only the status report is
     * acted on, and the first Battery entry is handed to mUIHandler for updateBatteryInfo. An
     * empty Battery array is ignored.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int extral_info = msg.what;
            String json = bundle.getString("json");
            String uuid = bundle.getString("uuid");
            JSONObject json_obj = null;
            try {
                json_obj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json_obj == null) {
                return;
            }
            // IPCNET_DEV_STATUS_REPORT
            if (extral_info == 1548) {
                LuLog.d(TAG, "IPCNET_DEV_STATUS_REPORT: " + json_obj);
                if (json_obj.has("Battery")) {
                    try {
                        JSONArray battery = json_obj.getJSONArray("Battery");
                        if (battery.length() > 0) {
                            Message m = new Message();
                            m.what = g_update_battery_msg;
                            m.obj = battery.getJSONObject(0);
                            mUIHandler.sendMessage(m);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Seconds elapsed in the call; only incremented, so a later state change keeps counting from
     * the same value.
     */
    private int timerCount = 0;

    /**
     * Ticks once a second while a call is active: each message adds one second, formats the total
     * and schedules the next tick. For timerCount 3725, hour is 1, minute is (3725 - 3600) / 60 =
     * 2 and s is 5, shown as 01:02:05. Only removeMessages(0) ends the chain.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ++timerCount;
            int hour = timerCount / 3600;
            int minute = (timerCount - hour * 3600) / 60;
            int s = timerCount % 60;
            String str = String.format("%02d:%02d:%02d", hour, minute, s);
            timeTextView.setText(str);
            mTimerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    /**
     * Applies view updates requested by the device and snapshot callbacks.
     */
    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case g_playing_msg: {
                    // arg1 carries the visibility value to apply as is.
                    connectingLayout.setVisibility(msg.arg1);
                    break;
                }
                case g_update_battery_msg: {
                    updateBatteryInfo((JSONObject) msg.obj);
                    break;
                }
                case g_update_preview_msg: {
                    // Reloads the preview from the camera model's file path; if the file does not
                    // exist, the old image stays.
                    String previewPath = mCamModel.previewPath();
                    File f = new File(previewPath);
                    if (f.exists()) {
                        Bitmap bmp = BitmapFactory.decodeFile(previewPath);
                        previewImgView.setImageBitmap(bmp);
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_doorbell_live);

        LuUtil.translucentStatusBar(this, true);
        Intent intent = getIntent();
        String uuid = intent.getStringExtra("devid");
        isCallingMode = intent.getBooleanExtra("isCallingMode", false);
        // mCamModel must be set before setupSubviews, which reads its device id and preview path.
        mCamModel = BridgeService.mSelf.getCamera(uuid);
        // The views must exist before setLiveState, which toggles most of them.
        setupSubviews();

        HardwareDecorder.isCloudPlayback = false;
        HardwareDecorder.isCameraPlayback = false;
        DemoApplication.g_enableNotification = false;
        // Each of these registrations is undone in backAction.
        BridgeService.mSelf.setServiceStub(this.mServiceStub);
        BridgeService.mSelf.setSnapshotCallback(this);

        BridgeService.mSelf.setMediaStreamReciver(this);

        // Ringing path: the ringtone plays until an accept button or hang-up. Direct path: video
        // and audio start at once.
        if (isCallingMode) {
            setLiveState(LuDoorbellLiveState_wait_accept);
            playCallingSound(m_context);
        } else {
            setLiveState(LuDoorbellLiveState_accept_video);
            startVideo(true);
            startListen(true);
        }
        // request a fresh snapshot for the preview image
        mServiceStub.sendMessage(mCamModel.did, 1474, "{\"SnapShoot.info\":{\"ViCh\":0}}");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        BridgeService.mSelf.setSnapshotCallback(null);
        BridgeService.mSelf.removeServiceStub(this.mServiceStub);
        backAction();
    }

    void backAction() {
        // The snapshot is taken before startVideo(false) below, which stops the decoder and clears
        // isPlaying.
        if (isPlaying) {
            Bitmap bitmap = mDispMan.getBitmapFromKeyFrame(false);
            if (bitmap != null) {
                BridgeService.mSelf.saveBmpToSDcard(mCamModel.getDid(), bitmap);
            }
        }
        // The flag is set before stopping, so a ringtone thread that is still starting also stops
        // its own ringtone.
        ringtoneStopped = true;
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        // Ends the call timer chain.
        mTimerHandler.removeMessages(0);
        startListen(false);
        startVideo(false);
        BridgeService.mSelf.setSnapshotCallback(null);
        BridgeService.mSelf.removeServiceStub(this.mServiceStub);
        BridgeService.mSelf.setMediaStreamReciver(null);
        finish();
    }

    public void setupSubviews() {
        mDispMan = (LiveStreamVideoView) findViewById(R.id.display_manager);
        // Binds the view to the same device id that setVideoData filters on.
        mDispMan.setUUID(mCamModel.getDid());
        mDispMan.mViIndex = 0;
        mDispMan.setDecodeMode(true);
        mDispMan.setActivity(this);
        mDispMan.setViewTreeObserver();

        AudioBuffer = new CustomBuffer();
        // The player reads from AudioBuffer, which setAudioData fills.
        audioPlayer = new AudioPlayer(AudioBuffer);

        connectingLayout = (RelativeLayout) findViewById(R.id.connect_layout);
        callingLayout = findViewById(R.id.calling_layout);
        previewImgView = findViewById(R.id.preview_imageview);
        // Clipping to the outline lets the round background set in onGlobalLayout shape the
        // preview image.
        previewImgView.setClipToOutline(true);
        String previewPath = mCamModel.previewPath();
        File f = new File(previewPath);
        if (f.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(previewPath);
            previewImgView.setImageBitmap(bmp);
        }
        bottomTopLayout = (LinearLayout) findViewById(R.id.bottom_top_layout);
        bottomMiddleLayout = (LinearLayout) findViewById(R.id.bottom_middle_layout);
        rejectBtn = findViewById(R.id.hangup_btn);
        acceptVideoBtn = findViewById(R.id.accept_video_btn);
        acceptAudioBtn = (LuLinearLayoutButton) findViewById(R.id.accept_audio_btn);
        closeVideoBtn = (LuLinearLayoutButton) findViewById(R.id.close_video_btn);
        listenBtn = (LuLinearLayoutButton) findViewById(R.id.listen_btn);
        listenBtn1 = (LuLinearLayoutButton) findViewById(R.id.listen_btn1);
        changeVoiceBtn = (LuLinearLayoutButton) findViewById(R.id.change_voice_btn);

        speakBtn = (LuLinearLayoutButton) findViewById(R.id.speak_btn);

        timeTextView = (TextView) findViewById(R.id.time_textview);

        speakLayout = (RelativeLayout) findViewById(R.id.speak_layout);

        ImageView imgView = (ImageView) findViewById(R.id.speak_imgview);
        // Expects the image's drawable to be an AnimationDrawable; startSpeak starts and stops it.
        speakAnimation = (AnimationDrawable) imgView.getDrawable();

        findViewById(R.id.hangup_btn).setOnClickListener(this);
        findViewById(R.id.accept_audio_btn).setOnClickListener(this);
        findViewById(R.id.accept_video_btn).setOnClickListener(this);
        findViewById(R.id.close_video_btn).setOnClickListener(this);
        findViewById(R.id.listen_btn1).setOnClickListener(this);
        findViewById(R.id.listen_btn).setOnClickListener(this);
        findViewById(R.id.change_voice_btn).setOnClickListener(this);
        findViewById(R.id.speak_btn).setOnClickListener(this);
        // This touch listener drives push-to-talk; because onTouch returns true, the click
        // listener set above for the same button is never reached.
        speakBtn.setOnTouchListener(this);

        // Runs after every layout pass, once widths are known; a radius of half the width makes
        // the border and preview round when the views are square.
        callingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout layout = findViewById(R.id.calling_border_layout);
                Drawable drawable = new DrawableCreator.Builder()
                        .setCornersRadius(layout.getWidth() / 2)
                        .setStrokeColor(Color.parseColor("#1921CD98"))
                        .setStrokeWidth(MyUtil.dip2px(m_context, 1))
                        .build();

                layout.setBackground(drawable);

                drawable = new DrawableCreator.Builder()
                        .setCornersRadius(previewImgView.getWidth() / 2)
                        .build();
                previewImgView.setBackground(drawable);
            }
        });
    }

    /**
     * Looks up and starts the ringtone on a new thread instead of the UI thread.
     */
    public void playCallingSound(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds the resource URI from the package name and the raw resource id.
                    Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + R.raw.doorbell);
                    Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), alarmSound);
                    mRingtone = ringtone;
                    // Looping is set before play is called.
                    setRingtoneRepeat(ringtone);
                    if (!ringtone.isPlaying()) {
                        ringtone.play();
                    }
                    // Covers a call that was answered or hung up while this thread was still
                    // creating the ringtone, before the UI thread could see mRingtone.
                    if (ringtoneStopped) {
                        ringtone.stop();
                    }
                } catch (Exception e) {
                    LuLog.i("CustomService", e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Reaches the media player inside Ringtone by reflection to loop the doorbell sound; on the
     * caught exceptions it only prints the trace, and the sound plays without looping set here.
     */
    private void setRingtoneRepeat(Ringtone ringtone) {
        try {
            Field field = Ringtone.class.getDeclaredField("mLocalPlayer");
            field.setAccessible(true);
            MediaPlayer mediaPlayer = (MediaPlayer) field.get(ringtone);
            mediaPlayer.setLooping(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // speak_btn and change_voice_btn have no case here, so their clicks do nothing; talking is
        // handled in onTouch.
        switch (v.getId()) {
            case R.id.hangup_btn:
                backAction();
                break;
            case R.id.accept_video_btn:
                acceptVideoBtnAction();
                break;
            case R.id.accept_audio_btn:
                acceptAudioBtnAction();
                break;
            case R.id.close_video_btn:
                closeVideoBtnAction();
                break;
            case R.id.listen_btn:
            case R.id.listen_btn1:
                // Both listen buttons toggle the same audio-out state.
                startListen(!isListening);
                break;
        }
    }

    /**
     * Keys missing from the JSON keep their defaults (remain -1, level -1, capacity 1, charging
     * false), and a null battery keeps all of them, which hides the text view.
     */
    private void updateBatteryInfo(JSONObject battery) {

        int remain = -1;
        if (battery != null) {
            try {
                remain = battery.getInt("remain");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int level = -1;
        if (battery != null) {
            try {
                level = battery.getInt("level");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int capacity = 1;
        if (battery != null) {
            try {
                capacity = battery.getInt("capacity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean charging = false;
        if (battery != null) {
            try {
                charging = (battery.getInt("charging") == 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LuLog.i(TAG, "remain = " + remain + " level = " + level + " capacity = " + capacity + " charging = " + charging);

        TextView batteryTextView = findViewById(R.id.battery_textview);

        // The percentage path wins when remain is present. remain 30 with capacity 60 shows 30 *
        // 100 / 60 = 50. A capacity of 0 is treated as 1, and with the default capacity of 1, a
        // remain of 1 shows as 100.
        if (remain >= 0) {
            batteryTextView.setText("" + remain * 100 / (capacity == 0 ? 1 : capacity));
            batteryTextView.setBackgroundResource(R.mipmap.dian_00);
            batteryTextView.setVisibility(View.VISIBLE);
        } else if (level >= 0) {
            // The level path shows an icon with no text: level 0 uses the empty icon, 1 to 5 pick
            // the matching entry, and anything above 5 is clamped, so level 7 shows the fifth
            // icon.
            if (level == 0) {
                batteryTextView.setBackgroundResource(R.mipmap.dian_00);
            } else {
                List<Integer> list = Arrays.asList(
                        R.mipmap.dian_1,
                        R.mipmap.dian_2,
                        R.mipmap.dian_3,
                        R.mipmap.dian_4,
                        R.mipmap.dian_5
                );
                level = level > 5 ? 5 : level;
                batteryTextView.setBackgroundResource(list.get(level - 1));
            }
            batteryTextView.setText("");
            batteryTextView.setVisibility(View.VISIBLE);
        } else {
            // With neither value present, the battery indicator is hidden.
            batteryTextView.setVisibility(View.GONE);
        }
        findViewById(R.id.charging_imgview).setVisibility(charging ? View.VISIBLE : View.GONE);
    }

    /**
     * Answer with video: stop the ring, switch to the video layout, start video and audio out,
     * then send message 1547 with the list_all op.
     */
    void acceptVideoBtnAction() {
        ringtoneStopped = true;
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        setLiveState(LuDoorbellLiveState_accept_video);
        startVideo(true);
        startListen(true);
        mServiceStub.sendMessage(mCamModel.did, 1547, "{\"op\":\"list_all\"}");
    }

    void acceptAudioBtnAction() {
        ringtoneStopped = true;
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        setLiveState(LuDoorbellLiveState_accept_audio);
        startListen(true);
        mServiceStub.sendMessage(mCamModel.did, 1547, "{\"op\":\"list_all\"}");
    }

    /**
     * Dropping video keeps the call as audio only, and audio out keeps running.
     */
    void closeVideoBtnAction() {
        setLiveState(LuDoorbellLiveState_accept_audio);
        startVideo(false);
    }

    /**
     * Every visibility is derived from state alone, so the order of these calls does not matter.
     * In the audio state, for example, the video view, bottomMiddleLayout, both accept buttons,
     * listenBtn1 and closeVideoBtn are hidden, while callingLayout, listenBtn, speak, voice change
     * and the timer are shown.
     */
    void setLiveState(int state) {
        liveState = state;
        mDispMan.setVisibility(state == LuDoorbellLiveState_accept_video ? View.VISIBLE : View.GONE);

        bottomTopLayout.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.GONE : View.VISIBLE);
        bottomMiddleLayout.setVisibility(state == LuDoorbellLiveState_accept_audio ? View.GONE : View.VISIBLE);
        callingLayout.setVisibility(state == LuDoorbellLiveState_accept_video ? View.GONE : View.VISIBLE);

        acceptVideoBtn.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.VISIBLE : View.GONE);
        acceptAudioBtn.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.VISIBLE : View.GONE);

        listenBtn1.setVisibility(state == LuDoorbellLiveState_accept_video ? View.VISIBLE : View.GONE);
        listenBtn.setVisibility(state == LuDoorbellLiveState_accept_audio ? View.VISIBLE : View.GONE);

        speakBtn.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.GONE : View.VISIBLE);
        changeVoiceBtn.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.GONE : View.VISIBLE);

        closeVideoBtn.setVisibility(state == LuDoorbellLiveState_accept_video ? View.VISIBLE : View.GONE);
        timeTextView.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.GONE : View.VISIBLE);

        if (state != LuDoorbellLiveState_wait_accept) {
            // Once answered, the reject button gets the hang-up label and the title names the call
            // type; while ringing, the title shows the camera name.
            rejectBtn.setTitleText(R.string.doorbell_hangup);
            ((TextView) findViewById(R.id.title_textview)).setText(state == LuDoorbellLiveState_accept_video ? R.string.doorbell_accept_video_title : R.string.doorbell_accept_audio_title);
        } else {
            ((TextView) findViewById(R.id.title_textview)).setText(mCamModel.getName());
        }

        // On entering either answered state, the battery is redrawn from the model's cached info
        // and the timer is restarted; removing pending ticks first keeps a second state change
        // from starting a second chain that would count twice per second.
        if (state != LuDoorbellLiveState_wait_accept) {
            updateBatteryInfo(mCamModel.batteryInfo);
            mTimerHandler.removeMessages(0);
            // 更新计时
            mTimerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Starts the decoder before asking the device for video, and stops the device stream before
     * the decoder.
     */
    void startVideo(boolean start) {
        if (start) {
            // Set first, so setVideoData accepts frames as soon as they arrive.
            isStartVideo = true;
            mDispMan.startDecode();
            NativeCaller.IPCNetStartVideo(mCamModel.did, 0, 0);
        } else {
            isStartVideo = false;
            NativeCaller.IPCNetStopVideo(mCamModel.did, 0);
            mDispMan.stopDecoder();
            // Clearing this lets the first frame after a restart send the overlay message again.
            isPlaying = false;
        }
    }

    /**
     * A request for the current state returns at once.
     */
    void startListen(boolean start) {
        if (isListening == start) {
            return;
        }
        if (start) {
            AudioBuffer.ClearAll();
            // Plays at the sample rate of the device's first audio input when the system info
            // lists any inputs; otherwise the player starts with its own default.
            if (mCamModel != null && mCamModel.mIPCNetSysInfo.audio_input != null) {
                audioPlayer.AudioPlayStart(mCamModel.mIPCNetSysInfo.audio_input[0].SampleRate);
            } else {
                audioPlayer.AudioPlayStart();
            }
            NativeCaller.IPCNetStartAudio(mCamModel.getDid(), 0);
            isListening = true;
            listenBtn1.setSelected(true);
            listenBtn1.setTitleText(R.string.doorbell_listen_open);

            listenBtn.setSelected(true);
            listenBtn.setTitleText(R.string.doorbell_listen_open);
        } else {
            isListening = false;
            audioPlayer.AudioPlayStop();
            AudioBuffer.ClearAll();
            NativeCaller.IPCNetStopAudio(mCamModel.getDid(), 0);
            listenBtn1.setSelected(false);
            listenBtn1.setTitleText(R.string.doorbell_listen_close);

            listenBtn.setSelected(false);
            listenBtn.setTitleText(R.string.doorbell_listen_close);
        }
    }

    /**
     * Push-to-talk: onTouch passes true on touch down and false on touch up.
     */
    void startSpeak(boolean start) {
        if (isSpeaking == start) {
            return;
        }
        if (start) {
            // Without microphone permission it asks through the generated dispatcher and returns
            // with isSpeaking still false; permissionSucceed only logs, so talking starts on the
            // next press after the permission is granted.
            if (LuUtil.lacksPermission(m_context, Manifest.permission.RECORD_AUDIO)) {
                LuDoorbellLiveActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
                return;
            }
            // Set before recording starts, so AudioRecordData forwards the first recorded chunks.
            isSpeaking = true;
            if (customAudioRecorder == null)
                customAudioRecorder = new CustomAudioRecorder(this);

            if (customAudioRecorder != null) {
                LuLog.i(TAG, "startTalk");
                customAudioRecorder.StartRecord();
                NativeCaller.IPCNetStartTalk(mCamModel.getDid(), 0);
            }
            speakLayout.setVisibility(View.VISIBLE);
            speakAnimation.start();
        } else {
            // Cleared first, so AudioRecordData stops forwarding before the recorder and the
            // device talk stop, and setAudioData resumes queuing incoming audio.
            isSpeaking = false;
            speakLayout.setVisibility(View.GONE);
            speakAnimation.stop();
            if (customAudioRecorder != null) {
                LuLog.i(TAG, "stopTalk");
                customAudioRecorder.StopRecord();
                NativeCaller.IPCNetStopTalk(mCamModel.getDid());
            }
        }
    }

    /**
     * Accepts frames only while video is started and only for this camera's id; the first accepted
     * frame hides the connecting overlay through mUIHandler.
     */
    @Override
    public void setVideoData(String uuid, byte[] mPixel, int type, int length, int video_width, int video_height, int framerate, long timeStamp) {
        if (isStartVideo && mCamModel != null && mCamModel.getDid().contentEquals(uuid)) {
            mDispMan.setVideoData(uuid, mPixel, type, length, video_width, video_height, framerate);
            if (!isPlaying) {
                isPlaying = true;
                Message msg = new Message();
                msg.what = g_playing_msg;
                msg.arg1 = View.GONE;
                mUIHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void setAudioData(byte[] AudioData, int len, int time) {
        if (!isListening || isSpeaking) {
            return;
        }
        LuLog.d(TAG, "setAudioData AudioData: len :+ " + len);

        if (audioPlayer.isAudioPlaying()) {
            CustomBufferHead bufferHead = new CustomBufferHead();
            CustomBufferData bufferData = new CustomBufferData();
            bufferHead.length = len;
            bufferHead.startcode = AUDIO_BUFFER_START_CODE;
            bufferData.head = bufferHead;
            bufferData.type = time;
            bufferData.data = AudioData;
            AudioBuffer.addData(bufferData);
        }
    }

    @Override
    public void callBackH264Data(String uuid, byte[] h264Data, int type, int length, int video_width, int video_height, long timeStamp) {
        int frameInfo;
        if (type >= 0x0B && type < 0x13)
            frameInfo = 0;
        else
            frameInfo = 1;
        setVideoData(uuid, h264Data, frameInfo, length, video_width, video_height, type, timeStamp);
    }

    @Override
    public void AudioRecordData(byte[] data, int len) {
        if (!isSpeaking || len <= 0 || mCamModel == null) {
            return;
        }
        LuLog.i(TAG, "AudioRecordData:" + len);
        NativeCaller.IPCNetPutTalkData(mCamModel.getDid(), data, len);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startSpeak(true);
                break;
            case MotionEvent.ACTION_UP:
                startSpeak(false);
                break;
        }
        return true;
    }

    /**
     * Target of the generated permission check; it only logs.
     */
    @NeedsPermission({Manifest.permission.RECORD_AUDIO})
    public void permissionSucceed() {
        LuLog.d(TAG, "permissionSucceed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the generated dispatcher, which routes it to the annotated methods
        // below.
        LuDoorbellLiveActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({Manifest.permission.RECORD_AUDIO})
    public void permissionShowRationable(PermissionRequest request) {
        LuLog.d(TAG, "permissionShowRationable");
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.RECORD_AUDIO})
    public void permissionDenied() {
        LuLog.d(TAG, "permissionDenied");
    }

    @OnNeverAskAgain({Manifest.permission.RECORD_AUDIO})
    public void permissionAskAgain() {
        LuLog.d(TAG, "permissionAskAgain");
    }

    @Override
    public void OnSnapshot(String uuid, int chn, byte[] buf, int write_size) {
        LuLog.i(TAG, "OnSnapshot....");
        if (!uuid.equals(mCamModel.getDid())) {
            return;
        }
        mUIHandler.sendEmptyMessageDelayed(g_update_preview_msg, 100);
    }
}
