/*
 * Lists the alarm messages of one camera and lets the user filter them by date, select and delete
 * them, and open them in playback, detail or doorbell views. Worker threads fill allDataArr from
 * BridgeService and the local database, then post to mUIHandler, whose refreshMessageData runs on
 * the main thread, copies the rows that match mFilterDate into dataArr and hands them to the
 * adapter. For doorbell devices the newest cloud file for a message is downloaded and parsed: its
 * JPEG frames and G.711a audio are written to files recorded on showingMsgModel. Alarm pictures
 * fetched from the device are queued in the static g_loadingList, decoded from H.264/H.265 to JPEG
 * when needed, and each completion starts the next queued fetch.
 */
package com.soldavio.lianya.Message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LocalAlbum.LuAlbumToolView;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.Playback.LuRulerPlaybackActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.TabbarMainActivity;
import com.soldavio.lianya.cloud.LuCloudFileParser;
import com.soldavio.lianya.cloud.LuCloudTimeInfoModel;
import com.soldavio.lianya.cloud.LuDownloadManager;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xujiaji.happybubble.BubbleDialog;

import calvaza.nativecaller.NativeCaller;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.LuDoorbellHistoryDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ScreenUtils;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives device transfer progress, tool view actions, cloud parser output and download chunks
 * through the four interfaces it implements.
 */
public class LuMessageActivity extends LuBasicActivity implements TransferFileProgressCallbackInterface, LuAlbumToolView.LuAlbumToolViewCallback,  LuCloudFileParser.LuCloudFileParserInterface, LuCloudTimeInfoModel.LuDownloadInterface {
    /**
     * Static, so other screens can fill it; onResume removes these rows from both lists and then
     * empties it, and the list is cleared before playback or details open, so only deletions made
     * during that visit count.
     */
    public static ArrayList<AlarmLogBean> didDeleteList = new ArrayList<>();
    private DatabaseUtil dbUtil = null;
    /**
     * Read from the static BridgeService.mSelf once, when the activity object is built.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private LuAlbumToolView mToolview = null;
    private ListView listView;
    private AlarmLogAdapter logAdapter;
    private TextView tv_filter_type;
    private TextView tv_filter_date;
    private TextView tv_no_data;
    /**
     * Queue of alarm datetime strings waiting for a picture fetch; index 0 is fetched next. Every
     * access synchronizes on the list itself, because progress callbacks and fetch threads touch
     * it outside the main thread.
     */
    static List<String> g_loadingList = new ArrayList<String>();

    private BubbleDialog mBubbleDialog;
    public List<String> mDateList = new ArrayList<>();

	/**
	 * Every row loaded so far, in database query order; the msgid of its last element is the
	 * cursor for the next page.
	 */
	private ArrayList<AlarmLogBean> allDataArr= new ArrayList<AlarmLogBean>();
	/**
	 * The rows of allDataArr whose dateStr equals mFilterDate, or all of them when no filter is
	 * set; this is what the adapter shows.
	 */
	private ArrayList<AlarmLogBean> dataArr = new ArrayList<AlarmLogBean>();

    /**
     * Null means every date; any other value must equal a bean's dateStr exactly for the row to be
     * kept.
     */
    public String mFilterDate = null;

    /**
     * True when the last server or database fetch returned a full page of 100 rows, so more may
     * exist; it enables load-more and the server request in loadMoreOldMessage.
     */
    private boolean hasOldOnServer = false;
    private RefreshLayout mRefreshLayout = null;
    private CameraParamsBean mDevice;
    /**
     * Passed to every database query; the value "db" also switches the empty-state text.
     */
    private String msgType = null;

    /**
     * The doorbell message whose cloud file is being downloaded; setVideoData and setAudioData
     * write their output paths onto it.
     */
    private AlarmLogBean showingMsgModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        applayCustomActionBar(getString(R.string.tabbar_msg));
        ((LuActionBar) mActionBar).showNormalRightBtn(true);
        LuUtil.translucentStatusBar(this, true);

