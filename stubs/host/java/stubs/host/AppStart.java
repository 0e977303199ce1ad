package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part of running the app under Robolectric. It launches the manifest's
 * launcher intent (the Application is the one the manifest names), runs the main looper, follows
 * every activity the app starts, prints each screen it reaches and saves a PNG of it under
 * target/screens. -Dstart.steps=id1,id2=text,... works through the views named by resource id, one
 * after the other, in the top dialog or else the top screen: "id" taps the view, "id=text" types
 * the text into it, and "id=code:ACCOUNT" types the last verification code that the cloud sent to
 * ACCOUNT, as its owner would read it from the mail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private Activity top;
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
				view = top.findViewById(id);
			}
			System.out.println((step.contains("=") ? "type: " : "tap: ") + step + (view == null ? " (not on screen)" : ""));
			if (view instanceof TextView && step.contains("=")) {
				String text = step.split("=", 2)[1];
				((TextView) view).setText(text.startsWith("code:") ? CloudServer.lastCode(text.substring(5)) : text);
			} else if (view != null) {
				view.performClick();
				run();
			}
		}
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		top = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("screen: " + cls.getSimpleName());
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
