package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import stubs.cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part of running the app under Robolectric. It launches the manifest's
 * launcher intent (the Application is the one the manifest names), runs the main looper, follows
 * every activity the app starts (a screen that finishes hands its result to the one under it, which
 * comes back to the front; the permissions the app asks for are allowed, as the user would), prints
 * each screen it reaches and the toasts it shows, and saves a PNG of each under target/screens.
 * -Dstart.steps=step1,step2,... works through the top dialog, or else the top screen: "id" taps the
 * view with that resource id name, "text:Words" taps the view or list row showing those words,
 * "id=text" types the text, "id=code:ACCOUNT" types the last verification code that the cloud sent
 * to ACCOUNT (as its owner would read it from the mail), "id=N" taps row N of a list, and
 * "id=pull" draws a finger down across the view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** The screens on the task, the top first, with the intents that started them. */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Intent> intents = new ArrayDeque<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity top;
	private ShadowActivity.PermissionsRequest answered;
	private String toast;
	private int shots = 0;

	@Test
	public void start() throws Exception {
		CloudServer.start();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		run();
		for (String step : System.getProperty("start.steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			View view = find(step);
			boolean pull = step.endsWith("=pull") && view instanceof ViewGroup;
			// a composite text field (e.g. LuCustomTextEditView) types into its first inner view
			while (!pull && step.contains("=") && view instanceof ViewGroup && !(view instanceof AdapterView) && ((ViewGroup) view).getChildCount() > 0) {
				view = ((ViewGroup) view).getChildAt(0);
			}
			System.out.println((step.contains("=") ? "type: " : "tap: ") + step + (view == null ? " (not on screen)" : ""));
			if (pull) {
				drag(view);
				run();
			} else if (view instanceof AdapterView && step.contains("=")) {
				AdapterView<?> list = (AdapterView<?>) view;
				int row = Integer.parseInt(step.split("=", 2)[1]);
				list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
				run();
			} else if (view instanceof TextView && step.contains("=")) {
				String text = step.split("=", 2)[1];
				((TextView) view).setText(text.startsWith("code:") ? CloudServer.lastCode(text.substring(5)) : text);
			} else if (view != null) {
				tap(view);
				run();
			}
		}
	}

	private View find(String step) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View screen = top.getWindow().getDecorView();
		View[] roots = dialog != null && dialog.isShowing() ? new View[]{dialog.getWindow().getDecorView(), screen} : new View[]{screen};
		int id = app.getResources().getIdentifier(step.split("=", 2)[0], "id", app.getPackageName());
		for (View root : roots) {
			View view = shown(root, step.startsWith("text:") ? step.substring(5) : null, id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	/** The view on screen with these words, or else with this id (a hidden page may hold one with the same id). */
	private static View shown(View view, String text, int id) {
		if (view.isShown() && (text != null ? view instanceof TextView && text.contentEquals(((TextView) view).getText()) : view.getId() == id)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), text, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A tap reaches the view itself, or the list row or clickable parent that holds it. */
	private static void tap(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
	}

	/** A finger drawn down across the view from near its top, as for pull to refresh. */
	private static void drag(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 10f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 40 * i, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + 400, 0));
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

	/** Runs the main looper for a few seconds of app time, following the screens the app opens and closes. */
	private void run() throws Exception {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
			if (asked != null && asked != answered) {
				answered = asked;
				System.out.println("allow: " + String.join(" ", asked.requestedPermissions));
				shadowOf(app).grantPermissions(asked.requestedPermissions);
				top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next);
			}
			while (top.isFinishing() && stack.size() > 1) {
				back();
			}
		}
		String latest = ShadowToast.getTextOfLatestToast();
		if (latest != null && !latest.equals(toast)) {
			System.out.println("toast: " + latest);
		}
		toast = latest;
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean showing = dialog != null && dialog.isShowing();
		String name = top.getClass().getSimpleName();
		if (showing) {
			System.out.println("dialog on " + name);
		}
		save(showing ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView(), name);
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
