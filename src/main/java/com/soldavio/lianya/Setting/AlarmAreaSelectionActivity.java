/*
 * Lets the user mark a camera's alarm area on a 16 by 12 block grid drawn over a camera snapshot
 * and pick a sensitivity from 0 to 9, then returns both to the caller. Starting values come from
 * the launching Intent. onCreate registers a service stub and a snapshot callback with the shared
 * BridgeService and, 1.5 s later, asks the camera for a snapshot. The JPEG arrives in OnSnapshot
 * and is handed to mHandler, which decodes it onto the view. willEnterEditMode reads the grid
 * back, returns it with result code 2 and unregisters, while willReturnBack only unregisters.
 */
package com.soldavio.lianya.Setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.AlarmSelectionView;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAreaSelectionActivity extends LuBasicActivity implements View.OnClickListener, SnapshotCallback{
    private String TAG = "SettingAlermActivity";
    private AlarmSelectionView mAlarmSelectionView;
    private Button mAlarmAreaSettingEnableBtn;
    private Button mAlarmAreaSettingClearBtn;
    private ComboBox mAlarmAreaSensiCb;

    /**
     * Message codes for mHandler: OnSnapshot posts SHOW_SNAPSHOT for each image, and onCreate
     * sends GET_SNAPSHOT once.
     */
    private final int SHOW_SNAPSHOT = 5;
    private final int GET_SNAPSHOT = 6;

    /**
     * Latest JPEG bytes and their valid length, written by OnSnapshot and decoded by mHandler.
     */
    private byte[] mSnapshotJPG;
    private int mSnapshotJPGLen;

    private String[] mCamSensitiveList;

    private BridgeService mBridgeService = BridgeService.mSelf;
    private boolean mAlarmAreaSettingEnable = false;
    private String strDID;
    /**
     * getDataFromOther replaces this array with the caller's "camera_alarm_area" extra, so its
     * size is whatever the caller sent; the grid view is seeded from it and getArea later writes
     * the edited area back into it.
     */
    private int[] mAlarmArea = new int[256];
    private int mCamSensitive = 0;

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Snapshot request body; only ViCh is set before it is serialized in GET_SNAPSHOT.
     */
    private JSONStructProtocal.IPCNetSnapShoot_st mIPCNetSnapShoot_st = mJSONStructProtocal.new IPCNetSnapShoot_st();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_alarm_area_selection);
        applayCustomActionBar(getString(R.string.alarm_area_select));
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));
        LuUtil.translucentStatusBar(this, true);
        // Must run before findView and setListener, which read mCamSensitiveList, mCamSensitive
        // and mAlarmArea.
        getDataFromOther();

        findView();
        setListener();

        // Camera replies and snapshots reach this screen until willReturnBack or willEnterEditMode
        // unregisters them.
        mBridgeService.setServiceStub(mServiceStub);
        mBridgeService.setSnapshotCallback(this);

        mHandler.sendEmptyMessageDelayed(GET_SNAPSHOT, 1500);
    }

    private void setListener(){
        mAlarmSelectionView.setOnTouchListener(mAlarmSelectionView);
        mAlarmAreaSettingEnableBtn.setOnClickListener(this);
        mAlarmAreaSettingClearBtn.setOnClickListener(this);

        mAlarmAreaSensiCb.setListViewOnClickListener(new CamSensitiveItemClickListener());
        // List entries are "0" to "9", so position equals value: a sensitivity of 3 selects
        // position 3, shown as "3".
        mAlarmAreaSensiCb.setCurPos(mCamSensitive);
        mAlarmAreaSensiCb.setText(mCamSensitive + "");

        // alarm area is a grid of 16 x 12 blocks
        mAlarmSelectionView.initArea(16, 12, mAlarmArea);
    }

    public class CamSensitiveItemClickListener implements ComboBox.ListViewItemClickListener{

        @Override
        public void onItemClick(int position) {
            // The chosen position is kept as the sensitivity and only leaves the screen in
            // willEnterEditMode.
            mCamSensitive = position;
        }
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.setting_area_enable:
            // Toggles editing: the first tap enables it and relabels the button to cancel, the
            // next tap disables it again.
            if(mAlarmAreaSettingEnable){
                mAlarmAreaSettingEnable = false;
                mAlarmAreaSettingEnableBtn.setText(R.string.alarm_area_setting_start);
            }
            else{
                mAlarmAreaSettingEnable = true;
                mAlarmAreaSettingEnableBtn.setText(R.string.alarm_area_setting_cancel);
            }
            mAlarmSelectionView.enableEditArea(mAlarmAreaSettingEnable);
            break;

            case R.id.setting_area_clear:
            mAlarmSelectionView.clearArea();
            break;
        }
    }


    private void findView()
    {
        mAlarmSelectionView = (AlarmSelectionView)findViewById(R.id.alarm_selection_view_id);
        mAlarmAreaSettingEnableBtn = (Button)findViewById(R.id.setting_area_enable);
        mAlarmAreaSettingClearBtn = (Button)findViewById(R.id.setting_area_clear);
        mAlarmAreaSensiCb = (ComboBox)findViewById(R.id.alarm_detector_sensitivity);
        mAlarmAreaSensiCb.setData(mCamSensitiveList);
    }

    private void getDataFromOther(){		
        Intent i = this.getIntent();
        strDID =  i.getStringExtra("cameraid");
        mCamSensitive = i.getIntExtra("camera_alarm_sen", 0);
        mAlarmArea = i.getIntArrayExtra("camera_alarm_area");

        // Ten entries, "0" through "9", so that list positions and values coincide.
        mCamSensitiveList = new String[10];
        for(int i1= 0; i1 < mCamSensitiveList.length; i1++){
            mCamSensitiveList[i1] = "" + i1;
        }
    }

    private ServiceStub mServiceStub = new ServiceStub(){
        @Override
        public void onMessageRecieve(String did, int msgId, String msgContent) {            
            // Forwards the reply to P2PMsgHandler, with the message id as what and the JSON text
            // and device id in a Bundle.
            LuLog.d(TAG, "msg:" + msgId);
            Bundle bd = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgId;
            bd.putString("json", msgContent);
            bd.putString("uuid", did);
            msg.setData(bd);
            P2PMsgHandler.sendMessage(msg);	
        }
    };


    private Handler P2PMsgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Reads back the Bundle keys set in mServiceStub; a JSON parse error is only printed.
            Bundle bundle = msg.getData();
            int msgType = msg.what;
            String json = bundle.getString("json");
            String did = bundle.getString("uuid");
            JSONObject jsonObj = null;
            try{
                jsonObj = new JSONObject(json);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void willReturnBack() {
        // Unregisters before the base return so no later snapshot or reply reaches this screen.
        mBridgeService.setSnapshotCallback(null);
        mBridgeService.removeServiceStub(mServiceStub);
        super.willReturnBack();
    }

    public void showToast(String data){
        Toast.makeText(AlarmAreaSelectionActivity.this, data, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int id){
        Toast.makeText(AlarmAreaSelectionActivity.this, getResources().getString(id), Toast.LENGTH_LONG).show();
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case SHOW_SNAPSHOT:
                if(mSnapshotJPG != null)
                {
                    // Decodes only the first mSnapshotJPGLen bytes; if decoding yields null, the
                    // view keeps its current image.
                    Bitmap bm = BitmapFactory.decodeByteArray(mSnapshotJPG, 0, mSnapshotJPGLen);
                    if(bm != null){
                        mAlarmSelectionView.setImg(bm);
                    }
                }
                break;

                case GET_SNAPSHOT:
                {
                    // Requests a snapshot on video channel 0 only when the camera reports capture
                    // support.
                    if (BridgeService.mSelf.getCamera(strDID).supportCapture())
                    {
                        mIPCNetSnapShoot_st.ViCh = 0;
                        Cmds.IPCNetSnapshot(mServiceStub, strDID, mIPCNetSnapShoot_st.toJSONString());
                    }
                }
                break;
            }
        };
    };

	@Override
	public void OnSnapshot(String did, int channel, byte[] imgData, int len) {
		if(did == null || imgData == null)
			return;
		// A mismatched device id is only logged; the image is still stored and shown.
		if(did.contentEquals(strDID) == false)
			LuLog.w(TAG,"OnSnapshot:did != uuid in local");
		
		mSnapshotJPG = imgData;
		mSnapshotJPGLen = len;
		mHandler.sendEmptyMessage(SHOW_SNAPSHOT);
	}

    @Override
    public void willEnterEditMode(boolean isEdit) {
        mAlarmAreaSettingEnable = false;
        mAlarmAreaSettingEnableBtn.setText(R.string.alarm_area_setting_start);
        // Copies the edited grid into mAlarmArea before it is placed in the result.
        mAlarmSelectionView.getArea(mAlarmArea);
        Intent i = new Intent();
        i.putExtra("camera_alarm_area", mAlarmArea);
        i.putExtra("camera_alarm_sen", mCamSensitive);
        // Result code 2 carries the area and sensitivity under the same keys that getDataFromOther
        // reads.
        setResult(2, i);
        mBridgeService.setSnapshotCallback(null);
        mBridgeService.removeServiceStub(mServiceStub);
        finish();
    }
}