        // Must run before setAdapter below, because it is what finds listView.
        setupSubviews();
        dbUtil = new DatabaseUtil(m_context);
        logAdapter = new AlarmLogAdapter(m_context, new AlarmLogAdapter.AlarmLogAdapterInterface() {
            @Override
            public void updateSelectedCount(boolean bSelect) {
                ((LuActionBar) mActionBar).setSelectAll(bSelect);
            }

            @Override
            public void didClickPreview(int position) {
                showAlarmDetails(position);
            }
        });
        listView.setAdapter(logAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        // Routes device file-transfer progress to TransferFileProgressCallback; willReturnBack
        // unregisters it.
        mBridgeService.setTransferFileProgressCallback(this);

        String did = getIntent().getStringExtra("cameraid");
        // mDevice stays null when no camera matches the id; the loaders then skip the database and
        // just post a refresh.
        mDevice = BridgeService.mSelf.getCamera(did);
        // First load; runs in the background and finishes in refreshMessageData.
        refreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: 25 rows shown and 8 deleted elsewhere leaves 17, under 20, so another page is
        // loaded before redrawing; with 22 or more left the lists are just rebuilt.
        if (didDeleteList.size()>0) {
            allDataArr.removeAll(didDeleteList);
            dataArr.removeAll(didDeleteList);
            didDeleteList.clear();
            if (dataArr.size() < 20) {
                loadDataWhenDelete();
            } else {
                refreshMessageData();
            }
        } else {
            // With nothing deleted only a redraw is needed, so that download flags or picture
            // paths changed meanwhile become visible.
            logAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void willReturnBack() {
        // With dbUtil and logAdapter null, a refresh message still posted by a running thread only
        // closes the loading dialog in mUIHandler.
        dbUtil = null;

        mBridgeService.setShareObject(null);
        mBridgeService.setTransferFileProgressCallback(null);
        logAdapter = null;

        // After the queue is emptied, a fetch that completes later finds no next item to start.
        synchronized (g_loadingList) {
            g_loadingList.clear();
        }

        super.willReturnBack();
    }

    @Override
    public void setupSubviews() {
        mToolview = findViewById(R.id.toolview);
        // Hidden until edit mode is entered through willEnterEditMode.
        mToolview.setVisibility(View.GONE);
        mToolview.setInterface(this);
        mToolview.setToolViewType(LuAlbumToolView.LuToolViewType_message);

        tv_filter_type = (TextView) findViewById(R.id.tv_filter_type);
        tv_filter_date = (TextView) findViewById(R.id.tv_filter_date);
        listView = (ListView) findViewById(R.id.listView1);
        tv_no_data = findViewById(R.id.tv_no_data);
        if (msgType != null && msgType.equals("db")) {
            tv_no_data.setText(R.string.message_no_image);
        }

        mRefreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        // Load-more happens only when the user pulls up, never automatically at the end of the
        // list.
        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader classicsHeader = new ClassicsHeader(m_context);
        classicsHeader.setEnableLastTime(false);
        // A finish duration of 0 closes the header and footer as soon as finishRefresh or
        // finishLoadMore is called.
        classicsHeader.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(classicsHeader);
        // These are static fields, so the texts apply to every classic header and footer of the
        // class, not only this screen's.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.lu_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.lu_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.lu_refresh_release_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.lu_refresh_pull_up);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.lu_refresh_release_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.lu_refresh_loading);
        ClassicsFooter classicsFooter = new ClassicsFooter(m_context);
        classicsFooter.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(classicsFooter);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshAction();
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadMoreMessageAction();
            }
        });

