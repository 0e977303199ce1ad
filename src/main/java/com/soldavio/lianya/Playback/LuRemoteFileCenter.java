/*
 * Drives a camera's playback file list and a one-at-a-time download queue. A search runs as a
 * chain of device replies. searchRemoteFilesWithDate asks for the recording config.
 * didGetRecordConfig takes the storage root and asks for the day folder's info.
 * didGetRecordDirInfo reads the file count and requests the first page. parseFileList keeps
 * requesting 15-entry pages until filesArrM holds totalFileCount entries. Downloads share
 * globalLock: downloadFile either starts a transfer or queues the model, and
 * TransferFileProgressCallback, on reaching 100, clears the current model and starts the next
 * queued one from a short-delay thread.
 */
package com.soldavio.lianya.Playback;

import android.content.Context;

import com.soldavio.lianya.DataCenter.BridgeService;

import calvaza.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives native transfer progress because doDownloadFile registers this instance with
 * BridgeService each time a transfer starts.
 */
public class LuRemoteFileCenter implements TransferFileProgressCallbackInterface {
    public static final String TAG = "RemoteFileCenter";
    
    

    //当前搜索到的文件数组
    public List<LuRemoteFileModel> filesArrM = new ArrayList<>();
    //等待下载的文件数组
    List<LuRemoteFileModel> willDownloadFileArrM = new ArrayList<>();
    //全局锁 防止多线程操作下载队列
    Object globalLock = new Object();

    /**
     * Listener for load progress, load completion and download state; every call site checks it
     * for null, so it may stay unset.
     */
    hivideo_RemoteFileCenterInterface mInterface;

    //SD卡信息
    public int totalFileCount;
    /**
     * totalSpace, usedSpace and totalFileCount hold keys t, u and n of the day folder info reply;
     * all three are zeroed when a search starts.
     */
    public int totalSpace;
    public int usedSpace;

    //搜索的日期
    public String searchingDate;
    public String searchingDevid;
    /**
     * Storage root from the recording config, reused as the root of every page path and of each
     * file model's devPath.
     */
    public String sdmountPath;

    /**
     * The one file being transferred, or null; guarded by globalLock together with
     * willDownloadFileArrM, and matched against progress reports by device id and local path.
     */
    LuRemoteFileModel downloadingFileModel;
    
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Request body sent by searchRemoteFilesWithDate to ask for the recording config.
     */
    private JSONStructProtocal.IPCNetRecordGetCfg_st  mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
    /**
     * Parses the recording config reply in didGetRecordConfig; its DiskInfo.Path becomes the
     * storage root.
     */
    private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
    CameraParamsBean mCamModel;
    Context m_context;
    /**
     * mmCamModel supplies the device id and protocol flag for every command, and receives the
     * storage root found during a search.
     */
    public LuRemoteFileCenter(Context cxtM, CameraParamsBean mmCamModel){
        m_context = cxtM;
        mCamModel = mmCamModel;
    }

    public void setInterface(hivideo_RemoteFileCenterInterface aMInterface){
        mInterface = aMInterface;
    }

    //文件搜索相关
    //开始异步加载录像文件，先获取设备的录像设置
    boolean isSearching = false;

    /**
     * Starts a new search and returns at once; results arrive only through the later reply
     * handlers. If a page request from an earlier search is still unanswered, skipStalePage is set
     * so that reply is dropped instead of being mixed into the new list.
     */
    public void searchRemoteFilesWithDate(String strDate, String devid, ServiceStub stub){

        skipStalePage = skipStalePage || pageRequested;
        pageRequested = false;
        filesArrM.clear();
        searchingDevid = devid;
        searchingDate = strDate;

        isSearching = true;

        totalSpace = 0;
        usedSpace = 0;
        totalFileCount = 0;
        searchTimeCount = 0;

        Cmds.getAvRecorderConf(stub,mCamModel.oldProtocal, mCamModel.did, mIPCNetRecordGetCfg_st.toJSONString());

    }
    int searchTimeCount = 0;
    /**
     * True from sending a page request until its reply is handled, so a new search can tell a
     * reply is still in flight.
     */
    boolean pageRequested = false;
    /**
     * When set, the next page reply is discarded once and the flag is cleared.
     */
    boolean skipStalePage = false;

