/*
 * Main screen after login, which swaps a device-list fragment and a "more" fragment through a
 * bottom tab bar and opens AddDeviceSelectionActivity from an add button. It publishes itself in
 * the static mSelf and g_didInitMainActivity so other classes can reach onMessage,
 * showDeviceListFragment and doLogout. onCreate routes BridgeService callbacks into this activity
 * and, if a user is logged in, requests the device list. On the first resume, checkLoginState
 * either opens the AP-mode camera directly or passes a pushed device id from the start intent to
 * onMessage, which starts playback. Leaving takes two back presses within two seconds.
 */
package com.soldavio.lianya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.soldavio.lianya.AddDevice.AddDeviceSelectionActivity;
import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Fragment.LuDeviceListFragment;
import com.soldavio.lianya.Fragment.LuMoreFragment;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class TabbarMainActivity extends LuBasicActivity implements View.OnClickListener {

    /**
     * Request code used when starting AddDeviceSelectionActivity for a result.
     */
    public static final int g_addDeviceActivityRequestCode = 201;

    LinearLayout ll_navigation;
    LinearLayout ll_tabbar_device;
    LinearLayout ll_tabbar_mine;
    ImageView iv_tabbar_add;

    public static TabbarMainActivity mSelf = null;
    /**
     * True from onCreate until onDestroy or doLogout; onMessage acts on a push only while it is
     * true.
     */
    public static boolean g_didInitMainActivity = false;

    private LuGlobalIntentReceiver mGlobalReceiver = null;
    /**
     * The what value of the delayed message posted by onBackPressed; handleMessage clears
     * mWillBack when it receives it.
     */
    private final int g_reset_exit_msg = 1;
    /**
     * Read from BridgeService.mSelf when the activity is constructed, so the bridge service must
     * already exist by then; onCreate uses it at once.
     */
    public BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * Set by showDeviceListFragment(false) and used up by the next onResume, which switches to the
     * device tab.
     */
    public static boolean isNeedSelectDeviceSegment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hideActionBar(true);
        LuUtil.translucentStatusBar(this, true);
        mSelf = this;
        g_didInitMainActivity = true;
        LuLog.d(TAG,"--------------main activity oncreate");
        this.setupSubviews();
        // Registering the stub makes service messages arrive through mServiceStub and then
        // P2PMsgHandler.
        mBridgeService.setServiceStub(mServiceStub);
        LuLog.e(TAG,"onServiceConnected ----------- " + mBridgeService.getUserStatus() );
        if (mBridgeService.getUserStatus()) {
            // Device list request, sent only for a logged-in user.
            String URL = BridgeService.g_serverAddress + "/device/list";
            mBridgeService.pushServerGet(URL);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LuLog.d(TAG,"--------------onNewIntent------------");
    }

    private LuDeviceListFragment mDevListFragment;
    private LuMoreFragment mMoreFragment;
    private Fragment mCurFragment = null;

    @Override
    public void setupSubviews() {
        mDevListFragment = new LuDeviceListFragment();
        mMoreFragment = new LuMoreFragment();

        ll_tabbar_device = (LinearLayout)findViewById(R.id.ll_tabbar_device);
        ll_tabbar_device.setOnClickListener(this);
        ll_tabbar_mine = (LinearLayout)findViewById(R.id.ll_tabbar_mine);
        ll_tabbar_mine.setOnClickListener(this);
        ll_tabbar_device = (LinearLayout)findViewById(R.id.ll_tabbar_device);
        ll_tabbar_device.setOnClickListener(this);
        iv_tabbar_add = (ImageView)findViewById(R.id.iv_tabbar_add);
        iv_tabbar_add.setOnClickListener(this);
        // The device tab is selected at start, which also adds the list fragment.
        setSelectedItemId(R.id.ll_tabbar_device);
    }

    @Override
    protected void onDestroy() {
        LuLog.d(TAG,"main destroyed");
        g_didInitMainActivity = false;
        // Exceptions from unregistering are swallowed so that destruction always reaches
        // super.onDestroy.
        try {
            this.unregisterReceiver(mGlobalReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected  void onStop() {
        LuLog.d(TAG,"onStop....");
        super.onStop();
    }

    /**
     * Makes checkLoginState run only once per instance, on the first onResume, after onCreate has
     * built the fragments.
     */
    public boolean isFirstAppear = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isNeedSelectDeviceSegment) {
            isNeedSelectDeviceSegment = false;
            setSelectedItemId(R.id.ll_tabbar_device);
        }
        // The device list is reloaded on every resume, such as after returning from adding a
        // device.
        if (mDevListFragment != null) {
            mDevListFragment.reloadData();
        }
        LuLog.d(TAG,"onResume isFirstAppear "+isFirstAppear);
        if (isFirstAppear){
            isFirstAppear = false;
            checkLoginState();
        }

    }

    class LuGlobalIntentReceiver extends BroadcastReceiver {

        private final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private final String SYSTEM_DIALOG_REASON_LOCK = "lock";

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    }

    /**
     * Set by a first back press and cleared by a second press or by the reset message two seconds
     * later.
     */
    private boolean mWillBack = false;
    @Override
    public void onBackPressed() {
        if(mWillBack) {
            DemoApplication.mSelf.exit();
            mWillBack = false;
            // Drops the pending reset so that a stale message cannot change the flag after the
            // exit.
            mUIHandler.removeMessages(g_reset_exit_msg);
        }
        else {
            mWillBack = true;
            showMessage(m_context, getString(R.string.global_exit_confirm));
            // For example, a first press at 0 s and a second at 1.5 s exits; a second press at 2.5
            // s comes after the reset and only shows the hint again.
            mUIHandler.sendEmptyMessageDelayed(g_reset_exit_msg, 2000);
        }
    }


    public void showDeviceList() {
        setSelectedItemId(R.id.ll_tabbar_device);
    }

    public void doLogout() {
        LuLog.i(TAG,"logout...");
        BridgeService.mSelf.logout();
        // Clearing the flag stops onMessage from opening playback for pushes that arrive after
        // logout.
        g_didInitMainActivity = false;
        finish();
    }

    /**
     * Packs each service callback into a Message and posts it to P2PMsgHandler, so the handling
     * runs on that handler's thread and not on the caller's.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String JsonRPC,int msg,String json) {
            LuLog.d(TAG,"msg:"+msg);
            Message message = P2PMsgHandler.obtainMessage();
            Bundle b = new Bundle();
            message.what = msg;
            b.putString("json",json);
            b.putString("uuid",JsonRPC);
            message.setData(b);
            P2PMsgHandler.sendMessage(message);
        }
    };

    /**
     * A Handler built with no Looper argument is bound to the thread that creates it; here that is
     * the thread constructing the activity. Text that is not valid JSON only prints a stack trace.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();
            int what = msg.what;
            String json = b.getString("json");
            String uuid = b.getString("uuid");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens playback for a pushed device, but only when notifications are enabled, this activity
     * is initialised, the device list fragment exists and BridgeService knows the devid.
     */
    public void onMessage(String devid, JSONObject extraJson) {
        LuLog.d(TAG,".......onMessage.....");
        if (!DemoApplication.g_enableNotification) {
            return;
        }
        if (g_didInitMainActivity) {
            CameraParamsBean params = BridgeService.mSelf.getCamera(devid);
            if (LuDeviceListFragment.mSelf != null && params != null) {
                LuLog.d(TAG,"will open video by onMessage " + devid);
                String pushTime = null;
                if (extraJson != null) {
                    LuLog.d(TAG,"extraJson: " + extraJson);
                    try {
                        String date = extraJson.getString("date");
                        // "time" is divided by 1000 and padded to six digits to give HHMMSS; for
                        // example, 93015000 becomes 93015, then 093015, then 09:30:15. "date"
                        // supplies year, month and day from its first eight characters.
                        String timeFormat = String.format("%06d",Integer.parseInt(extraJson.getString("time"))/1000);
                        String formatStr = String.format("%s-%s-%s %s:%s:%s", date.substring(0, 4), date.substring(4, 6), date.substring(6, 8), timeFormat.substring(0, 2), timeFormat.substring(2, 4), timeFormat.substring(4, 6));
                        pushTime = formatStr;
                        LuLog.d(TAG,"will playback by push at " + pushTime);
                    } catch (JSONException e) {
                        // Only JSONException is caught here; pushTime then stays null and playback
                        // is still started.
                        e.printStackTrace();
                    }
                }
                LuDeviceListFragment.mSelf.startPlaybackActivity(params.did,true,pushTime);
            } else if (params == null) {
                LuLog.e(TAG,"onMessage devid not exist");
            } else {
                LuLog.e(TAG,"onMessage LuDeviceListFragment not init");
            }
        } else {
            LuLog.w(TAG,"判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略");
        }
    }

    public void checkLoginState() {

        //如果处于AP模式下连接到此摄像机，则直接进入设备控制页面
        LuLog.d(TAG,"checkLoginState 1111");
        // AP mode bypasses the notification and push checks and relies on
        // LuDeviceListFragment.mSelf already existing.
        if (BridgeService.mSelf.isAPMode) {
            LuDeviceListFragment.mSelf.startCameraViewerActivity(BridgeService.mSelf.apCamera,0,false);
            return;
        }

        if (!DemoApplication.g_enableNotification) {
            LuLog.d(TAG,"checkLoginState 22222");
            return;
        }
        LuLog.d(TAG,"checkLoginState 3333");

        // getIntent is the intent that created the activity, because onNewIntent does not replace
        // it; intents delivered later are not seen here.
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.hasExtra("devid")) {
                String devid = intent.getStringExtra("devid");
                LuLog.d(TAG,"checkLoginState 4444 " + devid);
                // The "devid" key can be present with a null value, because SplashActivity adds it
                // even when no push id was found.
                if (devid == null) {
                    return;
                }
                String deviceReport = intent.getStringExtra("deviceReport");
                JSONObject object = null;
                if (deviceReport != null) {
                    try {
                         object = new JSONObject(deviceReport);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                LuLog.d(TAG,"---deviceReport = " + deviceReport);
                onMessage(devid,object);
            }
        }
    }

    /**
     * Only g_reset_exit_msg is handled; any other what value is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case g_reset_exit_msg:
                mWillBack = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_tabbar_device:
            case R.id.ll_tabbar_mine:
            // The add button goes through the same path as the tabs, but it starts an activity
            // instead of showing a fragment.
            case R.id.iv_tabbar_add:
                setSelectedItemId(view.getId());
                break;
                default:break;
        }
    }

    /**
     * Shows the fragment for the tapped tab or starts the add flow, then updates the highlight on
     * both tabs. The add flow in AP mode returns early and leaves the highlight as it was.
     */
    void setSelectedItemId(int mItemId) {
        switch (mItemId) {
            case R.id.ll_tabbar_device:
            {
                showCurrentFragmet(mDevListFragment);
                break;
            }
            case R.id.iv_tabbar_add:
            {
                //如果处于AP模式下连接状态，则禁止添加设备
                if (BridgeService.mSelf.isAPMode) {
                    LuUtil.showOnlyOKDialog(m_context,getString(R.string.global_tip),getString(R.string.lianya_devlist_add_failed_by_ap), null);
                    return;
                }
                Intent intent = new Intent(m_context, AddDeviceSelectionActivity.class);
                startActivityForResult(intent,g_addDeviceActivityRequestCode);
                break;
            }
            case R.id.ll_tabbar_mine:
            {
                showCurrentFragmet(mMoreFragment);
                break;
            }
                default:
                    break;
        }
        // Each tab's icon and label are highlighted only when its id matches; after the add
        // button, neither tab is highlighted while the current fragment stays visible.
        ImageView deviceImageView = (ImageView)findViewById(R.id.iv_tabbar_device);
        deviceImageView.setSelected(mItemId == R.id.ll_tabbar_device);
        TextView deviceTextView = (TextView)findViewById(R.id.tv_tabbar_device);
        deviceTextView.setSelected(mItemId == R.id.ll_tabbar_device);

        ImageView mineImageView = (ImageView)findViewById(R.id.iv_tabbar_mine);
        mineImageView.setSelected(mItemId == R.id.ll_tabbar_mine);
        TextView mineTextView = (TextView)findViewById(R.id.tv_tabbar_mine);
        mineTextView.setSelected(mItemId == R.id.ll_tabbar_mine);
    }

    /**
     * did must be a camera known to BridgeService; getCamera's result is used without a null
     * check.
     */
    public void getSnapshot(String did) {
        CameraParamsBean params = BridgeService.mSelf.getCamera(did);
        params.supportCapture();
    }

    /**
     * Hides the current fragment and adds or shows the new one, so both fragment instances and
     * their state are kept. A repeat selection of the current fragment does nothing. The device
     * list is reloaded each time it becomes current.
     */
    public void showCurrentFragmet(Fragment fragment){
        if(mCurFragment != fragment){
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (!fragment.isAdded()) {
                if (null == mCurFragment) {
                    // On the first switch there is no current fragment to hide.
                    mFragmentTransaction.add(R.id.content_framelayout,fragment).commit();
                }else {
                    mFragmentTransaction.hide(mCurFragment).add(R.id.content_framelayout, fragment).commit();
                }
            } else {
                mFragmentTransaction.hide(mCurFragment).show(fragment).commit();
            }
            mCurFragment = fragment;

            //刷新设备列表
            if (fragment == mDevListFragment) {
                mDevListFragment.reloadData();
            }
        }
    }

    /**
     * Pass false when this activity is not in front; the switch then waits for onResume.
     */
    public void showDeviceListFragment(boolean immediately) {
        if (immediately) {
            setSelectedItemId(R.id.ll_tabbar_device);
        }else {
            isNeedSelectDeviceSegment = true;
        }
    }
}
