/*
 * Builds a tab page that lists cameras held by BridgeService. reloadData copies the service's list
 * into mCameraList and creates one LuSettingItem of cell type 8 per camera in mDevidDataList, so
 * the two lists share indexes. The adapter callbacks and the row click depend on that shared
 * indexing. Row buttons carry a camera id as their view tag: onClick looks that camera up and
 * dispatches by button id. The row click and the playback, setting and alarm actions first check
 * the connection status: 9 asks for a new password, 2 opens the screen, and any other value starts
 * a reconnect and shows that state's error. A receiver registered with the view reloads the list
 * on status changes and opens doorbell calls.
 */
package com.soldavio.lianya.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.DemoApplication;
import com.soldavio.lianya.Liveview.LuLiveviewActivity;
import com.soldavio.lianya.LocalAlbum.LuLocalAlbumActivity;
import com.soldavio.lianya.Login.LuModifyLoginPwdActivity;
import com.soldavio.lianya.LuDoorbellLiveActivity;
import com.soldavio.lianya.Message.LuMessageActivity;
import com.soldavio.lianya.Playback.LuRulerPlaybackActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.Setting.LuHumanAlarmConfigActivity;
import com.soldavio.lianya.Setting.LuRootSettingActivity;
import com.soldavio.lianya.Setting.LuShareQRCodeActivity;
import com.soldavio.lianya.TabbarMainActivity;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuDevListItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuCustomAlertDialog;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.LuInputAlertDialog;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

