package com.soldavio.lianya.Setting;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.dialog.LuTimeSelectDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's date, time and time zone. They are read from the camera when the screen opens,
 * edited with the pickers (or taken from the phone), and sent back with the save button of the
 * action bar. The time is the camera's local time; the zone is minutes east of UTC, chosen in
 * 15-minute steps from UTC-12:00 to UTC+14:00.
 */
public class SettingDateActivity extends LuBasicActivity implements View.OnClickListener {
	private static final String TAG = "SettingDateActivity";
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final int ZONE_MIN = -12 * 60;
	private static final int ZONE_MAX = 14 * 60;
	private static final int ZONE_STEP = 15;

	private String strDID;
	private ProgressDialog progressDialog;
	private BridgeService mBridgeService = BridgeService.mSelf;

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetTimeCfg_st mIPCNetTimeCfg_st = mJSONStructProtocal.new IPCNetTimeCfg_st();

	// The time being edited; month is 1 to 12.
	private int mYear, mMonth, mDay, mHour, mMinute, mSecond;

	TextView tv_date;
	TextView tv_time;
	Spinner sp_timezone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		setContentView(R.layout.setting_date);
		applayCustomActionBar(getString(R.string.lianya_setting_time));
		((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_setting_save);
		LuUtil.translucentStatusBar(this, true);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.global_loading));
		progressDialog.show();

		findView();
		// Until the camera answers, the fields show the phone's time.
		setFromPhone();

		mBridgeService.setServiceStub(mServiceStub);
		Cmds.IPCNetGetTime(mServiceStub, strDID);
	}

	@Override
	public void willReturnBack() {
		mBridgeService.removeServiceStub(mServiceStub);
		super.willReturnBack();
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
	}

	private void findView() {
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_time = (TextView) findViewById(R.id.tv_time);
		sp_timezone = (Spinner) findViewById(R.id.sp_timezone);
		findViewById(R.id.rl_date).setOnClickListener(this);
		findViewById(R.id.rl_time).setOnClickListener(this);
		findViewById(R.id.btn_sync_phone).setOnClickListener(this);

		List<String> zones = new ArrayList<String>();
		for (int zone = ZONE_MIN; zone <= ZONE_MAX; zone += ZONE_STEP) {
			int abs = Math.abs(zone);
			zones.add(String.format(Locale.ENGLISH, "UTC%s%02d:%02d", zone < 0 ? "-" : "+", abs / 60, abs % 60));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_timezone.setAdapter(adapter);
	}

	/** The phone's current local time and zone. */
	private void setFromPhone() {
		Calendar now = Calendar.getInstance();
		setTime(now);
		int zone = TimeZone.getDefault().getOffset(now.getTimeInMillis()) / 60000;
		setZone(zone);
	}

	private void setTime(Calendar c) {
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH) + 1;
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		mSecond = c.get(Calendar.SECOND);
		reloadTime();
	}

	/** Out-of-range zones are clamped, others rounded to the nearest step. */
	private void setZone(int zoneMinutes) {
		int zone = Math.max(ZONE_MIN, Math.min(ZONE_MAX, zoneMinutes));
		sp_timezone.setSelection(Math.round((zone - ZONE_MIN) / (float) ZONE_STEP));
	}

	private int selectedZone() {
		return ZONE_MIN + sp_timezone.getSelectedItemPosition() * ZONE_STEP;
	}

	private void reloadTime() {
		tv_date.setText(String.format(Locale.ENGLISH, "%04d-%02d-%02d", mYear, mMonth, mDay));
		tv_time.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", mHour, mMinute, mSecond));
	}

	/** Shows the camera's reply; a time that cannot be read leaves the fields as they are. */
	private void reloadData() {
		String time = mIPCNetTimeCfg_st.Time;
		if (time != null) {
			SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
			// Read as UTC so no zone or daylight saving shifts the camera's wall-clock time.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			format.setLenient(false);
			try {
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
				c.setTime(format.parse(time));
				setTime(c);
			} catch (ParseException e) {
				LuLog.e(TAG, "bad time " + time);
			}
		}
		setZone(mIPCNetTimeCfg_st.TimeZone);
	}

	/** The action bar's save button. */
	@Override
	public void willEnterEditMode(boolean isEditMode) {
		mIPCNetTimeCfg_st.Time = String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d",
				mYear, mMonth, mDay, mHour, mMinute, mSecond);
		mIPCNetTimeCfg_st.TimeZone = selectedZone();
		progressDialog.show();
		Cmds.IPCNetSetTime(mServiceStub, strDID, mIPCNetTimeCfg_st.toJSONString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_date:
				new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						mYear = year;
						mMonth = month + 1;
						mDay = dayOfMonth;
						reloadTime();
					}
				}, mYear, mMonth - 1, mDay).show();
				break;
			case R.id.rl_time:
				new LuTimeSelectDialog.Builder(m_context, getString(R.string.lianya_setting_time),
						mHour, mMinute, mSecond, new LuTimeSelectDialog.LuUpdateDialogInterface() {
					@Override
					public void didSelectTime(int hour, int minute, int second) {
						mHour = hour;
						mMinute = minute;
						mSecond = second;
						reloadTime();
					}
				}).create().show();
				break;
			case R.id.btn_sync_phone:
				setFromPhone();
				break;
			default:
				break;
		}
	}

	/**
	 * Replies come in on the SDK's thread and are handled in P2PMsgHandler.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msg, String sMsgContent) {
			LuLog.d(TAG, "msg:" + msg);
			Bundle bd = new Bundle();
			Message mesg = P2PMsgHandler.obtainMessage();
			mesg.what = msg;
			bd.putString("json", sMsgContent);
			mesg.setData(bd);
			P2PMsgHandler.sendMessage(mesg);
		}
	};

	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			String content = msg.getData().getString("json");
			if (content == null) {
				return;
			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(content);
			} catch (JSONException e) {
				return;
			}
			// A reply's type is its request's type plus one.
			if (msg.what == Cmds.IPCNET_TIME_GET_REQ + 1) {
				if (mIPCNetTimeCfg_st.parseJSON(jsonObject)) {
					reloadData();
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} else if (msg.what == Cmds.IPCNET_TIME_SET_REQ + 1) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// As with the other settings, 0 and 100 mean saved, which closes the screen.
				int ret = jsonObject.optInt("ret", -1);
				if (ret == 0 || ret == 100) {
					showMessage(m_context, R.string.global_save_succeed);
					willReturnBack();
				} else {
					showMessage(m_context, R.string.global_save_failed);
				}
			}
		}
	};
}
