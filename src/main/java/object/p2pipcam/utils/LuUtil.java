package object.p2pipcam.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.soldavio.lianya.DemoApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.dialog.LuCustomAlertDialog;

/**
 * 类说明：App通用工具：文件路径、对话框、跳转、分享等
 */
public class LuUtil {

	/** Push tokens, set by the push services and uploaded by BridgeService. */
	public static String mFCMPushToken = null;
	public static String mUMengPushToken = null;

	/** Folder of the alarm pictures, set by DemoApplication when the app starts. */
	public static String g_ALARM_PATH = "";

	public interface LuConfirmDialogInterface {
		void didClickedOK();
	}

	public interface LuMultiDialogInterface {
		void didClicked(int index);
	}

	// ----------------- 文件路径 -----------------//

	/** A folder under the app's external files, made when missing, with a trailing "/". */
	private static String appFolder(String name) {
		File dir = DemoApplication.m_context.getExternalFilesDir("ipcam/" + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/";
	}

	/** Snapshots of the local album. */
	public static String getPicturePath() {
		return appFolder("picture");
	}

	/** Recordings of the local album. */
	public static String getVideoPath() {
		return appFolder("video");
	}

	/** Files downloaded from the camera's SD card. */
	public static String getDownloadPath() {
		return appFolder("download");
	}

	/** Preview pictures of the camera's SD-card files. */
	public static String getPreviewPath() {
		return appFolder("preview");
	}

	/** Files fetched from cloud storage. */
	public static String getCloudPath() {
		return appFolder("cloud");
	}

	public static String getLogPath() {
		return appFolder("log");
	}

	public static String getCachePath() {
		return DemoApplication.m_context.getCacheDir().getAbsolutePath() + "/";
	}

	public static String lastPathComponent(String path) {
		return LuFileManager.lastPathComponent(path);
	}

	public static boolean isVideo(String filename) {
		return LuFileManager.isVideo(filename);
	}

	/** A content Uri for a file of this app, for sharing it with other apps. */
	public static Uri getFileUriForPath(Context context, String path) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
	}

	/** Size in bytes as text, for example 1536 gives "1.5 KB". */
	public static String stringFromBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double size = bytes;
		int unit = -1;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, units[unit]);
	}

	/** Seconds of a day as "HH:mm:ss". */
	public static String timeFormatFromSecond(int second) {
		return String.format(Locale.US, "%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
	}

	// ----------------- App信息 -----------------//

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static String getAppVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	/** The phone's IPv4 address on the Wi-Fi, or "" when it has none. */
	public static String getLocalIPAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || wifi.getConnectionInfo() == null) {
			return "";
		}
		int ip = wifi.getConnectionInfo().getIpAddress();
		if (ip == 0) {
			return "";
		}
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static boolean lacksPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
	}

	/** Opens this app's page in the system settings, where permissions are given. */
	public static void toSelfSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// ----------------- 界面 -----------------//

	public static void gotoActivity(Context context, Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(context, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Lets the activity draw under a transparent status bar, with dark icons unless disableLightStatusBar. */
	public static void translucentStatusBar(Activity activity, boolean disableLightStatusBar) {
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		if (!disableLightStatusBar && Build.VERSION.SDK_INT >= 23) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		window.getDecorView().setSystemUiVisibility(flags);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
	}

	public static void setMargins(View view, int left, int top, int right, int bottom) {
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	/** Clips the view's children to its background's outline, e.g. rounded corners. */
	public static void clipToBounds(View view) {
		view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
		view.setClipToOutline(true);
	}

	/** A bottom sheet showing the layout, shown at once: its callers only dismiss it. */
	public static BottomSheetDialog onCreateBottomDialog(Context context, int layoutId, boolean cancelable) {
		BottomSheetDialog dialog = new BottomSheetDialog(context);
		dialog.setContentView(layoutId);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
		return dialog;
	}

	// ----------------- 对话框 -----------------//

	/** Only an OK button; the callback may be null. */
	public static void showOnlyOKDialog(Context context, String title, String detail, final LuConfirmDialogInterface callback) {
		new LuCustomAlertDialog.Builder(context, title, detail, context.getString(com.soldavio.lianya.R.string.global_confirm),
				new LuCustomAlertDialog.LuUpdateDialogInterface() {
					@Override
					public void didClickedIndex(int index) {
						if (callback != null) {
							callback.didClickedOK();
						}
					}
				}).create().show();
	}

	/** Cancel and OK; the callback runs on OK only. */
	public static void showConfirmDialog(Context context, String title, String detail, final LuConfirmDialogInterface callback) {
		new LuCustomAlertDialog.Builder(context, title, detail, new LuCustomAlertDialog.LuUpdateDialogInterface() {
			@Override
			public void didClickedIndex(int index) {
				if (index == 1 && callback != null) {
					callback.didClickedOK();
				}
			}
		}).create().show();
	}

	/** Two buttons with the given labels; the callback gets the index of the one clicked. */
	public static void showCustomConfirmDialog(Context context, String title, String detail, String cancelStr, String confirmStr,
											   final LuMultiDialogInterface callback) {
		new LuCustomAlertDialog.Builder(context, title, detail, cancelStr, confirmStr, multi(callback)).create().show();
	}

	/** Three buttons with the given labels; the callback gets the index of the one clicked. */
	public static void showThreeButtonDialog(Context context, String title, String detail, String cancelStr, String confirmStr,
											 String confirm2Str, final LuMultiDialogInterface callback) {
		new LuCustomAlertDialog.Builder(context, title, detail, cancelStr, confirmStr, confirm2Str, multi(callback)).create().show();
	}

	private static LuCustomAlertDialog.LuUpdateDialogInterface multi(final LuMultiDialogInterface callback) {
		return new LuCustomAlertDialog.LuUpdateDialogInterface() {
			@Override
			public void didClickedIndex(int index) {
				if (callback != null) {
					callback.didClicked(index);
				}
			}
		};
	}

	// ----------------- 分享与系统相册 -----------------//

	public static void shareImages(Context context, ArrayList<String> paths, String title) {
		share(context, paths, "image/*", title);
	}

	public static void shareVideos(Context context, ArrayList<String> paths, String title) {
		share(context, paths, "video/*", title);
	}

	private static void share(Context context, ArrayList<String> paths, String type, String title) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String path : paths) {
			uris.add(getFileUriForPath(context, path));
		}
		Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		if (uris.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType(type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	public static void playVideoBySystem(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getFileUriForPath(context, path), "video/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Copies a picture or video into the phone's gallery (DCIM/Camera). */
	public static boolean saveFileToDCIMCamera(Context context, File file) {
		boolean video = isVideo(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
		Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri uri = context.getContentResolver().insert(collection, values);
		if (uri == null) {
			return false;
		}
		try (InputStream in = new FileInputStream(file); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (Exception e) {
			LuLog.e("LuUtil", "save to DCIM failed: " + e);
			context.getContentResolver().delete(uri, null, null);
			return false;
		}
	}
}
