/*
 * Login screen that restores a remembered account and password, picks up optional pushed device
 * data from the launching intent, and signs in either to a camera hotspot (AP mode) or to the
 * server for the chosen region. onCreate fills the fields from the "UserList" JSON preference and
 * calls LoginToServer automatically when the stored login state is 1 or 3. LoginToServer checks
 * the region and privacy checkbox, works on a background thread, and posts each result back to the
 * UI thread. On success it rewrites "UserList", sets the login state and opens TabbarMainActivity
 * with any pushed device data. Exiting with the back button takes two presses within two seconds,
 * tracked by mWillBack and a delayed handler message.
 */
package com.soldavio.lianya.Login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DemoApplication;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.More.LuPrivacyActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.TabbarMainActivity;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.customComponent.LuChoiseItemDialog;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuLoginActivity extends LuBasicActivity implements View.OnClickListener{
    
    /**
     * Becomes true on the first back press and is cleared by handleMessage when the delayed reset
     * message arrives 2000 ms later, or right away when the app exits.
     */
    private boolean mWillBack = false;

            
    /**
     * One remembered account, stored as an object with "usr" and "pwd" keys inside the JSON array
     * under the "UserList" preference; both fields start as empty strings.
     */
    static class UsrAndPwdPair
    {
        public String usr = "";
        public String pwd = "";
    }
    
    /**
     * Message id that onBackPressed posts with a delay and handleMessage matches to end the
     * exit-confirm window.
     */
    private final int g_reset_exit_msg = 1;
    
    /**
     * Points to the most recently created instance; it is set in onCreate and is not cleared in
     * this class.
     */
    public static LuLoginActivity mSelf = null; 
    
    private ImageButton btn_show_pwd, btn_check_privacy;
    private EditText et_account;
    private EditText et_password;
    private TextView bt_register;
    private TextView bt_forget;
    private TextView btn_country_code;
    
    /**
     * In-memory copy of "UserList", loaded in onCreate; after a successful login the logged-in
     * account is moved to the end before the whole list is written back.
     */
    private List<UsrAndPwdPair> mUsrAndPwdPairList = new ArrayList<>();

    /**
     * Device data from a push intent; set in onCreate, cleared in onPause, and put into the bundle
     * for TabbarMainActivity after a successful login when not null.
     */
    private String mPushDevid = null;
    private String mPushDeviceReport = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);		
        LuUtil.translucentStatusBar(this, true);
		// initView must run before initListener, because the listeners are attached to the views
		// initView looks up.
		initView();
		initListener();
        
        LuLoginActivity.mSelf = this;
        
        // The last successfully used name fills the account field, and the saved password of a
        // matching entry fills the password field.
        String usr = PrefUtils.getString(this, "UserName", "");
        et_account.setText(usr);
        
        String pair_list = PrefUtils.getString(this, "UserList", "");
        // An empty string means nothing is saved; a JSON error, including a missing "usr" or "pwd"
        // key, stops parsing, but entries already added stay in the list.
        if(pair_list.length() > 0)
        {
            try {
                JSONArray jsonArr = new JSONArray(pair_list);
                for(int i = 0; i<jsonArr.length(); i++){
                    JSONObject obj = jsonArr.getJSONObject(i);
                    UsrAndPwdPair upp = new UsrAndPwdPair();
                    upp.usr = obj.getString("usr");
                    upp.pwd = obj.getString("pwd");
                    
                    // If several entries have the same name, each match calls setText, so the last
                    // one in the array ends up shown.
                    if(upp.usr.equals(usr))
                    {
                        et_password.setText(upp.pwd);
                    }
                    
                    mUsrAndPwdPairList.add(upp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The push fields are reset before the intent is read, so only data from this intent is
        // kept.
        mPushDevid = null;
        mPushDeviceReport = null;
        Intent i = getIntent();
        if(i != null)
        {
            // Two intent shapes are accepted: "extra" holds JSON whose "deviceReport" string is
            // itself JSON with "did". For example, {"deviceReport":"{\"did\":\"X\"}"} sets the
            // report to the inner string and the devid to "X"; if "did" is missing, the report is
            // kept and the devid stays null. Otherwise top-level "devid" and an optional
            // "deviceReport" are read.
            if(i.hasExtra("extra"))
            {
                String strextra = i.getStringExtra("extra");
                Log.i(TAG, "strextra: " + strextra);
                try {
                    JSONObject jsonextra = new JSONObject(strextra);
                    mPushDeviceReport = jsonextra.getString("deviceReport");

                    JSONObject jsondeviceReport = new JSONObject(mPushDeviceReport);
                    mPushDevid = jsondeviceReport.getString("did");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(i.hasExtra("devid"))
            {
                mPushDevid = i.getStringExtra("devid");
                if(i.hasExtra("deviceReport"))
                {
                    mPushDeviceReport = i.getStringExtra("deviceReport");
                }
            }


            // Auto login runs only for states 1 and 3, which LoginToServer stores after a server
            // or hotspot login. LoginToServer still applies its region and privacy checks, so auto
            // login can end in the region dialog or the privacy message instead.
            int login = LuDefaultSetting.getLoginState(m_context); // 1：已登录，3：AP模式
            if(login == 1 || login == 3)
            {
                /* 自动登录 */
                LoginToServer();
            }
        }
	}


    @Override
    protected void onResume() {
        super.onResume();


        // The region label is refreshed on every resume. A null region is shown with the "China"
        // label, yet checkServerRegion still reports no region chosen, because it reads the stored
        // value.
        String loginRegion = LuDefaultSetting.getLoginRegion(m_context);
        if(loginRegion == null)
            loginRegion = "China";
        btn_country_code.setText((CharSequence) BridgeService.mSelf.regionMapInfo(m_context).get(loginRegion));
    }

    @Override
    protected void onStart() {


        super.onStart();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Clearing here means a login result delivered after the screen is paused forwards no
        // device data to the main screen.
        mPushDevid = null;
        mPushDeviceReport = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Missing extras are replaced by an empty bundle so the logging loop and containsKey calls
        // still work. Only "devid" and "deviceReport" are copied over, and the main screen opens
        // with a success message without any login call in this method.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        LuLog.d(TAG, TabbarMainActivity.g_didInitMainActivity + "............onNewIntent " + extras.keySet());
        for(String  key: extras.keySet()){
            LuLog.d(TAG, "----------key: "+ key + " value: " + extras.getString(key));
        }

        Bundle bundle = new Bundle();

        LuLog.d(TAG, "mPushDevid: " + mPushDevid);
        if(extras.containsKey("devid"))
        {
            bundle.putString("devid", extras.getString("devid"));
        }

        if(extras.containsKey("deviceReport"))
        {
            bundle.putString("deviceReport", extras.getString("deviceReport"));
        }

        LuUtil.gotoActivity(m_context, TabbarMainActivity.class, bundle);
        showMessage(m_context, R.string.lianya_login_succeed);
    }

    @Override
    public void onBackPressed() {
        // A second press inside the window exits through DemoApplication and cancels the pending
        // reset message so it cannot fire afterwards.
        if (mWillBack)
        {
            DemoApplication.mSelf.exit();
            mWillBack = false;
            mUIHandler.removeMessages(g_reset_exit_msg);
        }
        else
        {
            // The first press arms the flag, shows the exit hint, and schedules the reset 2000 ms
            // later.
            mWillBack = true;
            
            showMessage(m_context, getString(R.string.global_exit_confirm));
            mUIHandler.sendEmptyMessageDelayed(g_reset_exit_msg, 2000);
        }
    }

    /**
     * Messages go to TabbarMainActivity.mSelf once the main screen has been initialised; before
     * that they are only logged and dropped.
     */
    public void onMessage(String str, JSONObject jsonMsg)
    {
        if (TabbarMainActivity.g_didInitMainActivity) {

            LuLog.d(TAG, ".......onMessage.....");
            TabbarMainActivity.mSelf.onMessage(str, jsonMsg);
            return;
        }

        /* 判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略 */
        LuLog.w(TAG, "判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略");
    }
    
    private void initListener() {
        bt_register.setOnClickListener(this);
        bt_forget.setOnClickListener(this);
        findViewById(R.id.bt_login).setOnClickListener(this);
        btn_country_code.setOnClickListener(this);
        btn_check_privacy.setOnClickListener(this);
        // The show-password button uses its own selected state as the flag: selected shows plain
        // text and unselected masks the field, and the cursor is put back at the end each time.
        btn_show_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_show_pwd.setSelected(!btn_show_pwd.isSelected());
                if (btn_show_pwd.isSelected()) {
                    //显示密码
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    //保持光标的位置
                    et_password.setSelection(et_password.getText().length());
                } else {
                    //隐藏密码
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
    }

    /**
     * Besides finding the views, this restores the privacy checkbox from "CheckedPrivacy" (default
     * false) and sets the account hint by region: China accepts email or mobile, any other region
     * email only.
     */
    private void initView() {
        btn_show_pwd = (ImageButton) findViewById(R.id.btn_show_pwd);
        bt_register = (TextView) findViewById(R.id.bt_register);
        bt_forget = (TextView) findViewById(R.id.bt_forget);
        et_password = (EditText) findViewById(R.id.et_password);
        et_account = (EditText) findViewById(R.id.et_account);
        btn_country_code = (TextView) findViewById(R.id.btn_country_code);
        // tv_privacy must be set before setupPrivacyHighlight, which writes its text.
        tv_privacy = findViewById(R.id.tv_privacy);
        btn_check_privacy = findViewById(R.id.btn_check_privacy);
        btn_check_privacy.setSelected(LuDefaultSetting.getBoolForKey(m_context, "CheckedPrivacy", false));
        setupPrivacyHighlight();

        String loginRegion = LuDefaultSetting.getLoginRegion(m_context);
        if(loginRegion == null)
            loginRegion = "China";
        btn_country_code.setText((CharSequence) BridgeService.mSelf.regionMapInfo(m_context).get(loginRegion));
        if(loginRegion.equals("China"))
        {
            et_account.setHint(getString(R.string.lianya_login_email_or_mobile_placehold));
        }
        else
        {
            et_account.setHint(getString(R.string.lianya_login_email_placehold));
        }
    }

    TextView tv_privacy;
    /**
     * Builds "part1 service part2 privacy" from four strings and turns the service and privacy
     * phrases into clickable, theme-coloured spans. They open LuPrivacyActivity with type 1 for
     * the service terms and type 2 for the privacy policy.
     */
    void setupPrivacyHighlight()
    {
        String text_service = getString(R.string.lu_privacy_dialog_key_service);
        String text_privacy = getString(R.string.lu_privacy_dialog_key_privacy);
        String full_privacy_text = String.format("%s %s %s %s",
            getString(R.string.lianya_privacy_agree_part1),
            text_service,
            getString(R.string.lianya_privacy_agree_part2),
            text_privacy);

        text_service = String.format("%s",text_service);
        text_privacy = String.format("%s",text_privacy);
        SpannableString span = new SpannableString(full_privacy_text);

        // The empty URL is never opened, because onClick is overridden to start the activity
        // instead.
        URLSpan userAgreeSpan = new URLSpan(""){
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(m_context, LuPrivacyActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        };

        URLSpan privacySpan = new URLSpan(""){
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(m_context, LuPrivacyActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        };

        //找到每个链接在文字中的索引
        int indexA = full_privacy_text.lastIndexOf(text_service);
        // lastIndexOf picks the last occurrence, so if a phrase also appears earlier in the
        // sentence, the span lands on the appended phrase at the end.
        int indexB = full_privacy_text.lastIndexOf(text_privacy);

        // If a phrase is not found, its index is -1 and setSpan throws. The empty catch then skips
        // the rest of the spans, and the text is still shown without them.
        try
        {

            //然后利用setSpan方法设置span
            span.setSpan(userAgreeSpan, indexA, indexA + text_service.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            span.setSpan(privacySpan, indexB, indexB + text_privacy.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            //设置字体颜色（如果需要的话）
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(m_context, R.color.theamcolor)), indexA, indexA + text_service.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(m_context,R.color.theamcolor)), indexB, indexB + text_privacy.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        catch (Exception e){

        }

        tv_privacy.setText(span);
        // Without LinkMovementMethod the URLSpan clicks would not be delivered.
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Updates the password only in the "UserList" preference, for the first entry whose "usr"
     * equals usr, and writes only if such an entry was found. An empty list or an unknown user
     * changes nothing, no new entry is added, and the in-memory list of a running instance is not
     * touched.
     */
    public static void updateAccountPwdInfo(final Context context, String usr, String npwd) //更新缓存用户名密码信息
    {
        String pair_list = PrefUtils.getString(context, "UserList", "");
        if(pair_list.length() > 0) {
            try {
                boolean b_modified = false;
                JSONArray jsonArr = new JSONArray(pair_list);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject obj = jsonArr.getJSONObject(i);
                    String tmp_usr = obj.getString("usr");
                    if(tmp_usr.equals(usr))
                    {
                        b_modified = true;
                        obj.put("pwd", npwd);
                        break;
                    }
                }

                if(b_modified)
                {
                    PrefUtils.setString(context, "UserList", jsonArr.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    
    /** 登陆服务器*/
    private void LoginToServer() { // 登陆服务器或AP登录
        // Checks run in this order: region, then privacy consent, then the account name. With no
        // region stored, the region picker opens instead.
        if(!checkServerRegion())
        {
            showAreaDialog();
            return;
        }

        if(!btn_check_privacy.isSelected()) {
            // 请勾选后同意《使用协议与隐私政策》
            showMessage(m_context, R.string.lianya_login_need_accept_service);
            return;
        }

    	// Both values are trimmed, so leading or trailing spaces in the password are dropped
    	// before login and before saving.
    	final String userName = et_account.getText().toString().trim();
    	final String password = et_password.getText().toString().trim();

        // An empty name is let through only when BridgeService reports a hotspot address, so the
        // thread can still try a hotspot login.
        boolean isap = BridgeService.isAPModeIPAddress();
        if(!isap && userName.length()==0){

            // Not null here, because checkServerRegion has already returned true.
            String loginRegion = LuDefaultSetting.getLoginRegion(m_context);

            if(loginRegion.equals("China"))
            {
                showMessage(m_context, R.string.lianya_login_email_or_mobile_placehold);
            }
            else
            {
                showMessage(m_context, R.string.lianya_login_email_placehold);
            }

            return;
        }

    	// The loading dialog is shown before the thread starts, and each return path below closes
    	// it on the UI thread.
    	LuDialog.getInstance().showLoading(m_context, null);

    	/* 放于另一线程登录 */
    	new Thread(new Runnable() {
			@Override
			public void run() {

				// On the 192.168.10. subnet, checkAPMode fills the one-element array as an out
				// value. When it returns true, this branch handles the hotspot case and returns
				// without a server login; isAP[0] decides between the hotspot login and the
				// invalid-id dialog.
				String localip = LuUtil.getLocalIPAddress(m_context);
				boolean containAP = false;
		    	if(localip != null && localip.startsWith("192.168.10.")) {

                    final boolean[] isAP = new boolean[1];
                    containAP = BridgeService.checkAPMode(isAP);
                    if (containAP) {
                        if (isAP[0]) {

                            BridgeService.mSelf.isAPMode = true;
                            // The first entry of lanDevidArr supplies the device id, used as both
                            // id and name with fixed credentials. It is also saved under
                            // "apModeDevid", and refreshAllCamera runs before the UI switches.
                            String devid = (String) BridgeService.lanDevidArr.get(0).get("devid");
                            BridgeService.mSelf.apCamera = new CameraParamsBean(devid, devid, "admin", "admin");

                            LuDefaultSetting.setStringForKey(m_context, "apModeDevid", devid);

                            BridgeService.mSelf.refreshAllCamera();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    LuDialog.getInstance().close();
                                    // State 3 makes onCreate log in again automatically next time.
                                    // This path passes no bundle, so pushed device data is not
                                    // forwarded.
                                    LuDefaultSetting.setLoginState(m_context, 3);
                                    LuUtil.gotoActivity(m_context, TabbarMainActivity.class, null);
                                    // 正处于摄像机热点（AP）模式
                                    showMessage(m_context, R.string.lianya_login_is_ap);
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    LuDialog.getInstance().close();
                                    LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_confirm),
                                            getString(R.string.lianya_login_is_ap_invalid_id), null);
                                }
                            });
                        }

                        return;
                    }
		    	}

                // isap was read on the UI thread before the thread started; an empty name that did
                // not lead to a hotspot login ends here with the account prompt.
                if(isap && userName.length()==0) // 是摄像机热点
                {
                    final String region = LuDefaultSetting.getLoginRegion(m_context);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            LuDialog.getInstance().close();

                            if(region.equals("China"))
                            {
                                showMessage(m_context, R.string.lianya_login_email_or_mobile_placehold);
                            }
                            else
                            {
                                showMessage(m_context, R.string.lianya_login_email_placehold);
                            }
                        }
                    });
                    return;
                }

                // The AP flag is cleared before the server login, so an earlier hotspot session
                // does not carry over.
                BridgeService.mSelf.isAPMode = false;

                // loginServer blocks this background thread; 200 counts as success, and any other
                // code shows BridgeService's errorStr.
                final int loginResult = BridgeService.mSelf.loginServer(userName, password);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

				    	LuDialog.getInstance().close();
						if (loginResult == 200)
						{
                            PrefUtils.setString(m_context, "UserName", userName);
                            PrefUtils.setBoolean(m_context, "RmbPwd", true);

                            /** 保存此次记住的账号密码 */
                            {
                                // A matching account gets the new password and is moved to the
                                // end; for example [a, b, c] after logging in as b becomes [a, c,
                                // b]. A new name is appended instead, and only the first match is
                                // moved.
                                boolean has = false;
                                for(int i = 0; i<mUsrAndPwdPairList.size(); i++)
                                {
                                    UsrAndPwdPair upp = mUsrAndPwdPairList.get(i);

                                    String tusr = upp.usr;
                                    if(tusr.contentEquals(userName))
                                    {
                                        upp.pwd = password;

                                        mUsrAndPwdPairList.remove(i);
                                        mUsrAndPwdPairList.add(upp);
                                        has = true;
                                        break;
                                    }
                                }

                                if(!has)
                                {
                                    UsrAndPwdPair newupp = new UsrAndPwdPair();
                                    newupp.usr = userName;
                                    newupp.pwd = password;
                                    mUsrAndPwdPairList.add(newupp);
                                }

                                // The whole list is serialised again and overwrites "UserList"; a
                                // failed put is only logged, and the object is still added.
                                JSONArray jsonArr = new JSONArray();
                                for(int i = 0; i<mUsrAndPwdPairList.size(); i++)
                                {
                                    UsrAndPwdPair upp = mUsrAndPwdPairList.get(i);
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("usr", upp.usr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        obj.put("pwd", upp.pwd);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    jsonArr.put(obj);
                                }

                                String pair_list = jsonArr.toString();
                                PrefUtils.setString(m_context, "UserList", pair_list);
                            }

                            // State 1 makes onCreate log in automatically on the next launch.
                            LuDefaultSetting.setLoginState(m_context, 1);
                            Bundle bundle = new Bundle();

                            LuLog.d(TAG, "mPushDevid: " + mPushDevid);
                            // Either field may be null, either because the intent had no data or
                            // because onPause cleared it.
                            if(mPushDevid != null)
                            {
                                bundle.putString("devid", mPushDevid);
                            }

                            if(mPushDeviceReport != null)
                            {
                                bundle.putString("deviceReport", mPushDeviceReport);
                            }

                            LuUtil.gotoActivity(m_context, TabbarMainActivity.class, bundle);
                            showMessage(m_context, R.string.lianya_login_succeed);
						}
						else
						{

                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), BridgeService.mSelf.errorStr, null);
						}
					}
				});
			}
        }).start();
    }
    
    @Override
    public void onClick(View v) {
        // Register and forget-password each check network, privacy consent and region in that
        // order before opening their screen; the login button checks only the network here and
        // leaves the rest to LoginToServer.
        switch (v.getId()) {
        case R.id.bt_register:
        {
            if (!BridgeService.isNetworkConnected(this)) { // 无网络
                showMessage(m_context, R.string.global_net_error);
                return;
            }

            if(!btn_check_privacy.isSelected()) {
                // 请勾选后同意《使用协议与隐私政策》
                showMessage(m_context, R.string.lianya_login_need_accept_service);
                return;
            }

            if(!checkServerRegion()) {
                showAreaDialog();
                return;
            }

            startActivity(new Intent(this, LuRegisterActivity.class));
        }

        	break;
		case R.id.bt_login:
			if (!BridgeService.isNetworkConnected(this)) { // 无网络
				showMessage(m_context, R.string.global_net_error);

			} else {
                LoginToServer();
			}
			break;
		case R.id.bt_forget:
		{

            if (!BridgeService.isNetworkConnected(this)) { // 无网络
                showMessage(m_context, R.string.global_net_error);
                return;
            }

            if(!btn_check_privacy.isSelected()) {
                // 请勾选后同意《使用协议与隐私政策》
                showMessage(m_context, R.string.lianya_login_need_accept_service);
                return;
            }


            if(!checkServerRegion()) { // 是否选择了服务器区域
                showAreaDialog();
                return;
            }

            // The trimmed account, which may be empty, is passed on so the forget-password screen
            // can prefill it.
            final String userName = et_account.getText().toString().trim();
	        final Intent intent = new Intent(this, LuForgetActivity.class);
	        intent.putExtra("username", userName);
            startActivity(intent);
		}
			
			break;
        case R.id.btn_check_privacy:
            // The new checkbox state is saved right away under "CheckedPrivacy", which initView
            // reads on the next start.
            btn_check_privacy.setSelected(!btn_check_privacy.isSelected());
            LuDefaultSetting.setBoolForKey(m_context, "CheckedPrivacy", btn_check_privacy.isSelected());
            break;
		case R.id.btn_country_code:
			showAreaDialog();
			break;
        }
    }

    /**
     * Returns true whenever any region string is stored, whatever its value.
     */
    boolean checkServerRegion()
    {
        boolean select = false;
        String serverRegion = LuDefaultSetting.getLoginRegion(m_context);
        if(serverRegion != null)
        {
            select = true;
        }
        return select;
    }
    
    /**
     * The dialog lists the region descriptions from BridgeService, and the chosen item index
     * selects from that same list. The description is mapped back to a region key, which is saved
     * before updateServerAddress runs; then the account hint is set the same way as in initView.
     */
    private void showAreaDialog() {

        final List<String> areaList = BridgeService.mSelf.regionDescriptionArr(m_context);

        LuChoiseItemDialog.Builder builder = new LuChoiseItemDialog.Builder(m_context, getString(R.string.select_region_title), areaList);
        LuChoiseItemDialog dialog = builder.create();
        dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
            @Override
            public void didSelectItem(int section, int item) {

                String countryName = areaList.get(item);
                btn_country_code.setText(countryName);
                String region = BridgeService.mSelf.regionForDescription(m_context, countryName);
                LuDefaultSetting.setLoginRegion(m_context, region);

                /* 更新服务器地址 */
                BridgeService.mSelf.updateServerAddress(m_context);

                if(region.equals("China"))
                {
                    et_account.setHint(getString(R.string.lianya_login_email_or_mobile_placehold));
                }
                else
                {
                    et_account.setHint(getString(R.string.lianya_login_email_placehold));
                }
            }
        });
        dialog.show();
    }

    
    /**
     * Only the exit-reset message is handled; it closes the double-press window.
     */
    @Override
	public void handleMessage(Message msg) {
    	if (msg.what == g_reset_exit_msg)
        {
            mWillBack = false;
        }
	}


    /**
     * Another login flow. onPreExecute shows the loading dialog, and doInBackground searches the
     * LAN when on the 192.168.10. subnet. If a hotspot was found it returns a fixed code;
     * otherwise it logs in with params[0] as the user and params[1] as the password.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, Integer> {
        
        private boolean isAPMode = false;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LuDialog.getInstance().showLoading(m_context, null);
        }
        
        @Override
        protected Integer doInBackground(String... params) {
            String localip = LuUtil.getLocalIPAddress(m_context);
            LuLog.d(TAG, "ip address is " + localip);
            if(localip != null && localip.startsWith("192.168.10.")) {
                BridgeService.mSelf.startSearch(new SearchResultHandler() {
                    @Override
                    public void setSearchResultData(int nSearchCount, String name, String mac, String strPrivateIP, String strPrivateStrInfo, int nPrivateStrInfoLen, int nPrivatePort) {

                        LuLog.d(TAG, "lan search devid = " + strPrivateIP + " ipaddr = " + strPrivateStrInfo);

                        if (strPrivateStrInfo.equals("192.168.10.1")) {
                            isAPMode = true;
                        }
                    }
                });
                // The loop polls every 10 ms for up to 100 rounds, about one second, and ends
                // early once a hotspot is seen; the search is stopped either way.
                int index = 100;
                while (isAPMode == false) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    index--;
                    if (index <= 0)
                        break;
                }
                BridgeService.mSelf.stopSearch();
            }

            // onPostExecute tests isAPMode itself, so this return value only keeps the server
            // login from running.
            if(isAPMode)
            {
                // 正处于摄像机热点（AP）模式
                return -119110;
            }

            return BridgeService.mSelf.loginServer(params[0], params[1]);
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            LuDialog.getInstance().close();
            
            // Results map to a hotspot tip, success (state 1 and the main screen with any push
            // data), 400 (wrong-password message), or BridgeService's errorStr. Unlike
            // LoginToServer, no credentials are saved here.
            if(isAPMode)
            {
                // 正处于摄像机热点（AP）模式
                LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip),
                    "系统检测到您连接的是设备热点，请点击底部的'本地登录'",
                    null);
            }
            else if (result == 200) {
    	    	LuDefaultSetting.setLoginState(m_context, 1);
                Bundle bundle = new Bundle();

                LuLog.d(TAG, "mPushDevid: " + mPushDevid);
                if(mPushDevid != null)
                {
                    bundle.putString("devid", mPushDevid);
                }

                if(mPushDeviceReport != null)
                {
                    bundle.putString("deviceReport", mPushDeviceReport);
                }
    			LuUtil.gotoActivity(m_context, TabbarMainActivity.class, bundle);

            }
            else if (result == 400) 
			{
    			LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.lianya_login_error_pwd), null);
    			
    		} else
    		{
                LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), BridgeService.mSelf.errorStr, null);
    		}
        }
    }
}
