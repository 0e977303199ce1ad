/*
 * Base activity that subclasses extend for shared lifecycle bookkeeping, a custom title bar, toast
 * display and a repeating timer. onCreate registers the activity with DemoApplication.mSelf, and
 * onDestroy unregisters it and stops the timer, so subclasses overriding these must call super.
 * Messages sent to mUIHandler are forwarded to handleMessage, and the timer repeatedly calls
 * timerAction; both are meant to be overridden, and the base versions only log (timerAction also
 * counts ticks). The screen is kept awake only between onResume and onPause.
 */
package com.soldavio.lianya;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.LuLog;

/**
 * 类说明：Activity基础类，由本类实现UI的一些规划
 */
public abstract class LuBasicActivity extends AppCompatActivity implements LuActionBar.LuActionBarCallback {
    // 标签
    public String TAG = this.getClass().getName();
    /**
     * Set to this activity in onCreate and null before that, so gotoRootActivity and
     * applayCustomActionBar must run after onCreate.
     */
    public Context m_context = null;

    /*ToolBar*/
    public FrameLayout mActionBar = null; // 标准的ToolBar对象
    // 加载第一次的标识，因为类似onResum等函数在整个Activiy生命周期会被多次调用，避免某些代码被不必要的多次执行。
    public boolean mIsFirstAppear = true;

    /*消息处理*/
    public UIHandler mUIHandler    = null; // 消息处理对象
    /**
     * Created lazily by startTimer and reset to null by stopTimer; TimerRunnable checks it for
     * null, so a tick running when the timer stops does not repost itself.
     */
    private Handler      mTimerHandler = null;
    private boolean      isStartTimer  = false;
    /**
     * Non-null exactly while a timer is scheduled; startTimer relies on it to avoid posting a
     * second runnable.
     */
    private TimerRunnable mRunnable    = null;
    /**
     * Read again on every repost, so a later startTimer call changes the spacing of a running
     * timer from its next repost onward.
     */
    private int          mTimerMSecond = 0;    // 定时循环的毫秒数
    /**
     * Incremented once per tick by timerAction and reset to 0 by startTimer.
     */
    public  int          mTimerCount   = 0;    // 定时器已执行的次数

    /*临时数据*/
    private Toast   mToast                            = null;
    /**
     * Read by dispatchTouchEvent on each touch; set through setEnableHideKeyboard.
     */
    private boolean m_bEnableHideKeyboard             = false; // 按任意位置隐藏键盘功能变量

