package com.soldavio.lianya;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.soldavio.lianya.DataCenter.BridgeService;

import object.p2pipcam.utils.LuDefaultSetting;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;
import stubs.host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the cloud stand-in, and running the main looper while the app's threads work. */
public class HostSupport {

	/** Starts the cloud stand-in once and empties it. */
	public static void freshCloud() {
		CloudServer.start();
		CloudServer.reset();
	}

	/**
	 * A fresh cloud with ann@example.com (password secret1) signed in and these cameras on her
	 * account, given as name, id and password one after the other.
	 */
	public static void signInWithCameras(String... nameIdPassword) {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "China");
		assertEquals(200, BridgeService.mSelf.loginServer("ann@example.com", "secret1"));
		for (int i = 0; i < nameIdPassword.length; i += 3) {
			assertEquals(200, BridgeService.mSelf.addCamera(nameIdPassword[i], nameIdPassword[i + 1], "admin", nameIdPassword[i + 2]));
		}
	}

	/**
	 * For an @After: Robolectric starts a new Application for each test but keeps static state, so
	 * the phone ends the app's process (Phone.endApp), and the camera stand-in starts afresh too
	 * (Robolectric calls the resetters of its own shadows only).
	 */
	public static void endApp() {
		Phone.endApp();
		ShadowNativeCaller.reset();
	}

	/** The text of the alert dialog (LuCustomAlertDialog) the app shows, once it shows one. */
	public static String alertText() {
		TextView[] detail = new TextView[1];
		runUntil("an alert", () -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && (detail[0] = dialog.findViewById(com.soldavio.lianya.R.id.tv_detail)) != null) {
					return true;
				}
			}
			return false;
		});
		return detail[0].getText().toString();
	}

	/**
	 * Whether the view, drawn as on screen, shows the camera's picture: the camera stand-in paints
	 * the middle of each camera's picture in a colour of its own, which JPEG keeps within a few steps.
	 */
	public static boolean showsCamera(View view, String did) {
		Bitmap shot = drawn(view);
		int shown = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2), painted = did.hashCode() & 0x7F7F7F;
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((shown >> shift & 0xFF) - (painted >> shift & 0xFF)) > 12) {
				return false;
			}
		}
		return true;
	}

	/** The view drawn as on screen. */
	public static Bitmap drawn(View view) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/** The text of the view with this id on the screen. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The texts that the list's rows show in the view with this id, all rows, drawn or not. */
	public static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	/** Runs the main looper until the condition holds, failing after twenty seconds. */
	public static void runUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Waits for the app to start an activity and returns its intent. */
	public static Intent nextStartedActivity() {
		Intent[] next = new Intent[1];
		runUntil("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}
}
