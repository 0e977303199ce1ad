/*
 * Builds a press-and-hold pan/tilt/zoom control in one of three layouts: portrait, landscape
 * directions or landscape zoom. The layout comes from a constructor argument or a styled
 * attribute. Pressing a direction button sends a start motor command through Cmds.setDevPtz, using
 * the button's tag as the direction; releasing or cancelling sends the matching stop code. The
 * zoom buttons only report press and release to a registered callback for digital zoom, and the
 * two cruise buttons send fixed control messages through Cmds.IPCNetSetPtzCtrl. Before the buttons
 * are used, the caller must assign mServiceStub, camModel and ptzCmd, plus mIPCPtzCtrlMsg_st for
 * cruise, because the command methods dereference them without checks.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.LocalAlbum.LuBasicView;
import com.soldavio.lianya.R;
import com.noober.background.drawable.DrawableCreator;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.MyUtil;
import object.p2pipcam.utils.ServiceStub;

public class LuPTZControlView extends LuBasicView {
    public ServiceStub mServiceStub;
    /**
     * Reused motor command object. Each press overwrites MotoCmd and sets PtzEnable to 1. The
     * release sends the same object with only MotoCmd changed, so PtzEnable is still 1 in the stop
     * command.
     */
    public JSONStructProtocal.IPCPtzCmd_st ptzCmd;
    public CameraParamsBean camModel;

    /**
     * Direction tags stored on the buttons. They are even so that each stop code in willStartPTZ
     * is the tag plus one: 0→1, 2→3, 4→5, 6→7.
     */
    public static final int LuBtnDirectTag_up = 0;
    public static final int LuBtnDirectTag_down = 2;
    public static final int LuBtnDirectTag_left = 4;
    public static final int LuBtnDirectTag_right = 6;

    /**
     * Layout selectors. Any other value inflates the portrait layout but wires no buttons, because
     * each wiring block in Init tests for specific type values.
     */
    public static final int LuPTZControlType_portrait = 0;
    public static final int LuPTZControlType_land_direct = 1;
    public static final int LuPTZControlType_land_zoom = 2;


    private Context m_context = null;

    /**
     * Optional receiver for zoom-button press and release; while it is null the zoom buttons do
     * nothing.
     */
    LuPTZControlViewCallback mInterface = null;


    /**
     * Highlight overlays shown while the matching direction button is held. They stay null in the
     * land_zoom layout, which has no direction buttons.
     */
    private ImageView mUpMaskImgView = null;
    private ImageView mDownMaskImgView = null;
    private ImageView mLeftMaskImgView = null;
    private ImageView mRightMaskImgView = null;

    private ImageButton mUpBtn = null;
    private ImageButton mDownBtn = null;
    private ImageButton mLeftBtn = null;
    private ImageButton mRightBtn = null;

    private ImageButton mHCruiseBtn = null;
    private ImageButton mVCruiseBtn = null;


    private ImageButton mZoominBtn= null;
    private  ImageButton mZoomoutBtn = null;

    /**
     * Defaults to portrait (0). It is set by the int constructor or overwritten from the styled
     * attribute in Init.
     */
    private int mPTZType = 0;

/**
 * Reports digital zoom with true on finger down and false on finger up or cancel, so the receiver
 * can zoom continuously while the button is held.
 */
