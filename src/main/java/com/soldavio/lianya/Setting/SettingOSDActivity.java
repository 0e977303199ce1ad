/*
 * Provides a camera OSD (on-screen overlay) settings screen. It requests the device's OSD
 * configuration and a snapshot, draws each overlay element as a draggable label on a frame over
 * the snapshot, and lists the elements below it. Replies from the bridge arrive through
 * mServiceStub and are forwarded to P2PMsgHandler, which rebuilds the list, labels and type menu
 * from the parsed configuration. Adding, editing, deleting, dragging and saving all change the one
 * mIPCNetOsdCfg_st and send it back whole with IPCNetSetOSD. osd_list, mIPCNetOsdCfg_st.OsdCfg and
 * mOsdElementInfoList are kept index-aligned, so position i means the same element in all three.
 */
package com.soldavio.lianya.Setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.p2pipcam.adapter.OsdListAdapter;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingOSDActivity extends LuBasicActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener,
        View.OnTouchListener, SnapshotCallback
{
    private String TAG = "SettingOSDActivity";
    private String strDID;
    private Button setting_osd_default;
    private ProgressDialog progressDialog, scanDialog;
    private boolean successFlag = false;
    private final int TIMEOUT = 4;
    private final int SHOW_SNAPSHOT = 5;
    private final int GET_SNAPSHOT = 6;
    CheckBox show_osd_cb;
    AbsoluteLayout osd_setting_frame;

    /**
     * Coordinate space that element X/Y values use; each on-screen position is scaled between this
     * and the frame size.
     */
    private int mTargetImgWidth = 704, mTargetImgHeight = 576;
    /**
     * Starting frame size in pixels, replaced by the measured frame size when a configuration
     * reply arrives and before saving. Example: X=352 maps to 352*720/704 = 360 pixels.
     */
    private int frameW = 720, frameH = 500;
    
    private ImageButton add_osd_btn;
    private ListView osd_listview;
    private List<String> osd_list = new ArrayList<String>();
    OsdListAdapter mOsdListAdapter;
    
    /**
     * OsdTypeList feeds the add dialog's type menu and is filled so that the menu position equals
     * the type code; it holds one placeholder until the device sends its options. osdTypeArray
     * shows the single current type in the edit dialog.
     */
    private String[] OsdTypeList = new String[1], osdTypeArray = new String[1];
    private PopupWindow popupWindow ;

    private byte[] mSnapshotJPG;
    private int mSnapshotJPGLen;
    private int mSnapshotType;

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetOsdCfg2_st mIPCNetOsdCfg_st = mJSONStructProtocal.new IPCNetOsdCfg2_st();
    private JSONStructProtocal.IPCNetSnapShoot_st mIPCNetSnapShoot_st = mJSONStructProtocal.new IPCNetSnapShoot_st();
    private BridgeService mBridgeService = BridgeService.mSelf;
    ComboBox setting_osd_channel_cbb;
    /**
     * Receives device replies off the UI flow and repacks them as a Message whose what is the
     * reply id and whose bundle carries the JSON text, so P2PMsgHandler does all parsing and view
     * work.
     */
    private ServiceStub mServiceStub = new ServiceStub()
    {
        @Override
        public void onMessageRecieve(String did, int msgID, String json)
        {
            LuLog.d(TAG,"msg:"+msgID);
            Bundle bundle = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgID;
            bundle.putString("json",json);
            msg.setData(bundle);
            P2PMsgHandler.sendMessage(msg);
        }
    };
    
    /**
     * Handler for timers and snapshot display, so bitmap decoding and view changes happen on this
     * handler's thread instead of in the snapshot callback.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case TIMEOUT:
                    if (scanDialog.isShowing())
                    {
                        scanDialog.cancel();
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    break;
                case GET_SNAPSHOT:
                    getSnapshot();
                    break;
                case SHOW_SNAPSHOT:
                    if(mSnapshotJPG != null)
                    {
                        LuLog.d(TAG,"show img now!");
                        Bitmap bmp = null;
                        // Types 35 and 36 are handed to the bridge's H26x I-frame decoder; any
                        // other type is decoded as a plain image from the first mSnapshotJPGLen
                        // bytes.
                        if(mSnapshotType==35 || mSnapshotType == 36)
                        {
                            bmp = mBridgeService.decodeH26xIFrame(strDID, mSnapshotType, mSnapshotJPG, mSnapshotJPGLen);
                        }
                        else
                        {
                            bmp = BitmapFactory.decodeByteArray(mSnapshotJPG, 0, mSnapshotJPGLen);
                        }

                        if(bmp != null)
                        {
                            // Stretches the picture to the frame's current size so label positions
                            // on the frame line up with the image.
                            bmp = Bitmap.createScaledBitmap(bmp, osd_setting_frame.getWidth(), osd_setting_frame.getHeight(), true);
                            BitmapDrawable bd = new BitmapDrawable(bmp);
                            osd_setting_frame.setBackgroundDrawable(bd);
                        }
                    }
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the camera id first because every request sent below is addressed with strDID.
        getDataFromOther();
        setContentView(R.layout.setting_osd);
        applayCustomActionBar(getString(R.string.lianya_setting_osd));
        ((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_setting_save);
        LuUtil.translucentStatusBar((SettingOSDActivity)this, true);
        // The spinner stays up until the configuration reply dismisses it or the 5 second runnable
        // does.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.global_loading));
        progressDialog.show();
        mHandler.postDelayed(runnable, 5 * 1000);
        // Placeholder so the add dialog has something to show before the device lists its OSD
        // options.
        OsdTypeList[0] = "uninitiated";


        // Views must be found before listeners are attached and before the adapter is set on the
        // list.
        findView();
        setListener();
        
        mOsdListAdapter = new OsdListAdapter(this , osd_list);
        osd_listview.setAdapter(mOsdListAdapter);
        
        // The stub is registered before the get request is sent so the reply reaches this screen.
        mBridgeService.setServiceStub(mServiceStub);

        JSONStructProtocal.IPCNetGetOsdCfg_st mIPCNetGetOsdCfg_st = mJSONStructProtocal.new IPCNetGetOsdCfg_st();;
        mIPCNetGetOsdCfg_st.Vich = 0;
        Cmds.IPCNetGetOSD(mServiceStub, strDID, mIPCNetGetOsdCfg_st.toJSONString());
        mBridgeService.setSnapshotCallback(this);
        // The snapshot request is delayed by 1.5 seconds, after the configuration request has gone
        // out.
        mHandler.sendEmptyMessageDelayed(GET_SNAPSHOT, 1500);
    }

    /**
     * Maps an OSD type code to its display text; codes 0 to 7 each have a string, and any other
     * code gives an empty string, which is also how unused slots in OsdTypeList are filled.
     */
    String get_readable_osd_type_string(Context cxt, int type)
    {
        if(type == 0)
        {
            return cxt.getString(R.string.lianya_setting_osd_time);
        }
        else if(type == 1)
        {
            return cxt.getString(R.string.lianya_setting_osd_bitrate);
        }
        else if(type == 2)
        {
            return cxt.getString(R.string.lianya_setting_osd_wifi_sig);
        }
        else if(type == 4)
        {
            return cxt.getString(R.string.lianya_setting_osd_battery);
        }
        else if(type == 5)
        {
            return cxt.getString(R.string.lianya_setting_osd_charge);
        }
        else if(type == 6)
        {
            return cxt.getString(R.string.lianya_setting_osd_record);
        }
        else if(type == 3)
        {
            return cxt.getString(R.string.lianya_setting_osd_dev_name);
        }
        else if(type == 7)
        {
            return cxt.getString(R.string.lianya_setting_osd_custom);
        }
    
        return "";
    }
    
    private void getSnapshot() {
        // A snapshot is only requested when the camera reports capture support; otherwise the
        // frame keeps its plain background.
        if (BridgeService.mSelf.getCamera(strDID).supportCapture()) {
            mIPCNetSnapShoot_st.ViCh = 0;
            Cmds.IPCNetSnapshot(mServiceStub, strDID, mIPCNetSnapShoot_st.toJSONString());
        }
    }

    private void getDataFromOther()
    {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
    }

    private void setListener() 
    {
        setting_osd_default.setOnClickListener(this);
        osd_setting_frame.setOnTouchListener(this);
          
        // Swallows the back key while the progress dialog is up, so it can only close by a reply
        // or by the timeout runnable.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }else
                {
                    return false;
                }
            }
        });
        add_osd_btn.setOnClickListener(this);
        // Tapping a list row opens an edit dialog for that element; position indexes osd_list,
        // OsdCfg and mOsdElementInfoList alike.
        osd_listview.setOnItemClickListener(
            new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
                {
                    final Dialog lDialog = new Dialog(SettingOSDActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                    lDialog.requestWindowFeature(lDialog.getWindow().FEATURE_NO_TITLE);
                    lDialog.setContentView(R.layout.r_add_osd_dialog_layout);


                    lDialog.findViewById(R.id.del_osd_btn).setVisibility(View.VISIBLE);
                    lDialog.findViewById(R.id.del_osd_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the same index from all three lists and the label from the
                            // frame, keeping them aligned, then sends the shortened configuration
                            // to the device.
                            osd_list.remove(position);
                            mIPCNetOsdCfg_st.OsdCfg.remove(position);
                            mOsdListAdapter.notifyDataSetChanged();
                            RecalculateOSDListHeight();

                            OsdElementInfo oe = mOsdElementInfoList.get(position);
                            osd_setting_frame.removeView(oe.tv);
                            mOsdElementInfoList.remove(position);
                            Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
                            lDialog.dismiss();
                        }
                    });

                    final JSONStructProtocal.IPCNetOsdElementCfg_st osdelem = mIPCNetOsdCfg_st.OsdCfg.get(position);
                    // Types 3 and 7 carry text, so only they show the text field, prefilled with
                    // the element's current string.
                    if(osdelem.Type == 3 || osdelem.Type == 7)
                    {
                        lDialog.findViewById(R.id.osd_content_lay).setVisibility(View.VISIBLE);
                        ((EditText)lDialog.findViewById(R.id.osd_content_et)).setText(osdelem.Str);
                    }

                    final CheckBox show_osd_cb = (CheckBox) lDialog.findViewById(R.id.show_osd_cb);
                    show_osd_cb.setChecked(osdelem.Enable);

                    // The type menu gets only the element's own type, so the type cannot be
                    // changed here; to change it, delete the element and add a new one.
                    osdTypeArray[0] = get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type);
                    ComboBox setting_osd_type_cbb = (ComboBox) lDialog.findViewById(R.id.setting_osd_type_cbb);
                    setting_osd_type_cbb.setData(osdTypeArray);

                    ((EditText)lDialog.findViewById(R.id.x_et)).setText(""+osdelem.X);
                    ((EditText)lDialog.findViewById(R.id.y_et)).setText(""+osdelem.Y);

                    ((Button)lDialog.findViewById(R.id.ok_btn)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String xstr = ((EditText)lDialog.findViewById(R.id.x_et)).getText().toString();
                                // An empty field keeps the old coordinate; a non-empty value is
                                // parsed as an int.
                                if(xstr.length() > 0) {
                                    osdelem.X = Integer.parseInt(xstr);
                                }
                                String ystr = ((EditText)lDialog.findViewById(R.id.y_et)).getText().toString();
                                if(ystr.length() > 0) {
                                    osdelem.Y = Integer.parseInt(ystr);
                                }
                                OsdElementInfo oe = mOsdElementInfoList.get(position);
                                AbsoluteLayout.LayoutParams new_paras = (AbsoluteLayout.LayoutParams) oe.tv.getLayoutParams();
                                // Converts device coordinates to frame pixels. Example: Y=288 with
                                // frameH 500 and mTargetImgHeight 576 gives 288*500/576 = 250.
                                new_paras.x = osdelem.X*frameW/mTargetImgWidth;
                                new_paras.y = osdelem.Y*frameH/mTargetImgHeight;
                                oe.tv.setLayoutParams(new_paras);

                                osdelem.Enable = show_osd_cb.isChecked();
                                if(osdelem.Type == 3 || osdelem.Type == 7)
                                {
                                    final EditText edit = (EditText)lDialog.findViewById(R.id.osd_content_et);
                                    osdelem.Str = edit.getText().toString();
                                    // Only type 7 shows its own text on the frame label; type 3
                                    // keeps its type name there, while both get the text appended
                                    // to the list row.
                                    if(osdelem.Type == 7)
                                    {
                                        oe.tv.setText(osdelem.Str);
                                    }
                                    osd_list.set(position, get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type) + "(" + osdelem.Str + ")");
                                    mOsdListAdapter.notifyDataSetChanged();
                                }
                                
                                Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
                                lDialog.dismiss();
                            }
                        }

                    );
                    ((Button)lDialog.findViewById(R.id.cancel_btn)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lDialog.dismiss();
                            }
                        }

                        );
                    lDialog.show();
                    
                }
            }
        );
    }
    
    /**
     * The channel menu is fixed to the single entry "0", which updateOsdSettingFromUI later parses
     * as the channel number.
     */
    private void findView() {
        setting_osd_default = (Button)this.findViewById(R.id.setting_osd_default);
        osd_setting_frame = (AbsoluteLayout)this.findViewById(R.id.osd_setting_frame);
        setting_osd_channel_cbb = (ComboBox)this.findViewById(R.id.setting_osd_channel_cbb);
        mOSDSensorChannel[0] = "0";
        setting_osd_channel_cbb.setData(mOSDSensorChannel);
        show_osd_cb = (CheckBox)this.findViewById(R.id.show_osd_cb);
        add_osd_btn = (ImageButton)this.findViewById(R.id.add_osd_btn);
        osd_listview = (ListView)this.findViewById(R.id.osd_listview);
    }
    
    /**
     * Label being dragged, set by onTouch and cleared on ACTION_UP; while it is non-null,
     * onTouchEvent moves it and writes back its coordinates. mCurMovePosX and mCurMovePosY are
     * only written when non-null.
     */
    TextView mCurMoveName;
    EditText mCurMovePosX, mCurMovePosY;
     @Override
     public boolean onTouchEvent(MotionEvent event) 
     {
         // Any touch closes an open popup window before the gesture is handled.
         if (popupWindow!=null && popupWindow.isShowing())
         {
             popupWindow.dismiss();
         } 
         switch (event.getAction()) {
             case MotionEvent.ACTION_DOWN:
                 LuLog.d(TAG,"ACTION_DOWN");
                 // Deltas are reset on ACTION_DOWN so the first move starts from the finger's
                 // position and the label does not jump.
                 mDeltaX = 0;
                 mDeltaY = 0;
                 mLastX = event.getX();
                 mLastY = event.getY();
                 break;
             case MotionEvent.ACTION_MOVE:
                 LuLog.d(TAG,"ACTION_MOVE");
                 mDeltaX = event.getX() - mLastX;
                 mDeltaY = event.getY() - mLastY;
                 mLastX = event.getX();
                 mLastY = event.getY();
                 break;
             case MotionEvent.ACTION_UP:
                 // Releasing the finger ends the drag; the check below then sees null and moves
                 // nothing.
                 mCurMoveName = null;
                 break;
         }

         if(mCurMoveName != null)
         {
             LuLog.d(TAG,"set mCurMoveName");
             
             int vCurMoveNameTextHeight = mCurMoveName.getBottom() - mCurMoveName.getTop();
             int vCurMoveNameTextWidth =  mCurMoveName.getRight() - mCurMoveName.getLeft();
             int newTop = mCurMoveName.getTop() + (int)mDeltaY;
             int newBottom = mCurMoveName.getBottom() + (int)mDeltaY;
             int newLeft = mCurMoveName.getLeft() + (int)mDeltaX;
             int newRight = mCurMoveName.getRight() + (int)mDeltaX;
             // Each edge is clamped so the label stays inside the frame with its size unchanged.
             // Example: frame width 720, label width 100, newLeft 650 gives newRight 750, so
             // newRight becomes 720 and newLeft 620.
             if(newTop < 0)
             {
                 newTop = 0;
                 newBottom = vCurMoveNameTextHeight;
             }
             
             if(newBottom > osd_setting_frame.getBottom() - osd_setting_frame.getTop())
             {
                 newBottom = osd_setting_frame.getBottom() - osd_setting_frame.getTop();
                 newTop = newBottom - vCurMoveNameTextHeight;
             }
             
             if(newLeft < 0)
             {
                 newLeft = 0;
                 newRight = vCurMoveNameTextWidth;
             }
             if(newRight > osd_setting_frame.getRight() - osd_setting_frame.getLeft())
             {
                 newRight = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
                 newLeft = newRight - vCurMoveNameTextWidth;
             }
             
             AbsoluteLayout.LayoutParams para2= (AbsoluteLayout.LayoutParams)mCurMoveName.getLayoutParams();
             para2.x = newLeft;
             para2.y = newTop;
             para2.height = newBottom - newTop;
             para2.width = newRight - newLeft;
             mCurMoveName.setLayoutParams(para2);
             
             // Converts the new frame position back to device coordinates. Example: newLeft 360 in
             // a 720 pixel wide frame gives 360*704/720 = 352.
             int new_xx = newLeft*mTargetImgWidth/(osd_setting_frame.getRight() - osd_setting_frame.getLeft());
             int new_yy = newTop*mTargetImgHeight/(osd_setting_frame.getBottom() - osd_setting_frame.getTop());
             if(mCurMovePosX != null)
             {
                 mCurMovePosX.setText(""+new_xx);
             }
             if(mCurMovePosY != null)
             {
                 mCurMovePosY.setText(""+new_yy);
             }
             // The moved element's X and Y change here in memory only; they reach the device with
             // the next set request.
             if(mIPCNetOsdElementCfg != null)
             {
                 mIPCNetOsdElementCfg.X = new_xx;
                 mIPCNetOsdElementCfg.Y = new_yy;
             }
         }
         return super.onTouchEvent(event);
     }
     
     /**
      * Sizes the list to the full height of its rows so all items show without the list scrolling
      * itself. Example: three rows of 40 pixels with a 2 pixel divider give 120 + 2*2 = 124.
      */
     private void RecalculateOSDListHeight()
     {
         int totalHeight = 0;
         for (int i = 0, len = mOsdListAdapter.getCount(); i < len; i++)
         {
             View listItem = mOsdListAdapter.getView(i, null, osd_listview);
             listItem.measure(0, 0);
             totalHeight += listItem.getMeasuredHeight();
         }
         
         
         ViewGroup.LayoutParams para = osd_listview.getLayoutParams();
         para.height = totalHeight + (osd_listview.getDividerHeight() * (mOsdListAdapter.getCount()-1));
         osd_listview.setLayoutParams(para);
     }
     
     /**
      * Creates one frame label for an element at its scaled position and records label and element
      * together in mOsdElementInfoList, which onTouch searches to find the element behind a
      * touched label.
      */
     private void AddOsdElementOnUI(JSONStructProtocal.IPCNetOsdElementCfg_st osdelem)
     {
         String str = get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type);
         // Custom elements show their own text; all other types show their type name.
         if(osdelem.Type == 7)
         {
             str = osdelem.Str;
         }
         TextView tempTV = new TextView(SettingOSDActivity.this);
         final int new_x = osdelem.X*frameW/mTargetImgWidth;
         final int new_y = osdelem.Y*frameH/mTargetImgHeight;
         AbsoluteLayout.LayoutParams layoutParam = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                                                                                  AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                                                                                  new_x,
                                                                                  new_y);
         tempTV.setLayoutParams(layoutParam);
         tempTV.setBackgroundResource(R.drawable.btn_blue_normal);
         tempTV.setTextColor(getResources().getColor(R.color.white));
         tempTV.setText(str);
         // Each label gets the next id from baseid, so onTouch can match a touched view to its
         // label by id.
         tempTV.setId(baseid++);
         osd_setting_frame.addView(tempTV);
         OsdElementInfo oe = new OsdElementInfo();
         oe.tv = tempTV;
         oe.osdelem = osdelem;
         mOsdElementInfoList.add(oe);
         
         // The activity is the touch listener, so touching a label selects it for dragging.
         tempTV.setOnTouchListener(this);
     }
     
     /**
      * Copies screen-wide settings into the configuration before saving: the measured frame size,
      * the global show flag and the channel from the channel menu, and it clears SetDefault so a
      * plain save is not read as a reset.
      */
     private void updateOsdSettingFromUI()
     {
         frameW = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
         frameH = osd_setting_frame.getBottom() - osd_setting_frame.getTop();
         
         mIPCNetOsdCfg_st.Enable = show_osd_cb.isChecked();
         mIPCNetOsdCfg_st.SetDefault = false;
         mIPCNetOsdCfg_st.Vich = Integer.parseInt(setting_osd_channel_cbb.getText().toString());
     }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Sends the current configuration with SetDefault set; the 1504 reply clears the flag
            // again.
            case R.id.setting_osd_default:
                progressDialog.setMessage(getString(R.string.lianya_setting_osd));
                progressDialog.show();
                mHandler.postDelayed(runnable, 5 * 1000);
                mIPCNetOsdCfg_st.SetDefault = true;
                Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
                break;
            case R.id.add_osd_btn:
            {
                final Dialog lDialog = new Dialog(SettingOSDActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                lDialog.requestWindowFeature(lDialog.getWindow().FEATURE_NO_TITLE);
                lDialog.setContentView(R.layout.r_add_osd_dialog_layout);

                // Menu positions equal type codes because OsdTypeList is indexed by code, so
                // itemPos 3 or 7 means a text-carrying type and shows the text field.
                final ComboBox setting_osd_type_cbb = (ComboBox) lDialog.findViewById(R.id.setting_osd_type_cbb);
                setting_osd_type_cbb.setData(OsdTypeList);
                setting_osd_type_cbb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
                    @Override
                    public void onItemClick(int itemPos) {
                        if(itemPos == 3 || itemPos == 7)
                        {
                            lDialog.findViewById(R.id.osd_content_lay).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            lDialog.findViewById(R.id.osd_content_lay).setVisibility(View.GONE);
                        }
                    }
                });
                final CheckBox show_osd_cb = (CheckBox) lDialog.findViewById(R.id.show_osd_cb);
                show_osd_cb.setChecked(true);

                ((EditText)lDialog.findViewById(R.id.x_et)).setText("352");
                ((EditText)lDialog.findViewById(R.id.y_et)).setText("288");

                ((Button)lDialog.findViewById(R.id.ok_btn)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int curSelectedPos = setting_osd_type_cbb.getCurPos();
                            int usrStrCount = 0;
                            // Each non-custom type may appear at most once, so a duplicate stops
                            // the add with a tip; custom strings are only counted here and checked
                            // against the limit below.
                            for (JSONStructProtocal.IPCNetOsdElementCfg_st ele : mIPCNetOsdCfg_st.OsdCfg) 
                            {
                                if(curSelectedPos == 7)//custom string
                                {
                                    if(ele.Type == 7)
                                    {
                                        usrStrCount++;
                                    }
                                }
                                else
                                {
                                    if (ele.Type == curSelectedPos) 
                                    {
                                            String existedMsg = get_readable_osd_type_string(SettingOSDActivity.this,curSelectedPos) 
                                                                + getResources().getText(R.string.setting_osd_existed).toString();
                                        LuUtil.showOnlyOKDialog(SettingOSDActivity.this, 
                                                                getString(R.string.global_tip), 
                                                                existedMsg, 
                                                                null);
                                        return;
                                    }
                                }
                            }
                            if(curSelectedPos == 7)//custom string
                            {
                                // Custom strings are capped at UserDefMaxNum. Example: with a
                                // limit of 2 and two type-7 elements present, usrStrCount is 2 and
                                // the add is refused.
                                if(mIPCNetOsdCfg_st.UserDefMaxNum <= usrStrCount)
                                {
                                    String existedMsg = getResources().getText(R.string.setting_osd_usr_str_max_num).toString()
                                                        + mIPCNetOsdCfg_st.UserDefMaxNum;
                                    LuUtil.showOnlyOKDialog(SettingOSDActivity.this, 
                                                            getString(R.string.global_tip), 
                                                            existedMsg, 
                                                            null);
                                    return;
                                }
                            }

                            JSONStructProtocal.IPCNetOsdElementCfg_st osdelem = mJSONStructProtocal.new IPCNetOsdElementCfg_st();
                            osdelem.Type = setting_osd_type_cbb.getCurPos();
                            osdelem.DisplayMode = 0;
                            osdelem.Enable = show_osd_cb.isChecked();
                            // -1 marks an element the device has not yet assigned an id to.
                            osdelem.Id = -1;
                            
                            if(osdelem.Type == 3 || osdelem.Type == 7)
                            {
                                final EditText edit = (EditText)lDialog.findViewById(R.id.osd_content_et);
                                osdelem.Str = edit.getText().toString();
                                // Text-carrying types need a non-empty string; an empty one shows
                                // a tip and keeps the dialog open.
                                if(osdelem.Str.length() <= 0)
                                {
                                    LuUtil.showOnlyOKDialog(SettingOSDActivity.this, 
                                                            getString(R.string.global_tip), 
                                                            getString(R.string.setting_osd_content_too_short), 
                                                            null);
                                    return;
                                }
                            }
                            
                            String xstr = ((EditText)lDialog.findViewById(R.id.x_et)).getText().toString();
                            if(xstr.length() > 0) {
                                osdelem.X = Integer.parseInt(xstr);
                            }else {
                                osdelem.X = 352;
                            }
                            String ystr = ((EditText)lDialog.findViewById(R.id.y_et)).getText().toString();
                            if(ystr.length() > 0) {
                                osdelem.Y = Integer.parseInt(ystr);
                            }else {
                                osdelem.Y = 288;
                            }
                            // The element goes into OsdCfg, the frame and osd_list in the same
                            // order so all three stay index-aligned.
                            mIPCNetOsdCfg_st.OsdCfg.add(osdelem);
                            AddOsdElementOnUI(osdelem);
                            
                            String str = get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type);

                            osd_list.add(str);
                            RecalculateOSDListHeight();
                            mOsdListAdapter.notifyDataSetChanged();
                            lDialog.dismiss();
                            Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
                        }
                    }

                );
                ((Button)lDialog.findViewById(R.id.cancel_btn)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lDialog.dismiss();
                        }
                    }

                    );
                lDialog.show();

            }
            break;
        }

    }

    /**
     * Detaches this screen's callbacks from the shared bridge before leaving, so replies and
     * snapshots stop reaching it.
     */
    @Override
    public void willReturnBack()
    {
        // 返回按钮
        mBridgeService.setSnapshotCallback(null);
        mBridgeService.removeServiceStub(mServiceStub);
        super.willReturnBack();
    }

    /**
     * updateOsdSettingFromUI runs before serializing so the sent JSON carries the current show
     * flag and channel.
     */
    void saveBtnAction()
    {
        progressDialog.setMessage(getString(R.string.global_loading));
        progressDialog.show();
        mHandler.postDelayed(runnable, 5 * 1000);
        updateOsdSettingFromUI();
        Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
    }

    @Override
    public void willEnterEditMode(boolean editBtnBecomeOK)
    {
        saveBtnAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Timeout for the progress dialog: after 5 seconds it closes the dialog if still showing and
     * successFlag is false.
     */
    private Runnable runnable = new Runnable()
    {

        @Override
        public void run()
        {
            if (!successFlag)
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    };


    private String[] mOSDSensorChannel = new String[1];

    /**
     * Finger position from the previous touch event and the movement since it, used by
     * onTouchEvent to shift the dragged label.
     */
    private float mLastX = 0, mLastY = 0, mDeltaX = 0, mDeltaY = 0;
    /**
     * Pairs a frame label with the configuration element it shows, so a drag can update that
     * element.
     */
    class OsdElementInfo 
    {
        public TextView tv;
        public JSONStructProtocal.IPCNetOsdElementCfg_st osdelem;
    }
    private JSONStructProtocal.IPCNetOsdElementCfg_st mIPCNetOsdElementCfg = null;
    private List<OsdElementInfo> mOsdElementInfoList = new ArrayList<OsdElementInfo>();

    private Handler P2PMsgHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            JSONObject jsonObject = null;
            Bundle b = msg.getData();
            int what = msg.what;
            String json = b.getString("json");

            try {
                // A reply that is not valid JSON leaves jsonObject null and is ignored.
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(jsonObject == null)
                return;

            switch(what) {

                // result of a set-OSD request
                case 1504:
                    // SetDefault is cleared here so a reset request is not repeated by later
                    // saves.
                    mIPCNetOsdCfg_st.SetDefault = false;
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                        int ret = jsonObject.getInt("ret");
                        // ret 100 or 0 counts as success. A successful reply to any set request,
                        // whether from add, edit, delete, reset or save, shows a toast, detaches
                        // the stub and closes the screen; other values show a failure toast and
                        // keep it open.
                        if (ret != 100 && ret != 0)
                        {
                            showToast(R.string.global_save_failed);
                        } else {
                            showToast(R.string.global_save_succeed);
                            mBridgeService.removeServiceStub(mServiceStub);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // current OSD configuration
                case 1506:
                {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // The screen is only rebuilt when the reply parses into mIPCNetOsdCfg_st;
                    // otherwise the current views stay as they are.
                    if (mIPCNetOsdCfg_st.parseJSON(jsonObject))
                    {
                        LuLog.d(TAG,"IPCNetOsdCfg_st parse ok! ");

                        frameW = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
                        frameH = osd_setting_frame.getBottom() - osd_setting_frame.getTop();

                        // The type menu array must be long enough to index by the largest option
                        // code. Example: options with codes 0, 2 and 7 give maxCode 7 and an array
                        // of 8, where slots 1 and 3 to 6 stay empty.
                        int maxCode = mIPCNetOsdCfg_st.OsdOption.size() - 1;
                        for(String opt:mIPCNetOsdCfg_st.OsdOption)
                        {
                            maxCode = Math.max(maxCode, JSONStructProtocal.get_osd_string_type(opt));
                        }
                        OsdTypeList = new String[maxCode + 1];
                        Arrays.fill(OsdTypeList, "");
                        for(String opt:mIPCNetOsdCfg_st.OsdOption)
                        {
                            int opt_code = JSONStructProtocal.get_osd_string_type(opt);
                            OsdTypeList[opt_code] = get_readable_osd_type_string(SettingOSDActivity.this, opt_code);
                        }
                        show_osd_cb.setChecked(mIPCNetOsdCfg_st.Enable);
                        
                        // The frame size is measured again before labels are placed, since
                        // AddOsdElementOnUI scales by frameW and frameH.
                        frameW = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
                        frameH = osd_setting_frame.getBottom() - osd_setting_frame.getTop();
                        
                        // Both lists are cleared and refilled from OsdCfg in order, so each list
                        // position matches the same OsdCfg index.
                        osd_list.clear();
                        mOsdElementInfoList.clear();
                        for(JSONStructProtocal.IPCNetOsdElementCfg_st osdelem:mIPCNetOsdCfg_st.OsdCfg)
                        {
                            String str = get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type);
                            LuLog.e(TAG, "type:"+str);
                            if(osdelem.Type == 7 || osdelem.Type == 3)
                            {
                                str += "("+osdelem.Str+")";
                            }
                            osd_list.add(str);

                            AddOsdElementOnUI(osdelem);
                        }

                        mOsdListAdapter.notifyDataSetChanged();
                        RecalculateOSDListHeight();
                    }

                    break;
                }
            }
        }
    };

    private int baseid=0;

    public void showToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    public void showToast(int resId)
    {
        Toast.makeText(this, getResources().getString(resId),Toast.LENGTH_LONG).show();
    }

    /**
     * Records which element label was touched, as a TextView and its element, for onTouchEvent to
     * drag. It returns false so the listener does not consume the touch, and ACTION_UP clears the
     * selection.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.osd_setting_frame)
        {
            LuLog.d(TAG, "X:" + event.getX() + " Y:" + event.getY());
        }
        LuLog.d(TAG,"id:"+v.getId());
        for(OsdElementInfo oei:mOsdElementInfoList)
        {
            if(oei.tv.getId() == v.getId())
            {
                mCurMoveName = oei.tv;
                mIPCNetOsdElementCfg = oei.osdelem;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mCurMoveName = null;
        }
        return false;
    }

    /**
     * Called by the bridge with snapshot bytes. It stores them and posts SHOW_SNAPSHOT so decoding
     * and drawing run on mHandler. Null input is ignored, and a different device id is only
     * logged; the image is still shown.
     */
    @Override
    public void OnSnapshot(String did, int type, byte[] snapshot, int length)
    {
        if(did == null || snapshot == null)
        {
            return;
        }
        if(!did.contentEquals(strDID))
        {
            LuLog.w(TAG,"OnSnapshot:did != uuid in local");
        }
        mSnapshotJPG = snapshot;
        mSnapshotType = type;
        mSnapshotJPGLen = length;
        LuLog.d(TAG,"OnSnapshot!");
        mHandler.sendEmptyMessage(SHOW_SNAPSHOT);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
