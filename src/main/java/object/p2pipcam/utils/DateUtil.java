package object.p2pipcam.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期与字符串互转，按本机时区。格式用 SimpleDateFormat 的写法，例如 "yyyy-MM-dd HH:mm:ss"。
 */
public class DateUtil {
	private static final String TAG = "DateUtil";

	/**
	 * 按格式解析时间字符串，例如 ("2024-05-01 08:30:00", "yyyy-MM-dd HH:mm:ss")。
	 * 字符串或格式为空、或解析失败时返回 null。
	 */
	public static Date parseStrToDate(String strDate, String format) {
		if (strDate == null || format == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		try {
			return sdf.parse(strDate);
		} catch (ParseException e) {
			LuLog.e(TAG, "parseStrToDate failed: " + strDate + " with " + format);
			return null;
		}
	}

	/**
	 * 按格式输出时间，例如 (date, "yyyyMMdd_HHmmss.SSS") 得到 "20240501_083000.000"。
	 * date 为 null 时返回 null。
	 */
	public static String parseDateToStr(Date date, String format) {
		if (date == null || format == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		return sdf.format(date);
	}
}
