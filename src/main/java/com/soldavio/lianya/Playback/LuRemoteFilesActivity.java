/*
 * Shows the recordings stored on a camera for one day and lets the user preview, download, cancel,
 * play locally or delete each one. onCreate registers a ServiceStub with BridgeService and starts
 * the search through LuRemoteFileCenter on a background thread. Device replies reach the stub and
 * are reposted to P2PMsgHandler, which hands them back to the file center by message ID until
 * didLoadFiles swaps in the center's list and rebuilds the rows. Download progress goes through
 * mUIHandler, which redraws only the visible row. Leaving the screen or picking another day during
 * a download first asks to cancel all downloads.
 */
package com.soldavio.lianya.Playback;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuRemoteFileItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class LuRemoteFilesActivity extends LuBasicActivity implements
        LuSettingAdapter.LuSettingAdapterCallback, LuRemoteFileCenter.hivideo_RemoteFileCenterInterface{
    final private static String TAG = "LuRemoteFilesActivity";
    private CameraParamsBean mCamModel;
    private LuSettingAdapter mListAdapter = null;
    private List<LuSettingItem> mItemList = new ArrayList<>();
    /**
     * Files of the current search, indexed by list position; adapter rows carry only that index,
     * and every click and bind reads the model back from here.
     */
    private List<LuRemoteFileModel> mDataSource = new ArrayList<>();
    public static LuRemoteFilesActivityInterface mInterface = null;

    /**
     * Bounds of the searched day built by configSearchInfo; defaultDate keeps the day as
     * yyyy-MM-dd, which searchBtnAction slices at fixed offsets.
     */
    String startTime;
    String endTime;
    String defaultDate;

    ListView mListView;
    TextView tv_datetime;

    /**
     * Message code that mUIHandler treats as a download state update.
     */
    private static final int g_message_what_downloadstate = 10010;

    LuRemoteFileCenter fileCenter;

    /**
     * Reposts each reply's ID and JSON text to P2PMsgHandler, so parsing and file-center calls run
     * on the looper that handler was created on, the one that runs this activity's code.
     */
    private ServiceStub mServiceStub = new ServiceStub()
    {
        @Override
        public void onMessageRecieve(String did,int msgID, String json) {
            LuLog.d(TAG, "msg:" + msgID);
            Bundle b = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgID;
            b.putString("json", json);
            msg.setData(b);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    final Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case g_message_what_downloadstate:
                {
                    Bundle data = msg.getData();
                    if(data != null)
                    {
                        int state = data.getInt("state");
                        int progress = data.getInt("progress");
                        int position = data.getInt("position");
                        String fileID = data.getString("fileid");
                        // Rows scrolled out of view are skipped; updateHolder redraws them from
                        // the model when they are bound again.
                        if(position < mListView.getFirstVisiblePosition() || position > mListView.getLastVisiblePosition())
                        {
                            return false;//当前不可见
                        }
                        // getChildAt counts only the visible children, so the adapter position is
                        // shifted by the first visible one, e.g. position 12 with first visible 9
                        // gives child 3.
                        int butID = position - mListView.getFirstVisiblePosition();
                        View view = mListView.getChildAt(butID);
                        // The child's tag must be a file item holder before it can be cast and
                        // updated.
                        if (view != null && view.getTag() instanceof LuRemoteFileItemViewHolde) {
                            LuRemoteFileItemViewHolde viewHolde = (LuRemoteFileItemViewHolde) view.getTag();
                            viewHolde.updateDownloadState(m_context,state,progress,fileID);
                        }
                    }
                }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_files);
        applayCustomActionBar(getString(R.string.lianya_download_title));
        ((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_file_search);
        translucentStatusBar(true);
        // devid picks the camera; date may be absent, and configSearchInfo then falls back to
        // today.
        String devID = getIntent().getStringExtra("devid");
        mCamModel = BridgeService.mSelf.getCamera(devID);
        defaultDate = getIntent().getStringExtra("date");

        // The stub is registered before fileCenter exists, so replies that P2PMsgHandler routes
        // depend on fileCenter being assigned on the next line, before any search is sent.
        BridgeService.mSelf.setServiceStub(mServiceStub);
        fileCenter = new LuRemoteFileCenter(m_context,mCamModel);
        fileCenter.setInterface(this);
        // Must run before configSearchInfo, which writes to tv_datetime found here.
        setupSubviews();

        configSearchInfo(defaultDate);
    }

    /**
     * While a download runs, going back needs confirmation; OK cancels every download and leaves,
     * and dismissing the dialog stays on the screen.
     */
    @Override
    public void willReturnBack() {
        if(fileCenter.isDownloading())
        {
            LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.lianya_download_exit_when_downloading), new LuUtil.LuConfirmDialogInterface() {
                @Override
                public void didClickedOK() {
                    fileCenter.cancelAllDownload();
                    doBackAction();
                }
            });
        }
        else
        {
            doBackAction();
        }
    }

    /**
     * Detaches the stub, the transfer progress callback and the file-center listener before the
     * base class goes back, so later replies and progress no longer reach this activity.
     */
    void doBackAction()
    {
        BridgeService.mSelf.removeServiceStub(mServiceStub);
        BridgeService.mSelf.setTransferFileProgressCallback(null);
        fileCenter.setInterface(null);
        super.willReturnBack();
    }

    @Override
    public void setupSubviews() {
        mListView = (ListView)  findViewById(R.id.listview);
        tv_datetime = (TextView)findViewById(R.id.tv_datetime);

        this.mListAdapter = new LuSettingAdapter(m_context);
        this.mListAdapter.setInterface(this);
        this.mListView.setAdapter(mListAdapter);
        this.mListView.setEmptyView(findViewById(R.id.tv_empty));
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickedAction(position);
            }
        });
        reloadData();
    }

    /**
     * Searches one calendar day: a null date becomes today, and a day D gives the range D 00:00:00
     * to D 23:59:59 shown above the list.
     */
    public void configSearchInfo(String date)
    {
        if(date == null)
        {
            date = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()),"yyyy-MM-dd");
        }
        defaultDate = date;
        startTime = date + " 00:00:00";
        endTime = date + " 23:59:59";
        tv_datetime.setText(startTime + " ~ " + endTime);
        // The loading dialog starts at 0%, loadFilesProgress updates its text and didLoadFiles
        // closes it.
        LuDialog.getInstance().showLoading(m_context,getString(R.string.lianya_download_searching) + "(" + 0 + "%)");
        // The search runs off the main thread; results come back through the file-center interface
        // callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileCenter.searchRemoteFilesWithDate(defaultDate,mCamModel.did,mServiceStub);
            }
        }).start();
    }

    /**
     * Rebuilds one row per file, titled with its index as text; the third argument is false only
     * for the last row.
     */
    public void reloadData()
    {
        this.mItemList.clear();
        for(int i = 0 ; i < this.mDataSource.size(); i ++)
        {
            LuSettingItem item = new LuSettingItem(10, Integer.valueOf(i).toString(), i < this.mDataSource.size() - 1);
            this.mItemList.add(item);
        }
        this.mListAdapter.setDataList(this.mItemList);
    }

    /**
     * Offers three actions in a bottom sheet; the middle one depends on downloadState: 2 or 3
     * gives cancel, 4 gives local playback, any other value gives download.
     */
    private void onItemClickedAction(int position)
    {
        final LuRemoteFileModel model = this.mDataSource.get(position);
        boolean isDownloading = model.downloadState == 3 || model.downloadState == 2;
        boolean isDownloaded = model.downloadState == 4;
        String playOnlineAction = getString(R.string.lianya_download_preview);
        String playOfflineAction = getString(R.string.lianya_download_playback_local);
        String downloadCancelAction = getString(R.string.global_cancel_download);
        String downloadAction = getString(R.string.global_download);
        String deleteAction = getString(R.string.global_delete);
        final List<String> datalist = Arrays.asList(playOnlineAction, isDownloading ? downloadCancelAction : isDownloaded ? playOfflineAction : downloadAction,deleteAction);
        new LuSheepPopupDialog(this.m_context, datalist, null,new LuSheepPopupDialog.LuSheepPopupDialogInterface(){
            @Override
            public void didSelectValue(int index) {
                String playValue = datalist.get(index);
                // The chosen entry is matched by its label text, so each branch compares against
                // the same strings put into datalist.
                if(playValue.equals(playOnlineAction))
                {
                    // The file model is handed to the playback screen through a static field,
                    // while the intent carries only path, device ID and duration.
                    LuPrivateFilePlaybackActivity.fileModel = model;
                    Intent intent = new Intent(m_context, LuPrivateFilePlaybackActivity.class);
                    intent.putExtra("filepath", model.devPath);
                    intent.putExtra("did",mCamModel.did);
                    intent.putExtra("duration", model.iDuration);
                    intent.putExtra("videotime", "null");
                    startActivityForResult(intent, 201);
                }
                else if(playValue.equals(downloadAction))
                {
                    fileCenter.downloadFile(model);
                    // Posts the state the file center left in the model so the visible row
                    // redraws.
                    updateDownloadState(model.downloadState,model.downloadProgress,model.fileID,model.positionInAdapter);
                }
                else if(playValue.equals(downloadCancelAction))
                {
                    fileCenter.cancelDownloadFile(model);
                    // The cancelled state is queued behind any pending progress messages so it is
                    // applied last.
                    updateDownloadState(model.downloadState,model.downloadProgress,model.fileID,model.positionInAdapter);
                }
                else if(playValue.equals(playOfflineAction))
                {
                    LuUtil.playVideoBySystem(model.localPath,m_context);
                }
                else if(playValue.equals(deleteAction))
                {
                    LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.hw_user_album_delete_confirm), new LuUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            // Sends delete operation 14 for the file's device path, then removes
                            // the row and shows the success message right away, without waiting
                            // for a device reply.
                            Cmds.RemoteFileOp(mServiceStub,mCamModel.did,0, model.devPath, 14);
                            mDataSource.remove(model);
                            reloadData();
                            showMessage(m_context, R.string.hw_delete_succeed_hint);
                        }
                    });
                }
            }
        });
    }


    /**
     * Opens a date picker at defaultDate; picker months count from zero, hence the minus one here
     * and the plus one when the pick is formatted.
     */
    private void searchBtnAction() {
        int previousYear = Integer.parseInt(defaultDate.substring(0, 4));
        int previousMonth = Integer.parseInt(defaultDate.substring(5, 7)) - 1;
        int previousDay = Integer.parseInt(defaultDate.substring(8, 10));
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.m_context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // E.g. year Y, month 0, day 5 formats as Y-01-05; picking the same day again
                // starts no new search.
                String selTime = String.format("%04d-%02d-%02d",year,month+1,dayOfMonth);
                if(!selTime.equals(defaultDate))
                {
                    configSearchInfo(selTime);
                }
            }
        }, previousYear, previousMonth, previousDay);
        datePickerDialog.show();
    }

    /**
     * The download button reads its position from the tag that updateHolder sets, so a recycled
     * row always acts on the file it currently shows. States 2 or 3 cancel, 0 or 1 start; any
     * other state only redraws.
     */
    @Override
    public Object createHolder(int requestCode, View convertView) {
        final LuRemoteFileItemViewHolde holder = new LuRemoteFileItemViewHolde(convertView);
        holder.downloadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position  = (int) view.getTag();
                LuRemoteFileModel it = mDataSource.get(position);
                if(it.downloadState == 3 || it.downloadState == 2)
                {
                    fileCenter.cancelDownloadFile(it);
                    updateDownloadState(it.downloadState,it.downloadProgress,it.fileID,it.positionInAdapter);
                }
                else if(it.downloadState == 0 || it.downloadState == 1)
                {
                    fileCenter.downloadFile(it);
                }
                // Redraws the button at once from the model instead of waiting for a posted
                // update.
                holder.updateDownloadState(m_context,it.downloadState,it.downloadProgress,it.fileID);

            }
        });
        return holder;
    }

    /**
     * requestCode is the adapter position; storing it in the model lets later progress callbacks
     * find the row.
     */
    @Override
    public void updateHolder(int requestCode, Object holder) {
        if(holder == null)
            return;
        LuRemoteFileModel model = this.mDataSource.get(requestCode);
        model.positionInAdapter = requestCode;
        LuRemoteFileItemViewHolde viewHolder = (LuRemoteFileItemViewHolde) holder;
        viewHolder.downloadImageView.setTag(requestCode);
        viewHolder.updateModel(m_context,model);
    }

    @Override
    public void loadFilesProgress(float progress) {
        // Progress is a fraction turned into a whole percent by truncation, e.g. 0.427 shows 42
        // and 0.999 shows 99.
        LuDialog.getInstance().setLoadingText(getString(R.string.lianya_download_searching) + "(" + (int)(progress * 100) + "%)");
    }

    @Override
    public void updateDownloadState(int state, int progress, String fileID, int position) {
        // Packs the values into a message so the row update runs on mUIHandler's looper, whatever
        // thread the file center calls from.
        Message msg = new Message();
        msg.what = g_message_what_downloadstate;
        Bundle b = new Bundle();
        b.putInt("state", state);
        b.putInt("progress", progress);
        b.putInt("position", position);
        b.putString("fileid", fileID);
        msg.setData(b);
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void didLoadFiles() {
        // Takes the file center's list object itself rather than a copy, then rebuilds the rows
        // from it.
        mDataSource = fileCenter.filesArrM;
        reloadData();
        LuDialog.getInstance().close();
    }

    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int msgID = msg.what;
            String json = bd.getString("json");
            // JSON that fails to parse is logged and the message dropped; message IDs other than
            // the three below are ignored.
            JSONObject jo = null;
            try {
                jo = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(jo == null)
            {
                return;
            }
            LuLog.d(TAG, "---->msg:" + msgID);
            switch (msgID)
            {
                // record config response
                case 1073:
                    fileCenter.didGetRecordConfig(jo,mServiceStub);
                    break;
                // record directory info response
                case 1075:
                {
                    try {
                        JSONObject obj = jo.getJSONObject("li");
                        if (obj == null)
                            return;
                        fileCenter.didGetRecordDirInfo(obj,mServiceStub);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                    break;
                // record file list response
                case 1077:
                    fileCenter.parseFileList(jo,mServiceStub);
                    break;
            }
        }
    };

    /**
     * Serves as the entry to choosing another day: during a download the user must confirm
     * cancelling all downloads, and rows are refreshed before the picker opens.
     */
    @Override
    public void willEnterEditMode(boolean bStartEdit) {
        if(fileCenter.isDownloading())
        {
            LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.lianya_download_exit_when_downloading), new LuUtil.LuConfirmDialogInterface() {
                @Override
                public void didClickedOK() {
                    fileCenter.cancelAllDownload();
                    mListAdapter.notifyDataSetChanged();
                    searchBtnAction();
                }
            });
        }
        else
        {
            searchBtnAction();
        }
    }

    public interface LuRemoteFilesActivityInterface
    {
        void willPlaybackByTime(long time,String did);
    }
}
