package object.p2pipcam.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * A time picker with seconds: three wheels for hour, minute and second. Setting a value does not
 * call the listener; turning a wheel does.
 */
public class TimePicker extends LinearLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hour, int minute, int second);
    }

    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private NumberPicker mSecondPicker;
    private OnTimeChangedListener mListener = null;

    public TimePicker(Context context) {
        super(context);
        init(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mHourPicker = addWheel(context, 23);
        addSeparator(context);
        mMinutePicker = addWheel(context, 59);
        addSeparator(context);
        mSecondPicker = addWheel(context, 59);
        setIs24HourView(true);
    }

    private NumberPicker addWheel(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.ENGLISH, "%02d", value);
            }
        });
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                if (mListener != null) {
                    mListener.onTimeChanged(TimePicker.this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
                }
            }
        });
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private void addSeparator(Context context) {
        TextView colon = new TextView(context);
        colon.setText(":");
        colon.setGravity(Gravity.CENTER);
        addView(colon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The hour is always 0 to 23; in 12-hour view the wheel shows it as "12 AM" to "11 PM".
     */
    public void setIs24HourView(boolean is24HourView) {
        if (is24HourView) {
            mHourPicker.setDisplayedValues(null);
        } else {
            String[] labels = new String[24];
            for (int h = 0; h < 24; h++) {
                int h12 = (h % 12 == 0) ? 12 : h % 12;
                labels[h] = String.format(Locale.ENGLISH, "%d %s", h12, h < 12 ? "AM" : "PM");
            }
            mHourPicker.setDisplayedValues(labels);
        }
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    /** Values out of range are clamped by the wheel. */
    public void setCurrentHour(int hour) {
        mHourPicker.setValue(hour);
    }

    public void setCurrentMinute(int minute) {
        mMinutePicker.setValue(minute);
    }

    public void setCurrentSecond(int second) {
        mSecondPicker.setValue(second);
    }

    public int getCurrentHour() {
        return mHourPicker.getValue();
    }

    public int getCurrentMinute() {
        return mMinutePicker.getValue();
    }

    public int getCurrentSeconds() {
        return mSecondPicker.getValue();
    }
}
