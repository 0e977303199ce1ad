/*
 * Fetches and caches one camera's recorded-video periods for each day and drives remote playback
 * for that camera. The constructor registers mServiceStub with BridgeService.mSelf, and onDestroy
 * removes it again. Every device reply reaches the stub and is forwarded as a Message to mHandler
 * on the LuCameraHandler looper, so parsing and state changes happen in order on that looper.
 * searchRecordInfoForDay sends a request and starts a 500 ms timer. Replies of type 1075 are
 * merged into videoInfoDictM by handleDayRecord, and replies of type 1073 update hasSDCard. Either
 * a final batch or the timer running out ends the wait and notifies the listener through
 * didLoadRecordInfoForDay.
 */
package com.soldavio.lianya.Playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.cloud.LuCloudTimeInfoModel;

import calvaza.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuCameraHandler;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuPlaybackCenter {
    public static final String TAG = "LuPlaybackCenter";
    Context m_context;
    CameraParamsBean mCamModel;

    /**
     * Listener methods are called on mHandler's looper thread.
     */
    public interface hivideo_RemoteFileCenterInterface{
        void didLoadRecordInfoForDay(String dayStr);
        void updateSDCardState();
    }
    hivideo_RemoteFileCenterInterface mInterface;

    /**
     * While _waitRecord is lianya_WaitRecord_day, record replies are accepted. Once it is
     * lianya_WaitRecord_none, handleDayRecord drops them.
     */
    public final static int lianya_WaitRecord_day  = 0; //等待Record数据ing
    public final static int lianya_WaitRecord_none = 1; //何时都可以刷新Record数据

    int _waitRecord = lianya_WaitRecord_none;
    int _searchRecordTimeCount;
    /**
     * Number of 500 ms ticks allowed before giving up. It is 10 (about 5 s) for a new search and
     * is cut to 4 (about 2 s) after each full batch while more may follow.
     */
    int _searchTimeoutMaxCount;
    public String curDateStr;
    private String curDatetimeStr;

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
    private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();

    /**
     * Keyed by yyyy-MM-dd date. Each list holds every period received for that day and is sorted
     * by start second once the last batch arrives.
     */
    public Map<String, List<LuCloudTimeInfoModel>> videoInfoDictM = new HashMap<>();

    Object globalLock = new Object();
    /**
     * Epoch seconds of the current date and time, passed to each LuCloudTimeInfoModel.init as its
     * time base.
     */
    public long curDateBaseTimeInterval = 0;

    public boolean hasSDCard = true;

    public LuPlaybackCenter(Context context,CameraParamsBean model){
        m_context = context;
        mCamModel = model;
        // Replies start arriving as soon as the object exists, and they keep arriving until
        // onDestroy unregisters the stub.
        BridgeService.mSelf.setServiceStub(mServiceStub);
    }

    public void setInterface(hivideo_RemoteFileCenterInterface interFaceob){
        mInterface = interFaceob;
    }

    public void onDestroy(){
        BridgeService.mSelf.removeServiceStub(mServiceStub);
    }

    public void setCurDatetimeStr(String datetime){
        // Takes the first 10 characters, the yyyy-MM-dd part. The base time is therefore set to
        // that day's midnight, and only curDatetimeStr keeps the full time.
        String date = datetime.substring(0,10);
        setCurDateStr(date);
        curDatetimeStr = datetime;
    }
    public void setCurDateStr(String date,String time){
        curDateStr = date;
        String datetime = String.format("%s %s",date,time);
        curDatetimeStr = datetime;
        // The string must match yyyy-MM-dd HH:mm:ss. getTime is in milliseconds, so dividing by
        // 1000 gives seconds.
        curDateBaseTimeInterval = DateUtil.parseStrToDate(datetime,"yyyy-MM-dd HH:mm:ss").getTime()/1000;
    }
    public void setCurDateStr(String date){
        setCurDateStr(date,"00:00:00");
    }
    void searchRecordInfoForDay(String dateStr){
        LuLog.d(TAG,"searchRecordInfoForDay " + dateStr);
        if(curDateStr == null || !curDateStr.equals(dateStr)){
            curDateStr = dateStr;
        }
        // Old results for the day are removed, so batches from this search start a new list
        // instead of being appended to stale ones.
        videoInfoDictM.remove(dateStr);
        _waitRecord = lianya_WaitRecord_day;
        _searchRecordTimeCount = 0;
        _searchTimeoutMaxCount = 10;
        // Any earlier timer is cancelled before a new one starts, so only one chain of ticks runs
        // at a time.
        mHandler.removeMessages(g_search_timer_msg);
        mHandler.sendEmptyMessageDelayed(g_search_timer_msg,500);
        int path = 0;
        // Removing the dashes turns yyyy-MM-dd into the integer yyyyMMdd that the device request
        // expects.
        int remoteFileStartTime = Integer.parseInt(dateStr.replace("-",""));
        Cmds.GetRemoteRecordInfo(mServiceStub, mCamModel.did, path, remoteFileStartTime);
    }

    public void getRecordConfig(){
        Cmds.getAvRecorderConf(mServiceStub, mCamModel.oldProtocal, mCamModel.did, mIPCNetRecordGetCfg_st.toJSONString());
    }

    final static int g_search_timer_msg = 0;
    Handler mHandler = new Handler(LuCameraHandler.getInstance().getLooper()){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String json = null;
            JSONObject cmdObj = null;

            switch (msg.what){
                case g_search_timer_msg:
                    // With the maximum at 10, the tenth tick arrives about 5 s after the request,
                    // ends the wait and notifies the listener even though no final batch came.
                    _searchRecordTimeCount++;
                    if(_searchRecordTimeCount>=_searchTimeoutMaxCount){
                        _waitRecord = lianya_WaitRecord_none;
                        if(mInterface != null){
                            // 当前显示存在，但是查找失败
                            mInterface.didLoadRecordInfoForDay(curDateStr);
                        }
                    }else{
                        mHandler.sendEmptyMessageDelayed(g_search_timer_msg,500);
                    }
                    break;
                case 1073: //读取SDCARD信息
                    cmdObj = null;
                    String getCfgjson = bundle.getString("json");
                    try {
                        cmdObj = new JSONObject(getCfgjson);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if(cmdObj != null){
                        mIPCNetRecordCfg_st.parseJSON(cmdObj);
                        // A disk total above zero is taken to mean a card is present.
                        hasSDCard = mIPCNetRecordCfg_st.DiskInfo.Total > 0;
                        if(mInterface != null){
                            mInterface.updateSDCardState();
                        }
                    }
                    break;
                case 1075: //Record Info
                    JSONObject jsonObject = null;
                    json = bundle.getString("json");
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if(jsonObject != null){
                            // A reply without RecInfo, or with missing fields, throws
                            // JSONException, which is printed and the reply dropped.
                            JSONObject recInfo = jsonObject.getJSONObject("RecInfo");
                            handleDayRecord(recInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    public void startPlayback(){

    }
    public void stopPlayback(){
        NativeCaller.IPCNetStopPlayback(mCamModel.did);
    }
    public void pausePlayback(){
        Cmds.RemoteFileOp(mServiceStub,mCamModel.did, 0, "null", 6);
    }
    public void seekPlayback(int startTime,int endTime){
        NativeCaller.IPCNetStartPlaybackAtTime(mCamModel.did, 0, startTime, endTime);
    }

    void handleDayRecord(JSONObject recInfo) throws JSONException {
        String date = recInfo.getString("date");
        // Replies that arrive after the wait has ended, through a timeout or a final batch, are
        // ignored.
        if(_waitRecord != lianya_WaitRecord_day){
            return;
        }
        List<LuCloudTimeInfoModel> infoMs = null;
        boolean couldBeMore = false;
        synchronized (globalLock){
            couldBeMore = false;
            JSONArray period = recInfo.getJSONArray("period");
            JSONObject jsonObj;
            infoMs = new ArrayList<>();
            LuCloudTimeInfoModel scInfoM;
            for (int x = 0; x < period.length(); x++) {
                jsonObj = period.getJSONObject(x);
                scInfoM = new LuCloudTimeInfoModel();
                scInfoM.init(jsonObj,curDateBaseTimeInterval);
                infoMs.add(scInfoM);
            }

            // A batch of 20 or more is treated as a full page, meaning the device may send
            // another. Fewer than 20 marks the last batch.
            if(infoMs.size()>=20){
                couldBeMore = true;
            }
            if(infoMs.size() > 0){
                // The key comes from the first period's start time and overrides the reply's own
                // date field. An empty batch keeps the reply's date.
                date = infoMs.get(0).startTimeStr.substring(0,10);
            }
            if(date!=null){
                List<LuCloudTimeInfoModel> tmpInfoMs = videoInfoDictM.get(date);
                if(tmpInfoMs==null){
                    videoInfoDictM.put(date,infoMs);
                }else{
                    // Later batches for the same day are appended to the list already stored.
                    tmpInfoMs.addAll(infoMs);
                }
            }
            if(!couldBeMore){
                _waitRecord = lianya_WaitRecord_none;
            }else{
                // More batches are expected, so the wait continues with a shorter limit. The tick
                // count is not reset, so if it has already reached 4, the next tick ends the wait.
                _searchTimeoutMaxCount = 4;
            }
        }
        if(!couldBeMore){
            // Stopping the timer keeps the timeout branch from notifying a second time.
            mHandler.removeMessages(g_search_timer_msg);
            infoMs = videoInfoDictM.get(date);
            if(infoMs!=null){
                Collections.sort(infoMs, new Comparator<LuCloudTimeInfoModel>() {
                    @Override
                    public int compare(LuCloudTimeInfoModel o1, LuCloudTimeInfoModel o2) {
                        // Orders the day's periods by ascending start second.
                        return o1.startSecond - o2.startSecond;
                    }
                });
            }
            if(mInterface != null){
                mInterface.didLoadRecordInfoForDay(date);
            }
        }
    }

    private ServiceStub mServiceStub = new ServiceStub() {
        // The reply type becomes message.what, and the JSON and device id go into the Bundle, so
        // handleMessage processes every reply in arrival order on mHandler's looper.
        public void onMessageRecieve(String did, int msg, String json) {
            LuLog.d(TAG,"msg:" + msg);
            Bundle bundle = new Bundle();
            Message message = mHandler.obtainMessage();
            message.what = msg;
            bundle.putString("json", json);
            bundle.putString("uuid", did);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    };
}