public     interface LuPTZControlViewCallback{
    void willStartDigitZoomin(boolean isStart);
    void willStartDigitZoomout(boolean isStart);
}

    public LuPTZControlView(Context context) {
        super(context);
        Init(context,null);
    }

    public LuPTZControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context,attrs);
    }
    /**
     * mPTZType is assigned before Init because Init picks the layout from it; attrs is null here,
     * so Init does not overwrite it.
     */
    public LuPTZControlView(Context context, int ptzType) {
        super(context);
        mPTZType = ptzType;
        Init(context,null);
    }
    public LuPTZControlView(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        Init(context,attrs);
    }

    private void Init(Context context, AttributeSet attrs) {
        LuLog.d(TAG, "will oncreate LuPTZControlView enter");

        m_context = context;

        // Reads index 0 of the LuPTZControlView styleable with default 0, so an XML view without
        // the attribute gets the portrait layout. Recycling returns the typed array after the
        // single read.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.LuPTZControlView);
            mPTZType = typedArray.getInt(0,0);
            typedArray.recycle();
        }

        int viewRisId = R.layout.view_lu_ptz_control;
        if(mPTZType == LuPTZControlType_land_direct){
            viewRisId = R.layout.view_lu_land_ptz_control;
        }else if(mPTZType == LuPTZControlType_land_zoom){
            viewRisId = R.layout.view_lu_land_ptz_zoom;
        }
        // Because the layout is attached to this view, the returned view is this control itself,
        // and later lookups and the background apply to it.
        View containerView = LayoutInflater.from(context).inflate(viewRisId, this,  true);

        // Direction buttons exist only in the portrait and land_direct layouts. All four share one
        // touch listener, which reads the tag to know which direction to send.
        if(mPTZType == LuPTZControlType_land_direct || mPTZType == LuPTZControlType_portrait){
            mUpMaskImgView = (ImageView)containerView.findViewById(R.id.top_mask_img_view);
            mDownMaskImgView = (ImageView)containerView.findViewById(R.id.down_mask_img_view);
            mLeftMaskImgView = (ImageView)containerView.findViewById(R.id.left_mask_img_view);
            mRightMaskImgView = (ImageView)containerView.findViewById(R.id.right_mask_img_view);

            // the up and down buttons carry each other's direction tag
            mUpBtn = (ImageButton) containerView.findViewById(R.id.ptz_up_btn);
            // Worked example: holding the up button sends MotoCmd 2 on press and 3 on release.
            mUpBtn.setTag(LuBtnDirectTag_down);
            mDownBtn = (ImageButton) containerView.findViewById(R.id.ptz_down_btn);
            mDownBtn.setTag(LuBtnDirectTag_up);
            mLeftBtn = (ImageButton) containerView.findViewById(R.id.ptz_left_btn);
            mLeftBtn.setTag(LuBtnDirectTag_left);
            mRightBtn = (ImageButton) containerView.findViewById(R.id.ptz_right_btn);
            mRightBtn.setTag(LuBtnDirectTag_right);
            mUpBtn.setOnTouchListener(mOnTouchListen);
            mDownBtn.setOnTouchListener(mOnTouchListen);
            mLeftBtn.setOnTouchListener(mOnTouchListen);
            mRightBtn.setOnTouchListener(mOnTouchListen);
        }

        // Cruise buttons appear only in the portrait layout.
        if(mPTZType == LuPTZControlType_portrait){
            mHCruiseBtn = (ImageButton) containerView.findViewById(R.id.h_cruise_btn);
            mVCruiseBtn = (ImageButton) containerView.findViewById(R.id.v_cruise_btn);

            mHCruiseBtn.setOnClickListener(mOnClickedListen);
            mVCruiseBtn.setOnClickListener(mOnClickedListen);
        }
        // Zoom buttons use the touch listener rather than a click listener, so press and release
        // can each be reported.
        if(mPTZType == LuPTZControlType_land_zoom || mPTZType == LuPTZControlType_portrait){
            mZoominBtn = containerView.findViewById(R.id.zoom_in_btn);
            mZoomoutBtn = containerView.findViewById(R.id.zoom_out_btn);
            mZoominBtn.setOnTouchListener(mOnTouchListen);
            mZoomoutBtn.setOnTouchListener(mOnTouchListen);
        }
        // The land_zoom layout gets a solid background with 8dp rounded corners, built at runtime.
        if(mPTZType == LuPTZControlType_land_zoom){
            Drawable drawable = new DrawableCreator.Builder()
                    .setCornersRadius(MyUtil.dip2px(m_context,8))
                    .setSolidColor(ContextCompat.getColor(m_context,R.color.general_land_tool_bg))
                    .build();
            containerView.setBackground(drawable);
        }


        LuLog.d(TAG, "will oncreate liveview devsetting exit");
        // setOnClickListener makes a view clickable even with a null listener, so taps on empty
        // parts of the control are consumed here and do not reach views underneath.
        containerView.setOnClickListener(null);
    }

    /**
     * Sends one motor command for a direction tag. On start, MotoCmd is the tag itself and
     * PtzEnable is 1. On stop, MotoCmd is the tag plus one; for a value outside the four tags,
     * MotoCmd keeps its previous value and that value is sent again.
     */
    void willStartPTZ(boolean isStart,int direct){
        if(isStart){
            ptzCmd.MotoCmd = direct;
            ptzCmd.PtzBaseMsg.PtzEnable = 1;
            Cmds.setDevPtz(mServiceStub,camModel.did,ptzCmd);
        }else {
            if(direct == LuBtnDirectTag_up)
                ptzCmd.MotoCmd = 1;
            else if(direct == LuBtnDirectTag_down)
                ptzCmd.MotoCmd = 3;
            else if(direct == LuBtnDirectTag_left)
                ptzCmd.MotoCmd = 5;
            else if(direct == LuBtnDirectTag_right)
                ptzCmd.MotoCmd = 7;
            Cmds.setDevPtz(mServiceStub,camModel.did,ptzCmd);
        }
    }

    /**
     * Sends control code 15 when isStart is true and 16 otherwise, with Speed 7 and RunTimes 3 in
     * both cases, serialized to JSON. The toast appears right after the send; it does not wait for
     * any device reply.
     */
    void willStartPTZCruise(boolean isStart){
        if(isStart){
            mIPCPtzCtrlMsg_st.CtrlCmd = 15;
            mIPCPtzCtrlMsg_st.Speed = 7;
            mIPCPtzCtrlMsg_st.RunTimes = 3;
            Cmds.IPCNetSetPtzCtrl(mServiceStub,camModel.did,mIPCPtzCtrlMsg_st.toJSONString());

        }else {
            mIPCPtzCtrlMsg_st.CtrlCmd = 16;
            mIPCPtzCtrlMsg_st.Speed = 7;
            mIPCPtzCtrlMsg_st.RunTimes = 3;
            Cmds.IPCNetSetPtzCtrl(mServiceStub,camModel.did,mIPCPtzCtrlMsg_st.toJSONString());

        }
        Toast.makeText(m_context,R.string.global_operation_succeed, Toast.LENGTH_SHORT).show();
    }

    public JSONStructProtocal.IPCPtzCtrlMsg_st mIPCPtzCtrlMsg_st;
    /**
     * The horizontal cruise button calls willStartPTZCruise(false), sending code 16. The vertical
     * one calls it with true, sending code 15.
     */
    private View.OnClickListener mOnClickedListen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.h_cruise_btn:
                    willStartPTZCruise(false);
                    break;
                case R.id.v_cruise_btn:
                     willStartPTZCruise(true);
                    break;
            }
        }
    };


    /**
     * Handles press and release for the direction and zoom buttons; ACTION_MOVE and other actions
     * are ignored. Returning true consumes every event, so the later ACTION_UP or ACTION_CANCEL
     * reaches the same button and each start is paired with a stop.
     */
    private View.OnTouchListener mOnTouchListen = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            LuLog.d(TAG,"touch action "+motionEvent.getAction());
            // Placeholder value. Direction buttons overwrite it from their tag before any PTZ
            // call, and zoom buttons, which carry no tag, never use it.
            int direct = LuBtnDirectTag_up;
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    if(view.getId() == R.id.zoom_in_btn){
                        if(mInterface != null)
                            mInterface.willStartDigitZoomin(true);
                    }else if(view.getId() == R.id.zoom_out_btn){
                        if(mInterface != null)
                            mInterface.willStartDigitZoomout(true);
                    }else {
                        // Unboxes the Integer tag set in Init; only the four direction buttons
                        // reach this branch.
                        direct = (int)view.getTag();
                        switch (view.getId()){
                            case R.id.ptz_up_btn:
                                mUpMaskImgView.setVisibility(VISIBLE);
                                break;
                            case R.id.ptz_down_btn:
                                mDownMaskImgView.setVisibility(VISIBLE);
                                break;
                            case R.id.ptz_left_btn:
                                mLeftMaskImgView.setVisibility(VISIBLE);
                                break;
                            case R.id.ptz_right_btn:
                                mRightMaskImgView.setVisibility(VISIBLE);
                                break;
                        }
                        willStartPTZ(true,direct);
                    }
                    break;
                // Cancel is handled like release, so the stop command and mask hiding still happen
                // when the gesture is taken away, for example by a scrolling parent.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(view.getId() == R.id.zoom_in_btn){
                        if(mInterface != null)
                            mInterface.willStartDigitZoomin(false);
                    }else if(view.getId() == R.id.zoom_out_btn){
                        if(mInterface != null)
                            mInterface.willStartDigitZoomout(false);
                    }else {                        direct = (int)view.getTag();
                        switch (view.getId()){
                            case R.id.ptz_up_btn:
                                mUpMaskImgView.setVisibility(GONE);

                                break;
                            case R.id.ptz_down_btn:
                                mDownMaskImgView.setVisibility(GONE);
                                break;
                            case R.id.ptz_left_btn:
                                mLeftMaskImgView.setVisibility(GONE);
                                break;
                            case R.id.ptz_right_btn:
                                mRightMaskImgView.setVisibility(GONE);
                                break;
                        }
                        willStartPTZ(false,direct);
                    }
                    break;
            }
            return true;
        }
    };


    /**
     * Registers the zoom receiver; passing null disables the zoom buttons again.
     */
    public void setCallback(LuPTZControlViewCallback callback){
        mInterface = callback;
    }


}
