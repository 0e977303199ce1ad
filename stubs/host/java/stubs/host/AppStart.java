package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * every activity the app starts (handing results back when one finishes, and allowing the
 * permissions the app asks for, as the user would), prints each screen it reaches (and the toasts
 * it shows) and saves a PNG
 * of it under target/screens. -Dstart.steps=step1,step2,... works through the top dialog, or else
 * the top screen: "id" taps the view with that resource id name, "text:Words" taps the view showing
 * those words (a list row is picked), "id=text" types the text, and "id=code:ACCOUNT" types the
 * last verification code that the cloud sent to ACCOUNT, as its owner would read it from the mail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** The screens on the task, the top first, each with the request code it was started for. */
	private final Deque<Activity> stack = new ArrayDeque<>();
	private final Deque<Integer> requests = new ArrayDeque<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowActivity.PermissionsRequest answered;
	private String toast;
	private int shots = 0;

	@Test
	public void start() throws Exception {
		CloudServer.start();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		run();
		for (String step : System.getProperty("start.steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			View view = find(step);
			System.out.println((step.contains("=") ? "type: " : "tap: ") + step + (view == null ? " (not on screen)" : ""));
			if (view instanceof TextView && step.contains("=")) {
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
		View[] roots = dialog != null && dialog.isShowing()
				? new View[]{dialog.getWindow().getDecorView(), stack.peek().getWindow().getDecorView()}
				: new View[]{stack.peek().getWindow().getDecorView()};
		for (View root : roots) {
			View view = step.startsWith("text:") ? withText(root, step.substring(5))
					: root.findViewById(app.getResources().getIdentifier(step.split("=", 2)[0], "id", app.getPackageName()));
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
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

	private void open(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		stack.push(Robolectric.buildActivity(cls, intent).setup().get());
		requests.push(requestCode);
		System.out.println("screen: " + cls.getSimpleName());
	}

	/** Runs the main looper for a few seconds of app time, following the screens the app opens and closes. */
	private void run() throws Exception {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShadowActivity top = shadowOf(stack.peek());
			ShadowActivity.PermissionsRequest asked = top.getLastRequestedPermission();
			if (asked != null && asked != answered) {
				answered = asked;
				System.out.println("allow: " + String.join(" ", asked.requestedPermissions));
				shadowOf(app).grantPermissions(asked.requestedPermissions);
				stack.peek().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
			}
			ShadowActivity.IntentForResult next = top.getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null) {
				open(next.intent, next.requestCode);
			}
			while (stack.size() > 1 && stack.peek().isFinishing()) {
				Activity done = stack.pop();
				int request = requests.pop();
				System.out.println("back to: " + stack.peek().getClass().getSimpleName());
				if (request >= 0) {
					shadowOf(stack.peek()).receiveResult(new Intent(app, done.getClass()), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
			}
		}
		String latest = ShadowToast.getTextOfLatestToast();
		if (latest != null && !latest.equals(toast)) {
			System.out.println("toast: " + latest);
		}
		toast = latest;
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean showing = dialog != null && dialog.isShowing();
		String name = stack.peek().getClass().getSimpleName();
		if (showing) {
			System.out.println("dialog on " + name);
		}
		save(showing ? dialog.getWindow().getDecorView() : stack.peek().getWindow().getDecorView(), name);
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
