/*
 * Holds the timing, record type and download bookkeeping for one recorded clip, filled from JSON
 * by one of two init overloads. The first overload takes "start"/"end" as HHMMSS integers added to
 * a base in seconds. The second takes "startTime"/"endTime" in epoch seconds plus a cloud URL. It
 * then builds the local file names and reads the download state and partial size from files on
 * disk. downloadProgress divides the received size by the total size.
 */
package com.soldavio.lianya.cloud;

import java.io.File;
import java.util.Date;

import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudTimeInfoModel {
	
	public static final int LuRecordStreamType_normal = 0;				//常规视频
	public static final int LuRecordStreamType_motion_alarm = 1;		//移动报警视频
	public static final int LuRecordStreamType_audio_alarm = 3;			//音频报警视频
	public static final int LuRecordStreamType_human_alarm = 5;			//人体报警视频
	
	public static final String _motion_alarm_record_color   = "#FFFF00"; //移动报警的颜色
	public static final String _audio_alarm_record_color    = "#FF0000"; //音频报警的颜色
	public static final String _normal_record_color			= "#00FF00";
	
	public String devid;
	public String fileID; 					//文件id
	public String tmpPath;
	public String localPath;
	public String cloudPath;				//云存放的地址
	public String startTimeStr; 			//时间的文字描述
	public String endTimeStr;
	public String displayName;				//显示名
	
	public long startTimeStamp;				//在UTC1970年1月至今的秒数
	public long endTimeStamp;
	public Date startTime;						//开始时间	UTC
	public Date endTime; 						//结束时间
	public int startSecond;						//在1天中的开始时间
	public int endSecond;						//在1天中的结束时间
	public int positionInAdapter = -1; 			//录像数据在adapter中的位置
	public int downloadState;					//下载状态
	public int channel;							//通道编号
	public int recType;							//录像类型
	
	/**
	 * Has no value assigned in this class; it is read only by downloadProgress.
	 */
	long fileSize;								//文件大小
	long receivedSize;							//已经下载的大小	
	
	public LuDownloadInterface mInterface = null;
	
	public void init(JSONObject js,long basicTime)throws JSONException{
		// Zero-padding to six digits lets the substrings split hours, minutes and seconds: 93005
		// becomes "093005", which is 9*3600 + 30*60 + 5 = 34205.
		String sstr = String.format("%06d", js.getInt("start"));
		String estr = String.format("%06d", js.getInt("end"));
        int sbasic = Integer.parseInt(sstr.substring(0,2))*3600+Integer.parseInt(sstr.substring(2,4))*60+Integer.parseInt(sstr.substring(4,6));
        int ebasic = Integer.parseInt(estr.substring(0,2))*3600+Integer.parseInt(estr.substring(2,4))*60+Integer.parseInt(estr.substring(4,6));
        startSecond= sbasic;
        // An end before the start, as when a clip crosses midnight, is clamped to 86399, the last
        // second of the day.
        endSecond=(int)((sbasic>ebasic)?86399:ebasic);
        startTimeStamp = startSecond+basicTime;
        endTimeStamp = endSecond+basicTime;
        // The timestamps are in seconds, but Date takes milliseconds.
        startTime=new Date(startTimeStamp*1000);
        endTime=new Date(endTimeStamp*1000);
        startTimeStr = DateUtil.parseDateToStr(startTime, "yyyy-MM-dd HH:mm:ss");
        endTimeStr = DateUtil.parseDateToStr(endTime, "yyyy-MM-dd HH:mm:ss");
		// Both overloads set channel to 0.
		channel = 0;
		recType = js.getInt("type");
	}
	
	/***
	 * js: 包含 url（云url）、startTime（开始时间）、endTime（截止时间）、label（录像标签）
	 ***/
	public void init(JSONObject js,String pdevid,long timezone)throws JSONException{
		devid = pdevid;
		cloudPath = js.getString("url");
        startTimeStamp = js.getLong("startTime");
        endTimeStamp = js.getLong("endTime");
        // The result is cast to int after subtracting the timezone argument from the epoch
        // seconds.
        startSecond = (int)(startTimeStamp-timezone);
        endSecond = (int)(endTimeStamp-timezone);
        startTime = new Date(startTimeStamp*1000);	
        endTime = new Date(endTimeStamp*1000);
        startTimeStr = DateUtil.parseDateToStr(startTime, "yyyy-MM-dd HH:mm:ss");
        endTimeStr = DateUtil.parseDateToStr(endTime, "yyyy-MM-dd HH:mm:ss");      
		channel = 0;
		int label = js.getInt("label");
		// Label 1 maps to normal and 2 to motion alarm. Any other label, including values that
		// could mean audio or human alarms, maps to normal.
		if(label ==1 )//正常录像
			recType = LuCloudTimeInfoModel.LuRecordStreamType_normal;
		else if(label ==2)//移动告警
			recType = LuCloudTimeInfoModel.LuRecordStreamType_motion_alarm;
		else //其他类型按常规录像处理
			recType = LuCloudTimeInfoModel.LuRecordStreamType_normal;
		
		// For devid "d1", start 100 and end 160, this gives "d1-100-160.cloud". The same string is
		// used as fileID and local file name, and ".tmp" is added for the partial download.
		displayName = String.format("%s-%d-%d.cloud", devid,startTimeStamp,endTimeStamp);
		localPath =  LuUtil.getCloudPath() + displayName;
		tmpPath = localPath+".tmp";

		// The state is 2 when the finished file exists and 0 otherwise.
		if(new File(localPath).exists()){
			downloadState = 2;
		}else{
			downloadState = 0;
		}
		
		fileID = displayName;	
		
		receivedSize = 0;		
		File file = new File(tmpPath);	
		// An existing temp file's length becomes receivedSize, which is the amount already
		// downloaded.
		if(file.exists()){
			receivedSize = file.length();
			LuLog.d("cloudFile", displayName+" downloadedSize = "+receivedSize);
		}
	}
	
	/**
	 * This is float division, so a fileSize of 0 gives Infinity, or NaN when receivedSize is also
	 * 0, rather than throwing.
	 */
	public float downloadProgress(){
		return (float)receivedSize/(float)fileSize;
	}
	
	/**
	 * Has the same signature as LuCloudFileParser.handleFileData.
	 */
	public static interface LuDownloadInterface{
		public boolean handleFileData(byte[] data,int len,boolean finished);
	}
	
}
