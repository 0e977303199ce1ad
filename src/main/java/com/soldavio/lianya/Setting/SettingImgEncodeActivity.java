/*
 * Edits the video encoding (encoder, resolution, frame rate) of a camera's main or sub stream. On
 * create it registers a stub with the shared BridgeService and requests the encode config; the
 * 1057 reply is parsed into one IPCNetVideoEncodeCfg_st and updateUIfromDevice fills the combo
 * boxes and seek bar for the stream chosen by CurStreamIndex. Each user change writes into
 * VideoEncode[CurStreamIndex] and sends the whole struct back at once, so there is no separate
 * save step. isIgnoreSetting keeps the combo callbacks from sending while the widgets are being
 * filled from the device data.
 */
package com.soldavio.lianya.Setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingImgEncodeActivity extends LuBasicActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private String[] mEncoderList;
    private String[] mResolutionList;
    private String[] mRateCtrl;
    private ComboBox encoder_cb, resolution_cb;
    private SeekBar framerate_seekbar;
    private TextView framerate_tv;
    private Button main_stream_btn, sub_stream_btn;
    /**
     * Index into VideoEncode: 0 for the main stream, 1 for the sub stream, set by the two buttons;
     * every listener writes to this entry, so switching stream redirects later edits.
     */
    private int CurStreamIndex = 0;
    private static final String TAG = "SettingImgEncode";

    private String strDID = "";
    /**
     * Used only to check that BridgeService knows the camera.
     */
    private CameraParamsBean mCameraParamsBean = null;

    private JSONStructProtocal mJSONStructProtocal              = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetVideoEncodeCfg_st mIPCNetVideoEncodeCfg_st = mJSONStructProtocal.new IPCNetVideoEncodeCfg_st();
    private BridgeService mBridgeService = BridgeService.mSelf;
    private ServiceStub mServiceStub = new ServiceStub()
    {
        @Override
        public void onMessageRecieve(String did, int msg, String message)
        {
            LuLog.d(TAG, "msg:" + msg);

            Bundle bundle = new Bundle();
            Message msg1 = P2PMsgHandler.obtainMessage();
            msg1.what = msg;
            bundle.putString("json", message);
            msg1.setData(bundle);
            P2PMsgHandler.sendMessage(msg1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getDataFromOther();
        setContentView(R.layout.img_encode_setting_layout);
        applayCustomActionBar(getString(R.string.lianya_setting_video_param));
        LuUtil.translucentStatusBar(this, true);
        initData();
        initView();
        setListener();
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.IPCNetGetVideoEncodeSetting(mServiceStub, strDID);
    }

    private void getDataFromOther()
    {
        strDID = getIntent().getStringExtra("cameraid");
        LuLog.i("info", "did:" + strDID);
        mCameraParamsBean = BridgeService.getCameraBean(strDID);
        // A camera unknown to BridgeService makes the screen finish.
        if (mCameraParamsBean == null)
        {
            finish();
            return;
        }
    }

    private void initView()
    {
        main_stream_btn = (Button) findViewById(R.id.main_stream_btn);
        sub_stream_btn = (Button) findViewById(R.id.sub_stream_btn);
        encoder_cb = (ComboBox) findViewById(R.id.encoder_cb);
        resolution_cb = (ComboBox) findViewById(R.id.resolution_cb);
        framerate_seekbar = (SeekBar) findViewById(R.id.framerate_seekbar);
        framerate_tv = (TextView) findViewById(R.id.framerate_tv);
        // Limits the frame rate chosen here to 0..30.
        framerate_seekbar.setMax(30);
    }

    private void setListener()
    {
        main_stream_btn.setOnClickListener(this);
        sub_stream_btn.setOnClickListener(this);
        encoder_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener()
        {

            @Override
            public void onItemClick(int pos)
            {
                // pos indexes OpionEncode directly because updateUIfromDevice builds the combo
                // list from that array in the same order.
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode[pos];
                if (!isIgnoreSetting)
                {
                    saveBtnAction();
                }
            }
        });
        resolution_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener()
        {

            @Override
            public void onItemClick(int pos)
            {
                // Both Height and Witdh are copied from the chosen option, which is at the same
                // position as its "WxH" label.
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Height = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[pos].Height;
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Witdh = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[pos].Witdh;
                if (!isIgnoreSetting)
                {
                    saveBtnAction();
                }
            }
        });
        framerate_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Sends once when the drag is released rather than on each progress step;
                // setProgress from code does not start a touch, so no guard is needed here.
                saveBtnAction();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Also runs when updateUIfromDevice calls setProgress, which writes the device's
                // own value back into FrameRate.
                framerate_tv.setText("" + progress);
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate = progress;
            }
        });
    }

    void saveBtnAction()
    {
        // Sends the whole struct, both streams included, not only the edited entry.
        Cmds.IPCNetSetVideoEncodeSetting(mServiceStub, strDID, mIPCNetVideoEncodeCfg_st.toJSONString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }

    @Override
    public void onClick(View v)
    {
        // Switching stream restyles the two buttons and redraws from the struct already held; no
        // new request is made.
        switch (v.getId())
        {
            case R.id.main_stream_btn:
                sub_stream_btn.setBackgroundResource(R.drawable.btn_rect_border);
                sub_stream_btn.setTextColor(getResources().getColor(R.color.color_top_bg));

                main_stream_btn.setBackgroundResource(R.drawable.btn_rect);
                main_stream_btn.setTextColor(getResources().getColor(R.color.white));
                CurStreamIndex = 0;
                updateUIfromDevice();
                break;

            case R.id.sub_stream_btn:
                sub_stream_btn.setBackgroundResource(R.drawable.btn_rect);
                sub_stream_btn.setTextColor(getResources().getColor(R.color.white));
                main_stream_btn.setBackgroundResource(R.drawable.btn_rect_border);
                main_stream_btn.setTextColor(getResources().getColor(R.color.color_top_bg));
                CurStreamIndex = 1;
                updateUIfromDevice();
                break;
        }
    }

    @Override
    public void willReturnBack()
    {
        // Nulling the field makes a second back call skip the removal.
        if (mBridgeService != null)
        {
            mBridgeService.removeServiceStub(mServiceStub);
            mBridgeService = null;
        }
        super.willReturnBack();
    }

    private void initData()
    {
    }

    boolean isIgnoreSetting = false;

    private void updateUIfromDevice()
    {
        // Set for the whole refill so that combo callbacks raised by setData or setCurPos do not
        // send settings.
        isIgnoreSetting = true;
        int pos = 0;
        mEncoderList = new String[mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode.length];
        for (int i = 0; i < mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode.length; i++)
        {
            mEncoderList[i] = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode[i];
            LuLog.e(TAG, i + ":" + mEncoderList[i] + " cur:" + mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode);
            // The last matching option wins, and 0 is used when the current encoder is not listed.
            // Example: options {"H264","H265"} with Encode "H265" gives pos 1.
            if (mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode.contentEquals(mEncoderList[i]))
            {
                pos = i;
            }
        }
        LuLog.d(TAG, "cur_sel:" + pos);
        encoder_cb.setData(mEncoderList);
        encoder_cb.setCurPos(pos);

        mRateCtrl = new String[2];
        mRateCtrl[0] = "VBR";
        mRateCtrl[1] = "CBR";

        mResolutionList = new String[mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOptNum];
        int curIndex = 0;
        for (int i = 0; i < mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt.length; i++)
        {
            JSONStructProtocal.IPCNetVideoResolutionOpt_st resolutionOpt = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[i];
            // Labels read width then height, e.g. Witdh 1920 and Height 1080 give "1920x1080".
            mResolutionList[i] = resolutionOpt.Witdh + "x" + resolutionOpt.Height;
            // Both dimensions must match; otherwise the combo falls back to index 0.
            if (mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Height == resolutionOpt.Height && mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Witdh == resolutionOpt.Witdh)
            {
                curIndex = i;
            }
        }
        resolution_cb.setData(mResolutionList);
        resolution_cb.setCurPos(curIndex);
        framerate_tv.setText("" + mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate);
        framerate_seekbar.setProgress(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate);
        isIgnoreSetting = false;
    }

    /**
     * Runs the same relay pattern as the stub above: each reply is parsed here, on the thread that
     * constructed the activity.
     */
    private Handler P2PMsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            int msgId = msg.what;
            String jsonFunString = bundle.getString("json");
            JSONObject jsnData = null;

            try
            {
                jsnData = new JSONObject(jsonFunString);
            } catch (JSONException e)
            {
                jsnData = null;
                e.printStackTrace();
            }
            if (jsnData == null)
            {
                return;
            }
            switch (msgId)
            {
                // video encode settings response
                case 1057: {
                    LuLog.d(TAG, "Parse json");
                    // The form is redrawn only when parseJSON reports success.
                    if (mIPCNetVideoEncodeCfg_st.parseJSON(jsnData))
                    {
                        LuLog.d(TAG, "IPC_VIDEO_ENC_GET_RESP");
                        updateUIfromDevice();
                    }
                }
            }
        }
    };
}
