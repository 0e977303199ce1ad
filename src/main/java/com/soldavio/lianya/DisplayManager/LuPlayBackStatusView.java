/*
 * Shows the playback state as a transparent overlay that fills its parent area and holds a single
 * LuConnectSubView. A caller passes a status code to setPlayBackStatusType. An unchanged code is
 * ignored. A new code is stored, and an update message is posted to a handler on the thread that
 * built the view. When that message runs, it picks the tip text and visibility and then hands the
 * code to the sub view. The handler reads the field at run time and drops any message still
 * pending, so several quick changes collapse into one update that uses the last code.
 */
package com.soldavio.lianya.DisplayManager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.R;
import com.wang.avi.AVLoadingIndicatorView;

import object.p2pipcam.utils.LuLog;

public class LuPlayBackStatusView extends ViewGroup {
    private static final String TAG = "LuPlayBackStatusView";
    private Context m_context = null;
    private LuDisplayView.LuDisplayViewCallback mInterface = null;
    /**
     * Starts at the "none" value 111100, so the first real status code passed in always counts as
     * a change and triggers an update.
     */
    int playBackStatusType = 111100;

    private static final int g_update_state_msg               = 110;

    /**
     * Created without a Looper, so it binds to the looper of the thread running the constructor.
     * It returns false after handling.
     */
    private Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case g_update_state_msg:
                    doUpdateConnectSate();
                    break;
            }
            return false;
        }
    });

    LuConnectSubView stateView = null;
    AVLoadingIndicatorView mLoadingView = null;

    public LuPlayBackStatusView(Context context) {
        super(context);
        initLayout(context);
    }

    public LuPlayBackStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public LuPlayBackStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    public LuPlayBackStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout(context);
    }

    public enum LuPlayBackStatusType {
    }

    public static final int LuPlayBackStatusType_loading = 0; // 正在加载
    public static final int LuPlayBackStatusType_forward = 1; // 快进
    public static final int LuPlayBackStatusType_back = 2; // 快退
    public static final int LuPlayBackStatusType_failure = 3; // 下载失败
    public static final int LuPlayBackStatusType_fileNotExist = 4; // 文件不存在
    public static final int LuPlayBackStatusType_noSDCard = 5;// 无录像卡
    public static final int LuPlayBackStatusType_playing = 6;// 开始播放
    public static final int LuPlayBackStatusType_pause = 7;//暂停播放
    /**
     * Has no case in doUpdateConnectSate, so it leaves visibility and tip text as they are and is
     * only forwarded to the sub view.
     */
    public static final int LuPlayBackStatusType_none = 111100;


    private void initLayout(Context context) {
        LuLog.d(TAG,"-----------initLayout---------");
        m_context = context;
        setBackgroundColor(ContextCompat.getColor(m_context,R.color.clearColor));

        stateView = new LuConnectSubView(m_context);
        // The sub view is put in playback mode, and the "no recording" tip is its default until a
        // status chooses otherwise.
        stateView.isPlayback = true;
        stateView.tipText = m_context.getString(R.string.hw_device_record_this_time_un_exist_record);
        addView(stateView);
    }

    public void setInterface(LuDisplayView.LuDisplayViewCallback mInterface) {
        this.mInterface = mInterface;
    }

    public void setPlayBackStatusType(int playBackStatusType){

        // A repeated code returns early, so calling this on every player event costs nothing when
        // the state has not moved.
        if (this.playBackStatusType == playBackStatusType){
            return;
        }

        this.playBackStatusType = playBackStatusType;
        // Dropping a queued update before posting keeps at most one pending, and that update reads
        // whatever code is current when it runs.
        mUIHandler.removeMessages(g_update_state_msg);
        mUIHandler.sendEmptyMessage(g_update_state_msg);
    }


    //    显示 stateView，并设置提示信息
    private void doUpdateConnectSate(){
        LuLog.d(TAG,"playBackStatusType is " + playBackStatusType);

        // Loading only shows the overlay and keeps the previous tip text. Playing hides the
        // overlay. Any other code, including none, leaves visibility untouched.
        switch (playBackStatusType){
            case LuPlayBackStatusType_loading:
                setVisibility(View.VISIBLE);
                break;
            case LuPlayBackStatusType_failure:
            case LuPlayBackStatusType_back:
            case LuPlayBackStatusType_forward:
            case LuPlayBackStatusType_fileNotExist:
            case LuPlayBackStatusType_noSDCard:
            case LuPlayBackStatusType_pause:

                // Only noSDCard (5) gets the no-card text. For example, pause (7) or failure (3)
                // both show the "no recording at this time" text.
                stateView.tipText = m_context.getString(playBackStatusType == LuPlayBackStatusType_noSDCard ? R.string.lianya_setting_record_no_card
                : R.string.hw_device_record_this_time_un_exist_record);
                setVisibility(VISIBLE);
                break;
            case LuPlayBackStatusType_playing:
                setVisibility(View.GONE);
                break;
        }

        // Runs for every code, including playing, so the sub view always learns the latest state
        // even while the overlay is hidden.
        stateView.setConnectSate(playBackStatusType);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child fills the whole overlay. The size is r - l by b - t because onLayout receives
        // coordinates relative to the parent.
        stateView.layout(0, 0,
                r - l, b - t);
    }
}
