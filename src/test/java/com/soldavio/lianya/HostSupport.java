package com.soldavio.lianya;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import object.p2pipcam.dialog.LuDialog;
import stubs.cloud.CloudServer;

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
	 * Closes the app's process-wide loading dialog: it outlives a test the way it outlives a screen,
	 * and the next test's app must not find the last one's window.
	 */
	public static void closeLoadingDialog() {
		LuDialog.getInstance().close();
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

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void runUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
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