    /**
     * If the reply does not parse, nothing further is requested and isSearching stays true.
     */
    public  void  didGetRecordConfig(JSONObject jresp,ServiceStub stub){
        //获取到设备录像设置后，请求对应日期目录的信息
                if(mIPCNetRecordCfg_st.parseJSON(jresp)){
                    mCamModel.mStorageRootDir = mIPCNetRecordCfg_st.DiskInfo.Path;
                    sdmountPath = mIPCNetRecordCfg_st.DiskInfo.Path;

                    //每个日期对应的目录
                    String compactDate = searchingDate.replace("-", "");
                    // searchingDate is expected as yyyy-MM-dd: with dashes removed, the first six
                    // characters name the year-month folder and the next two the day folder,
                    // giving root/yyyyMM/dd.
                    String monthDay = compactDate.substring(0, 6);
                    String date = compactDate.substring(6, 8);

                    String path = sdmountPath + "/" + monthDay + "/" + date;
                    Cmds.ListRemoteDirInfo(stub, mCamModel.did, path, 0, 1, 0, 240000);
                }

    }

    /**
     * Drops a reply that belongs to an abandoned search; otherwise appends each entry as a file
     * model, reports progress, then either requests the next page or ends the search.
     */
    public void parseFileList(JSONObject jresp,ServiceStub stub){
        if (skipStalePage){
            skipStalePage = false;
            return;
        }
        pageRequested = false;
        try {
            // Entries are nested under dir.l; a JSONException, including a name rejected by
            // LuRemoteFileModel.initWithDict, stops adding entries from this page but the
            // continuation below still runs.
            JSONObject jDir = jresp.getJSONObject("dir");
            JSONArray jList = jDir.getJSONArray("l");

            for (int i=0;i<jList.length();i++){
                JSONObject jObj = jList.getJSONObject(i);
                LuRemoteFileModel fModel = new LuRemoteFileModel(m_context);
                fModel.initWithDict(jObj,searchingDate,sdmountPath,mCamModel.did);
                filesArrM.add(fModel);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        if (mInterface != null){
            // Loaded over expected files, e.g. 30 of 45 gives about 0.67.
            float progress = (float)filesArrM.size()/(float)totalFileCount;
            mInterface.loadFilesProgress(progress);
        }

        // The list size doubles as the next offset: with 40 files, requests start at 0, 15 and 30,
        // and the third reply brings the list to 40 and ends the search.
        if (filesArrM.size() < totalFileCount ) {
            searchRemoteFilesForDay(searchingDate, filesArrM.size(), sdmountPath, stub);
        }else {
            LuLog.i(TAG,"==========加载完成，没有更多文件");
                isSearching = false;

                if (mInterface != null){
                    mInterface.didLoadFiles();
                }
        }
    }

    //可以知道文件个数，和已用空间等信息
    public void  didGetRecordDirInfo(JSONObject jresp,ServiceStub stub){
        // If a key is missing, the keys after it keep the zero set when the search began, so a
        // missing n ends the search as empty.
        try {
            totalSpace = jresp.getInt("t");
            usedSpace = jresp.getInt("u");
            totalFileCount = jresp.getInt("n");
        }catch  (JSONException e){
            e.printStackTrace();
        }

        if (totalFileCount > 0){
            searchRemoteFilesForDay(searchingDate,0,sdmountPath,stub);
        }else {
            LuLog.d(TAG,"==========加载完成，没有文件");
            isSearching = false;

            if (mInterface != null){
                mInterface.didLoadFiles();
            }
        }
    }
    //搜索摄像机存储的录像文件 包含录像和图片文件
    void searchRemoteFilesForDay(String strDate,int offset,String rootDir,ServiceStub stub){

        // Builds the same yyyyMM/dd day folder as didGetRecordConfig from the dashed date.
        String compactDate = strDate.replace("-", "");

        String monthDay = compactDate.substring(0,6);
        String date = compactDate.substring(6, 8);

        String path = rootDir + "/" + monthDay + "/" + date;
        JSONObject lpObj = new JSONObject();
        try {

            //c 代表每次请求的条数
            //s 代表从第几条开始
            //p 代表搜索的文件夹，省略文件名
            lpObj.put("c",15);
            lpObj.put("s",offset);
            lpObj.put("p",path);

            JSONObject lpCmd = new JSONObject();
            lpCmd.put("lp",lpObj);

            final String sendCmd  = lpCmd.toString();
            // Marked before sending so a search started while this page is pending knows to drop
            // its reply.
            pageRequested = true;
            Cmds.ListRemotePageFile(stub,mCamModel.did, sendCmd);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //开始从设备下载文件
    void doDownloadFile(LuRemoteFileModel dfModel){
        // Callers hold globalLock. Progress is reset and this center registered as the transfer
        // callback before the native layer is asked to copy devPath to localPath.
        downloadTimeCount = 0;
        dfModel.downloadProgress = 0;

        BridgeService.mSelf.setTransferFileProgressCallback(this);

        LuLog.d(TAG,"will download file: " + dfModel.devPath);
        NativeCaller.IPCNetGetFileFromDevice(mCamModel.did,dfModel.devPath,dfModel.localPath);
    }

    /**
     * Stops the transfer identified by the same device id, device path and local path used to
     * start it; callers hold globalLock.
     */
    void doCancelDownloadFile(LuRemoteFileModel dfModel){
        downloadTimeCount = 0;
        NativeCaller.IPCNetStopGetFileFromDevice(mCamModel.did,dfModel.devPath,dfModel.localPath);

    }

    //主要是更新下载ui的进度
    @Override
    public void TransferFileProgressCallback(String dev_did,int type,int channel,String strPath,int progress,int status) {

        // The lock keeps progress reports from interleaving with queue changes. Reports for
        // another device or path, or arriving after a cancel cleared the current model, are
        // ignored.
        synchronized (globalLock){
        //防止不是当前的下载文件进度
        if (downloadingFileModel == null)
            return;

        if (!downloadingFileModel.devid.equals(dev_did))
            return;

        if (!downloadingFileModel.localPath.equals(strPath))
            return;

        //接受到回调，当前下载时间计数清零
        downloadTimeCount = 0;

            // Only exactly 100 counts as finished; status is not examined here.
            if (progress == 100){
                //下载完成
                //从列表中移除这个下载，重新开始下一个下载
                downloadingFileModel.downloadState = LuDownloadState_succeed;
                downloadingFileModel.downloadProgress = progress;

                // Records the finished file with BridgeService under the model's createTime before
                // the listener is told.
                BridgeService.mSelf.createVideoOrPic(mCamModel.did,"download",downloadingFileModel.localPath,downloadingFileModel.createTime);

                if (mInterface != null){
                    mInterface.updateDownloadState(downloadingFileModel.downloadState,downloadingFileModel.downloadProgress,downloadingFileModel.fileID,downloadingFileModel.positionInAdapter);
                }

                // Cleared before the next start so the null check in audoDownloadNextFile lets it
                // proceed.
                downloadingFileModel = null;


                // The next file is started from a separate thread after 300 ms, so it takes
                // globalLock only after this callback has released it.
                new Thread(new Runnable() {
                    public void run() {
                        //延迟300毫秒，执行下载下一个文件吧
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        audoDownloadNextFile();
                    }
                }).start();

            }else {
                //当前文件正在下载
                //更新UI
                downloadingFileModel.downloadState = LuDownloadState_downloading;
                downloadingFileModel.downloadProgress = progress;

                if (mInterface != null){
                    mInterface.updateDownloadState(downloadingFileModel.downloadState,downloadingFileModel.downloadProgress,downloadingFileModel.fileID,downloadingFileModel.positionInAdapter);
                }

            }

        }
    }

    /**
     * Values of LuRemoteFileModel.downloadState. wait is set as soon as a file is started or
     * queued; downloading is set only once a progress report below 100 arrives.
     */
    public static final int LuDownloadState_none       = 0;
    public static final int LuDownloadState_failed     = 1;
    public static final int LuDownloadState_downloading= 2;
    public static final int LuDownloadState_wait     = 3;     //等待状态，防止多次下载同一个文件
    public static final int LuDownloadState_succeed    = 4;


    //暂时做了去重处理，防止文件重复下载
    public int downloadFile(LuRemoteFileModel dfModel){
        // Returns -1 if already downloaded, -2 if already queued, -3 if it is the current
        // download, -4 if queued behind the current one, 0 if started now. The duplicate checks
        // compare object identity, since LuRemoteFileModel does not override equals, so a new
        // model for the same file from a later search passes them.
        synchronized (globalLock){

            if (dfModel.downloadState == LuDownloadState_succeed){
                LuLog.e(TAG,dfModel.fileName + " 文件已经下载完，不需要重复下载...");
                return -1;
            }
            if (willDownloadFileArrM.contains(dfModel)){
                LuLog.e(TAG,dfModel.fileName + " 文件正在等待下载...");
                return  -2;
            }
            if (downloadingFileModel == dfModel){
                LuLog.e(TAG,dfModel.fileName + "文件正在下载...");
                return -3;
            }

            if (downloadingFileModel != null){
                willDownloadFileArrM.add(dfModel);
                dfModel.downloadState = LuDownloadState_wait;
                return -4;
            }

            downloadingFileModel =  dfModel;

            doDownloadFile(dfModel);

            //刚开始的时候标记状态，不然后面如果下载同一个，会导致文件下载两次
            dfModel.downloadState = LuDownloadState_wait;
        }

        return 0;
    }

    /**
     * Starts the oldest queued file if nothing is downloading. It is called from delayed threads,
     * so it rechecks the current slot in case downloadFile filled it in the meantime.
     */
    public  void audoDownloadNextFile(){
        synchronized (globalLock){
            if (downloadingFileModel != null)
                return;

            if (willDownloadFileArrM.size() > 0){
                LuRemoteFileModel dfModel = willDownloadFileArrM.get(0);
                downloadingFileModel = dfModel;
                dfModel.downloadState = LuDownloadState_wait;

                LuLog.e(TAG,"when auto download,"+dfModel.fileName+" is first file");

                willDownloadFileArrM.remove(0);

                        doDownloadFile(dfModel);
            }
        }
    }

    /**
     * Always returns 1. Cancelling the current file stops the native transfer and starts the next
     * queued one after 200 ms; for any other file it only removes it from the queue and resets its
     * state.
     */
    public int cancelDownloadFile(LuRemoteFileModel dfModel){
        synchronized (globalLock){
            if (downloadingFileModel == dfModel ){
                //当前文件正在下载,需要通知底层停止下载文件诶

                doCancelDownloadFile(dfModel);

                LuLog.i(TAG,"will cancel download .....");

                dfModel.downloadState = LuDownloadState_none;
                dfModel.downloadProgress = 0;
                downloadingFileModel = null;
                LuLog.i(TAG,"did cancel download .....");


                new Thread(new Runnable() {
                    public void run() {
                        //延迟200毫秒，执行下载下一个文件吧
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        audoDownloadNextFile();
                    }
                }).start();

            }else {
                //文件不在下载中，从等待队列中移除
                willDownloadFileArrM.remove(dfModel);
                dfModel.downloadState = LuDownloadState_none;
            }
        }

        return 1;
    }

    //停止所有下载
    public void cancelAllDownload(){
        // Nothing is started afterwards because the queue is emptied.
        synchronized (globalLock){
            if (downloadingFileModel != null){
                doCancelDownloadFile(downloadingFileModel);
                downloadingFileModel.downloadState = LuDownloadState_none;
                downloadingFileModel.downloadProgress = 0;
                downloadingFileModel = null;
            }

            for (LuRemoteFileModel dfModel:willDownloadFileArrM){
                dfModel.downloadState = LuDownloadState_none;
                dfModel.downloadProgress = 0;
            }

            willDownloadFileArrM.clear();

        }
    }

    /**
     * Cleared whenever a download starts, is cancelled or reports progress.
     */
    int downloadTimeCount = 0;

    /**
     * Requires downloadingFileModel to be non-null. Marks it succeeded without the
     * createVideoOrPic step used by the progress callback, then starts the next queued file after
     * 200 ms.
     */
    void doDownloadFinish(){
        downloadingFileModel.downloadState = LuDownloadState_succeed;
        if (mInterface != null){
            LuLog.e(TAG,"..........will update down load state...doDownloadFinish.");
            mInterface.updateDownloadState(downloadingFileModel.downloadState,downloadingFileModel.downloadProgress,downloadingFileModel.fileID,downloadingFileModel.positionInAdapter);
        }

        downloadingFileModel = null;

        new Thread(new Runnable() {
            public void run() {
                //延迟200毫秒，执行下载下一个文件吧
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                audoDownloadNextFile();
            }
        }).start();
    }
    /**
     * True while a file is transferring or any file is queued.
     */
    public boolean isDownloading(){
        if (downloadingFileModel != null)
            return true;

        if (willDownloadFileArrM.size() > 0){
            return true;
        }

        return  false;
    }


    /**
     * Called directly on whichever thread runs the handler that reports the event.
     */
    public interface hivideo_RemoteFileCenterInterface{
        void didLoadFiles();

        /**
         * Loaded over expected files, reaching 1 when a search completes with files.
         */
        void loadFilesProgress(float progress);//加载文件的进度

        //如果下载状态是等待下载中，那么进度，虚线框中间显示 等待下载
        void updateDownloadState(int downloadState,int downloadProgress,String fileID,int indexInAdapter);

    }
}
