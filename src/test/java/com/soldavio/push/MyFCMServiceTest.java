/*
 * Tests MyFCMService by handing it RemoteMessages built from a Bundle and by giving it a new
 * token. Each test first signs an account in under the Europe region and builds the service. A
 * message about a camera on the account must post one notification that opens PushActivity. A
 * message without a did, or about a camera not on the account, must post nothing. A new token must
 * be stored locally and reach the account on the cloud side.
 */
package com.soldavio.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.PushActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import object.p2pipcam.utils.LuDefaultSetting;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push handed to the service as the host would, and the token it gets. */
@RunWith(RobolectricTestRunner.class)
public class MyFCMServiceTest {

	private MyFCMService service;

	@Before
	public void signIn() {
		freshCloud();
		CloudServer.addAccount("ann@example.com", "secret1");
		// The region is set and the server address updated before the login, so the login runs
		// against the address for that region.
		LuDefaultSetting.setLoginRegion(RuntimeEnvironment.getApplication(), "Europe");
		BridgeService.mSelf.updateServerAddress(RuntimeEnvironment.getApplication());
		assertEquals(200, BridgeService.mSelf.loginServer("ann@example.com", "secret1"));
		service = Robolectric.buildService(MyFCMService.class).get();
	}

	@After
	public void tearDown() {
		endApp();
	}

	/**
	 * The report travels under "deviceReport", and the gcm.n keys give the message a notification
	 * title and body.
	 */
	private RemoteMessage push(String deviceReport) {
		Bundle bundle = new Bundle();
		bundle.putString("deviceReport", deviceReport);
		bundle.putString("gcm.n.e", "1");
		bundle.putString("gcm.n.title", "Motion");
		bundle.putString("gcm.n.body", "Someone at the door");
		return new RemoteMessage(bundle);
	}

	@Test
	public void pushOfAKnownCameraShowsANotificationThatOpensPushActivity() {
		// Adding the doorbell to the account makes its did known to the service.
		assertEquals(200, BridgeService.mSelf.addCamera("Door", ShadowNativeCaller.DOORBELL, "admin", "admin"));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		service.onMessageReceived(push("{\"did\":\"" + ShadowNativeCaller.DOORBELL + "\",\"msgType\":\"db\"}"));

		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The saved intent is the one wrapped by the notification's PendingIntent.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PushActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ShadowNativeCaller.DOORBELL, open.getStringExtra("devid"));
	}

	@Test
	public void pushWithoutDidOrOfAnUnknownCameraShowsNothing() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		service.onMessageReceived(push("{\"msgType\":\"db\"}"));
		// HOME_CAM is never added in this test, so it counts as an unknown camera.
		service.onMessageReceived(push("{\"did\":\"" + ShadowNativeCaller.HOME_CAM + "\"}"));
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void newTokenIsKeptAndUploadedToTheAccount() {
		service.onNewToken("token-1");

		// The stored token is checked at once, but the upload is awaited with runUntil because it
		// can arrive later.
		assertEquals("token-1", LuDefaultSetting.FCMToken(RuntimeEnvironment.getApplication()));
		runUntil("the token upload", () -> CloudServer.deviceTokens("ann@example.com").contains("token-1"));
	}
}
