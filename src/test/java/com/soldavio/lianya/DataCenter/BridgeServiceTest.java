/*
 * Robolectric tests of BridgeService against the cloud and the ShadowNativeCaller camera. Each
 * test signs in with a fresh account and installs a ServiceStub that stores each reply under its
 * message type. Some tests add a camera and wait for it to come online. They then send commands
 * through Cmds and poll for the matching reply, or they wait for a state change or a broadcast.
 * The cases cover binding, the wrong-password error, a picture config round trip, the alarm config
 * request and a failed parse, and the doorbell call broadcast.
 */
package com.soldavio.lianya.DataCenter;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.freshCloud;
import static com.soldavio.lianya.HostSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The core: BridgeService with the cloud and a camera, Cmds' commands and the replies they get. */
@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {

	private BridgeService bridge;
	/**
	 * Only the latest reply of each message type is kept. The map is concurrent because replies
	 * may arrive on a different thread from the one polling it.
	 */
	private final Map<Integer, String> replies = new ConcurrentHashMap<>();
	private final ServiceStub stub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msgType, String json) {
			replies.put(msgType, json);
		}
	};

	@Before
	public void signIn() {
		// The cloud is reset first, so the account and the login both happen in a fresh cloud.
		freshCloud();
		bridge = BridgeService.mSelf;
		CloudServer.addAccount("ann@example.com", "secret1");
		assertEquals(200, bridge.loginServer("ann@example.com", "secret1"));
		// The stub is set only after the login, so it collects only replies to commands sent
		// later.
		bridge.setServiceStub(stub);
	}

	@After
	public void tearDown() {
		endApp();
	}

	private void addOnline(String did, String pwd) {
		assertEquals(200, bridge.addCamera("Cam", did, "admin", pwd));
		// addCamera returns once the camera is bound, and its login comes later, so this waits
		// until the state center reports it online.
		runUntil("the camera to log in", () -> LuDeviceStateCenter.getInstance().isOnlineForDevID(did));
	}

	private String reply(int type) {
		runUntil("reply " + type, () -> replies.containsKey(type));
		// Removing the reply means a later call for the same type waits for a new one; the config
		// test depends on this when it asks for 1497 twice.
		return replies.remove(type);
	}

	@Test
	public void addedCameraIsBoundInTheCloudAndLogsIn() {
		addOnline(ShadowNativeCaller.HOME_CAM, "admin");

		assertTrue(bridge.getCamera(ShadowNativeCaller.HOME_CAM) != null);
		java.util.List<String> dids = new java.util.ArrayList<>();
		// The list is scanned by did to prove the camera is in the account's list and not only
		// found by getCamera.
		for (object.p2pipcam.bean.CameraParamsBean cam : bridge.getCameraList()) {
			dids.add(cam.did);
		}
		assertTrue(dids.contains(ShadowNativeCaller.HOME_CAM));
		assertTrue(bridge.getCamera(ShadowNativeCaller.HOME_CAM).isOnline());
	}

	@Test
	public void wrongCameraPasswordIsReportedAsSuch() {
		assertEquals(200, bridge.addCamera("Door", ShadowNativeCaller.DOORBELL, "admin", "not-it"));
		// The test waits for state 9 and then requires the error text to be the invalid-password
		// string.
		runUntil("the login reply", () -> LuDeviceStateCenter.getInstance().stateForDevID(ShadowNativeCaller.DOORBELL) == 9);
		assertEquals(RuntimeEnvironment.getApplication().getString(com.soldavio.lianya.R.string.global_invalid_pwd),
				LuDeviceStateCenter.getInstance().errorForDevid(ShadowNativeCaller.DOORBELL));
	}

	@Test
	public void configSetThroughCmdsIsWhatTheNextGetReturns() throws Exception {
		addOnline(ShadowNativeCaller.HOME_CAM, "admin");
		JSONStructProtocal protocol = new JSONStructProtocal();

		JSONStructProtocal.IPCNetCamColorCfg_st color = protocol.new IPCNetCamColorCfg_st();
		Cmds.IPCNetGetCamPictCfg(stub, ShadowNativeCaller.HOME_CAM, color.toJSONString());
		assertTrue(color.parseJSON(new JSONObject(reply(1497))));

		// Only the brightness is changed, and every other field is sent back as it was read.
		color.Brightness = 77;
		Cmds.IPCNetSetCamPictCfg(stub, ShadowNativeCaller.HOME_CAM, color.toJSONString());
		// A "ret" of 0 in the 1495 reply is the success this test expects.
		assertEquals(0, new JSONObject(reply(1495)).getInt("ret"));

		JSONStructProtocal.IPCNetCamColorCfg_st again = protocol.new IPCNetCamColorCfg_st();
		// A new struct is read, so a brightness of 77 can only come from the camera's reply.
		Cmds.IPCNetGetCamPictCfg(stub, ShadowNativeCaller.HOME_CAM, again.toJSONString());
		assertTrue(again.parseJSON(new JSONObject(reply(1497))));
		assertEquals(77, again.Brightness);
	}

	@Test
	public void alarmConfigKeepsItsSourceAndAFailureReplyParsesAsNothing() throws Exception {
		addOnline(ShadowNativeCaller.HOME_CAM, "admin");
		// BridgeService asks for alarm configs of its own too: wait for the motion one
		Cmds.IPCNetGetAlarm(stub, ShadowNativeCaller.HOME_CAM, "md");
		// getOrDefault supplies an empty string, so the check works before any 1069 reply arrives.
		// The test keeps waiting because other alarm replies can overwrite that slot until the
		// motion one lands.
		runUntil("the motion alarm config", () -> replies.getOrDefault(1069, "").contains("Src.md"));

		JSONStructProtocal protocol = new JSONStructProtocal();
		JSONStructProtocal.IPCNetEthConfig_st eth = protocol.new IPCNetEthConfig_st();
		// A reply with only "ret":-1 must make parseJSON return false.
		assertFalse(eth.parseJSON(new JSONObject("{\"ret\":-1}")));
	}

	@Test
	public void doorbellPressIsBroadcastAsACall() {
		addOnline(ShadowNativeCaller.DOORBELL, "admin");
		assertTrue(ShadowNativeCaller.pressDoorbell(ShadowNativeCaller.DOORBELL));

		runUntil("the call broadcast", () -> {
			// the service broadcasts from its own threads: a copy is read, a slot being added may be empty
			for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
				// Null slots are skipped, as the existing comment explains.
				if (intent != null && "g_doorbell_calling_intent".equals(intent.getAction())) {
					// The first doorbell-call broadcast decides the result, so a call from another
					// camera makes this check fail rather than keep waiting.
					return ShadowNativeCaller.DOORBELL.equals(intent.getStringExtra("cameraid"));
				}
			}
			return false;
		});
	}
}