        findViewById(R.id.filter_date_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date filter cannot be changed while rows are being selected.
                if (((LuActionBar) mActionBar).isEdit())
                    return;

                // Returns false and shows nothing when there are no message dates yet.
                boolean bHas = initFilteDateBubbleDialog(v);
                if (bHas) {
                    mBubbleDialog.show();
                }
            }
        });
    }

    /**
     * Moves the bean's datetime to the head of g_loadingList, dropping any earlier entry first, so
     * the newest request is fetched next: a queue [A, B] becomes [B, A] when B is requested. The
     * device path's .i264, .i265 or .jpg extension becomes ".*" and the phone path becomes the
     * local prefix plus "*", so the native call matches the file whatever its stored type.
     */
    public static void loadAlarmPicture(Context context, AlarmLogBean alarmLogBean) {
        synchronized (g_loadingList) {
            if (g_loadingList.contains(alarmLogBean.datetimeStr)) {
                g_loadingList.remove(alarmLogBean.datetimeStr);
            }

            g_loadingList.add(0, alarmLogBean.datetimeStr);
        }

        LuLog.d("AlarmLogBean", "alarmLogBean.picLocalPath: " + alarmLogBean.picLocalPath);

        String filePathOnDevice = alarmLogBean.picRes;
        if (filePathOnDevice.endsWith(".i264")) {
            filePathOnDevice = filePathOnDevice.replace(".i264", ".*");
        } else if (filePathOnDevice.endsWith(".i265")) {
            filePathOnDevice = filePathOnDevice.replace(".i265", ".*");
        } else if (filePathOnDevice.endsWith(".jpg")) {
            filePathOnDevice = filePathOnDevice.replace(".jpg", ".*");
        }
        String filePathOnPhone = alarmLogBean.picLocalPathPrefix + "*";
        LuLog.d("AlarmLogBean", "file on device:" + filePathOnDevice);
        LuLog.d("AlarmLogBean", "file on phone:" + filePathOnPhone);

        // The fetch is issued at once, even while other queue entries are still loading; the
        // progress callback later reports the file under its own name.
        NativeCaller.IPCNetGetFileFromDevice(alarmLogBean.devid, filePathOnDevice, filePathOnPhone);
    }

    void itemClickedAction(int position) {
        // In edit mode a tap toggles selection in the adapter instead of opening the message.
        if (logAdapter.isEditing)
            return;

        AlarmLogBean logBean = logAdapter.getItem(position);

        // devType 1 opens the doorbell history instead of playback.
        if (mDevice != null && mDevice.devType == 1) {
            // doorbell
            playDoorbellFile(logBean);
            return;
        }

        // Cleared so that only deletions made on the next screen are applied in onResume.
        didDeleteList.clear();

        Intent intent = new Intent(m_context, LuRulerPlaybackActivity.class);
        // The playback path reads mDevice.getDid(), so it relies on mDevice having been found in
        // onCreate.
        intent.putExtra("cameraid", mDevice.getDid());
        intent.putExtra("defaultPlaybackDatetime", logBean.datetimeStr);
        intent.putExtra("previewPath", logBean.picLocalPath);
        startActivityForResult(intent, 201);
    }

    /** Opens the alarm pictures at this row; deletions there come back through didDeleteList. */
    void showAlarmDetails(int position) {
        if (logAdapter.isEditing)
            return;

        didDeleteList.clear();
        // Passes the adapter's own list through BridgeService, so position indexes the same rows
        // on the details screen; willReturnBack clears the shared object.
        mBridgeService.setShareObject(logAdapter.getArrayList());
        Intent intent = new Intent(m_context, AlarmLogDetailsActivity.class);
        intent.putExtra("mUUID", mDevice.getDid());
        intent.putExtra("position", position);
        startActivity(intent);
    }

    void playDoorbellFile(AlarmLogBean model) {
        // A non-null list means the file was downloaded and parsed before, so the saved frames are
        // shown without going online; an empty list means that parse produced no frame.
        if (model.doorbellImagePathArr != null) {
            if (model.doorbellImagePathArr.size() == 0) {
                Toast.makeText(m_context, getString(R.string.doorbell_history_no_file), Toast.LENGTH_SHORT).show();
            } else {
                new LuDoorbellHistoryDialog.Builder(m_context, model).create().show();
            }
            return;
        }

        // On success the loading dialog stays open until the download finishes and mUIHandler
        // closes it; each failure branch below closes it itself.
        LuDialog.getInstance().showLoading(m_context, null);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Runs on the AsyncTask worker thread, so the server request stays off the main
                // thread.
                return BridgeService.mSelf.loadDoorbellFileForDatetime(mDevice.getDid(), model.datetimeStr, model.zoneStr);
            }
            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    // Code 200 with a non-empty "data.list" downloads only the first entry; an
                    // empty list shows the no-file toast.
                    if (code == 200) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = dataObj.getJSONArray("list");
                        if (jsonArray.length() > 0) {
                            // download file and play
                            showingMsgModel = model;

                            // Made once and then reused for later downloads; it is given this
                            // activity as its interface, and isPlaying is set again each time.
                            if (cloudFileParser == null) {
                                cloudFileParser = new LuCloudFileParser();
                                cloudFileParser.setInterface(LuMessageActivity.this);
                            }
                            cloudFileParser.isPlaying = true;

                            LuCloudTimeInfoModel timeInfoModel = new LuCloudTimeInfoModel();
                            // Giving the model this activity as mInterface makes the download
                            // manager pass each chunk to handleFileData.
                            timeInfoModel.init(jsonArray.getJSONObject(0), mDevice.getDid(), 0L);
                            timeInfoModel.mInterface = LuMessageActivity.this;

                            LuDownloadManager manager = LuDownloadManager.getInstance(m_context);
                            manager.download(timeInfoModel);
                        } else {
                            LuDialog.getInstance().close();
                            Toast.makeText(m_context, getString(R.string.doorbell_history_no_file), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        LuDialog.getInstance().close();
                        // Code 3 shows the alert that logs out on OK; any other code shows
                        // BridgeService's errorStr text.
                        if (code == 3) {
                            showNeedLoginAlert();
                        } else {
                            Toast.makeText(m_context, BridgeService.mSelf.errorStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply still closes the loading dialog and is reported as a
                    // network error.
                    LuDialog.getInstance().close();
                    Toast.makeText(m_context, getString(R.string.global_net_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    void showNeedLoginAlert() {
        LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.global_logined_by_other), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                // Logs out through the static main tab activity instance.
                TabbarMainActivity.mSelf.doLogout();
            }
        });
    }

	private void refreshAction() {
        // The pull header is closed at once; the loading dialog shows progress instead, and
        // refreshMessageData closes it.
        mRefreshLayout.finishRefresh();
        LuDialog.getInstance().showLoading(m_context, null);
	    // Database and server work runs on a plain thread and reports back only through
	    // mUIHandler.
	    new Thread(new Runnable() {
            @Override
            public void run() {
                loadLatestMessage();
            }
        }).start();
    }

    private void loadMoreMessageAction() {
        mRefreshLayout.finishLoadMore();

        // The dialog is shown only when a server request may follow; a page read from the local
        // database alone loads without it.
        if (hasOldOnServer) {
            LuDialog.getInstance().showLoading(m_context, null);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMoreOldMessage(true);
            }
        }).start();
    }

    /**
     * Runs on a worker thread. It calls BridgeService first, then replaces allDataArr with the
     * first 100 matching database rows; 100 rows set hasOldOnServer, 99 clear it.
     */
    private void loadLatestMessage() {
        if (mDevice != null) {
            BridgeService.mSelf.loadLatestMessageForDevid(mDevice.getDid());
            dbUtil.open();
            ArrayList<AlarmLogBean> valueArr = dbUtil.queryMessageForDevid(mDevice.getDid(), 100, msgType, mFilterDate);
            dbUtil.close();
            if (valueArr == null) {
                int errCode = BridgeService.mSelf.errorCode;
            }

            allDataArr.clear();
            if (valueArr != null && valueArr.size() > 0) {
                allDataArr.addAll(valueArr);
            }
            hasOldOnServer = valueArr != null && valueArr.size() >= 100;
        }

        // Sent even when mDevice is null, so the loading dialog still gets closed.
        mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
    }

    private void loadMoreOldMessage(boolean notifyUi) {
        if (mDevice != null) {
            // -1 marks an empty list and selects the first-page query; otherwise the last loaded
            // msgid is the cursor.
            long msgid = -1;
            if (allDataArr.size() > 0) {
                msgid = allDataArr.get(allDataArr.size() - 1).msgid;
            }

            // When more may exist on the server, it first asks BridgeService for messages from the
            // newest local id, and a reply of fewer than 100 ends further server requests.
            if (hasOldOnServer) {
                dbUtil.open();
                long localLastId = dbUtil.lastMessageForDevid(mDevice.getDid());
                dbUtil.close();
                JSONArray valueArr = BridgeService.mSelf.loadMessageForDevid(mDevice.getDid(), localLastId);
                if (valueArr == null) {
                    int errCode = BridgeService.mSelf.errorCode;
                }
                hasOldOnServer = valueArr != null && valueArr.length() >= 100;
            }
            dbUtil.open();
            ArrayList<AlarmLogBean> valueArr = null;
            if (msgid < 0) {
                valueArr = dbUtil.queryMessageForDevid(mDevice.getDid(), 100, msgType, mFilterDate);
            } else {
                // The overload that takes msgid reads the next 100 rows from the cursor; they are
                // appended, so the cursor moves on for the next call.
                valueArr  = dbUtil.queryMessageForDevid(mDevice.getDid(), 100, msgType, mFilterDate, msgid);
            }
            if (valueArr.size() > 0) {
                allDataArr.addAll(valueArr);
            }
            dbUtil.close();
        }
        // False when the caller rebuilds dataArr and posts the refresh itself, as
        // loadDataWhenDelete does.
        if (notifyUi) {
            mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
        }
    }

    /**
     * Loads one more page and filters it on a worker thread. Example: 17 rows left after a delete
     * plus 30 matching rows from the page gives 47, so the refresh is posted; if the total is
     * still under 20, loadLatestMessage reloads from the first page and posts the refresh itself.
     */
    public void loadDataWhenDelete() {
        LuDialog.getInstance().showLoading(m_context, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMoreOldMessage(false);
                dataArr.clear();
                for (AlarmLogBean logBean : allDataArr) {
                    LuLog.d(TAG, "mfilterdate = " + mFilterDate + " albdate = " + logBean.dateStr);
                    if (mFilterDate != null && !logBean.dateStr.equals(mFilterDate)) {
                        continue;
                    }
                    dataArr.add(logBean);
                }
                if (dataArr.size() < 20) {
                    loadLatestMessage();
                } else {
                    mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
                }
            }
        }).start();
    }

    public void refreshMessageData() {
        // Runs on the main thread, from mUIHandler or directly after a delete, and rebuilds
        // dataArr from allDataArr each time.
        dataArr.clear();
        for (AlarmLogBean logBean : allDataArr) {
            LuLog.d(TAG, "mfilterdate = " + mFilterDate + " albdate = " + logBean.dateStr);
            if (mFilterDate != null && !logBean.dateStr.equals(mFilterDate)) {
                continue;
            }
            dataArr.add(logBean);
        }

        if (mDevice != null) {
            dbUtil.open();
            // The date list feeds the filter dialog; with no device it is emptied, which stops the
            // dialog from opening.
            mDateList = dbUtil.allValidMessageDate(mDevice.getDid());
            dbUtil.close();
        } else {
            mDateList.clear();
        }

        LuLog.d(TAG, "all count = "+allDataArr.size() + " data count = "+ dataArr.size() );

        if (mRefreshLayout != null) {
            mRefreshLayout.finishRefresh();
            mRefreshLayout.finishLoadMore();
        }
        // Must follow the dataArr rebuild, because it reads the last shown msgid.
        initTableRefreshFooter();

        if (dataArr.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            tv_no_data.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tv_no_data.setVisibility(View.VISIBLE);
        }
        // An empty list also leaves edit mode and hides the tool view, so no selection state stays
        // behind.
        if (dataArr.size() == 0) {
            logAdapter.isEditing = false;
            mToolview.setVisibility(View.GONE);
        }
        // The adapter receives the rebuilt dataArr each time; the loading dialog is closed last.
        logAdapter.addAlarmLogList(dataArr);
        LuDialog.getInstance().close();
    }

    /**
     * Load-more is enabled when the server may hold more or the database counts rows beyond the
     * last shown msgid (0 when nothing is shown); without a device it stays disabled. Example:
     * hasOldOnServer false and a count of 0 disables it.
     */
    public void initTableRefreshFooter() {
        long msgid = 0;
        if (dataArr.size() > 0) {
            msgid = dataArr.get(dataArr.size() - 1).msgid;
        }
        int count  = 0;
        if (mDevice != null) {
            dbUtil.open();
            count = dbUtil.msgCountForDevid(mDevice.getDid(), msgid);
            dbUtil.close();
        }

        boolean bSuc = false;
        if (mDevice != null) {
            bSuc = (hasOldOnServer ? true : (count > 0));
        }

        mRefreshLayout.setEnableLoadMore(bSuc);
    }

        @Override
    public void willEnterEditMode(boolean bSelect) {
        logAdapter.setEditing(bSelect);
        ((LuActionBar) mActionBar).setEdit(bSelect);
        mToolview.setVisibility(bSelect ? View.VISIBLE : View.GONE);
        mToolview.setEnabled(true);
    }

    @Override
    public void willSelectAll(boolean bSelect) {
        ((LuActionBar) mActionBar).setSelectAll(bSelect);
        // True selects every row; false calls the adapter's selectreverse.
        if (bSelect) {
            logAdapter.selectall();
        } else {
            logAdapter.selectreverse();
        }
        mToolview.setEnabled(true);
    }

    @Override
    public void willSaveFiles() {

    }

    @Override
    public void willShareFiles() {

    }

    @Override
    public void willDeleteFiles() {
        // Does nothing when no row is selected; the dialog appears only when there is something to
        // delete.
        final ArrayList<AlarmLogBean> retList = logAdapter.selectedData();
        if (retList.size() == 0)
            return;

        LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.message_delete_confirm), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                // A separate DatabaseUtil is opened for the delete, so the field dbUtil is not
                // used here.
                DatabaseUtil dbUtil = new DatabaseUtil(m_context);
                dbUtil.open();
                dbUtil.deleteMessages(retList);
                dbUtil.close();

                allDataArr.removeAll(retList);
                dataArr.removeAll(retList);
                // The same under-20 rule as onResume; the success toast appears before any
                // background reload has finished.
                if (dataArr.size() < 20) {
                    loadDataWhenDelete();
                } else {
                    refreshMessageData();
                }
                Toast.makeText(m_context, getString(R.string.global_operation_succeed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean initFilteDateBubbleDialog(View view) {
        // Without stored dates there is nothing to choose, so no dialog is built.
        if (mDateList.size() == 0) return false;

        View contentView = LayoutInflater.from(m_context).inflate(R.layout.dialog_device_sel,null);
        ListView lv = contentView.findViewById(R.id.device_sel_lv);
        final List<String> itemList = new ArrayList<>();
        // Row 0 is the "all" label; rows 1 and on map to mDateList in order.
        itemList.add(getString(R.string.lu_album_filter_time_all));
        if (mDateList.size() > 0) {
            itemList.addAll(mDateList);
        }

        final List<LuSettingItem> weekItems = new ArrayList<>();
        for (String onestr : itemList) {
            // Every row is built with celltype 9, which createHolder below handles; for any other
            // type it returns null and updateHolder skips the row.
            LuSettingItem item = new LuSettingItem(9, onestr, false);
            weekItems.add(item);
        }

        LuSettingAdapter adapter = new LuSettingAdapter(m_context);
        adapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int position, View convertView) {
                LuSettingItem item = weekItems.get(position);
                if (item.celltype == 9) {
                    LuGeneralItemViewHolde holder = new LuGeneralItemViewHolde(m_context, convertView, true);
                    LuUtil.setMargins(holder.bottomLine,0,0,0,0);
                    return holder;
                }
                return null;
            }

            @Override
            public void updateHolder(int position, Object holderObj) {
                if (holderObj == null)
                    return;

                LuSettingItem settingItem = weekItems.get(position);
                if (settingItem == null)
                    return;
                String keyStr = itemList.get(position);
                LuGeneralItemViewHolde holder = (LuGeneralItemViewHolde) holderObj;
                holder.detailTextView.setText("");
                holder.showBottomLint(settingItem.bHasBottomLine);
                holder.titleTextView.setText(keyStr);
            }
        });

        lv.setAdapter(adapter);

        adapter.setDataList(weekItems);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String clickedKey = itemList.get(position);
                tv_filter_date.setText(clickedKey);
                // Row 0 clears the filter; any other row filters to that date, and refreshAction
                // then reloads from the database with the new value.
                if (position == 0) {
                    mFilterDate = null;
                } else {
                    mFilterDate = clickedKey;
                }
                mBubbleDialog.dismiss();
                mBubbleDialog.dismiss();
                refreshAction();
            }
        });

        // The bubble is 42% of the screen width and four list rows tall; a 1080 px wide screen
        // gives (int) 453.6 = 453 px.
        int width = (int) (ScreenUtils.getScreenWidth(m_context) * 0.42);
        mBubbleDialog = new BubbleDialog(m_context)
                .setBubbleContentView(contentView)
                .setClickedView(view)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setOffsetY(-(int) getResources().getDimension(R.dimen.general_margin_12))
                .setTransParentBackground()
                .setLayout(width, (int) (getResources().getDimension(R.dimen.general_listview_item_height) * 4), 0)
                .calBar(true);
        return true;
    }

    /**
     * Message codes for mUIHandler: rebuild the list, or report a finished doorbell download.
     */
    final  static int g_msg_refresh_message_data = 1;
    final static int g_msg_download_doorbell_file_ok = 2;


    /**
     * Built with the no-argument constructor while the activity is created, so it runs on the main
     * thread's looper, where the views may be touched.
     */
    Handler mUIHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case g_msg_refresh_message_data:
                    // Null fields mean willReturnBack has run; the message then only closes the
                    // loading dialog.
                    if (logAdapter == null || dbUtil == null) {
                        LuDialog.getInstance().close();
                        break;
                    }
                    refreshMessageData();
                    break;
                case g_msg_download_doorbell_file_ok:
                    LuDialog.getInstance().close();

                    // Closing and clearing the audio stream ends this download's audio file, so
                    // the next download opens a new one.
                    if (g_audioStream != null) {
                        try {
                            g_audioStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        g_audioStream = null;
                    }
                    if (logAdapter == null)
                        break;
                    logAdapter.notifyDataSetChanged();

                    // Shows the history dialog for the message whose download just ended.
                    new LuDoorbellHistoryDialog.Builder(m_context, showingMsgModel).create().show();

                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void setVideoData(byte[] data, int len, int width, int height, int unknown, int codec_id, long ts) {
        LuLog.i(TAG, "setVideoData: " + len);
        // Each frame with codec_id 31 is saved as its own JPEG, numbered by how many are already
        // stored: the first is "<did>_<time ms>_0.jpg", the next "_1.jpg". The parser passes the
        // frame's byte count third, in the width argument.
        if (codec_id == 31) {
            // The list is created on the first frame; from then on it being non-null is what lets
            // playDoorbellFile skip a new download.
            if (showingMsgModel.doorbellImagePathArr == null) {
                showingMsgModel.doorbellImagePathArr = new ArrayList<>();
            }
            String saveFile = m_context.getExternalFilesDir("ipcam/doorbell").getAbsolutePath() + "/"
                    + String.format("%s_%d_%d.jpg", mDevice.getDid(), showingMsgModel.datetime.getTime(), showingMsgModel.doorbellImagePathArr.size());
            BufferedOutputStream bufferedOutputStream = null;
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(
                        new File(saveFile)));
                bufferedOutputStream.write(data, 0, width);
                bufferedOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The path is recorded even when writing the file failed.
            showingMsgModel.doorbellImagePathArr.add(saveFile);
        }
    }

    /**
     * Stays open across audio callbacks of one download; mUIHandler closes it after the last
     * segment.
     */
    BufferedOutputStream g_audioStream = null;
    @Override
    public void setAudioData(byte[] data, int width, int codec_id) {
        // The path is set once per message, for example "<did>_<time ms>.g711a" under the app's
        // external doorbell folder. Each chunk is appended to the open stream; a new stream
        // truncates the file, so a repeat download rewrites it.
        if (showingMsgModel.doorbellAudioPath == null) {
            showingMsgModel.doorbellAudioPath = m_context.getExternalFilesDir("ipcam/doorbell").getAbsolutePath() + "/"
                    + String.format("%s_%d.g711a", mDevice.getDid(), showingMsgModel.datetime.getTime());
        }

        if (g_audioStream == null) {
            try {
                g_audioStream = new BufferedOutputStream(new FileOutputStream(new File(showingMsgModel.doorbellAudioPath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (g_audioStream != null) {
            try {
                g_audioStream.write(data, 0, width);
                g_audioStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created lazily in playDoorbellFile; handleFileData relies on it having been created there
     * first.
     */
    LuCloudFileParser cloudFileParser = null;
    @Override
    public boolean handleFileData(byte[] data, int len, boolean isLastSegment) {
        // Each downloaded chunk is passed to the parser, whose result is returned to the
        // downloader; after the last segment the completion message is posted to the main thread.
        boolean ret = cloudFileParser.handleFileData(data, len, isLastSegment);

        if (isLastSegment) {
            mUIHandler.sendEmptyMessage(g_msg_download_doorbell_file_ok);
        }

        return ret;
    }

    /**
     * Main-thread handler for alarm picture fetches; messages find the row by its alarm time
     * string. What 1 clears the downloading flag when a fetch is done, what 2 sets it and stores
     * the progress percent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String alarmTime = msg.getData().getString("alarmTime");
                    AlarmLogBean logBean = logAdapter.getAlarmLogBean(alarmTime);
                    if (logBean != null) {
                        logBean.isDownloading = false;
                        logAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    Bundle bundle2 = msg.getData();
                    String alarmTime2 = bundle2.getString("alarmTime");
                    int progress = bundle2.getInt("progress");

                    AlarmLogBean logBean2 = logAdapter.getAlarmLogBean(alarmTime2);
                    if (logBean2 != null) {
                        logBean2.isDownloading = true;
                        logBean2.mDownloadProgress = progress;
                        logAdapter.notifyDataSetChanged();
                    }

                    break;
            }
        }
    };

    @Override
    public void TransferFileProgressCallback(final String did, final int tag, final int mode, final String filename, final int progress, final int transferedSize) {
        // Runs for every device file transfer, so files without the alarmpic marker in their name
        // are ignored.
        LuLog.e(TAG, filename + " progress:" + progress + " transferedSize:" + transferedSize);

        if (!filename.contains(alarmpicSign)) {
            LuLog.e(TAG, filename + " not " + alarmpicSign);
            return;
        }

        // At 100% the work moves to a new thread, because decoding, JPEG encoding and file IO are
        // too slow for the callback's thread.
        if (progress == 100) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = filename;
                    // 36: H.265 frame, 35: H.264 frame
                    int codecId = 0;
                    // A name containing neither marker, such as a .jpg, keeps codecId 0: no decode
                    // happens and path stays the downloaded name.
                    if (filename.contains("i265")) {
                        codecId = 36;
                    } else if (filename.contains("i264")) {
                        codecId = 35;
                    }

                    if (codecId == 35 || codecId == 36) {
                        CameraParamsBean model = mBridgeService.getCamera(did);
                        int w = 1920;
                        int h = 1080;
                        // The buffer size comes from the camera's first video input and its first
                        // resolution, but never below 1920x1080; at 1920x1080 the buffer holds
                        // 1920*1080*2 = 4,147,200 bytes.
                        if (model != null && model.mIPCNetSysInfo != null && model.mIPCNetSysInfo.video_input[0] != null && model.mIPCNetSysInfo.video_input[0].Resl != null && model.mIPCNetSysInfo.video_input[0].Resl[0] != null) {
                            w = model.mIPCNetSysInfo.video_input[0].Resl[0].width;
                            h = model.mIPCNetSysInfo.video_input[0].Resl[0].height;

                            if (w < 1920) {
                                w = 1920;
                            }
                            if (h < 1080) {
                                h = 1080;
                            }
                        }


                        int[] size = new int[2];
                        byte[] data = new byte[w * h * 2];
                        File file = new File(filename);
                        if (file.exists() && file.isFile()) {
                            try {
                                File file_new = new File(filename);
                                DataInputStream in = new DataInputStream(new FileInputStream(file_new));
                                int size_new = (int) file.length();
                                byte[] buffer = new byte[size_new];
                                in.read(buffer, 0, (int) file.length());
                                in.close();
                                // The decoder is reset before each single frame, so earlier stream
                                // state does not affect it.
                                NativeCaller.ReinitH26xDecoder();
                                if (codecId == 36)
                                    NativeCaller.DecodeH265Frame(buffer, 1, data, size_new, size);
                                else
                                    NativeCaller.DecodeH264Frame(buffer, 1, data, size_new, size);
                                // The raw H.26x file is deleted once decoded; only the JPEG
                                // written below is kept.
                                file = new File(filename);
                                file.delete();
                            }
                            catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }

                        // The decoder writes the frame size into size; it stays 0 when the file
                        // was missing or the read failed, and the conversion is then skipped.
                        int w2 = size[0];
                        int h2 = size[1];

                        LuLog.e(TAG, "w:" + w2 + " h:" + h2);

                        if (w2 > 0 && h2 > 0) {

                        // RGB565 takes 2 bytes per pixel, so w2*h2*2 bytes match the bitmap
                        // created next.
                        byte[] bData = new byte[w2 * h2 * 2];
                        NativeCaller.YUV4202RGB565(data, bData, w2, h2);

                        ByteBuffer buffer = ByteBuffer.wrap(bData);

                        Bitmap bm = Bitmap.createBitmap(w2, h2, Bitmap.Config.RGB_565);
                        bm.copyPixelsFromBuffer(buffer);
                        path = filename;
                        // The JPEG keeps the raw file's name with a .jpg extension, at quality 80.
                        if (codecId == 36) {
                            path = path.replace(".i265", ".jpg");
                        } else {
                            path = path.replace(".i264", ".jpg");
                        }
                        try {
                            file = new File(path);
                            FileOutputStream fos = new FileOutputStream(file);
                            bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        }
                    }

                    // The alarm time is the text between the alarmpic marker and the next "_"; for
                    // ".../alarmpic/T_0.jpg" it is "T".
                    int end = path.indexOf(alarmpicSign) + alarmpicSign.length();
                    String alarmTime = path.substring(end);
                    end = alarmTime.indexOf("_");
                    alarmTime = alarmTime.substring(0, end);
                    LuLog.d(TAG, "1111alarmTime:" + alarmTime);
                    AlarmLogBean downloadBean = null;
                    // The finished time leaves the queue, and the new head, if the adapter still
                    // has it, is fetched next.
                    synchronized (g_loadingList) {
                        if (g_loadingList.contains(alarmTime)) {
                            g_loadingList.remove(alarmTime);
                        }

                        if (g_loadingList.size() > 0) {
                            String nextDatetime = g_loadingList.get(0);
                            downloadBean = logAdapter.getAlarmLogBean(nextDatetime);
                        }
                    }

                    if (downloadBean != null) {
                        final AlarmLogBean nextBean = downloadBean;
                        // Chained on its own thread, so this decode thread does not wait on the
                        // next fetch.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadAlarmPicture(m_context, nextBean);
                            }
                        }).start();
                    }

                    Intent intent = new Intent();
                    intent.setAction("didLoadAlarmPictureBroadcast");
                    // The "devid" extra carries the alarm time, not a device id.
                    intent.putExtra("devid", alarmTime);
                    m_context.sendBroadcast(intent);

                    Message msg = new Message();
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("alarmTime", alarmTime);
                    bundle.putString("path", path);
                    msg.setData(bundle);
                    // What 1 tells the main-thread handler that this row's fetch is done.
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            // Same alarm time parsing as above, applied to the raw file name, since no JPEG exists
            // yet.
            String alarmTime = filename.substring(filename.indexOf(alarmpicSign) + alarmpicSign.length());
            alarmTime = alarmTime.substring(0, alarmTime.indexOf("_"));
            Message msg = new Message();
            msg.what = 2;
            Bundle bundle = new Bundle();
            bundle.putString("alarmTime", alarmTime);
            bundle.putInt("progress", progress);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Marks device files that are alarm pictures and starts the alarm time part of their names.
     */
    String alarmpicSign = "alarmpic/";
}
