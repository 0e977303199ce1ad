/*
 * Exercises the camera's setting screens, one flow per test. Each test signs in with one camera,
 * opens LuRootSettingActivity, taps the entry with the given title and builds the screen that tap
 * started. Screens are driven through their own widgets, with helpers for drop-downs, time wheels,
 * list rows and switches. forResult builds a child screen started for a result, acts in it and
 * hands its result back to the caller. Each saved value is checked twice: in the JSON that
 * ShadowNativeCaller.config returns for a get type, and again by reopening the screen and reading
 * what it shows.
 */
package com.soldavio.lianya.Setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.R;

import org.json.JSONException;
import org.json.JSONObject;

import object.p2pipcam.dialog.LuDialog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import calvaza.nativecaller.NativeCaller;
import stubs.camera.ShadowNativeCaller;
import stubs.cloud.CloudServer;

import static com.soldavio.lianya.HostSupport.alertText;
import static com.soldavio.lianya.HostSupport.drawn;
import static com.soldavio.lianya.HostSupport.endApp;
import static com.soldavio.lianya.HostSupport.nextStartedActivity;
import static com.soldavio.lianya.HostSupport.runUntil;
import static com.soldavio.lianya.HostSupport.rows;
import static com.soldavio.lianya.HostSupport.text;
import static com.soldavio.lianya.HostSupport.signInWithCameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera's recording, audio, video, OSD, alarm, power and firmware settings,
 * each opened from its place in the settings, read from the camera stand-in, saved, and read
 * again on reopening.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraMediaSettingsTest {

	/**
	 * HOME signs in with admin and LITE with 888888 in the tests below.
	 */
	private static final String HOME = ShadowNativeCaller.HOME_CAM, LITE = ShadowNativeCaller.LITE_CAM;

	@After
	public void tearDown() {
		// Runs after every test, including a failed one, so sign-in and screens do not carry over
		// into the next test.
		endApp();
	}

	/** Signs in and binds the camera, as the add screens leave it. */
	private static void signInWith(String did, String pwd) {
		// Binds only this one camera, named Living Room, with the given password.
		signInWithCameras("Living Room", did, pwd);
	}

	/** Opens the camera's settings as the device list does once the camera is online, taps the entry of this name and opens the screen it starts. */
	private static <T extends Activity> T open(String did, int entry, Class<T> screen) {
		// The hub is built only once the camera record and the native session both report 2.
		runUntil("the camera online", () -> BridgeService.getCameraBean(did).getStatus() == 2
				&& NativeCaller.IPCNetGetIPCNetSessionStatus(did) == 2);
		LuRootSettingActivity hub = Robolectric.buildActivity(LuRootSettingActivity.class, new Intent().putExtra("cameraid", did)).setup().get();
		ListView list = hub.findViewById(R.id.settinglist);
		// Entries are found by their shown text, so the string resource must match a row's
		// settingName exactly.
		int i = rows(list, R.id.settingName).indexOf(hub.getString(entry));
		assertTrue("no entry " + hub.getString(entry), i >= 0);
		// With a null view, performItemClick calls the list's click listener directly for position
		// i.
		list.performItemClick(null, i, i);
		return next(screen);
	}

	/** Builds the screen the app started last. */
	private static <T extends Activity> T next(Class<T> screen) {
		Intent intent = nextStartedActivity();
		// Fails at once if the app started a different screen than the one expected.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void save(Activity screen) {
		// Each editing screen saves through its edit_button.
		screen.findViewById(R.id.edit_button).performClick();
	}

	/** Picks an item of a ComboBox from its drop-down, as a finger does. */
	private static void choose(View comboBox, int position) {
		comboBox.performClick();
		// Clicking the ComboBox opens a PopupWindow, and the latest popup shown in the app holds
		// the list of choices.
		ListView choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.id_listview);
		choices.performItemClick(null, position, position);
	}

	/** Sets the time in the time picking dialog on top by turning its wheels, and confirms. */
	private static void pickTime(int hour, int minute, int second) {
		// Acts on the most recent dialog, so this must be called right after the tap that opened
		// the picker.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup wheels = dialog.findViewById(R.id.timePicker);
		int[] values = {hour, minute, second};
		for (int w = 0; w < 3; w++) {
			// The hour, minute and second wheels sit at child indexes 0, 2 and 4 of the timePicker
			// group.
			NumberPicker picker = (NumberPicker) wheels.getChildAt(2 * w);
			int old = picker.getValue();
			picker.setValue(values[w]);
			// setValue does not notify the change listener, so the listener is called by hand with
			// the old and new values, as turning the wheel would.
			shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, values[w]);
		}
		// Only the confirm button applies the turned wheels to the row.
		dialog.findViewById(R.id.btn_confirm).performClick();
	}

	/** Index of the settings row with this title (LuSettingAdapter lists), -1 without one. */
	private static int row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh through the adapter; rows without a title_textview are
			// skipped.
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.title_textview);
			if (t != null && title.equals(t.getText().toString())) {
				return i;
			}
		}
		// -1 means no row has this title; tapRow turns that into a failed assertion.
		return -1;
	}

	private static String detail(ListView list, String title) {
		// The row must exist, since its index goes straight into getView.
		return ((TextView) list.getAdapter().getView(row(list, title), null, list).findViewById(R.id.detail_textview)).getText().toString();
	}

	private static void tapRow(Activity screen, String title) {
		ListView list = screen.findViewById(R.id.listview);
		int i = row(list, title);
		assertTrue("no row " + title, i >= 0);
		list.performItemClick(null, i, i);
	}

	/** Taps the switch of the row with this title. */
	private static void flip(Activity screen, String title) {
		ListView list = screen.findViewById(R.id.listview);
		// The click goes to the switcher_imageview of a freshly built row view, not the view on
		// screen.
		list.getAdapter().getView(row(list, title), null, list).findViewById(R.id.switcher_imageview).performClick();
	}

	/** Sets the two pickers of the period editor by turning their wheels, and saves. */
	private static void editPeriod(Activity editor, int fromHour, int toHour) {
		for (int[] p : new int[][] {{R.id.timePicker_start, fromHour}, {R.id.timePicker_end, toHour}}) {
			// Minutes and seconds are set to 0; for example, editPeriod(editor, 8, 12) sets
			// 08:00:00 to 12:00:00.
			int[] values = {p[1], 0, 0};
			for (int w = 0; w < 3; w++) {
				// Each picker has its hour, minute and second wheels at child indexes 0, 2 and 4.
				NumberPicker wheel = (NumberPicker) ((ViewGroup) editor.findViewById(p[0])).getChildAt(2 * w);
				int old = wheel.getValue();
				wheel.setValue(values[w]);
				shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, values[w]);
			}
		}
		((ViewGroup) editor.findViewById(R.id.timePicker_end).getParent()).getChildAt(4).performClick();
	}

	/** What the camera answers to the get command getType */
	private static JSONObject config(String did, int getType) {
		try {
			// config returns the camera's answer as a JSON string.
			return new JSONObject(ShadowNativeCaller.config(did, getType));
		} catch (JSONException e) {
			// A malformed answer fails the test as an AssertionError, so callers do not need to
			// declare the checked exception.
			throw new AssertionError(e);
		}
	}

	// ---------------- SD card and its schedule ----------------

	@Test
	public void sdCardModeAndMondayScheduleAreKeptAndTheCardFormats() throws Exception {
		signInWith(HOME, "admin");
		SettingSDCardActivity sd = open(HOME, R.string.lianya_setting_record, SettingSDCardActivity.class);
		// Waiting on the total size ensures the card info has arrived before the defaults are
		// read.
		runUntil("the card", () -> "30436 MB".equals(text(sd, R.id.tv_sd_total)));
		assertEquals(sd.getString(R.string.lianya_setting_record_insert_card), text(sd, R.id.sdcard_status_tv));
		assertEquals(sd.getString(R.string.global_every_day), text(sd, R.id.rec_time_tv));

		choose(sd.findViewById(R.id.record_mode_cb), 1);
		// Index 1 of the mode drop-down must reach the camera as Mode 1 in the answer to get type
		// 1072.
		runUntil("the mode", () -> config(HOME, 1072).optInt("Mode") == 1);

		sd.findViewById(R.id.rl_record_time).performClick();
		Intent toTimer = nextStartedActivity();
		// The record-time row starts SettingTimerActivity, which is built here by hand.
		SettingTimerActivity timer = Robolectric.buildActivity(SettingTimerActivity.class, toTimer).setup().get();
		timer.findViewById(R.id.every_day_btn).performClick();
		// Tapping every day switches it off and shows the per-day layout.
		assertEquals(View.VISIBLE, timer.findViewById(R.id.custom_day_lay).getVisibility());
		timer.findViewById(R.id.monday_btn).performClick();
		ListView monday = timer.findViewById(R.id.monday_lv);
		// The first period of Monday's list gets a start of 08:00:00 and an end of 18:30:00.
		View period = monday.getAdapter().getView(0, null, monday);
		period.findViewById(R.id.start_tv).performClick();
		pickTime(8, 0, 0);
		period.findViewById(R.id.end_tv).performClick();
		pickTime(18, 30, 0);
		save(timer);
		// Hands the timer's result code back to the SD screen as the system would; no data intent
		// goes with it.
		shadowOf(sd).receiveResult(toTimer, shadowOf(timer).getResultCode(), null);
		// RecTime index 1 is the day checked as Monday below; its Enable turns true once the save
		// arrives.
		runUntil("the schedule", () -> config(HOME, 1072).optJSONArray("RecTime").optJSONObject(1).optBoolean("Enable"));
		JSONObject mon = config(HOME, 1072).getJSONArray("RecTime").getJSONObject(1).getJSONArray("Period").getJSONObject(0);
		// Times are stored as HHMMSS numbers: 08:00:00 is 80000 and 18:30:00 is 183000.
		assertEquals(80000, mon.getInt("Start"));
		assertEquals(183000, mon.getInt("End"));

		sd.onBackPressed();
		SettingSDCardActivity again = open(HOME, R.string.lianya_setting_record, SettingSDCardActivity.class);
		// On reopening, the recording time reads Mon and the mode reads manual.
		runUntil("the schedule", () -> "Mon".equals(text(again, R.id.rec_time_tv)));
		assertEquals(again.getString(R.string.lianya_setting_record_manule_rec), text(again, R.id.record_mode_cb));

		again.findViewById(R.id.btn_format).performClick();
		// Format asks for confirmation first; afterwards the remaining space equals the full 30436
		// MB.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		runUntil("the empty card", () -> "30436 MB".equals(text(again, R.id.tv_sd_remain)));
	}

	/** Starts the screen the app started last for a result, acts in it and hands its result back as the system does. */
	private static <T extends Activity> void forResult(Activity caller, Class<T> screen, java.util.function.Consumer<T> act) {
		Intent intent = nextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T child = Robolectric.buildActivity(screen, intent).setup().get();
		act.accept(child);
		// act must have finished the child, or there is no result to deliver.
		assertTrue(child.isFinishing());
		// The original start intent identifies the request, and the child's result code and intent
		// reach the caller's onActivityResult.
		shadowOf(caller).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void timerAddsOnlyIntoFreeTimeAndDeletesAPeriod() {
		signInWith(HOME, "admin");
		SettingSDCardActivity sd = open(HOME, R.string.lianya_setting_record, SettingSDCardActivity.class);
		runUntil("the card", () -> "30436 MB".equals(text(sd, R.id.tv_sd_total)));
		sd.findViewById(R.id.rl_record_time).performClick();
		SettingTimerActivity timer = next(SettingTimerActivity.class);
		ListView everyDay = timer.findViewById(R.id.every_day_lv);

		// the whole day is taken: nothing is added
		timer.findViewById(R.id.every_day_add_btn).performClick();
		// The single period already covers the whole day, so add leaves one row starting at
		// 00:00:00 and shows the toast.
		assertEquals(List.of("00:00:00"), rows(everyDay, R.id.start_tv));
		assertEquals("No Valid Time Space Left", ShadowToast.getTextOfLatestToast());

		// the day ends a second before noon: the afternoon is offered, from noon
		everyDay.getAdapter().getView(0, null, everyDay).findViewById(R.id.end_tv).performClick();
		// Ending the first period at 11:59:59 frees 12:00:00 to 23:59:59, which add then fills.
		pickTime(11, 59, 59);
		timer.findViewById(R.id.every_day_add_btn).performClick();
		assertEquals(List.of("00:00:00", "12:00:00"), rows(everyDay, R.id.start_tv));
		assertEquals(List.of("11:59:59", "23:59:59"), rows(everyDay, R.id.end_tv));

		// Deleting the morning row leaves only the noon period.
		everyDay.getAdapter().getView(0, null, everyDay).findViewById(R.id.delete_btn).performClick();
		assertEquals(List.of("12:00:00"), rows(everyDay, R.id.start_tv));
		// the morning is offered again, up to a second before noon
		timer.findViewById(R.id.every_day_add_btn).performClick();
		// The morning, 00:00:00 to 11:59:59, is appended after the existing row, not sorted before
		// it.
		assertEquals(List.of("23:59:59", "11:59:59"), rows(everyDay, R.id.end_tv));
	}

	// ---------------- audio, video, OSD ----------------

	@Test
	public void audioSampleRateAndEchoCancellingAreKept() {
		signInWith(HOME, "admin");
		SettingAudioActivity audio = open(HOME, R.string.lianya_setting_audio_param, SettingAudioActivity.class);
		// The defaults read G711A at 8000 and 64Kbps once the audio config has arrived.
		runUntil("the audio", () -> "G711A".equals(text(audio, R.id.andio_encode_tv)));
		assertEquals("8000", text(audio, R.id.audio_sample_rate_tv));
		assertEquals("64Kbps", text(audio, R.id.bitrate_tv));

		audio.findViewById(R.id.rl_samplerate).performClick();
		ListView rates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_lv);
		// In the sample rate popup, index 1 picks 16000, as the saved config then shows.
		rates.performItemClick(null, 1, 1);
		audio.findViewById(R.id.audio_aec_enable_btn).performClick();
		// The wait is on AecEnable alone; the rate is then read from the same answer.
		runUntil("the camera to take it", () -> config(HOME, 1060).optBoolean("AecEnable"));
		assertEquals(16000, config(HOME, 1060).optJSONObject("AudioInCfg").optInt("SampleFreq"));
		audio.onBackPressed();

		SettingAudioActivity again = open(HOME, R.string.lianya_setting_audio_param, SettingAudioActivity.class);
		// Reopening must show the saved 16000 rate.
		runUntil("the audio", () -> "16000".equals(text(again, R.id.audio_sample_rate_tv)));
	}

	@Test
	public void audioBitrateBarStandsAtTheCamerasBitrate() {
		signInWith(HOME, "admin");
		SettingAudioActivity audio = open(HOME, R.string.lianya_setting_audio_param, SettingAudioActivity.class);
		runUntil("the audio", () -> "G711A".equals(text(audio, R.id.andio_encode_tv)));
		// 64 kbps on a bar of 1 kbps steps from 8 kbps
		assertEquals(56, ((SeekBar) audio.findViewById(R.id.bitrate_sb)).getProgress());
	}

	@Test
	public void subStreamEncoderIsKeptApartFromTheMainStream() {
		signInWith(HOME, "admin");
		SettingImgEncodeActivity video = open(HOME, R.string.lianya_setting_video_param, SettingImgEncodeActivity.class);
		// The main stream is shown first, at 1920x1080.
		runUntil("the streams", () -> "1920x1080".equals(text(video, R.id.resolution_cb)));
		// The sub stream switch shows its own 640x360 at 15 frames.
		video.findViewById(R.id.sub_stream_btn).performClick();
		assertEquals("640x360", text(video, R.id.resolution_cb));
		assertEquals("15", text(video, R.id.framerate_tv));

		choose(video.findViewById(R.id.encoder_cb), 1);
		// On the sub stream, encoder index 1 must become H265 at VideoEncode index 1, while index
		// 0 keeps H264.
		runUntil("the camera to take it", () -> "H265".equals(config(HOME, 1056).optJSONArray("VideoEncode").optJSONObject(1).optString("Encode")));
		assertEquals("H264", config(HOME, 1056).optJSONArray("VideoEncode").optJSONObject(0).optString("Encode"));
		video.onBackPressed();

		SettingImgEncodeActivity again = open(HOME, R.string.lianya_setting_video_param, SettingImgEncodeActivity.class);
		runUntil("the streams", () -> "1920x1080".equals(text(again, R.id.resolution_cb)));
		// The main stream still shows H264 after reopening, and only the sub stream shows H265.
		assertEquals("H264", text(again, R.id.encoder_cb));
		again.findViewById(R.id.sub_stream_btn).performClick();
		assertEquals("H265", text(again, R.id.encoder_cb));
	}

	private static SettingOSDActivity openOsd() {
		SettingOSDActivity osd = open(HOME, R.string.lianya_setting_osd, SettingOSDActivity.class);
		// The OSD list fills only once the camera's config is in, so openOsd waits for at least
		// one row.
		runUntil("the OSD", () -> ((ListView) osd.findViewById(R.id.osd_listview)).getAdapter().getCount() > 0);
		return osd;
	}

	/** Fills the OSD dialog of the add button: type by its drop-down, text and position. */
	private static Dialog addOsd(SettingOSDActivity osd, int type, String text, String x, String y) {
		osd.findViewById(R.id.add_osd_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The type is picked by drop-down position; position 7 is saved as Type 7.
		choose(dialog.findViewById(R.id.setting_osd_type_cbb), type);
		((TextView) dialog.findViewById(R.id.osd_content_et)).setText(text);
		((TextView) dialog.findViewById(R.id.x_et)).setText(x);
		((TextView) dialog.findViewById(R.id.y_et)).setText(y);
		dialog.findViewById(R.id.ok_btn).performClick();
		return dialog;
	}

	@Test
	public void osdCustomTextIsAddedWhereTypedAndListedOnReopening() throws Exception {
		signInWith(HOME, "admin");
		SettingOSDActivity osd = openOsd();
		// Two entries exist at first, Time and the camera name, and showing is on.
		assertEquals(List.of("Time", "Camera name(Living Room)"), rows(osd.findViewById(R.id.osd_listview), R.id.settingName));
		assertTrue(((CheckBox) osd.findViewById(R.id.show_osd_cb)).isChecked());

		addOsd(osd, 7, "Gate 3", "100", "200");
		// The screen finishes itself after a successful save, so isFinishing marks completion.
		runUntil("the save", osd::isFinishing);
		// The new entry is appended at index 2, after the two existing ones, and is given Id 2.
		JSONObject added = config(HOME, 1505).getJSONArray("OsdCfg").getJSONObject(2);
		assertEquals(7, added.getInt("Type"));
		assertEquals("Gate 3", added.getString("Str"));
		assertEquals(100, added.getInt("X"));
		assertEquals(200, added.getInt("Y"));
		assertEquals(2, added.getInt("Id"));

		SettingOSDActivity again = openOsd();
		assertEquals(List.of("Time", "Camera name(Living Room)", "Custom text(Gate 3)"),
				rows(again.findViewById(R.id.osd_listview), R.id.settingName));
	}

	@Test
	public void osdRefusesASecondTimeAndAnEmptyText() {
		signInWith(HOME, "admin");
		SettingOSDActivity osd = openOsd();
		// Type 0 is already listed, so a second one is refused with an alert, which is then
		// confirmed away.
		addOsd(osd, 0, "", "10", "10");
		assertEquals("Time is already shown", alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

		// An empty custom text is refused while the dialog stays open, and the camera still holds
		// two entries.
		Dialog dialog = addOsd(osd, 7, "", "10", "10");
		assertEquals(osd.getString(R.string.setting_osd_content_too_short), alertText());
		assertTrue(dialog.isShowing());
		assertEquals(2, config(HOME, 1505).optJSONArray("OsdCfg").length());
	}

	// ---------------- motion and human alarm ----------------

	@Test
	public void alarmSensitivityAndMondayTimeAreKept() throws Exception {
		signInWith(HOME, "admin");
		LuHumanAlarmConfigActivity alarm = open(HOME, R.string.lianya_setting_alarm, LuHumanAlarmConfigActivity.class);
		String sensitivity = alarm.getString(R.string.setting_human_sensitive), time = alarm.getString(R.string.setting_human_rec_time);
		// Loading is complete once the sensitivity row exists and the LuDialog instance is no
		// longer showing.
		runUntil("the alarm", () -> row(alarm.findViewById(R.id.listview), sensitivity) >= 0 && !LuDialog.getInstance().isShowing());
		// Sensitivity 5 is shown with the medium label.
		assertEquals("5(" + alarm.getString(R.string.lianya_setting_alarm_medium) + ")", detail(alarm.findViewById(R.id.listview), sensitivity));
		assertEquals(alarm.getString(R.string.global_every_day), detail(alarm.findViewById(R.id.listview), time));

		tapRow(alarm, sensitivity);
		ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Choice index 2 is shown as a plain 3, with no label.
		choices.performItemClick(null, 2, 2);
		assertEquals("3", detail(alarm.findViewById(R.id.listview), sensitivity));

		tapRow(alarm, time);
		// The time screen is itself driven for a result: every day off, Monday on, and its first
		// timer set to 08:00 to 12:00 in a nested result screen before saving.
		forResult(alarm, LuRecordTimeActivity.class, days -> {
			flip(days, days.getString(R.string.global_every_day));
			flip(days, days.getString(R.string.lianya_week_monday));
			tapRow(days, days.getString(R.string.lianya_setting_time_timer1));
			forResult(days, LuEditTimerActivity.class, editor -> editPeriod(editor, 8, 12));
			save(days);
		});
		// The alarm screen shows Mon as soon as the result is handed back.
		assertEquals("Mon", detail(alarm.findViewById(R.id.listview), time));
		alarm.onBackPressed();

		LuHumanAlarmConfigActivity again = open(HOME, R.string.lianya_setting_alarm, LuHumanAlarmConfigActivity.class);
		runUntil("the alarm", () -> "Mon".equals(detail(again.findViewById(R.id.listview), time)));
		// Both the time and the sensitivity must come back from the camera on reopening.
		assertEquals("3", detail(again.findViewById(R.id.listview), sensitivity));
	}

	/** Opens the camera's alarm settings and, once they have loaded, taps the area row. */
	private static LuHumanAlarmConfigActivity openAlarmArea() {
		LuHumanAlarmConfigActivity alarm = open(HOME, R.string.lianya_setting_alarm, LuHumanAlarmConfigActivity.class);
		String area = alarm.getString(R.string.setting_human_area);
		// the screen stops loading once the camera's configs are in
		runUntil("the alarm", () -> row(alarm.findViewById(R.id.listview), area) >= 0 && !LuDialog.getInstance().isShowing());
		// Tapping the area row starts AlarmAreaSelectionActivity, which the callers pick up
		// through nextStartedActivity.
		tapRow(alarm, area);
		return alarm;
	}

	@Test
	public void alarmAreaDrawnOnTheGridIsSentAsBitsAndReadBack() {
		signInWith(HOME, "admin");
		LuHumanAlarmConfigActivity alarm = openAlarmArea();
		forResult(alarm, AlarmAreaSelectionActivity.class, screen -> {
			// the whole picture is watched at first
			assertEquals(192, count(screen.getIntent().getIntArrayExtra("camera_alarm_area")));
			// Every cell is cleared before drawing is turned on, so only the drag below marks
			// cells.
			screen.findViewById(R.id.setting_area_clear).performClick();
			screen.findViewById(R.id.setting_area_enable).performClick();
			View grid = screen.findViewById(R.id.alarm_selection_view_id);
			// Cell size comes from the grid's laid-out size split into 16 columns and 12 rows.
			float cellW = grid.getWidth() / 16f, cellH = grid.getHeight() / 12f;
			// from the top left cell to the bottom right corner of the cell in column 4, row 3
			touch(grid, MotionEvent.ACTION_DOWN, 1, 1);
			touch(grid, MotionEvent.ACTION_UP, 4 * cellW, 3 * cellH);
			save(screen);
		});
		alarm.onBackPressed();

		openAlarmArea();
		// Reopening and tapping the area row again starts the selection screen with the cells read
		// back from the camera.
		int[] cells = nextStartedActivity().getIntArrayExtra("camera_alarm_area");
		assertEquals(12, count(cells));
		// Cells are numbered row by row, 16 to a row, so a 4 by 3 block covers 0 to 3, 16 to 19
		// and 32 to 35.
		for (int i : new int[] {0, 3, 16, 19, 32, 35}) {
			assertEquals("cell " + i, 1, cells[i]);
		}
		// Cells 4 and 48 lie just right of the block and just below it, and must stay unmarked.
		assertEquals(0, cells[4]);
		assertEquals(0, cells[48]);
	}

	@Test
	public void alarmAreaDraggedPastTheGridsEdgeEndsAtTheEdge() {
		signInWith(HOME, "admin");
		LuHumanAlarmConfigActivity alarm = openAlarmArea();
		forResult(alarm, AlarmAreaSelectionActivity.class, screen -> {
			screen.findViewById(R.id.setting_area_clear).performClick();
			screen.findViewById(R.id.setting_area_enable).performClick();
			View grid = screen.findViewById(R.id.alarm_selection_view_id);
			// from inside the bottom right cell, lifted below and right of the grid
			touch(grid, MotionEvent.ACTION_DOWN, grid.getWidth() - 2, grid.getHeight() - 2);
			touch(grid, MotionEvent.ACTION_UP, grid.getWidth() + 50, grid.getHeight() + 50);
			save(screen);
		});
		tapRow(alarm, alarm.getString(R.string.setting_human_area));
		int[] cells = nextStartedActivity().getIntArrayExtra("camera_alarm_area");
		// Only index 191, that is 11 times 16 plus 15, is marked, so the up point outside the grid
		// is held to the last cell.
		assertEquals(1, count(cells));
		assertEquals(1, cells[191]);
	}

	/**
	 * Counts the marked cells by summing the 0 and 1 values.
	 */
	private static int count(int[] cells) {
		int n = 0;
		for (int c : cells) {
			n += c;
		}
		return n;
	}

	private static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// obtain takes the event from a pool, so it is recycled once it has been dispatched.
		event.recycle();
	}

	// ---------------- low power ----------------

	@Test
	public void lowPowerScheduleForMondayIsKept() {
		// The low-power camera signs in with its own password.
		signInWith(LITE, "888888");
		LuLiteosConfigActivity liteos = open(LITE, R.string.setting_liteos_title, LuLiteosConfigActivity.class);
		String schedule = liteos.getString(R.string.setting_liteos_timer_power_schedule);
		// The schedule starts as every day.
		runUntil("the schedule", () -> liteos.getString(R.string.global_every_day).equals(detail(liteos.findViewById(R.id.listview), schedule)));

		tapRow(liteos, schedule);
		// The schedule screen is driven for a result: every day off, Monday on, and the power time
		// edited to 07:00 to 19:00 in a nested screen before saving.
		forResult(liteos, LuPowerScheduleActivity.class, days -> {
			flip(days, days.getString(R.string.global_every_day));
			flip(days, days.getString(R.string.lianya_week_monday));
			tapRow(days, days.getString(R.string.setting_liteos_power_time));
			forResult(days, LuEditTimerActivity.class, editor -> editPeriod(editor, 7, 19));
			save(days);
		});
		assertEquals("Mon", detail(liteos.findViewById(R.id.listview), schedule));
		runUntil("the camera to take it", () -> {
			JSONObject day = config(LITE, 1410).optJSONArray("Week").optJSONObject(1);
			// Until the save arrives, Week index 1 may be missing or still disabled.
			return day != null && day.optBoolean("Enable");
		});
		JSONObject monday = config(LITE, 1410).optJSONArray("Week").optJSONObject(1).optJSONArray("Period").optJSONObject(0);
		// 07:00:00 and 19:00:00 are stored as 70000 and 190000 in HHMMSS form.
		assertEquals(70000, monday.optInt("Start"));
		assertEquals(190000, monday.optInt("End"));
		liteos.onBackPressed();

		LuLiteosConfigActivity again = open(LITE, R.string.setting_liteos_title, LuLiteosConfigActivity.class);
		runUntil("the schedule", () -> "Mon".equals(detail(again.findViewById(R.id.listview), schedule)));
	}

	// ---------------- firmware ----------------

	private static FirmwareVersionActivity openFirmware(String newVersion) {
		FirmwareVersionActivity firmware = open(HOME, R.string.setting_version, FirmwareVersionActivity.class);
		// Returns only after the check against the server shows the newest version expected.
		runUntil("the update check", () -> newVersion.equals(text(firmware, R.id.new_firmware_version_tv)));
		return firmware;
	}

	@Test
	public void firmwareUpdateFoundOnTheServerIsInstalled() {
		signInWith(HOME, "admin");
		// The server offers 1.2.4, while the camera reports 1.2.3.
		CloudServer.setFirmware("IPC-K101W", "1.2.4");
		FirmwareVersionActivity firmware = openFirmware("1.2.4");
		assertEquals("1.2.3", text(firmware, R.id.current_firmware_version_tv));
		assertEquals(View.VISIBLE, firmware.findViewById(R.id.btn_update).getVisibility());

		firmware.findViewById(R.id.btn_update).performClick();
		// Progress must reach 100%, after which the camera reports 1.2.4.
		runUntil("the upgrade", () -> (firmware.getString(R.string.setting_upgrade_progress) + " 100%").equals(text(firmware, R.id.setting_upgrade_progress_tv)));
		assertEquals("1.2.4", ShadowNativeCaller.appVersion(HOME));
		firmware.onBackPressed();

		FirmwareVersionActivity again = openFirmware("1.2.4");
		assertEquals("1.2.4", text(again, R.id.current_firmware_version_tv));
		// With the camera now at the newest version, the update button stays hidden.
		assertEquals(View.GONE, again.findViewById(R.id.btn_update).getVisibility());
	}

	@Test
	public void olderFirmwareWithMoreDigitsIsNoUpdate() {
		signInWith(HOME, "admin");
		// 1.1.10 is older than 1.2.3 by its second number, even though its last field has more
		// digits.
		CloudServer.setFirmware("IPC-K101W", "1.1.10");
		FirmwareVersionActivity firmware = openFirmware("1.2.3");
		assertEquals(View.GONE, firmware.findViewById(R.id.btn_update).getVisibility());
	}

	@Test
	public void firmwareVersionsCompareByTheirNumbers() {
		signInWith(HOME, "admin");
		// 1.2.2 is older than 1.2.3, so no update is offered.
		CloudServer.setFirmware("IPC-K101W", "1.2.2");
		FirmwareVersionActivity firmware = openFirmware("1.2.3");
		assertEquals(View.GONE, firmware.findViewById(R.id.btn_update).getVisibility());

		CloudServer.setFirmware("IPC-K101W", "1.2.10");
		// service_sysver runs the check again against the new server version.
		firmware.findViewById(R.id.service_sysver).performClick();
		runUntil("the update check", () -> "1.2.10".equals(text(firmware, R.id.new_firmware_version_tv)));
		// 1.2.10 beats 1.2.3 because ten is compared as a number, not as text.
		assertEquals(View.VISIBLE, firmware.findViewById(R.id.btn_update).getVisibility());

		firmware.findViewById(R.id.auto_update).performClick();
		// The success toast confirms the auto update switch reached the camera.
		runUntil("the camera to take it", () -> firmware.getString(R.string.global_operation_succeed).equals(ShadowToast.getTextOfLatestToast()));
		firmware.onBackPressed();
		FirmwareVersionActivity again = openFirmware("1.2.10");
		CheckBox box = again.findViewById(R.id.auto_update);
		assertTrue(box.isChecked());
		// once its mark has moved, the box is drawn with the checked look
		long end = System.currentTimeMillis() + 500;
		runUntil("the mark to move", () -> System.currentTimeMillis() > end);
		Bitmap shown = drawn(box);
		// jumpDrawablesToCurrentState ends any running transition, so equal bitmaps before and
		// after show the box had already reached its checked look.
		box.jumpDrawablesToCurrentState();
		assertTrue(shown.sameAs(drawn(box)));
	}
}
