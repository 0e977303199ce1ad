/*
 * Builds one alarm-log entry from a database cursor row, turning the stored message-type code, the
 * UTC date and time columns and the zone offset into a type constant and local date strings. The
 * device picture path in picRes is rewritten by localPathFromDevpath into a local file path.
 * Doorbell audio and snapshot files are looked up on external storage by device id and event time.
 * typeStrRes then picks the string resource for the mapped type.
 */
package object.p2pipcam.bean;

import android.database.Cursor;

import com.soldavio.lianya.DemoApplication;
import com.soldavio.lianya.R;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import object.p2pipcam.utils.LuUtil;

public class AlarmLogBean implements Serializable {

    public int type;
    public String devid;
    public String zoneStr;
    public Date datetime;
    public String datetimeStr;
    public String dateStr;
    public long msgid;
    public String picRes;
    public String picLocalPath;
    public String picLocalPathPrefix;
    public String recRes;

    // 门铃呼叫的本地音频与截图路径
    public  String doorbellAudioPath;
    public  ArrayList<String> doorbellImagePathArr;

    public boolean isDownloading = false;
    public int mDownloadProgress = 0;
    public boolean isChecked = false;

    /**
     * Maps the stored msgType code to a type constant; an unknown code returns 0, the same value
     * as motion detection.
     */
    public int msgType(String value) {
        if (value.equals("md")) {
            return LuDeviceAlarmType_motion_detect;
        }
        else if (value.equals("fd")) {
            return LuDeviceAlarmType_face_detect;
        }
        else if (value.equals("od")) {
            return LuDeviceAlarmType_object_detect;
        }
        else if (value.equals("hmshp")) {
            return LuDeviceAlarmType_human_shape_detect;
        }
        else if (value.equals("cry")) {
            return LuDeviceAlarmType_cry_detect;
        }
        else if (value.equals("io")) {
            return LuDeviceAlarmType_io_detect;
        }
        else if (value.equals("adc")) {
            return LuDeviceAlarmType_adc_detect;
        }
        else if (value.equals("temp")) {
            return LuDeviceAlarmType_temp_detect;
        }
        else if (value.equals("db")) {
            return LuDeviceAlarmType_doorbell;
        }
        return 0;
    }

    public static int LuDeviceAlarmType_motion_detect = 0;
    public static int LuDeviceAlarmType_face_detect = 1;
    public static int LuDeviceAlarmType_object_detect = 2;
    public static int LuDeviceAlarmType_human_shape_detect = 3;
    public static int LuDeviceAlarmType_cry_detect = 4;
    public static int LuDeviceAlarmType_io_detect = 5;
    public static int LuDeviceAlarmType_adc_detect = 6;
    public static int LuDeviceAlarmType_temp_detect = 7;
    public static int LuDeviceAlarmType_doorbell = 8;

    /**
     * Only the motion, human-shape and doorbell types have their own text; human-shape uses the
     * audio-detection string, and every other type falls back to the motion text.
     */
    public int typeStrRes() {
        if (type == LuDeviceAlarmType_motion_detect) {
            return R.string.alarm_type_motion_detect;
        }
       // 声音报警的匹配
        if (type == LuDeviceAlarmType_human_shape_detect) {
            return R.string.alarm_type_audio_detect;
        }
        // 门铃呼叫告警
        if (type == LuDeviceAlarmType_doorbell) {
            return R.string.alarm_type_doorbell;
        }

        return R.string.alarm_type_motion_detect;
    }

