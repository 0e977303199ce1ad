package object.p2pipcam.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的简单键值存储，全部放在同一个 SharedPreferences 文件 "config" 里。
 */
public class PrefUtils {
	private static final String PREF_NAME = "config";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).apply();
	}

	public static String getString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).apply();
	}
}
