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
import org.robolectric.shadows.ShadowDialog;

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
 * every activity the app starts, prints each screen it reaches and saves a PNG of it under
 * target/screens. -Dstart.steps=id1,id2=text,... works through the views named by resource id, one
 * after the other, in the top dialog or else the top screen: "id" taps the view, "id=text" types
 * the text into it, "id=N" taps row N of a list, "id=pull" draws a finger down across it. A screen that finishes hands its result to the
 * one under it, which comes back to the front.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private Activity top;
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Intent> intents = new ArrayDeque<>();
	private int shots = 0;

	@Test
	public void start() throws Exception {
		CloudServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch);
		run();
		for (String step : System.getProperty("start.steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			String name = step.split("=", 2)[0];
			int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
			Dialog dialog = ShadowDialog.getLatestDialog();
			View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
			if (view == null) {
				view = shown(top.getWindow().getDecorView(), id);
			}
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
				((TextView) view).setText(step.split("=", 2)[1]);
			} else if (view != null) {
				view.performClick();
				run();
			}
		}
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

	/** The view with this id that is on screen (a hidden fragment may hold one with the same id). */
	private static View shown(View view, int id) {
		if (view.getId() == id && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the main looper for a few seconds of app time, opening each activity that is started. */
	private void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next);
			}
			while (top.isFinishing() && stack.size() > 1) {
				back();
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean showing = dialog != null && dialog.isShowing();
		if (showing) {
			System.out.println("dialog on " + top.getClass().getSimpleName());
		}
		save(showing ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView(), top.getClass().getSimpleName());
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
