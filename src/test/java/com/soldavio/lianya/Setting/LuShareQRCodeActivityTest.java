/*
 * Checks the camera share screen from start to finish. After signing in and adding a doorbell
 * through BridgeService, the test opens the main tab screen and waits for the device row. It
 * clicks the row's share button and builds LuShareQRCodeActivity from the intent that click
 * started. It then checks three results in order: the device ID shown, the clipboard and toast
 * after the copy button, and the picture sent by the share button, which is decoded back to the
 * ID.
 */
package com.soldavio.lianya.Setting;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.R;
import com.soldavio.lianya.TabbarMainActivity;
import com.zxing.activity.CaptureActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static stubs.camera.ShadowNativeCaller.DOORBELL;

/** Sharing a camera by the QR code of its ID. */
@RunWith(RobolectricTestRunner.class)
public class LuShareQRCodeActivityTest {

	/**
	 * Runs after each test so the next test does not inherit this one's app state.
	 */
	@After
	public void tearDown() {
		endApp();
	}

	@Test
	public void qrCodeOfTheIdIsCopiedAndSharedAsAPictureTheScannerReads() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		// The login goes first so addCamera runs with a signed-in account; each call returns a
		// status code, expected to be 200 here.
		assertEquals(200, BridgeService.mSelf.loginServer("ann@example.com", "secret1"));
		assertEquals(200, BridgeService.mSelf.addCamera("Front Door", DOORBELL, "admin", "admin"));
		TabbarMainActivity main = Robolectric.buildActivity(TabbarMainActivity.class).setup().get();
		ListView devices = main.findViewById(R.id.listview);
		// The list fills later, so the test waits for exactly one row before getChildAt(0) reads
		// it.
		runUntil("the device list", () -> devices.getChildCount() == 1);
		devices.getChildAt(0).findViewById(R.id.btn_share).performClick();
		// The screen is built from the intent the share click started, so it receives whatever
		// extras that click put there.
		LuShareQRCodeActivity share = Robolectric.buildActivity(LuShareQRCodeActivity.class, nextStartedActivity()).setup().get();
		assertEquals(DOORBELL, ((TextView) share.findViewById(R.id.tv_devid)).getText().toString());

		share.findViewById(R.id.tv_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(DOORBELL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(share.getString(R.string.global_copy_ok), ShadowToast.getTextOfLatestToast());

		share.findViewById(R.id.edit_button).performClick(); // the share button on the action bar
		// The share button starts a chooser, and the actual send intent is carried inside the
		// chooser's EXTRA_INTENT.
		Intent chooser = nextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI must end in the name of the file at mQRCodePath.
		assertEquals(new File(share.mQRCodePath).getName(), picture.getLastPathSegment());
		// Decoding that saved file with the scanner must give the doorbell ID back, which proves
		// the picture is a readable code.
		assertEquals(DOORBELL, CaptureActivity.decodeFile(share.mQRCodePath));
	}
}
