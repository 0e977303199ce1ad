/*
 * Lets the user tune a camera's picture settings (saturation, brightness, contrast and sharpness)
 * with four seek bars, plus reset and flip actions. The caller must first set mServiceStub and
 * camModel and pass the current colour config to setImageParam, since the listeners read all
 * three. Dragging a bar only updates its value label; releasing it writes the value into the
 * shared config and sends the whole config as JSON through Cmds.IPCNetSetCamPictCfg to the camera
 * identified by camModel.did. Reset and the two flip rows send their own commands directly.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.LocalAlbum.LuBasicView;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.ServiceStub;

public class LuImageSettingView extends LuBasicView {
    private Context m_context = null;
    public ServiceStub mServiceStub;
    public CameraParamsBean camModel;
    private SeekBar mSaturationSeekbar = null;
    private SeekBar mBrightSeekbar = null;
    private SeekBar mContrastSeekbar = null;
    private SeekBar mSharpSeekbar = null;
    /**
     * Held by reference from setImageParam, so the writes in onStopTrackingTouch and the reset
     * button change the caller's object too, and each command carries the latest value of every
     * field.
     */
    public JSONStructProtocal.IPCNetCamColorCfg_st mIPCNetCamColorCfg_st;
    public LuImageSettingView(Context context) {
        super(context);
        Init(context);
    }

    public LuImageSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuImageSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }
    private SeekBar.OnSeekBarChangeListener mOnSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            LuLog.i(TAG,"onProgressChanged...." + seekBar.getProgress());
            if(seekBar == mSaturationSeekbar){
                ((TextView)findViewById(R.id.saturation_value_textview)).setText("" + seekBar.getProgress());
            }else if(seekBar == mBrightSeekbar){
                ((TextView)findViewById(R.id.bright_value_textview)).setText("" + seekBar.getProgress());
            }else if(seekBar == mContrastSeekbar){
                ((TextView)findViewById(R.id.contrast_value_textview)).setText("" + seekBar.getProgress());
            }else if(seekBar == mSharpSeekbar){
                ((TextView)findViewById(R.id.sharp_value_textview)).setText("" + seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int value = seekBar.getProgress();
            LuLog.i(TAG,"onStopTrackingTouch...." + seekBar.getProgress());
            if(seekBar == mSaturationSeekbar){
                mIPCNetCamColorCfg_st.Saturtion = value;
                mIPCNetCamColorCfg_st.SetDefault = false;
                Cmds.IPCNetSetCamPictCfg(mServiceStub,camModel.did,mIPCNetCamColorCfg_st.toJSONString());
            }else if(seekBar == mBrightSeekbar){
                mIPCNetCamColorCfg_st.Brightness = value;
                mIPCNetCamColorCfg_st.SetDefault = false;
                Cmds.IPCNetSetCamPictCfg(mServiceStub,camModel.did,mIPCNetCamColorCfg_st.toJSONString());
            }else if(seekBar == mContrastSeekbar){
                mIPCNetCamColorCfg_st.Contrast = value;
                mIPCNetCamColorCfg_st.SetDefault = false;
                Cmds.IPCNetSetCamPictCfg(mServiceStub,camModel.did,mIPCNetCamColorCfg_st.toJSONString());
            }else if(seekBar == mSharpSeekbar){
                mIPCNetCamColorCfg_st.Acutance = value;
                mIPCNetCamColorCfg_st.SetDefault = false;
                Cmds.IPCNetSetCamPictCfg(mServiceStub,camModel.did,mIPCNetCamColorCfg_st.toJSONString());
            }

        }
    };
    private void Init(Context context) {
        LuLog.d(TAG,"will oncreate LuImageSettingView enter");
        m_context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_lu_image_setting, this, true);
        mSaturationSeekbar = view.findViewById(R.id.saturation_seekbar);
        mSaturationSeekbar.setOnSeekBarChangeListener(mOnSeekbarChangeListener);
        mBrightSeekbar = view.findViewById(R.id.bright_seekbar);
        mBrightSeekbar.setOnSeekBarChangeListener(mOnSeekbarChangeListener);
        mContrastSeekbar = view.findViewById(R.id.contrast_seekbar);
        mContrastSeekbar.setOnSeekBarChangeListener(mOnSeekbarChangeListener);
        mSharpSeekbar = view.findViewById(R.id.sharp_seekbar);
        mSharpSeekbar.setOnSeekBarChangeListener(mOnSeekbarChangeListener);
        view.findViewById(R.id.resetdefault_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets SetDefault and ViCh on the shared config and sends it; the seek bars are
                // not moved, and the toast appears right after sending without waiting for any
                // reply.
                mIPCNetCamColorCfg_st.SetDefault = true;
                mIPCNetCamColorCfg_st.ViCh = 0;
                Cmds.IPCNetSetCamPictCfg(mServiceStub,camModel.did,mIPCNetCamColorCfg_st.toJSONString());
                Toast.makeText(m_context, getResources().getString(R.string.global_operation_succeed),Toast.LENGTH_LONG).show();
            }
        });
        /**
         * 水平翻转
         * */
        view.findViewById(R.id.h_flip_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Horizontal and vertical flip differ only in which of the last two flags is true;
                // each tap sends the command again.
                Cmds.IPCNetSetFlipMirror(mServiceStub,camModel.did,0,true,false);
            }
        });
        /**
         * 垂直翻转
         * */
        view.findViewById(R.id.v_flip_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Cmds.IPCNetSetFlipMirror(mServiceStub,camModel.did,0,false,true);
            }
        });
        LuLog.d(TAG,"will oncreate LuImageSettingView exit");
    }
    /**
     * Stores the config and moves the bars to its values; the resulting onProgressChanged calls
     * refresh the labels without sending commands. Must run before the user touches a bar or the
     * reset button, since both read this config.
     */
    public void setImageParam(JSONStructProtocal.IPCNetCamColorCfg_st params){
        mIPCNetCamColorCfg_st = params;
        mSaturationSeekbar.setProgress(params.Saturtion);
        mBrightSeekbar.setProgress(params.Brightness);
        mContrastSeekbar.setProgress(params.Contrast);
        mSharpSeekbar.setProgress(params.Acutance);
    }
}
