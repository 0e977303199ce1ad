/*
 * Shows and edits a camera's audio input and output settings: microphone volume, encoder, channel
 * count, sample rate, bitrate and mute, plus speaker volume, decoder and mute, and echo
 * cancellation. On creation it registers a ServiceStub with the bridge service, asks the camera
 * identified by the "cameraid" extra for its audio config, and shows a spinner until the reply
 * arrives. Replies reach the stub, are passed to a main-thread Handler, and a code-1061 reply
 * fills the shared config struct and redraws every control. Each user edit changes that one struct
 * and sends the whole struct back to the camera at once. Leaving the screen unregisters the stub.
 */
package com.soldavio.lianya.Setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAudioActivity extends LuBasicActivity implements View.OnClickListener,View.OnTouchListener {

    private static String TAG = "SettingDateActivity";
    /**
     * Spinner shown from onCreate until the first config reply arrives. Its key listener swallows
     * Back, so it closes only through code.
     */
    private ProgressDialog progressDialog;
    private boolean successFlag;
    private final int FAIL = 0x00;
    private final int SUCCESS = 0x01;
    private final int PARAMS = 0x03;

    /**
     * Delay in milliseconds for the empty message 0 posted to mUIHandler in onCreate. A code-1061
     * reply removes that message before it fires.
     */
    private final int TIMEOUT = 3000;

    /**
     * At most one list popup is kept. showListPopWindow dismisses any earlier one before creating
     * a new one.
     */
    private PopupWindow popWindow = null;

    private Button input_mute_btn;
    private Button audio_output_mute_btn;
    private TextView andio_encode_tv;
    private SeekBar input_vol_sb;
    private TextView input_vol_tv;

    private TextView audio_channel_tv;

    private TextView audio_sample_rate_tv;
    private SeekBar bitrate_sb;
    private TextView bitrate_tv;
    private TextView output_vol_tv;

    private ScrollView scrollView;

    private SeekBar audio_output_vol_seek;
    private TextView audio_decode_tv;
    private Button audio_aec_enable_btn;

    private String cameraName, strDID;


    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();

    /**
     * The single mutable copy of the camera's audio config. parseJSON overwrites it on each 1061
     * reply, every control edits its fields in place, and saveBtnAction serialises all of it.
     */
    private JSONStructProtocal.IPCNetAudioCfg_st mIPCNetAudioCfg_st = mJSONStructProtocal.new IPCNetAudioCfg_st();

    private BridgeService mBridgeService = BridgeService.mSelf;

    /**
     * Receives replies for this activity once it is registered with the bridge service. It copies
     * the code and JSON text into a Message so that P2PMsgHandler does the parsing and UI work.
     * The handler field is read only when a reply arrives, so declaring it after this field is
     * harmless.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msg, String param) {
            LuLog.d(TAG, "msg:" + msg);

            Bundle bd = new Bundle();
            Message message = P2PMsgHandler.obtainMessage();
            message.what = msg;
            bd.putString("json", param);
            message.setData(bd);

            P2PMsgHandler.sendMessage(message);

        }
    };

    /**
     * Set to true only while updateAudioUI is running. No other code in this class reads it.
     */
    boolean isIgnoreConfig = false;

    /**
     * Created while the activity is being built, so it handles messages on the main thread.
     * Touching views here is allowed for that reason.
     */
    private Handler P2PMsgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Bundle bd = msg.getData();

            int rsp = msg.what;
            String json = bd.getString("json");

            // If the text cannot be parsed, obj stays null and the reply is dropped without
            // changing anything.
            JSONObject obj = null;
            try {
                obj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (obj == null) {
                return;
            }

            // Only code 1061 is handled. Replies with any other code, including any answer to a
            // set command, are parsed and then ignored.
            switch (rsp) {
                // audio config response from the camera
                case 1061: {
                    mIPCNetAudioCfg_st.parseJSON(obj);

                    // Removes the pending timeout message so that it no longer fires after the
                    // data has arrived.
                    mUIHandler.removeMessages(0);

                    updateAudioUI();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
            }
        }
    };

    /**
     * The order of steps matters. Intent extras must be read before the get request so strDID is
     * set. The spinner must exist before setListener attaches its key listener. findView must run
     * before setListener, because the listeners are attached to those views. The stub must be
     * registered before the request is sent, or the reply could be missed.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getDataFromOther();
        setContentView(R.layout.setting_audio);
        applayCustomActionBar(getString(R.string.lianya_setting_audio_param));
        LuUtil.translucentStatusBar(this,true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.global_loading));
        progressDialog.show();
        mUIHandler.sendEmptyMessageDelayed(0, TIMEOUT);

        findView();

        setListener();

        mBridgeService.setServiceStub(mServiceStub);

        Cmds.IPCNetGetAudioCfg(mServiceStub, strDID);

    }

    @Override
    public void willReturnBack() {
        // Unregisters the stub first, so replies that arrive after the user leaves no longer reach
        // this activity's handler.
        mBridgeService.removeServiceStub(mServiceStub);
        super.willReturnBack();
    }

    private void getDataFromOther() {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        cameraName = intent.getStringExtra("camera_name");
    }

    /**
     * Base-class message hook. It dismisses the spinner whenever successFlag is false; no code in
     * this class sets successFlag.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (!successFlag) {
            progressDialog.dismiss();
        }
    }

    private void setListener() {
        input_mute_btn.setOnClickListener(this);
        progressDialog.setOnKeyListener(new ProgressDialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes Back so the user cannot close the spinner while loading. Every other
                // key is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        findViewById(R.id.rl_encode).setOnClickListener(this);
        // The seekbar listeners update the number on every change, but they write the struct and
        // send it only in onStopTrackingTouch. That method fires only on a user drag, so
        // setProgress calls from updateAudioUI never send a command.
        input_vol_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                input_vol_tv.setText(progress + "");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int progress = seekBar.getProgress();
                mIPCNetAudioCfg_st.AudioInCfg.Vol = progress;
                input_vol_tv.setText(progress + "");
                saveBtnAction();
            }
        });
        findViewById(R.id.rl_channel).setOnClickListener(this);
        findViewById(R.id.rl_samplerate).setOnClickListener(this);
        bitrate_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step of the bar is 1000 bit/s added to BitrateMin. With BitrateMin 8000 and
                // progress 40, the label shows (8000+40000)/1000 = "48Kbps". If the range is
                // empty, the current Bitrate is shown instead.
                bitrate_tv.setText(((mIPCNetAudioCfg_st.AudioInCfg.BitrateMax > mIPCNetAudioCfg_st.AudioInCfg.BitrateMin
                        ? mIPCNetAudioCfg_st.AudioInCfg.BitrateMin + (progress * 1000)
                        : mIPCNetAudioCfg_st.AudioInCfg.Bitrate) / 1000) + "Kbps");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int progress = seekBar.getProgress();
                // Bitrate changes only when the camera reports a real range. Otherwise the
                // unchanged struct is still sent.
                if (mIPCNetAudioCfg_st.AudioInCfg.BitrateMax > mIPCNetAudioCfg_st.AudioInCfg.BitrateMin) {
                    mIPCNetAudioCfg_st.AudioInCfg.Bitrate = mIPCNetAudioCfg_st.AudioInCfg.BitrateMin + (progress * 1000);
                    bitrate_tv.setText((mIPCNetAudioCfg_st.AudioInCfg.Bitrate / 1000) + "Kbps");
                }

                saveBtnAction();

            }
        });
        audio_output_vol_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                output_vol_tv.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int progress = seekBar.getProgress();
                mIPCNetAudioCfg_st.AudioOutCfg.Vol = progress;
                output_vol_tv.setText(progress + "");

                saveBtnAction();

            }
        });
        findViewById(R.id.rl_decode).setOnClickListener(this);
        audio_aec_enable_btn.setOnClickListener(this);
        audio_output_mute_btn.setOnClickListener(this);

        scrollView.setOnTouchListener(this);

    }

    private void findView() {
        input_mute_btn = (Button) findViewById(R.id.input_mute_btn);
        audio_output_mute_btn = (Button) findViewById(R.id.audio_output_mute_btn);
        andio_encode_tv = (TextView) findViewById(R.id.andio_encode_tv);
        input_vol_sb = (SeekBar) findViewById(R.id.input_vol_sb);
        // Volumes are treated as 0 to 100. The bitrate maximum of 256 is only a placeholder until
        // updateAudioUI sets it from the camera's range.
        input_vol_sb.setMax(100);
        input_vol_tv = (TextView) findViewById(R.id.input_vol_tv);
        audio_channel_tv = (TextView) findViewById(R.id.audio_channel_tv);

        audio_sample_rate_tv = (TextView) findViewById(R.id.audio_sample_rate_tv);
        bitrate_sb = (SeekBar) findViewById(R.id.bitrate_sb);
        bitrate_sb.setMax(256);
        bitrate_tv = (TextView) findViewById(R.id.bitrate_tv);

        output_vol_tv = (TextView) findViewById(R.id.output_vol_tv);
        audio_output_vol_seek = (SeekBar) findViewById(R.id.audio_output_vol_seek);
        audio_output_vol_seek.setMax(100);
        audio_decode_tv = (TextView) findViewById(R.id.audio_decode_tv);
        audio_aec_enable_btn = (Button) findViewById(R.id.audio_aec_enable_btn);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_decode: {

                // A null list tells showListPopWindow not to open, which is what happens when the
                // camera reported no decoders.
                List<String> datas = new ArrayList<>();

                if (mIPCNetAudioCfg_st.AudioOutCfg.DecList != null && mIPCNetAudioCfg_st.AudioOutCfg.DecList.length > 0) {
                    for (int i = 0; i < mIPCNetAudioCfg_st.AudioOutCfg.DecList.length; i++) {
                        datas.add(mIPCNetAudioCfg_st.AudioOutCfg.DecList[i]);
                    }
                } else {
                    datas = null;
                }

                showListPopWindow(v,datas,new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The list is checked again at click time, because a 1061 reply may have
                        // replaced DecList while the popup was open.
                        if (mIPCNetAudioCfg_st.AudioOutCfg.DecList != null && position < mIPCNetAudioCfg_st.AudioOutCfg.DecList.length) {
                            mIPCNetAudioCfg_st.AudioOutCfg.Dec = mIPCNetAudioCfg_st.AudioOutCfg.DecList[position];
                            audio_decode_tv.setText(mIPCNetAudioCfg_st.AudioOutCfg.Dec);
                            saveBtnAction();
                        }
                    }
                });
            }
            break;
            case R.id.input_mute_btn: {
                mIPCNetAudioCfg_st.AudioInCfg.Mute = !mIPCNetAudioCfg_st.AudioInCfg.Mute;
                input_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioInCfg.Mute ? R.mipmap.btn_enable
                        : R.mipmap.btn_disable);
                saveBtnAction();
            }
            break;
            case R.id.rl_encode: {
                List<String> datas = new ArrayList<>();
                if (mIPCNetAudioCfg_st.AudioInCfg.EncList != null && mIPCNetAudioCfg_st.AudioInCfg.EncList.length > 0) {
                    for (int i = 0; i < mIPCNetAudioCfg_st.AudioInCfg.EncList.length; i++) {
                        datas.add(mIPCNetAudioCfg_st.AudioInCfg.EncList[i]);
                    }
                } else {
                    datas = null;
                }
                showListPopWindow(v, datas, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mIPCNetAudioCfg_st.AudioInCfg.EncList != null && position < mIPCNetAudioCfg_st.AudioInCfg.EncList.length) {
                            mIPCNetAudioCfg_st.AudioInCfg.Enc = mIPCNetAudioCfg_st.AudioInCfg.EncList[position];
                            andio_encode_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Enc);
                            saveBtnAction();
                        }
                    }
                });
            }
            break;
            case R.id.rl_channel: {

                List<String> datas = new ArrayList<>();

                // Builds one entry for each channel count from 1 to ChnlMax. With ChnlMax 4 the
                // list is mono, stereo, then "3" and "4", each followed by the channel suffix. A
                // camera with one channel or fewer gets no popup.
                if (mIPCNetAudioCfg_st.AudioInCfg.ChnlMax > 1) {
                    for (int i  = 1; i <= mIPCNetAudioCfg_st.AudioInCfg.ChnlMax; i++) {
                        if(i == 1){
                            datas.add(getResources().getString(R.string.str_audio_mono));
                        }else if(i == 2 ){
                            datas.add(getResources().getString(R.string.str_audio_stereo));
                        }else{
                            datas.add(i+getResources().getString(R.string.str_audio_channel));
                        }

                    }
                } else {
                    datas = null;
                }

                showListPopWindow(v,datas,new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows map directly to channel counts: position 2 gives Chnl 3.
                        if (mIPCNetAudioCfg_st.AudioInCfg.ChnlMax > 1  && position < mIPCNetAudioCfg_st.AudioInCfg.ChnlMax) {
                            LuLog.d(TAG,"position:"+position);
                            mIPCNetAudioCfg_st.AudioInCfg.Chnl = position+1;
                            if(mIPCNetAudioCfg_st.AudioInCfg.Chnl == 1){
                                audio_channel_tv.setText(R.string.str_audio_mono);
                            }else if(mIPCNetAudioCfg_st.AudioInCfg.Chnl == 2){
                                audio_channel_tv.setText(R.string.str_audio_stereo);
                            }else{
                                audio_channel_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Chnl+getResources().getString(R.string.str_audio_channel));
                            }
                            saveBtnAction();
                        }
                    }
                });
            }
            break;
            case R.id.rl_samplerate: {

                List<String> datas = new ArrayList<>();

                if (mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList != null && mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length > 0) {
                    for (int i = 0; i < mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length; i++) {
                        // Sample rates are shown as plain numbers, with no unit added.
                        datas.add( "" + mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList[i]);
                    }
                } else {
                    datas = null;
                }

                showListPopWindow(v,datas,new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList != null && position < mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length) {
                            // The value stored is the element of the list at the clicked row, not
                            // the row index.
                            mIPCNetAudioCfg_st.AudioInCfg.SampleFreq = mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList[position];
                            audio_sample_rate_tv.setText("" +mIPCNetAudioCfg_st.AudioInCfg.SampleFreq );
                            saveBtnAction();
                        }
                    }
                });
            }
            break;
            case R.id.audio_output_mute_btn: {
                mIPCNetAudioCfg_st.AudioOutCfg.Mute = !mIPCNetAudioCfg_st.AudioOutCfg.Mute;
                audio_output_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioOutCfg.Mute ? R.mipmap.btn_enable
                        : R.mipmap.btn_disable);
                saveBtnAction();
            }
            break;
            case R.id.audio_aec_enable_btn: {
                // The AEC button uses the same image mapping as the mute buttons: btn_enable when
                // the flag is true.
                mIPCNetAudioCfg_st.AecEnable = !mIPCNetAudioCfg_st.AecEnable;
                audio_aec_enable_btn.setBackgroundResource(!mIPCNetAudioCfg_st.AecEnable?R.mipmap.btn_disable:R.mipmap.btn_enable);
                saveBtnAction();
            }
            break;
        }
    }


    /**
     * Copies every struct field into its control. Channel labels follow the same mono/stereo/"N
     * channels" rule as the channel popup.
     */
    private void updateAudioUI() {
        isIgnoreConfig = true;

        input_vol_tv.setText(""+mIPCNetAudioCfg_st.AudioInCfg.Vol);
        input_vol_sb.setProgress(mIPCNetAudioCfg_st.AudioInCfg.Vol);
        andio_encode_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Enc);

        if(mIPCNetAudioCfg_st.AudioInCfg.Chnl == 1){
            audio_channel_tv.setText(R.string.str_audio_mono);
        }else if(mIPCNetAudioCfg_st.AudioInCfg.Chnl == 2){
            audio_channel_tv.setText(R.string.str_audio_stereo);
        }else{
            audio_channel_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Chnl+getResources().getString(R.string.str_audio_channel));
        }

        audio_sample_rate_tv.setText("" + mIPCNetAudioCfg_st.AudioInCfg.SampleFreq);
        input_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioInCfg.Mute?R.mipmap.btn_enable:R.mipmap.btn_disable);
        // Scales the bar to whole kbit/s steps across the reported range. With BitrateMin 8000,
        // BitrateMax 64000 and Bitrate 32000, max becomes 56 and progress becomes 24. If Max is
        // not above Min, the bar is collapsed to 0.
        if(mIPCNetAudioCfg_st.AudioInCfg.BitrateMax > mIPCNetAudioCfg_st.AudioInCfg.BitrateMin){
            int temp = mIPCNetAudioCfg_st.AudioInCfg.BitrateMax - mIPCNetAudioCfg_st.AudioInCfg.BitrateMin;
            bitrate_sb.setMax((temp)/1000);
            bitrate_sb.setProgress((mIPCNetAudioCfg_st.AudioInCfg.Bitrate - mIPCNetAudioCfg_st.AudioInCfg.BitrateMin)/1000);
        }else{
            bitrate_sb.setMax(0);
        }
        // The label always uses the stored Bitrate, even when the bar is collapsed.
        bitrate_tv.setText((mIPCNetAudioCfg_st.AudioInCfg.Bitrate/1000)+"Kbps");
        audio_output_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioOutCfg.Mute?R.mipmap.btn_enable:R.mipmap.btn_disable);
        audio_output_vol_seek.setProgress(mIPCNetAudioCfg_st.AudioOutCfg.Vol);
        output_vol_tv.setText(""+mIPCNetAudioCfg_st.AudioOutCfg.Vol);
        audio_decode_tv.setText(mIPCNetAudioCfg_st.AudioOutCfg.Dec);
        audio_aec_enable_btn.setBackgroundResource(!mIPCNetAudioCfg_st.AecEnable?R.mipmap.btn_disable:R.mipmap.btn_enable);

        isIgnoreConfig = false;
    }

    /**
     * Sends the complete config rather than only the changed field, so any earlier unsent edits in
     * the struct go out too. No spinner is shown and no reply is waited for.
     */
    void saveBtnAction() {
        Cmds.IPCNetSetAudioCfg(mServiceStub, strDID, mIPCNetAudioCfg_st.toJSONString());
    }

    /**
     * Holds the caller's row callback while a popup is open. It is cleared whenever the popup
     * closes through a row click or is replaced.
     */
    private AdapterView.OnItemClickListener onListListener = null;
    /**
     * Returns without showing anything when datas is null. That is how each caller reports that
     * the camera has no options for that setting.
     */
    private void showListPopWindow( View parentView, List<String> datas ,final AdapterView.OnItemClickListener onListListener2){
        if(datas == null){
            return;
        }
        // Closes any popup that is still open, so only one list is visible and only one callback
        // stays live.
        if(popWindow != null) {
            if(popWindow.isShowing()){
                popWindow.dismiss();
            }
            popWindow = null;
            onListListener = null;
        }
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.rectangle_list_popwindow, null);
        ListView lv = (ListView) layout.findViewById(R.id.item_lv);
        onListListener = onListListener2;
        lv.setAdapter(new ArrayAdapter<String>(this, R.layout.alarm_preset_text_view_item,datas));

        // Forwards the click to the caller's callback, then closes the popup and clears both
        // references. The callback therefore runs before popWindow becomes null.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(onListListener !=null){
                    onListListener.onItemClick(parent,view,position,id);
                }
                popWindow.dismiss();
                popWindow = null;
                onListListener = null;
            }
        });

        // The popup is created without a background or focus setting, so it is closed by a row
        // click, a new popup, or a touch on the scroll view.
        popWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popWindow.showAsDropDown(parentView,-300,0);//x:向左偏移为负值，向右为正值
    }

    /**
     * Any touch on the scroll view closes an open popup. Returning false leaves the touch to the
     * ScrollView, so scrolling still works.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(popWindow != null && popWindow.isShowing()){
            popWindow.dismiss();
        }
        return false;
    }
}
