package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.soldavio.push.MyFCMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part of running the app under Robolectric. It launches the manifest's
 * launcher intent (the Application is the one the manifest names) on a phone that is on its home
 * Wi-Fi (Phone), runs the main looper, follows every activity the app starts (a screen that
 * finishes hands its result to the one under it, which comes back to the front; the permissions
 * the app asks for are allowed, as the user would), prints each screen it reaches, the toasts it
 * shows and the intents it sends outside the app, and saves a PNG of each under target/screens.
 * -Dstart.steps=step1,step2,... works through the top screen and the popups and dialogs over it,
 * as a finger does, or does the part of the phone, the camera or a push server; the README lists
 * the step kinds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** The screens on the task, the top first, with the intents that started them. */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Intent> intents = new ArrayDeque<>();
	private Application app = RuntimeEnvironment.getApplication();
	private Activity top;
	/** The Wi-Fi network the phone is on. */
	private String network = Phone.HOME_WIFI;
	private ShadowActivity.PermissionsRequest answered;
	private MyFCMService fcm;
	private int toasts = 0;
	private int shots = 0;
	private long held;

	@Test
	public void start() throws Exception {
		CloudServer.start();
		Phone.setUp();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		run(30, 50);
		List<String> steps = steps(System.getProperty("start.steps", ""));
		for (int i = 0; i < steps.size(); i++) {
			String step = steps.get(i);
			String done = phone(step);
			if (done == null) {
				done = top == null ? " (the app is not running)" : screen(step);
			}
			System.out.println("step: " + step + done);
			if (!done.equals(" (typed)")) {
				// a Back pressed again right away comes as quickly as a user's second press
				run(step.equals("back") && i + 1 < steps.size() && steps.get(i + 1).equals("back") ? 3 : 30, 50);
			}
		}
	}

	/** The steps, split at the commas outside braces (a push's data may hold JSON). */
	private static List<String> steps(String all) {
		List<String> steps = new ArrayList<>();
		int depth = 0, from = 0;
		for (int i = 0; i <= all.length(); i++) {
			char c = i < all.length() ? all.charAt(i) : ',';
			depth += c == '{' ? 1 : c == '}' ? -1 : 0;
			if (c == ',' && depth == 0) {
				if (i > from) {
					steps.add(all.substring(from, i));
				}
				from = i + 1;
			}
		}
		return steps;
	}

	/** A step of the phone, a camera or the push server; null when the step is on the screen. */
	private String phone(String step) throws Exception {
		String arg = step.substring(step.indexOf(':') + 1);
		if (step.equals("back")) {
			if (top == null) {
				return " (the app is not running)";
			}
			View window = windows().isEmpty() ? top.getWindow().getDecorView() : windows().get(0);
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (step.equals("relaunch")) {
			// the user closes the app, which ends its process, and taps its icon: a new process, the stored data kept
			if (top != null) {
				endProcess();
			}
			startProcess();
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		} else if (step.equals("hotspot") || step.equals("wifi") || step.equals("wifi5g")) {
			network = step.equals("hotspot") ? Phone.CAMERA_HOTSPOT : step.equals("wifi") ? Phone.HOME_WIFI : Phone.HOME_WIFI_5G;
			Phone.joinWifi(network);
		} else if (step.startsWith("wait:")) {
			// time passes: the app's timers run, and the camera and the cloud answer as they do
			run(Integer.parseInt(arg) * 10, 5);
		} else if (step.startsWith("ring:")) {
			return ShadowNativeCaller.pressDoorbell(arg) ? "" : " (no such doorbell online)";
		} else if (step.startsWith("token:")) {
			fcm().onNewToken(arg);
		} else if (step.startsWith("push:")) {
			Bundle data = new Bundle();
			for (String field : arg.split(";")) {
				data.putString(field.split("=", 2)[0], field.split("=", 2)[1]);
			}
			fcm().onMessageReceived(new RemoteMessage(data));
		} else if (step.equals("notification")) {
			List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			if (posted.isEmpty()) {
				return " (no notification)";
			}
			posted.get(posted.size() - 1).contentIntent.send();
		} else {
			return null;
		}
		return "";
	}

	/** The app's process ends: its screens go, and what the end of a process clears. */
	private void endProcess() {
		if (!stack.isEmpty() && !top.isFinishing()) {
			stack.pop().pause().stop().destroy();
		}
		while (!stack.isEmpty()) {
			stack.pop().destroy();
		}
		intents.clear();
		top = null;
		Phone.endApp();
		System.out.println("the app's process ended");
	}

	/**
	 * A new process of the app: a fresh Application, attached and created as Android does it (its
	 * onCreate runs), on the phone as it is.
	 */
	private void startProcess() throws Exception {
		Object thread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
		Object apk = ReflectionHelpers.getField(app, "mLoadedApk");
		Context base = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ContextImpl"), "createAppContext",
				ClassParameter.from(Class.forName("android.app.ActivityThread"), thread), ClassParameter.from(Class.forName("android.app.LoadedApk"), apk));
		app = app.getClass().getDeclaredConstructor().newInstance();
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, base));
		ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, app));
		ReflectionHelpers.setField(thread, "mInitialApplication", app);
		ReflectionHelpers.setField(apk, "mApplication", app);
		RuntimeEnvironment.application = app;
		fcm = null;
		toasts = shadowOf(app).getShownToasts().size();
		Phone.setUp();
		Phone.joinWifi(network);
		app.onCreate();
	}

	/** Firebase's part: the app's messaging service, as Firebase creates it. */
	private MyFCMService fcm() {
		if (fcm == null) {
			fcm = Robolectric.buildService(MyFCMService.class).get();
		}
		return fcm;
	}

	/** A step on the screen: what a finger does to the view that the step names. */
	private String screen(String step) {
		String kind = step.replaceFirst("^(long|hold|release|drag|link):.*", "$1");
		String target = kind.equals(step) ? step : step.substring(kind.length() + 1);
		if (kind.equals("link")) {
			return link(target) ? "" : " (not on screen)";
		}
		String value = target.matches("[^=]+=.*") ? target.split("=", 2)[1] : null;
		View view = find(value == null ? target : target.split("=", 2)[0]);
		if (view == null) {
			return " (not on screen)";
		}
		float w = view.getWidth(), h = view.getHeight();
		switch (kind) {
			case "long":
				for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
					if (v.isLongClickable()) {
						v.performLongClick();
						return "";
					}
				}
				return " (nothing to press)";
			case "hold":
				held = SystemClock.uptimeMillis();
				view.dispatchTouchEvent(MotionEvent.obtain(held, held, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
				return "";
			case "release":
				view.dispatchTouchEvent(MotionEvent.obtain(held, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, w / 2, h / 2, 0));
				return "";
			case "drag":
				String[] line = value.split(";");
				drag(view, Float.parseFloat(line[0]) * w, Float.parseFloat(line[1]) * h, Float.parseFloat(line[2]) * w, Float.parseFloat(line[3]) * h);
				return "";
			default:
				return value == null ? tap(view) : set(view, value);
		}
	}

	/** Sets a value as the finger or the keyboard does, so that the listeners the app registered hear it. */
	private String set(View view, String value) {
		if (value.equals("pull") && view instanceof ViewGroup) {
			drag(view, view.getWidth() / 2f, view.getHeight() / 10f, view.getWidth() / 2f, view.getHeight() / 10f + 400);
		} else if (view instanceof Spinner) {
			((Spinner) view).setSelection(Integer.parseInt(value));
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			int row = Integer.parseInt(value);
			if (list instanceof ListView) { // scrolled into view first
				list.setSelection(row);
				settle();
			}
			list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		} else if (view instanceof SeekBar) {
			ReflectionHelpers.callInstanceMethod(SeekBar.class, view, "onStartTrackingTouch");
			ReflectionHelpers.callInstanceMethod(ProgressBar.class, view, "setProgressInternal",
					ClassParameter.from(int.class, Integer.parseInt(value)), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
			ReflectionHelpers.callInstanceMethod(SeekBar.class, view, "onStopTrackingTouch");
		} else if (view instanceof NumberPicker) {
			ReflectionHelpers.callInstanceMethod(NumberPicker.class, view, "setValueInternal",
					ClassParameter.from(int.class, Integer.parseInt(value)), ClassParameter.from(boolean.class, true));
		} else if (view instanceof DatePicker) {
			String[] date = value.split("-");
			((DatePicker) view).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
		} else if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			// a composite text field (e.g. LuCustomTextEditView) types into its first inner view
			return set(((ViewGroup) view).getChildAt(0), value);
		} else if (view instanceof TextView) {
			((TextView) view).setText(value.startsWith("code:") ? CloudServer.lastCode(value.substring(5)) : value);
			return " (typed)";
		}
		return "";
	}

	/**
	 * The view a step names: "text:Words" (its text or content description), or an id name (the
	 * app's, else Android's), else a class name; "#N" picks the Nth of them. The popups and dialogs
	 * over the top screen come first; a list or scroll view holding it further down is scrolled.
	 */
	private View find(String target) {
		int hash = target.lastIndexOf('#');
		boolean numbered = hash > 0 && target.substring(hash + 1).matches("\\d+");
		int nth = numbered ? Integer.parseInt(target.substring(hash + 1)) : 1;
		String name = numbered ? target.substring(0, hash) : target;
		String text = name.startsWith("text:") ? name.substring(5) : null;
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		id = id != 0 || text != null ? id : app.getResources().getIdentifier(name, "id", "android");
		for (int page = 0; page < 10; page++) {
			List<View> found = new ArrayList<>();
			for (View window : windows()) {
				shown(window, text, id, name, found);
			}
			if (found.size() >= nth) {
				return found.get(nth - 1);
			}
			boolean scrolled = false;
			for (View window : windows()) {
				scrolled |= scrollDown(window);
			}
			if (!scrolled) {
				return null;
			}
			settle();
		}
		return null;
	}

	/** The views on screen with these words, or else with this id or class name, in the order they are drawn. */
	private static void shown(View view, String text, int id, String name, List<View> found) {
		if (!view.isShown()) {
			return;
		}
		CharSequence said = view.getContentDescription();
		if (text != null ? view instanceof TextView && text.contentEquals(((TextView) view).getText()) || said != null && text.contentEquals(said)
				: id != 0 ? view.getId() == id : kindOf(view, name)) {
			found.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			shown(((ViewGroup) view).getChildAt(i), text, id, name, found);
		}
	}

	/** Whether the view is of the class with this simple name, or of a subclass of it. */
	private static boolean kindOf(View view, String name) {
		for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Scrolls each list and scroll view that can go further down by half its height; whether one did. */
	private static boolean scrollDown(View view) {
		boolean scrolled = false;
		if (view.isShown() && view.canScrollVertically(1) && (view instanceof AbsListView || view instanceof ScrollView)) {
			if (view instanceof AbsListView) {
				((AbsListView) view).scrollListBy(view.getHeight() / 2);
			} else {
				view.scrollBy(0, view.getHeight() / 2);
			}
			scrolled = true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			scrolled |= scrollDown(((ViewGroup) view).getChildAt(i));
		}
		return scrolled;
	}

	/** The windows of the top screen, the newest first: its popups and dialogs, then the screen. */
	private List<View> windows() {
		List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		List<View> windows = new ArrayList<>();
		for (View window : all) {
			Context context = window.getContext();
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			// the screen's own window lies under its popups and dialogs, even those shown before it
			boolean screen = ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
			if (window.isShown() && (context == top || window == top.getWindow().getDecorView())) {
				windows.add(screen ? windows.size() : 0, window);
			}
		}
		return windows;
	}

	/** Taps the link that shows these words in a text on screen. */
	private boolean link(String words) {
		List<View> texts = new ArrayList<>();
		for (View window : windows()) {
			shown(window, null, 0, "TextView", texts);
		}
		for (View view : texts) {
			CharSequence text = ((TextView) view).getText();
			for (ClickableSpan span : text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0]) {
				if (text.subSequence(((Spanned) text).getSpanStart(span), ((Spanned) text).getSpanEnd(span)).toString().contains(words)) {
					span.onClick(view);
					return true;
				}
			}
		}
		return false;
	}

	/** A tap reaches the list row or clickable view that holds the view, else the view as a touch; a disabled one takes none. */
	private static String tap(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return "";
			}
			if (v.isClickable()) {
				if (!v.isEnabled()) {
					return " (disabled)";
				}
				v.performClick();
				return "";
			}
		}
		// a view that reads the finger itself (a video window) gets the touch
		drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
		return "";
	}

	/** A finger drawn across the view from one point to another. */
	private static void drag(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Lets the main looper lay out what a step changed. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty()) {
			stack.peek().pause().stop();
		}
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		intents.push(intent);
		top = stack.peek().get();
		System.out.println("screen: " + cls.getSimpleName());
	}

	/** Closes the finished top screen, hands its result to the one under it and brings that one back. */
	private void back() {
		Activity done = top;
		stack.pop().destroy();
		Intent doneIntent = intents.pop();
		top = stack.peek().get();
		try {
			shadowOf(top).receiveResult(doneIntent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		} catch (RuntimeException notForResult) {
			// started without startActivityForResult
		}
		if (!top.isFinishing()) {
			stack.peek().restart().resume();
			System.out.println("back to: " + top.getClass().getSimpleName());
		}
	}

	/** An intent that names no screen of the app: its action, type, data and the names of its extras. */
	private static String describe(Intent intent) {
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		return intent.getAction() + (intent.getType() == null ? "" : " type=" + intent.getType())
				+ (intent.getData() == null ? "" : " data=" + intent.getData())
				+ (intent.getExtras() == null ? "" : " extras=" + new ArrayList<>(intent.getExtras().keySet()))
				+ (inner == null ? "" : " of " + describe(inner));
	}

	/**
	 * Runs the main looper for ticks tenths of a second of app time, each after sleep ms of real time
	 * for the app's other threads, following the screens the app opens and closes.
	 */
	private void run(int ticks, int sleep) throws Exception {
		for (int i = 0; i < ticks && top != null; i++) {
			Thread.sleep(sleep);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
			if (asked != null && asked != answered) {
				answered = asked;
				System.out.println("allow: " + String.join(" ", asked.requestedPermissions));
				shadowOf(app).grantPermissions(asked.requestedPermissions);
				top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
				open(next);
			} else if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				System.out.println("intent: " + describe(next));
			}
			while (top.isFinishing() && stack.size() > 1) {
				back();
			}
			if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
				// the app ended its own process (its exit)
				ShadowProcess.clearKilledProcesses();
				endProcess();
			}
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
		}
		if (top == null) {
			return;
		}
		List<View> windows = windows();
		String name = top.getClass().getSimpleName();
		if (windows.size() > 1) {
			System.out.println("dialog on " + name);
		}
		save(windows.isEmpty() ? top.getWindow().getDecorView() : windows.get(0), name);
	}

	private void save(View view, String name) throws Exception {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			System.out.println("(nothing drawn for " + name + ")");
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getPath());
	}
}