    public AlarmLogBean(Cursor x) {

        type = msgType(x.getString(x.getColumnIndex("msgType")));
        devid = x.getString(x.getColumnIndex("did"));

        zoneStr = x.getString(x.getColumnIndex("zone"));
        // A missing zone or the literal text "null" becomes empty, so no offset is applied below.
        if (zoneStr == null || zoneStr.equals("null")) {
            zoneStr = "";
        }
        int date = x.getInt(x.getColumnIndex("date"));
        int time = x.getInt(x.getColumnIndex("time"));
        // The time column divided by 1000 gives HHmmss digits: 93005000 becomes 93005, padded to
        // "093005", which is 09:30:05.
        time /= 1000;
        String dts = String.format("%08d %06d", date, time);

        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HHmmss");
        // Parsing in UTC and formatting with the same formatter leaves the offset added below as
        // the only shift, so the strings show the zone's local time.
        TimeZone zone = TimeZone.getTimeZone("UTC");

        fmt.setTimeZone(zone);
        try {
            datetime = fmt.parse(dts);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        if (zoneStr.length() > 0) {
            // The zone is in hours and may be fractional: "8" adds 28800 s and "-3.5" subtracts
            // 12600 s.
            float zf = Float.parseFloat(zoneStr);
            int zi = (int)(zf * 3600);
            datetime = new Date(datetime.getTime() + zi * 1000);
        }

        fmt.applyPattern("yyyy-MM-dd HH:mm:ss");
        datetimeStr = fmt.format(datetime);

        fmt.applyPattern("yyyy-MM-dd");
        dateStr = fmt.format(datetime);

        msgid = x.getLong(x.getColumnIndex("id"));
        picRes = x.getString(x.getColumnIndex("picRes"));

        picLocalPath = localPathFromDevpath(picRes, devid);
        if (picLocalPath != null) {
            // Both clip extensions and jpg map to a jpg local path, and picLocalPathPrefix keeps
            // the path up to and including the dot before the extension.
            if (picLocalPath.endsWith(".i264")) {
                picLocalPathPrefix = picLocalPath.replace(".i264", ".");
                picLocalPath = picLocalPath.replace(".i264", ".jpg");
            }
            else if (picLocalPath.endsWith(".i265")) {
                picLocalPathPrefix = picLocalPath.replace(".i265", ".");
                picLocalPath = picLocalPath.replace(".i265", ".jpg");
            }
            else if (picLocalPath.endsWith(".jpg")) {
                picLocalPathPrefix = picLocalPath.replace(".jpg", ".");
                picLocalPath = picLocalPath.replace(".jpg", ".jpg");

            }
        }
        else {
            picLocalPath = "";
        }

        recRes = x.getString(x.getColumnIndex("recRes"));
        // 读取门铃呼叫记录在本地的音频与截图路径
        String tmppath = DemoApplication.m_context.getExternalFilesDir("ipcam/doorbell").getAbsolutePath()+"/"+String.format("%s_%d.g711a",devid,datetime.getTime());
        if (new File(tmppath).exists()) {
            doorbellAudioPath = tmppath;
        }
        // Snapshots numbered 0 to 9 are checked in order, and the first missing index stops the
        // scan; the list stays null if none exist.
        for (int i =0; i<10 ; i++) {
            tmppath = DemoApplication.m_context.getExternalFilesDir("ipcam/doorbell").getAbsolutePath()+"/"+String.format("%s_%d_%d.jpg",devid,datetime.getTime(),i);
            if (new File(tmppath).exists()) {
                // 找得到图像文件 输入到list中
                if (doorbellImagePathArr == null) {
                    doorbellImagePathArr = new ArrayList<>();
                }
                doorbellImagePathArr.add(tmppath);
            } else {
                break;
            }
        }
    }

    /**
     * Joins the last four path segments, drops ".md", reads the first 14 characters as
     * yyyyMMddHHmmss and builds "<g_ALARM_PATH>yyyy-MM-dd HH:mm:ss_<devid><rest>", where rest is
     * whatever follows those digits, such as ".jpg". Fewer than four segments return null, and the
     * joined text needs at least 14 characters for the substrings.
     */
    public static String localPathFromDevpath(String path, String devid) {
        String[] arr = path.split("/");
        int i = arr.length;
        if (i < 4) {
            return null;
        }

        String fn = String.format("%s%s%s%s", arr[i - 4], arr[i - 3], arr[i - 2], arr[i - 1]).replace(".md", "");
        String npath = LuUtil.g_ALARM_PATH + String.format("%s-%s-%s %s:%s:%s_%s%s", fn.substring(0, 4), fn.substring(4, 6), fn.substring(6, 8), fn.substring(8, 10), fn.substring(10, 12), fn.substring(12, 14), devid, fn.substring(14, fn.length()));
        return npath;
    }

}
