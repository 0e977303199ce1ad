package object.p2pipcam.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Locale;

/**
 * The "send code" button: after startTime it is disabled and shows the seconds left, for example
 * "59s", until the length set by setLenght has passed; then its own text comes back and it can be
 * pressed again. The owner calls onCreate when setting it up and onDestroy when it goes away.
 */
public class TimeButton extends AppCompatButton {
    private static final long TICK_MS = 1000;

    private long mLength = 60 * 1000;   // ms
    private long mEndTime = 0;          // uptime at which the countdown ends
    private CharSequence mNormalText = null;
    private Handler mHandler = null;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long left = mEndTime - SystemClock.uptimeMillis();
            if (left <= 0) {
                stopTime();
                return;
            }
            // Rounded up, so the last second shows "1s" rather than "0s".
            setText(String.format(Locale.ENGLISH, "%ds", (left + TICK_MS - 1) / TICK_MS));
            mHandler.postDelayed(this, Math.min(TICK_MS, left));
        }
    };

    public TimeButton(Context context) {
        super(context);
    }

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    /** Stops a running countdown without restoring the button, which is going away. */
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mTick);
        }
        mEndTime = 0;
    }

    /** Countdown length in milliseconds. */
    public void setLenght(long length) {
        mLength = length;
    }

    /** Starts the countdown; a second call while it runs starts it over. */
    public void startTime() {
        onCreate();
        if (mEndTime == 0) {
            mNormalText = getText();
        }
        mHandler.removeCallbacks(mTick);
        mEndTime = SystemClock.uptimeMillis() + mLength;
        setEnabled(false);
        mTick.run();
    }

    private void stopTime() {
        mHandler.removeCallbacks(mTick);
        mEndTime = 0;
        if (mNormalText != null) {
            setText(mNormalText);
        }
        setEnabled(true);
    }
}