    /**
     * 函 数 名：onCreate
     * 函数功能：初始化函数
     * 参    数：Bundle savedInstanceState-保存信息
     * 返 回 值：无
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LuLog.d(TAG, "............onResum");
        // Paired with removeActivity in onDestroy.
        DemoApplication.mSelf.addActivity(this);

        // 获得每个Activity的类名
        TAG = this.getClass().getName();
        // Keeps only the simple class name for log tags, e.g. com.soldavio.lianya.MainActivity
        // becomes MainActivity; a name with no dot is kept whole.
        if (TAG.lastIndexOf(".") > 0) {
            TAG = TAG.substring(TAG.lastIndexOf(".") + 1);
        }

        m_context = this; // 当前的Activity

        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so handleMessage runs on the UI thread.
        mUIHandler = new UIHandler(); // 主要用于消息处理
    }

    protected void translucentStatusBar() {
        translucentStatusBar(false);
    }

    /**
     * On Lollipop and later, lets content draw under a transparent status bar, with dark status
     * icons unless disableLightStatusBar is true; on KitKat it only sets the translucent-status
     * flag; older versions are left unchanged.
     */
    protected void translucentStatusBar(boolean disableLightStatusBar) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flag has to be cleared, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added
            // below, for setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (!disableLightStatusBar) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= 19) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * 函 数 名：onResume
     * 函数功能：Activity恢复
     * 参    数：无
     * 返 回 值：无
     */
    @Override
    protected void onResume() {
        super.onResume();
        LuLog.d(TAG, "............onResum");
        // 设置亮屏
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 函 数 名：onPause
     * 函数功能：Activiy暂停
     * 参    数：无
     * 返 回 值：无
     */
    @Override
    protected void onPause() {
        super.onPause();
        LuLog.d(TAG, "............onPause");
        // Clearing the flag here limits keep-screen-on to the time the activity is in the
        // foreground.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LuLog.d(TAG, "............onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LuLog.d(TAG, "............onStop");
    }

    /**
     * 函 数 名：onDestroy
     * 函数功能：销毁，释放
     * 参    数：无
     * 返 回 值：无
     */
    @Override
    protected void onDestroy() {
        LuLog.d(TAG, "onDestroy...");
        DemoApplication.mSelf.removeActivity(this);
        // Stopped before super.onDestroy so no tick reaches a destroyed activity.
        stopTimer();
        super.onDestroy();
    }

    /**
     * 函 数 名：setupSubviews
     * 函数功能：UI初始化，需子类覆写
     * 参    数：无
     * 返 回 值：无
     */
    public void setupSubviews() {
    }

    /**
     * 函 数 名：willReturnBack
     * 函数功能：返回，关闭Activity
     * 参    数：无
     * 返 回 值：无
     */
    @Override
    public void willReturnBack() {
        // Also the LuActionBarCallback method, and onBackPressed routes here, so overriding it
        // changes what the back key does.
        finish();
    }

    @Override
    public void onBackPressed() {
        willReturnBack();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (m_bEnableHideKeyboard && ev.getAction() == MotionEvent.ACTION_DOWN) {
            getCurrentFocus(); // 得到当前的焦点视图
        }
        // The event goes on to super in every case, so this override never consumes a touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void willEnterEditMode(boolean isEdit) {
    }

    @Override
    public void willSelectAll(boolean isAllSelect) {
    }

    /**
     * 函 数 名：hideActionBar
     * 函数功能：隐藏ActionBar
     * 参    数：boolean flag-标识
     * 返 回 值：无
     */
    public void hideActionBar(boolean flag) {
        // This local shadows the field of the same name; it is the support ActionBar, not the
        // custom view.
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            if (flag) {
                // 隐藏掉整个ActionBar
                mActionBar.hide();
            } else {
                mActionBar.show();
            }
        }
    }

