/*
 * Entry point for a tapped push notification, which reads "devid" and "deviceReport" from the
 * launch extras. When no LuLoginActivity instance is registered in mSelf, it starts that activity
 * with the same two values. Otherwise it hands them to mSelf.onMessage, with the report parsed as
 * JSON, or null when it is absent or not valid JSON. The activity finishes itself only when a
 * devid was present.
 */
package com.soldavio.lianya;

import android.content.Intent;
import android.os.Bundle;

import com.soldavio.lianya.Login.LuLoginActivity;

import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends LuBasicActivity {
	private static final String TAG="PushActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();

		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		LuLog.d(TAG,"....onCreate....." + bundle);
		if (bundle != null) {
			for(String key: bundle.keySet()){
				// Bundle.getString yields null for values that are not strings, so non-string
				// extras are logged as null.
				LuLog.d(TAG,key + "<==>" + bundle.getString(key));
			}

			String devid = bundle.getString("devid");
			String deviceReport = bundle.getString("deviceReport");

			if (devid != null) {
				LuLog.d(TAG,"will open video by PushActivity onCreate " + devid);
				if (LuLoginActivity.mSelf == null) {
					Bundle data = new Bundle();
					data.putString("devid", devid);
					data.putString("deviceReport", deviceReport);
					// The application context is used to start the login screen because this
					// activity finishes right after.
					LuUtil.gotoActivity(this.getApplicationContext(), LuLoginActivity.class, data);
				}else{
					JSONObject extraJson = null;
					if (deviceReport != null) {
						try {
							extraJson = new JSONObject(deviceReport);
							LuLoginActivity.mSelf.onMessage(devid, extraJson);
						} catch (JSONException e) {
							e.printStackTrace();
							LuLoginActivity.mSelf.onMessage(devid, null);
						}
					}else{
						LuLoginActivity.mSelf.onMessage(devid, null);
					}
				}
				finish();
			}
		}
	}

}
