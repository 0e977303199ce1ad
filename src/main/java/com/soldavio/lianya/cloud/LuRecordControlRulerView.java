/*
 * Shows a 24-hour recording timeline as a horizontally scrolling ruler, where the scroll offset in
 * pixels stands for a second of the day: offset = seconds / 60 / scaleLevel * hSpace. User drags
 * are tracked through onScrollChange and onTouch, and a 100 ms poll on mUIHandler decides when
 * scrolling has stopped; the chosen second is then reported through
 * LuRecordControlRulerViewCallback. A two-finger pinch changes the ruler's pixel spacing (hSpace)
 * and rebuilds the content width. Playback progress moves the ruler through updateCurrentSecond
 * only while no finger is down and no drag is active.
 */
package com.soldavio.lianya.cloud;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavio.lianya.R;

import java.util.List;

import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ScreenUtils;

/**
 * 智能云录像时间轴显示界面
 */

public class LuRecordControlRulerView extends FrameLayout implements View.OnScrollChangeListener, View.OnTouchListener {
    private static final String TAG = "LuRulerView";

    /**
     * Minutes per ruler spacing; scaleLevel holds one of these and is copied into the ruler's
     * minutesPerSpace.
     */
    private static final int HWScaleLevel_1Min = 1;
    private static final int HWScaleLevel_6Min = 6;
    private static final int HWScaleLevel_12Min = 12;

    /**
     * The pinch only applies a new hSpace when it stays between _min_horizontal_space and
     * _max_horizontal_space; the ruler starts at _default_horizontal_space.
     */
    private static final float _min_horizontal_space = 3.0f;
    private static final float _default_horizontal_space = 18.0f;
    private static final float _temp_horizontal_space = 4.0f;
    private static final float _max_horizontal_space = 25.0f;

    /**
     * Message codes for mUIHandler: arg1 carries the pixel offset or content width, and arg2 the
     * second to display.
     */
    private static final int g_msg_update_content_offset = 1;
    private static final int g_msg_update_content_size = 2;
    private static final int g_msg_resize_content_size = 3;
    private static final int g_msg_check_scroll_end = 4;

    private HorizontalScrollView mScrollView = null;
    private RelativeLayout mScrollViewContentLayout = null;
    private RuleView mRulerView = null;
    private TextView mTimeTextView = null;

    /**
     * Every conversion between pixels and seconds divides or multiplies by this value, so it must
     * match the ruler's minutesPerSpace.
     */
    private int scaleLevel = HWScaleLevel_1Min;
    /**
     * True from the first user-driven scroll until scrolling is judged finished; it gates the time
     * label, the direction callback and the end-of-scroll report.
     */
    public boolean isScrolling = false;

    private float lastMinutes = 0.0f;//上一次缩放的时间（单位：分钟）
    private int currentSecond = 0;//当前时间（单位：秒）
    /**
     * Second of the day at the current scroll position, clamped to 86400; it is what gets reported
     * when a scroll ends.
     */
    private int index = 0;

    private Object scrollLock = new Object();
    /**
     * Refreshed on every user scroll; the end check needs 200 ms without a refresh.
     */
    private long mLastScrollTime = System.currentTimeMillis();
    /**
     * True while no finger is on the scroll view, which is also the initial state, so scrolls made
     * from code only redraw the ruler.
     */
    private boolean isTouchCanceled = true;

    /**
     * Stays true after the finger lifts until the poll sees 200 ms of stillness, so a fling keeps
     * being tracked as part of the drag.
     */
    private boolean isDoingScroll = false;
    private boolean isMultiTouch = false;

    private Context m_context = null;

    private LuRecordControlRulerViewCallback mInterface = null;

    /**
     * Pinch baseline: the hSpace and the finger spacing (divided by 100) captured when the second
     * finger goes down.
     */
    private float lasthSpace;
    private float basePinScale;

    public interface LuRecordControlRulerViewCallback {
        void beginScroll();

        void didEndScrollWithSecond(int second);

        void updateScrollDirection(boolean scrollToRight);
    }

    /**
     * Created without a Looper, so it runs on the thread that built the view; updates posted
     * through it are applied there.
     */
    Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case g_msg_update_content_offset:
                    // A negative arg2 moves the ruler without changing the label.
                    if (msg.arg2 >= 0) {
                        mTimeTextView.setText(LuUtil.timeFormatFromSecond(msg.arg2));
                    }

