/*
 * Describes one recording or picture on the camera's storage, built from one entry of a directory
 * page. initWithDict derives the device path, display times, duration, and the local download and
 * preview paths from the entry name, size and searched date. If the local file already exists, it
 * marks the file as downloaded. LuRemoteFileCenter then uses the model as a queue entry and
 * updates downloadState, downloadProgress and positionInAdapter.
 */
package com.soldavio.lianya.Playback;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LuRemoteFileModel{

    /**
     * Joins the device id, the size in bytes and the name with underscores.
     */
    public String fileID;

    //预览文件路径
    public String previewPath;
    public  boolean isImageFile;

    public String devid;
    public String devPath;

    public String strFileSize;
    public long fileSize;
    public String fileName;
    public  String fileTime;//显示的时间

    /**
     * Milliseconds value of the start time parsed from fileTime.
     */
    public long timeInterval;
    //显示的日期
    public String createDate;
    //显示的时间
    public String createTime;
    public String localPath;

    public String duration;
    public String localTmpPath;
    public long receivedSie;
    public boolean isSelected;
    public boolean isAlarmFile;//前段设置的告警录像

    public int downloadState;//下载状态
    public int downloadProgress = 0;    //下载进度 0 - 100

    public int iDuration;//duration 的int值
    /**
     * Sent back with each download state update so the listener can find the row.
     */
    public int positionInAdapter;//在adapter中的位置
    Context m_context;
    public LuRemoteFileModel(Context aContext){
        m_context = aContext;
    }
    public  boolean isImageFile(){
        return LuFileManager.isImage(fileName) ? true:false;
    }
    /**
     * Requires n to hold HHmmss, one unread character and another HHmmss, and date to be
     * yyyy-MM-dd; otherwise parsing throws NumberFormatException or
     * StringIndexOutOfBoundsException rather than JSONException.
     */
    public void initWithDict(JSONObject jObj,String date,String sdRoot,String mDevId) throws JSONException{


        devid = mDevId;
        fileName = jObj.getString("n");
        fileSize = jObj.getLong("sl");

        strFileSize = LuUtil.stringFromBytes(fileSize);

        //设备上的文件ID是根据设备id和文件大小还有文件名生成的
        fileID = String.format(Locale.ENGLISH,"%s_%d_%s",devid, fileSize, fileName);

        String compactDate = date.replace("-", "");

        //原来文件的位置是在月根目录下的日目录下指定文件
        devPath = sdRoot+ "/" + compactDate.substring(0,6) + "/" + compactDate.substring(6,8) + "/" + fileName;

        String yearLong =  compactDate.substring(0, 4);
        String monthLong = compactDate.substring(4, 6);
        String dayLong = compactDate.substring(6, 8);

        int nYear = Integer.parseInt(yearLong);
        int nMonth = Integer.parseInt(monthLong);
        int nday = Integer.parseInt(dayLong);

        // Characters 0 to 5 are the start time and 7 to 12 the end time.
        int nSTime_h = Integer.parseInt(fileName.substring(0,2));
        int nSTime_m = Integer.parseInt(fileName.substring(2,4));
        int nSTime_s = Integer.parseInt(fileName.substring(4,6));

        int nETime_h = Integer.parseInt(fileName.substring(7,9));
        int nETime_m = Integer.parseInt(fileName.substring(9,11));
        int nETime_s = Integer.parseInt(fileName.substring(11,13));

        int sTotalSeconds =  nSTime_h * 3600 +  nSTime_m * 60 + nSTime_s ;
        int eTotalSeconds =  nETime_h * 3600 + nETime_m * 60 + nETime_s;

        iDuration = 0;
        // Start 23:50:00 is 85800 s and end 00:10:00 is 600 s, so the duration is 86400 - 85800 +
        // 600 = 1200 s, shown as 20:00.
        if (sTotalSeconds > eTotalSeconds){
            //跨天了，需要加上一天的秒数
            iDuration = 24*3600 - sTotalSeconds;
            iDuration += eTotalSeconds;
        }else {
            iDuration = eTotalSeconds - sTotalSeconds;
        }

        duration = durationBySecond(iDuration);

        fileTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",nYear,nMonth,nday,nSTime_h,nSTime_m,nSTime_s);
        createDate = String.format("%04d-%02d-%02d",nYear,nMonth,nday);
        createTime = fileTime;

        // The yyyyMMdd prefix keeps same-named files from different days apart in the shared
        // download folder.
        String localFileName = createDate.replace("-", "") + "-" + fileName;
        localPath = pathInFolder(LuUtil.getDownloadPath(), localFileName);

        timeInterval =  DateUtil.parseStrToDate(fileTime,"yyyy-MM-dd HH:mm:ss").getTime();

        // Pictures preview from the downloaded file itself; videos use a file of the same name
        // under the preview folder.
        if (isImageFile()){
            previewPath = localPath;
        }else {
            String tmpFileName= localFileName;
            previewPath = pathInFolder(LuUtil.getPreviewPath(), tmpFileName);
        }

        // A file already present locally counts as downloaded, so downloadFile refuses it with -1.
        File file = new File(localPath);
        if (file.exists())
            downloadState = LuRemoteFileCenter.LuDownloadState_succeed;
        else
            downloadState = LuRemoteFileCenter.LuDownloadState_none;

    }



    /**
     * Rejects a name whose canonical path is not directly inside baseDir, such as one containing a
     * slash or "..". It throws JSONException, so parseFileList handles it like a malformed entry.
     */
    private static String pathInFolder(String baseDir, String name) throws JSONException {
        String path = baseDir + "/" + name;
        try {
            File base = new File(baseDir + "/").getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            if (!base.equals(target.getParentFile())) {
                throw new JSONException("invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new JSONException("invalid file name: " + name);
        }
        return path;
    }

    /**
     * Hours appear only when nonzero: 3725 s gives 01:02:05, 125 s gives 02:05, and negative input
     * gives 00:00:00.
     */
    public String durationBySecond(int s_duration){

        String curDuration = null;

        if (s_duration >= 0){
            int nHour = s_duration/3600;
            int nMinute = s_duration%3600/60;
            int nSecond = s_duration % 60;
            if (0 < nHour) {
                curDuration = String.format(Locale.ENGLISH,"%02d:%02d:%02d",nHour,nMinute,nSecond);
            } else {
                curDuration = String.format(Locale.ENGLISH,"%02d:%02d",nMinute,nSecond);
            }
        }else {//无效的时长
            curDuration = "00:00:00";
        }
        return curDuration;
    }
}
