/*
 * Launch screen that first pulls a pushed device id and report out of the start intent, then moves
 * on to LuLoginActivity. Push data comes in two shapes: an "extra" JSON string that holds a
 * "deviceReport", or a plain "deviceReport". Either way the report must be JSON with a "did"
 * field, which becomes pushDevid; without these, direct "devid" and "deviceReport" extras are
 * used. If the privacy notice still has to be accepted, a consent dialog is shown instead of the
 * timed forward, and accepting it starts login without the push values. Otherwise login is opened
 * after 1.5 seconds, carrying the push values.
 */
package com.soldavio.lianya;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.soldavio.lianya.Login.LuLoginActivity;
import com.soldavio.lianya.More.LuPrivacyActivity;
import com.umeng.commonsdk.UMConfigure;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends LuBasicActivity {
	
	/**
	 * Created when the activity is constructed on the main thread, so the delayed forward runs on
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays null when no push data was found; the forward then still puts a "devid" key with a
	 * null value, which TabbarMainActivity.checkLoginState checks for.
	 */
	String pushDevid = null;
	private String mPushDeviceReport = null;
	@Override
	protected void onCreate(Bundle arg0) {

		//1.请求不带有ActionBar的风格
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(arg0);
		setContentView(R.layout.activity_splash);

		//2.隐藏决定隐藏顶部信号栏，即全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = this.getIntent();

		if (intent != null && intent.getExtras() != null) {
			for(String key: intent.getExtras().keySet()){
				LuLog.d(TAG,"key " + key + " value = " + intent.getExtras().get(key));
			}
		}

		if (intent != null) {
			// When both extras are present, "extra" wins and a plain "deviceReport" is ignored.
			if (intent.hasExtra("extra") || intent.hasExtra("deviceReport")) {
				String deviceReport = "";
				if (intent.hasExtra("extra")) {
					String strextra = intent.getStringExtra("extra");
					Log.i(TAG, "strextra: " + strextra);
					JSONObject extraJson = null;
					try {
						extraJson = new JSONObject(strextra);
						// If "extra" is not JSON or has no "deviceReport", the next parse fails
						// and no push values are set.
						deviceReport = extraJson.getString("deviceReport");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if (intent.hasExtra("deviceReport")) {
					deviceReport = intent.getStringExtra("deviceReport");
				}

				Log.i(TAG, "deviceReport: " + deviceReport);

				try {
					// mPushDeviceReport is assigned only after "did" was read successfully, so the
					// two values are set together or not at all.
					JSONObject object = new JSONObject(deviceReport);
					pushDevid =object.getString("did");
					mPushDeviceReport = deviceReport;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (intent.hasExtra("devid")) {
				pushDevid = intent.getStringExtra("devid");
				mPushDeviceReport = intent.getStringExtra("deviceReport");
			}
		}
		// Returning here skips the timed forward, so while the dialog is up only its buttons can
		// leave this screen.
		if (LuDefaultSetting.isNeedShowPrivacy(m_context)) {
			showPriDialog();
			return;
		}
		// The runnable reads pushDevid and mPushDeviceReport when it runs, 1500 ms later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(m_context, LuLoginActivity.class);
				intent.putExtra("devid", pushDevid);
				if (mPushDeviceReport != null) {
					intent.putExtra("deviceReport", mPushDeviceReport);
				}
				// With CLEAR_TOP and SINGLE_TOP, an existing LuLoginActivity in the task is
				// brought forward and handed this intent, and the activities above it are removed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				m_context.startActivity(intent);
				finish();
			}
		}, 1500);
	}
	private void showPriDialog() {
		View vv = initDialogView();
		// Not cancelable, so back or a touch outside cannot close it; the user has to accept or
		// reject.
		final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setView(vv).create();
		LuLog.d(TAG, "start show privacy alert");
		dialog.show();
		vv.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LuLog.d(TAG, "reject primary dialog, will check exit");
				dialog.dismiss();
				// Rejecting the notice exits the whole application instead of continuing without
				// consent.
				DemoApplication.mSelf.exit();
			}
		});
		vv.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LuLog.d(TAG, "accept primary dialog, will check permission");
				dialog.dismiss();
				// Clearing the flag first means the next launch skips the dialog and uses the
				// timed forward.
				LuDefaultSetting.setNeedShowPrivacy(m_context, false);
				// 如果用户同意隐私协议后，回调该方法为true，则可以调用预初始化接口
				UMConfigure.submitPolicyGrantResult(m_context, true);
				// Push service setup runs on its own thread so it does not hold up the switch to
				// the login screen.
				new Thread(new Runnable() {
					@Override
					public void run() {
						DemoApplication.mSelf.initPushService();
					}
				}).start();
				LuUtil.gotoActivity(m_context, LuLoginActivity.class,null);
				finish();
			}
		});
	}

	private View initDialogView() {
		final DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int maxHeight = dm.heightPixels;

		ViewGroup dialogPoc = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pri_dialog, null);
		View scrollView = dialogPoc.findViewById(R.id.scrollView);
		// The scrolling text is sized to half the screen height; for example, 1920 pixels gives
		// 960.
		scrollView.getLayoutParams().height = (int) (maxHeight * 0.5);
		scrollView.requestLayout();

		String tip1 = getString(R.string.lu_privacy_dialog_tip1);
		// The key phrases are wrapped in 《》 so that they match how they appear inside tip1.
		String service = String.format("《%s》", getString(R.string.lu_privacy_dialog_key_service));
		String privacy = String.format("《%s》", getString(R.string.lu_privacy_dialog_key_privacy));
		SpannableString spannableString = new SpannableString(tip1);
		// onClick is overridden, so the span's URL is never opened; the tap opens
		// LuPrivacyActivity, with type 1 for the service terms and 2 for the privacy policy.
		URLSpan service_url = new URLSpan("") {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(m_context,LuPrivacyActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		};
		URLSpan privacy_url = new URLSpan("") {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(m_context,LuPrivacyActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}
		};
		// lastIndexOf gives -1 when a phrase is missing from tip1; setSpan then throws, and the
		// catch leaves that link and any later one unset.
		int spanStart1 = tip1.lastIndexOf(service);
		int spanStart2 = tip1.lastIndexOf(privacy);

		try {
			spannableString.setSpan(service_url, spanStart1, spanStart1 + service.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(privacy_url, spanStart2, spanStart2 + privacy.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}catch (Exception e) {
		}
		TextView tv = dialogPoc.findViewById(R.id.privacy_textview);
		tv.setText(spannableString);
		// LinkMovementMethod is what sends taps on the text to the spans' onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		return dialogPoc;
	}
}
