package object.p2pipcam.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 类说明：日志输出。Lines go to logcat; while writing to the file is on (the logcat setting of the
 * More tab, taken when the app starts), they are also appended to logpath.
 */
public class LuLog {

	/** The debug log file that the More tab exports. */
	public static String logpath = "";
	public static boolean writeToFile = false;

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		toFile("V", tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		toFile("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		toFile("I", tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		i(tag, msg + "\n" + Log.getStackTraceString(tr));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		toFile("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		toFile("E", tag, msg);
	}

	private static synchronized void toFile(String level, String tag, String msg) {
		if (!writeToFile) {
			return;
		}
		try (FileWriter writer = new FileWriter(logpath, true)) {
			String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			writeToFile = false;
		}
	}
}