public class LuDeviceListFragment extends LuRootBasicFragment
        implements LuSettingAdapter.LuSettingAdapterCallback, View.OnClickListener{

    /**
     * Set in onCreate, so it points at the most recently created instance.
     */
    public static LuDeviceListFragment mSelf = null;

    private TabbarMainActivity mAct = null;

    private LuSettingAdapter mDevidListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDevidDataList = new ArrayList<>();
    private List<CameraParamsBean> mCameraList = new ArrayList<>();

    private RelativeLayout mEmptyView = null;

    TextView tv_title;
    private SmartRefreshLayout mRefreshLayout = null;
    /**
     * Captures the BridgeService instance current when the fragment is constructed. Several
     * methods read BridgeService.mSelf directly instead.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;

    private View mRootView = null;

    /**
     * Opaque ARGB colors used by createQRCode for set and unset modules.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    LuGlobalBroadcast mGlobalBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LuLog.d(TAG, "onCreate");
        mSelf = this;
        // Taken from the activity's static handle and used by the refresh thread to get back onto
        // the UI thread.
        mAct = TabbarMainActivity.mSelf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LuLog.d(TAG, "mRootView = " + mRootView);
        // A recreated view reuses the first one, so inflation, listeners and the receiver
        // registration happen once per instance, which matches the single unregister in onDestroy.
        if (mRootView != null) return mRootView;

        LuLog.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_lu_device_list, container, false);
        mEmptyView = (RelativeLayout) v.findViewById(R.id.empty_layout);

        tv_title = (TextView) v.findViewById(R.id.tv_title);
        // The count reads 0 at this point, for example "title(0)", because the list is filled
        // later by reloadData.
        tv_title.setText(String.format("%s(%d)", getString(R.string.lianya_devlist_title), mDevidDataList.size()));

        // In AP mode the multi-play button is hidden.
        v.findViewById(R.id.btn_multi_play).setVisibility(BridgeService.mSelf.isAPMode ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.btn_multi_play).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                LuUtil.gotoActivity(m_context, LuLiveviewActivity.class, null);
            }
        });

        mListView = (ListView) v.findViewById(R.id.listview);
        mDevidListAdapter = new LuSettingAdapter(m_context);
        mDevidListAdapter.setInterface(this);
        mListView.setAdapter(mDevidListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                itemClickedAction(position);
            }
        });

        // 支持回弹刷新效果
        mRefreshLayout = (SmartRefreshLayout) v.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader header = new ClassicsHeader(m_context);
        header.setEnableLastTime(false);
        header.setFinishDuration(0);
        header.setAccentColor(ContextCompat.getColor(m_context, R.color.generalTextColor));
        mRefreshLayout.setRefreshHeader(header);
        // These are static fields, so the texts apply to every ClassicsHeader in the process, not
        // just this one.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.lu_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.lu_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.lu_refresh_release_to_refresh);

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // The pull header closes at once. A loading dialog then covers the refresh, which
                // runs on a worker thread.
                mRefreshLayout.finishRefresh();
                LuDialog.getInstance().showLoading(m_context, null);

                {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // After asking the service to refresh, the thread waits a fixed 1500
                            // ms and then closes the dialog, whatever the refresh reports.
                            BridgeService.mSelf.refreshAllCamera();
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mAct.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LuDialog.getInstance().close();
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        mRootView = v;

        mGlobalBroadcast = new LuGlobalBroadcast();
        // Listens for two actions: camera status changes and doorbell calls.
        IntentFilter intentFilter = new IntentFilter("camera_status_change");
        intentFilter.addAction("g_doorbell_calling_intent");
        m_context.registerReceiver(mGlobalBroadcast, intentFilter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        LuLog.d(TAG, "........onStart.......");
        DemoApplication.g_enableNotification = true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView, which must have run for this call to have a
        // receiver to remove.
        m_context.unregisterReceiver(mGlobalBroadcast);
        super.onDestroy();

    }

    private class LuGlobalBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LuLog.d(TAG, "BroadcastReceiver:" + action);

            // camera_status_change reloads the list; a doorbell press opens that doorbell's call.
            if ("camera_status_change".equals(action)) {
                reloadData();
            } else if ("g_doorbell_calling_intent".equals(action)) {
                // The camera id comes from the "cameraid" extra. An unknown id gives null, and the
                // call is then ignored.
                CameraParamsBean camModel = BridgeService.mSelf.getCamera(intent.getStringExtra("cameraid"));
                if (camModel != null) {
                    startCameraViewerActivity(camModel, 0, true);
                }
            }
        }
    }

    public void reloadData() {
        // Before onCreateView has built the adapter, only the title is reset to a count of 0 and
        // the list is left alone.
        if (m_context == null || mDevidListAdapter == null) {
            if (tv_title != null) {
                tv_title.setText(String.format("%s(%d)", getString(R.string.lianya_devlist_title), 0));
            }
            return;
        }
        List<CameraParamsBean> list = mBridgeService.getCameraList();
        LuLog.d(TAG, "devlist size = " + list.size());
        // Exactly one of the empty view and the list is visible, depending on whether the service
        // has any camera.
        mEmptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        mRefreshLayout.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);

        // mCameraList is rebuilt in the same order as the items, so position i in the adapter is
        // camera i. For example, three cameras give items 0 to 2, all of type 8.
        mCameraList.clear();
        mCameraList.addAll(list);
        mDevidDataList.clear();
        for (CameraParamsBean camera: mCameraList){
            mDevidDataList.add(new LuSettingItem(8, camera.did, false));
        }
        mDevidListAdapter.setDataList(mDevidDataList);

        if (tv_title != null) {
            tv_title.setText(String.format("%s(%d)", getString(R.string.lianya_devlist_title), mDevidDataList.size()));
        }
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    public Object createHolder(int position, View v) {
        // Only cell type 8 gets a holder. Any other type returns null, which updateHolder skips.
        if (mDevidDataList.get(position).celltype == 8) {
            LuDevListItemViewHolde vh = new LuDevListItemViewHolde(m_context, v);
            vh.setOnClickListener(this);
            return vh;
        }
        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) return;

        LuSettingItem item = mDevidDataList.get(position);
        if (item == null) return ;

        if (item.celltype == 8) {
            ((LuDevListItemViewHolde) holder).updateModel(m_context, mCameraList.get(position));
        }
    }

    /**
     * Asks for a new device password, saves it on the model, and sends the update from a
     * background task. A result of 200 triggers a reconnect; any other result just closes the
     * loading dialog.
     */
    void showInvalidPwd(CameraParamsBean camModel) {
        new LuInputAlertDialog.Builder(m_context, getString(R.string.lu_device_pwd_error),
                getString(R.string.lianya_login_pwd_placehold),
                null,
                new LuInputAlertDialog.LuInputDialogInterface() {
                    @Override
                    public void didSetContent(String str) {
                        // The password is set before the task starts, so getPwd inside
                        // doInBackground returns the value the user just entered.
                        camModel.setPwd(str);
                        LuDialog.getInstance().showLoading(m_context, null);
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                return BridgeService.mSelf.updataCamera(camModel.did, camModel.name, camModel.did, camModel.getUser(), camModel.getPwd());
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                LuDialog.getInstance().close();
                                if (result.intValue() == 200) {
                                    BridgeService.mSelf.reconnectCamera(camModel.did);
                                }
                            }
                        }.execute();
                    }
                })
                .create().show();
    }


    @Override
    public void onClick(View v) {
        // The tag must be a camera id string. A null tag or an id the service does not know ends
        // the click with no action.
        String tag = (String) v.getTag();
        if (tag == null) return;
        CameraParamsBean camModel = BridgeService.mSelf.getCamera(tag);
        if (camModel == null) return;

        Bundle bundle = null;
        switch (v.getId()) {
            case R.id.btn_local:
            case R.id.btn_local_sd:
                bundle = new Bundle();
                bundle.putString("devid", tag);
                // Both local buttons open the album. Only the SD variant adds isSDFiles = true.
                if (v.getId() == R.id.btn_local_sd) {
                    bundle.putBoolean("isSDFiles", true);
                }
                LuUtil.gotoActivity(m_context, LuLocalAlbumActivity.class, bundle);
                break;
            case R.id.btn_sdcard:
                willShowPlayback(camModel);
                break;

            case R.id.btn_share:
                shareBtnAction(camModel);
                break;
            case R.id.btn_message:
                messageBtnAction(camModel);
                break;
            case R.id.btn_setting:
                settingBtnAction(camModel);
                break;
            case R.id.btn_alarm:
                alarmBtnAction(camModel);
                break;
            case R.id.btn_delete:
                deleteBtnAction(camModel);
                break;
        }
    }

    /**
     * The position indexes mCameraList directly. Status 9 asks for a password, 2 means connected,
     * and anything else reconnects and shows an error.
     */
    void itemClickedAction(int position) {
        CameraParamsBean camModel = mCameraList.get(position);
        int status = camModel.getStatus();
        if (status == 9) {

            showInvalidPwd(camModel);

        } else if (status == 2) {

            // A connected camera still using "admin" as its password triggers a prompt. Index 0
            // (ignore) continues to live view, and index 1 opens the password change screen for
            // this device.
            if (camModel.pwd.equals("admin")) {
                new LuCustomAlertDialog.Builder(m_context,
                        getString(R.string.global_tip), getString(R.string.lianya_login_modify_pwd_tip),
                        getString(R.string.global_ignore), getString(R.string.lianya_setting_modify_pwd),
                        new LuCustomAlertDialog.LuUpdateDialogInterface() {
                            @Override
                            public void didClickedIndex(int index) {
                                if (index == 0) {
                                    startCameraViewerActivity(camModel, 0, false);
                                } else if (index == 1) {
                                    Bundle b = new Bundle();
                                    b.putBoolean("isModifyDevicePwd", true);
                                    b.putString("devid", camModel.did);
                                    LuUtil.gotoActivity(m_context, LuModifyLoginPwdActivity.class, b);
                                }
                            }
                        })
                        .create().show();
            } else {
                startCameraViewerActivity(camModel, 0, false);
            }

        } else {

            // The reconnect starts before the message appears, and the message text comes from the
            // status the camera had before reconnecting.
            mBridgeService.ConnectTo(camModel);

            showMessage(m_context, LuDeviceStateCenter.getInstance().errorForState(status));
        }
    }

    //    进入回放
    void willShowPlayback(CameraParamsBean camModel) {

        int status = camModel.getStatus();
        if (status == 9) {
            //        密码错误
            showInvalidPwd(camModel);
        } else if (status == 2) {
            // isDownload is false and startTime is null, so no default playback time is passed.
            startPlaybackActivity(camModel.getDid(),false,null);
        } else {
            mBridgeService.ConnectTo(camModel);
            showMessage(m_context, LuDeviceStateCenter.getInstance().errorForState(status));
        }
    }

    void shareBtnAction(CameraParamsBean item) {
        Bundle bundle = new Bundle();
        bundle.putString("cameraid", item.getDid());
        LuUtil.gotoActivity(getContext(), LuShareQRCodeActivity.class, bundle);
    }

    void messageBtnAction(CameraParamsBean item) {
        Bundle bundle = new Bundle();
        bundle.putString("cameraid", item.getDid());
        LuUtil.gotoActivity(getContext(), LuMessageActivity.class, bundle);
    }

    void settingBtnAction(CameraParamsBean camModel) {
        int status = camModel.getStatus();
        if (status == 9) {

            showInvalidPwd(camModel);

        } else if (status == 2) {
            Intent toSetting = new Intent(m_context, LuRootSettingActivity.class);
            toSetting.putExtra("cameraid", camModel.did);
            // Uses request code 200. The alarm screen uses 110, and playback uses 201.
            startActivityForResult(toSetting, 200);
        } else {
            mBridgeService.ConnectTo(camModel);

            showMessage(m_context, LuDeviceStateCenter.getInstance().errorForState(status));
        }
    }

    void alarmBtnAction(CameraParamsBean camModel) {
        int status = camModel.getStatus();
        if (status == 9) {
            //        密码错误
            showInvalidPwd(camModel);
        } else if (status == 2) {
            Intent toAlarmSetting = new Intent(m_context, LuHumanAlarmConfigActivity.class);
            toAlarmSetting.putExtra("cameraid", camModel.getDid());
            toAlarmSetting.putExtra("camera_name", camModel.getName());
            startActivityForResult(toAlarmSetting, 110);
        } else {
            mBridgeService.ConnectTo(camModel);
            showMessage(m_context, LuDeviceStateCenter.getInstance().errorForState(status));
        }
    }

    void deleteBtnAction(CameraParamsBean camModel) {
        LuUtil.showConfirmDialog(m_context,
                getString(R.string.global_tip),
                getString(R.string.lu_setting_delete_device_tip), new LuUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {

                        new AsyncTask<Void, Void, Integer>() {

                            // Records whether this task opened the loading dialog, so
                            // onPostExecute closes only a dialog it opened itself.
                            boolean bShowLoading = false;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // The loading dialog is shown only when the service's user status
                                // is true.
                                if (BridgeService.mSelf.getUserStatus()) {
                                    bShowLoading = true;
                                    LuDialog.getInstance().showLoading(getActivity(), null);
                                }
                            }

                            @Override
                            protected Integer doInBackground(Void... voids) {
                                // Runs on a background thread. Only a result of 200 counts as a
                                // successful delete.
                                return mBridgeService.deleteCamera(camModel.getDid());
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                if (bShowLoading) {
                                    LuDialog.getInstance().close();
                                }
                                if (result.intValue() == 200) {
                                    // reloadData then rebuilds both lists from the service's own
                                    // camera list, so what the user sees matches the service after
                                    // the delete.
                                    mCameraList.remove(camModel);
                                    reloadData();
                                    showMessage(m_context, R.string.lu_setting_delete_device_ok);
                                } else {
                                    showMessage(m_context, R.string.global_operation_failed);
                                }
                            }
                        }.execute();
                    }
                });
    }