                    mScrollView.scrollTo(msg.arg1, 0);
                    break;
                case g_msg_update_content_size:
                    ViewGroup.LayoutParams params = mScrollViewContentLayout.getLayoutParams();
                    params.width = msg.arg1;
                    mScrollViewContentLayout.setLayoutParams(params);
                    break;

                case g_msg_resize_content_size:
                    resizeContentSize();
                    break;
                case g_msg_check_scroll_end:
                    // Scrolling counts as finished only after 200 ms with no scroll change and
                    // with the finger up; if the finger is still down, isDoingScroll is cleared,
                    // no new poll is queued, and the next scroll or ACTION_UP takes over.
                    if (System.currentTimeMillis() - mLastScrollTime >= 200) {
                        isDoingScroll = false;
                        if (false == isDoingScroll && true == isTouchCanceled) {
                            scrollViewDidEndDecelerating();
                            mUIHandler.removeMessages(g_msg_check_scroll_end);
                        }
                    } else {
                        // Still moving, so poll again in 100 ms.
                        mUIHandler.sendEmptyMessageDelayed(g_msg_check_scroll_end, 100);
                    }
                    break;
            }
        }
    };

    public LuRecordControlRulerView(Context context) {
        super(context);

        Init(context);
    }

    public LuRecordControlRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Init(context);
    }

    public LuRecordControlRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Init(context);
    }

    private void Init(Context context) {
        m_context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_record_control_ruler, this, true);

        mScrollView = view.findViewById(R.id.horizontal_scrollview);
        mScrollViewContentLayout = view.findViewById(R.id.content_layout);
        mRulerView = view.findViewById(R.id.rulerview);
        mTimeTextView = view.findViewById(R.id.time_textview);
        // The time label is shown only while the user scrolls.
        mTimeTextView.setVisibility(GONE);

        mRulerView.hSpace = _default_horizontal_space;
        mRulerView.minutesPerSpace = scaleLevel;

        mScrollView.setOnScrollChangeListener(this);

        mScrollView.setOnTouchListener(this);

        // Sizing is queued rather than done here so that it runs after construction has finished.
        mUIHandler.sendEmptyMessage(g_msg_resize_content_size);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The screen width may change with the configuration, and the content width includes it,
        // so the content is resized, any scroll is ended and the ruler is moved back to the last
        // known second.
        resizeContentSize();

        doScrollEnd();

        updateCurrentSecond(currentSecond);
    }

    public void setInterface(LuRecordControlRulerViewCallback callback) {
        mInterface = callback;
    }

    public void setRecordInfoArr(final List<LuCloudTimeInfoModel> recordInfoArr, final int currentSecond) {
        // The scroll view clamps a scroll to its laid-out content: place the ruler after that layout,
        // posted, as the view still counts its layout as pending while it tells its listeners.
        if (mScrollView.isLayoutRequested()) {
            mScrollView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                    v.removeOnLayoutChangeListener(this);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            setRecordInfoArr(recordInfoArr, currentSecond);
                        }
                    });
                }
            });
            return;
        }
        // With records, the ruler starts at currentSecond, or at the first record's start when -1
        // is passed; for example, 3600 s at scale 1 and hSpace 18 gives 1080 px.
        mRulerView.setRecordInfoArr(recordInfoArr);

        if (null != recordInfoArr && recordInfoArr.size() > 0) {
            LuCloudTimeInfoModel infoModel = recordInfoArr.get(0);
            int startSecond = currentSecond == -1 ? infoModel.startSecond : currentSecond;
            float contentOffset = ((float) startSecond / 60.0f) / scaleLevel * mRulerView.hSpace;
            // At offset 0 the scroll view may already be in place and report no change, so index
            // is recomputed directly.
            if (0 == contentOffset) {
                scrollViewDidScroll();
            } else {
                mScrollView.setScrollX((int) contentOffset);
            }

            mTimeTextView.setText(LuUtil.timeFormatFromSecond(startSecond));
            // Reports index, which the scroll has just recomputed and which is rounded up from the
            // pixel offset, so it can differ slightly from startSecond.
            tellDelegateEndScroll();
        } else {
            mTimeTextView.setText(LuUtil.timeFormatFromSecond(0));
            mScrollView.setScrollX(0);
        }
    }

    /**
     * The width is rounded up to whole pixels, and hSpace is then recomputed from it so that 1440
     * minutes fill that width exactly; for example, hSpace 4.33 at scale 1 gives 6235.2, which
     * becomes 6236 px and hSpace 4.3306. A screen width is added so that the end of the day can
     * still reach the left edge. Finally the view scrolls back to lastMinutes so that the same
     * minute stays at the left after a pinch.
     */
    private void resizeContentSize() {
        //坐标轴为24小时大小
        //此处以宽度为高度的1440倍进行放大
        float maxSize = (float) Math.ceil(mRulerView.hSpace * 1440 / scaleLevel);
        mRulerView.hSpace = (maxSize / 1440 * scaleLevel);
        //还要再加一个屏幕的宽度（或者其他）
        maxSize += ScreenUtils.getScreenWidth(m_context);

        ViewGroup.LayoutParams params = mScrollViewContentLayout.getLayoutParams();
        params.width = (int) maxSize;
        mScrollViewContentLayout.setLayoutParams(params);

        float scrollX = lastMinutes / scaleLevel * mRulerView.hSpace;
        mScrollView.scrollTo((int) scrollX, 0);
        scrollViewDidScroll();
    }

    //更新当前秒
    public void updateCurrentSecond(int second) {
        // Updates are ignored while a finger is down or the user drags, so playback progress does
        // not pull the ruler from under the finger.
        if (isScrolling || !isTouchCanceled) {
            return;
        }

        synchronized (scrollLock) {
            currentSecond = second;
            // Converts seconds to pixels: 90 s at hSpace 18 and scale 1 gives 27 px.
            float check = second * mRulerView.hSpace / (scaleLevel * 60);

            Message m = new Message();
            m.what = g_msg_update_content_offset;
            m.arg1 = (int) check;
            m.arg2 = second;
            mUIHandler.sendMessage(m);
        }
    }

    private void tellDelegateEndScroll() {
        Log.i(TAG, ".......end scroll.......");

        // The reported second comes from the scroll position, not from the last playback update.
        currentSecond = index;
        if (null != mInterface) {
            mInterface.didEndScrollWithSecond(currentSecond);
        }
    }

    private void doScrollEnd() {
        mTimeTextView.setVisibility(GONE);
        isScrolling = false;
    }

    /**
     * Runs once per drag because isScrolling is checked under scrollLock; it shows the label,
     * starts the end-of-scroll poll and notifies beginScroll.
     */
    private void scrollViewWillBeginDragging() {
        synchronized (scrollLock) {
            if (isScrolling) {
                return;
            }

            Log.i(TAG, "begin scroll.......");

            isScrolling = true;
            isDoingScroll = true;

            mTimeTextView.setVisibility(VISIBLE);
            mUIHandler.sendEmptyMessageDelayed(g_msg_check_scroll_end, 100);

            if (null != mInterface) {
                mInterface.beginScroll();
            }
        }
    }

    private void scrollViewDidScroll() {
        float contentOffset = mScrollView.getScrollX();

        // Converts pixels back to seconds, rounding up: 1080 px at hSpace 18 and scale 1 gives
        // 3600.
        index = (int) Math.ceil(contentOffset * scaleLevel * 60 / mRulerView.hSpace);
        if (index > 24 * 60 * 60) {
            index = 24 * 60 * 60;
        }

        //此处打印放开--> 测试 -- scrollview的scrolsX 与时间坐标
        Log.i(TAG, "contentOffset " + contentOffset + " index is " + index);

        //bfToRight 是否向右移动
        boolean bfToRight = Math.abs(mRulerView.offset) < contentOffset;

        // Overwritten only after bfToRight has compared the previous offset with the new one; the
        // ruler stores the offset as a negative value.
        mRulerView.offset = -1 * contentOffset;

        mRulerView.isScale = false;
        mRulerView.offsetIndex = index / 60;
        mRulerView.minutesPerSpace = scaleLevel;
        mRulerView.invalidate();

        // Scrolls made from code redraw the ruler but do not update the label or the direction.
        if (isScrolling) {
            mTimeTextView.setText(LuUtil.timeFormatFromSecond(index));
            if (null != mInterface) {
                mInterface.updateScrollDirection(bfToRight);
            }
        }
    }

    /**
     * Reports the second only when a user scroll was active, but always hides the label and clears
     * the flag.
     */
    private void scrollViewDidEndDecelerating() {
        if (isScrolling) {
            tellDelegateEndScroll();
        }

        doScrollEnd();
    }

    //滑动至指定的缩放等级--增长
    private boolean enableChangeScaleLevelAsGrowup(boolean bIsGrowup) {
        boolean changed = false;

        if (bIsGrowup) {
            if (scaleLevel == HWScaleLevel_1Min) {
                scaleLevel = HWScaleLevel_6Min;
                changed = true;
            } else if (scaleLevel == HWScaleLevel_6Min) {
                scaleLevel = HWScaleLevel_12Min;
                changed = true;
            }
        } else {
            if (scaleLevel == HWScaleLevel_12Min) {
                scaleLevel = HWScaleLevel_6Min;
                changed = true;
            } else if (scaleLevel == HWScaleLevel_6Min) {
                scaleLevel = HWScaleLevel_1Min;
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Scrolls made from code, with no finger down and no fling in progress, only redraw the
        // ruler.
        if (isTouchCanceled && !isDoingScroll) {
            scrollViewDidScroll();
            return;
        }
        // Scroll changes caused by resizing during a pinch are not treated as a drag.
        if (isMultiTouch) {
            return;
        }
        mLastScrollTime = System.currentTimeMillis();
        if (!isScrolling) {
            scrollViewWillBeginDragging();
        } else if (!isDoingScroll) {
            isDoingScroll = true;
            mUIHandler.sendEmptyMessageDelayed(g_msg_check_scroll_end, 100);
        }

        scrollViewDidScroll();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int pointerCount = event.getPointerCount();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Any scroll from here on counts as user-driven.
            case MotionEvent.ACTION_DOWN:
                isTouchCanceled = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                isTouchCanceled = true;

                // With no scroll motion pending, the scroll ends at once instead of waiting for
                // the poll.
                if (false == isDoingScroll && true == (isTouchCanceled)) {
                    scrollViewDidEndDecelerating();
                    mUIHandler.removeMessages(g_msg_check_scroll_end);
                }

                // At the end of a pinch, the content is rebuilt at the final spacing and kept on
                // lastMinutes.
                if (isMultiTouch) {
                    mRulerView.isScale = false;
                    doScrollEnd();
                    resizeContentSize();
                }
                isMultiTouch = false;

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only exactly two pointers start a pinch; a third pointer cancels it.
                if (pointerCount != 2) {
                    isMultiTouch = false;
                    break;
                }
                isMultiTouch = true;
                lasthSpace = mRulerView.hSpace;
                basePinScale = spacing(event);

                // offset is minus scrollX, so its absolute value is the pixel position; dividing
                // by hSpace gives spacings, and multiplying by scaleLevel gives minutes.
                float contentSize = Math.abs(mRulerView.offset);
                //由于缩放比做了放大处理(* 1440 / SPACE) 因此这里需要处理
                lastMinutes = contentSize * scaleLevel / mRulerView.hSpace;

                Log.i(TAG, "缩放前在第 " + lastMinutes * 60 + " 秒");
                mRulerView.isScale = true;
                // Consumed so the scroll view does not treat the second finger as a drag.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!isMultiTouch || pointerCount < 2) {
                    break;
                }
                float newDist = spacing(event);

                // Spacing is divided by 100, so spreading the fingers by 100 px adds 1 px of
                // hSpace; for example, moving from 300 to 500 px apart takes hSpace 18 to 20.
                float tempPinScale = lasthSpace + (newDist - basePinScale);
                Log.i(TAG, "newDist - this.basePinScale = " + (newDist - basePinScale));
                Log.e(TAG, "scalelevel = " + scaleLevel + " lastspace = " + lasthSpace + " tempGap = " + tempPinScale);
                // Values outside the bounds are dropped, but the event is still consumed so the
                // pinch does not scroll.
                if (tempPinScale <= _max_horizontal_space && tempPinScale >= _min_horizontal_space) {
                    mRulerView.hSpace = tempPinScale;
                    mRulerView.offsetIndex = index / 60;
                    mRulerView.minutesPerSpace = scaleLevel;
                    mRulerView.offset = mScrollView.getScrollX();
                    resizeContentSize();
                }
                return true;
        }
        // Every event not consumed above is left to the scroll view's own scrolling.
        return false;
    }

    /**
     * Distance between the first two pointers, scaled down by 100 for the pinch formula.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y) / 100;
    }
}