    /**
     * 函 数 名：applayCustomActionBar
     * 函数功能：自定义的ActionBar
     * 参    数：String title-标题栏标题
     * 返 回 值：无
     */
    public void applayCustomActionBar(String title) {
        // Replaces the support action bar's content with a new LuActionBar that fills it, stored
        // in mActionBar; requires a support action bar, since mActionBar is assigned only in this
        // block.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // 加载自定义视图
            mActionBar = new LuActionBar(m_context);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                                                                       ActionBar.LayoutParams.FILL_PARENT);
            actionBar.setCustomView(mActionBar, layout);
            if (Build.VERSION.SDK_INT >= 21) {
                ((Toolbar) mActionBar.getParent()).setContentInsetsAbsolute(0, 0);
                actionBar.setElevation(0);
            }
        }
        LuActionBar toolbar = (LuActionBar) mActionBar;
        toolbar.showNormalRightBtn(false);
        // 标题栏，默认居中
        toolbar.setTitle(title);
        // Registers this activity as the title bar's callback, so its events reach willReturnBack,
        // willEnterEditMode and willSelectAll here.
        toolbar.setInterface(this);
    }

    /**
     * 函 数 名：setEnableHideKeyboard
     * 函数功能：设置按任意位置隐藏键盘功能标识
     * 参    数：boolean value-标识
     * 返 回 值：无
     */
    public void setEnableHideKeyboard(boolean value) {
        m_bEnableHideKeyboard = value;
    }

    public void hideKeyboard() {
        getCurrentFocus(); // 得到当前的焦点视图
    }

    // ================================================================================================//
    // ----------------- 处理显示消息 -----------------//
    // ================================================================================================//

    /**
     * 函 数 名：showMessage
     * 函数功能：显示消息
     * 参    数：Context context-消息,Context对象；int resId-显示信息ID
     * 返 回 值：无
     */
    public void showMessage(Context context, int resId) {
        // The string is resolved through the given context, not this activity.
        String string = context.getString(resId);
        showMessage(context, string);
    }

    /**
     * 函 数 名：showMessage
     * 函数功能：显示消息
     * 参    数：Context context-消息,Context对象；String message-信息内容
     * 返 回 值：无
     */
    public void showMessage(Context context, String message) {
        // Null contexts and null or empty messages are ignored silently.
        if (context == null || message == null || "".equals(message)) {
            return;
        }
        // Cancelling the previous toast makes rapid messages replace each other instead of
        // queueing.
        if (mToast != null) {
            // 防止弹窗口叠加的现象
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    // ================================================================================================//
    // ----------------- 处理回到主目录Activity -----------------//
    // ================================================================================================//

    /**
     * 函 数 名：gotoRootActivity
     * 函数功能：返回主Activity
     * 参    数：Class<?> clazz-需跳转的Activity
     * 返 回 值：无
     */
    public void gotoRootActivity(Class<?> clazz) {
        Intent intent = new Intent(m_context, clazz);
        // If an instance of clazz is already in the task, CLEAR_TOP finishes the activities above
        // it and SINGLE_TOP hands it the intent through onNewIntent instead of recreating it;
        // otherwise a new instance starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        m_context.startActivity(intent);
    }

    // ================================================================================================//
    // ----------------- 处理Message消息 -----------------//
    // ================================================================================================//

    /**
     * 函 数 名：handleMessage
     * 函数功能：处理消息
     * 参    数：Message msg-消息对象
     * 返 回 值：无
     */
    public void handleMessage(Message msg) {
        // Default only logs; subclasses override it to handle messages sent through mUIHandler.
        LuLog.d(TAG, "need extens by child activity...");
    }

    /**
     * 函 数 名：startTimer
     * 函数功能：启动定时器
     * 参    数：int second-循环时间，单位毫秒
     * 返 回 值：无
     */
    public void startTimer(int second) {
        // The argument is in milliseconds: startTimer(1000) first calls timerAction about 1000 ms
        // later, then every 1000 ms. If a timer is already running, only the count and interval
        // are reset and the pending tick is not rescheduled.
        mTimerCount = 0;
        mTimerMSecond = second;
        if (mTimerHandler == null) {
            mTimerHandler = new Handler();
        }
        if (mRunnable == null) {
            mRunnable = new TimerRunnable();
            mTimerHandler.postDelayed(mRunnable, mTimerMSecond);
        }
    }

    /**
     * 函 数 名：stopTimer
     * 函数功能：停止定时器
     * 参    数：无
     * 返 回 值：无
     */
    public void stopTimer() {
        isStartTimer = false;
        LuLog.d(TAG, "stopTimer...");
        // Only a scheduled runnable is removed; calling this twice or before startTimer does
        // nothing beyond logging.
        if (mRunnable != null) {
            LuLog.d(TAG, "stopTimer...22");
            mTimerHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            // Dropping the handler lets the next startTimer create a fresh one, and makes a tick
            // already in progress skip its repost.
            mTimerHandler = null;
        }
    }

    /**
     * 函 数 名：timerAction
     * 函数功能：处理定时器每次执行的事务
     * 参    数：无
     * 返 回 值：无
     */
    public void timerAction() {
        LuLog.d(TAG, "timer action...");
        mTimerCount++;
    }

    /**
     * 类说明：消息处理对象，将消息转交给Activity的handleMessage
     */
    public class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Forwards each message to the activity's overridable handleMessage.
            LuBasicActivity.this.handleMessage(msg);
        }
    }

    /**
     * 类说明：定时器执行对象，每次执行后按间隔重新投递
     */
    private class TimerRunnable implements Runnable {
        @Override
        public void run() {
            // The action runs before the repost, so calling stopTimer inside timerAction ends the
            // loop; each interval is measured from the end of the previous action.
            LuBasicActivity.this.timerAction();
            if (mTimerHandler != null) {
                mTimerHandler.postDelayed(this, mTimerMSecond);
            }
        }
    }
}