//    跳转回放页面
    public void startPlaybackActivity(String devId,boolean isDownload,String startTime){
        // Turns notifications off while playback is open. onStart turns them back on when this
        // fragment starts again.
        DemoApplication.g_enableNotification = false;
        Intent toPlay = new Intent(getActivity(), LuRulerPlaybackActivity.class);
        toPlay.putExtra("cameraid",  devId);
        // A default playback time is passed only when both isDownload is true and startTime is
        // non-null.
        if (isDownload && startTime != null){
            toPlay.putExtra("defaultPlaybackDatetime", startTime);
        }
        startActivityForResult(toPlay, 201);
    }

    public void startCameraViewerActivity(CameraParamsBean ccm, int paramInt, boolean isCallingMode){
        // Device type 1 opens the doorbell screen with the calling-mode flag. Every other type
        // opens the live view with only the device id in the bundle.
        if (ccm.devType == 1) {
            Intent intent = new Intent(m_context, LuDoorbellLiveActivity.class);
            intent.putExtra("devid", ccm.did);
            intent.putExtra("isCallingMode", isCallingMode);
            startActivity(intent);
        } else {
            String uid = ccm.did;
            LuLog.e(TAG, "startCameraViewerActivity-------vi" + paramInt+ " uid:"+uid);
            ArrayList<String> uids = new ArrayList<>();
            uids.clear();
            ArrayList<Integer> vis = new ArrayList<>();
            vis.clear();
            uids.add(uid);
            vis.add(paramInt);
            Bundle bundle = new Bundle();
            bundle.putString("devid", ccm.did);
            LuUtil.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
        }
    }

    /**
     * Encodes the string as a square QR code of widthAndHeight pixels. A WriterException
     * propagates to the caller, and the method returns null if a charset is reported unsupported.
     */
    public static Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
        Hashtable<EncodeHintType, String> hashtable = new Hashtable<>();
        hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            Bitmap bitmap;
            // The UTF-8 bytes are re-read as ISO-8859-1, which maps each byte to one char, so the
            // encoder receives the exact UTF-8 byte sequence.
            String fileName = new String(str.getBytes("UTF-8"),
                    "ISO-8859-1");

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

            BitMatrix matrix = multiFormatWriter.encode(fileName,
                    BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);

            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // The pixels are stored row-major. For example, with width 200 the module at (3, 2)
            // goes to index 2 * 200 + 3 = 403.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = BLACK;
                    } else {
                        pixels[y * width + x] = WHITE;
                    }
                }
            }
            // ARGB_8888 keeps the full opaque BLACK and WHITE values written above.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updatesnapshot(String deviceid, Bitmap data) {
    }
}
