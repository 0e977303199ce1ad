/*
 * Base FrameLayout for the album views that derives a short log tag from the runtime class and
 * offers a repeating timer. startTimer posts a Runnable on a Handler. Each run calls timerAction,
 * which subclasses may override, and then reposts itself after the stored interval. This repeats
 * until stopTimer removes the Runnable and drops the Handler.
 */
package com.soldavio.lianya.LocalAlbum;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import object.p2pipcam.utils.LuLog;

public class LuBasicView extends FrameLayout {
    public String TAG = getClass().getName();

    public LuBasicView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LuBasicView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public LuBasicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Use the simple class name as log tag
        String fullName = this.getClass().getName();
        // Keeps only the part after the last dot, so a runtime class com.example.Foo gives the tag
        // Foo. A name without a dot keeps the full name set above.
        if (fullName.lastIndexOf(".") > 0) {
            TAG = fullName.substring(fullName.lastIndexOf(".") + 1);
        }
    }

    //------------ Timer ------------
    private Handler mHandler = null;
    private boolean isStartTimer = false;
    private MyRunnable mRunnable = null;
    private int mTimerMSecond = 0;

    /**
     * Resets the tick counter on every call. The Runnable is only created when none exists, so
     * calling this again while the timer runs changes only the interval used for later reposts,
     * not the run already pending.
     */
    public void startTimer(int msecond) {
        mTimerCount = 0;
        mTimerMSecond = msecond;
        if (mHandler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so startTimer must be
            // called on a thread that has one, normally the UI thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (isStartTimer) {
                        timerAction();
                    }
                }
            };
        }
        if (mRunnable == null) {
            mRunnable = new MyRunnable();
            mHandler.postDelayed(mRunnable, mTimerMSecond);
        }
    }

    /**
     * Dropping the Handler as well as the Runnable makes the next startTimer build fresh ones.
     */
    public void stopTimer() {
        isStartTimer = false;
        LuLog.d(TAG, "stopTimer...");
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mHandler = null;
        }
    }

    private class MyRunnable implements Runnable {
        @Override
        public void run() {
            timerAction();
            // After stopTimer nulls the Handler, a run already executing finishes its timerAction
            // but schedules no further run.
            if (mHandler != null)
                mHandler.postDelayed(this, mTimerMSecond);
        }
    }

    public int mTimerCount = 0;

    public void timerAction() {
        LuLog.d(TAG, "timer action...");
        mTimerCount++;
    }
}
