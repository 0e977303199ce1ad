/*
 * Shows a centred, non-cancelable dialog with a 24-hour hour/minute/second picker and reports the
 * chosen time to a LuUpdateDialogInterface on confirm. Builder.create inflates the layout and lets
 * the overridden setContentView bind the views and buttons. It then seeds both the picker and the
 * dialog's hour, minute and second fields from the builder, and a change listener keeps those
 * fields in step with the picker. Confirm reports the fields, so an untouched picker reports the
 * starting time.
 */
package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.soldavio.lianya.R;

import object.p2pipcam.utils.TimePicker;

public class LuTimeSelectDialog extends Dialog {
    LuUpdateDialogInterface mInterface;
    TextView tv_title = null;
    Button btn_cancel = null;
    Button btn_confirm = null;
    TimePicker timePicker;
    /**
     * Last time seen from the picker; the confirm handler reads these instead of querying the
     * picker.
     */
    int hour;
    int minute;
    int second;

    public LuTimeSelectDialog(Context context) {
        super(context);
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public LuTimeSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        this.tv_title = (TextView) view.findViewById(R.id.tv_title);

        this.timePicker = (TimePicker) view.findViewById(R.id.timePicker);

        this.btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        this.btn_confirm = (Button) view.findViewById(R.id.btn_confirm);

        this.btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel dismisses without notifying the listener.
                LuTimeSelectDialog.this.dismiss();
            }
        });

        this.btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dismisses before notifying, so the listener runs with the dialog already
                // closing.
                LuTimeSelectDialog.this.dismiss();
                if (mInterface!=null){
                    mInterface.didSelectTime(hour,minute,second);
                }
            }
        });
    }

    public interface LuUpdateDialogInterface{
        void didSelectTime(int hour,int minute,int second);
    }

    /**
     * Holds the settings for create. The one-argument constructor leaves the time at 0:00:00 and
     * the title and listener null.
     */
    public static class Builder {
        LuUpdateDialogInterface mInterface;
        String titleStr;
        String cancelStr;
        String confirmStr;
        int hour;
        int minute;
        int second;
        private Context m_context;

        public Builder(Context context) {
            m_context = context;
        }

        /**
         * miniute becomes the starting minute; all values are copied as given.
         */
        public Builder(Context context, String title, int hour, int miniute, int second, LuUpdateDialogInterface listener) {
            m_context = context;
            mInterface = listener;
            this.titleStr = title;
            this.hour = hour;
            this.minute = miniute;
            this.second = second;
        }

        public Builder setContentView(View v) {
            return this;
        }

        public LuTimeSelectDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final LuTimeSelectDialog dialog = new LuTimeSelectDialog(m_context, R.style.GeneralDialogStyle);

            View layout = inflater.inflate(R.layout.view_time_select_dialog, null);

            int margin_h_padding = (int)m_context.getResources().getDimension(R.dimen.general_margin_20);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(margin_h_padding);
            params.setMarginStart(margin_h_padding);

            dialog.setContentView(layout, params);
            dialog.mInterface = mInterface;
            dialog.tv_title.setText(titleStr);
            if (cancelStr!=null) {
                dialog.btn_cancel.setText(cancelStr);
            }

            if (confirmStr!=null) {
                dialog.btn_confirm.setText(confirmStr);
            }
            // Seeded to match the picker, so confirming without any change reports these values.
            // Building with 8, 30, 0 and confirming at once gives didSelectTime(8, 30, 0).
            dialog.hour = hour;
            dialog.minute = minute;
            dialog.second = second;
            dialog.timePicker.setCurrentHour(hour);
            dialog.timePicker.setCurrentMinute(minute);
            dialog.timePicker.setCurrentSecond(second);
            dialog.timePicker.setIs24HourView(true);

            // Overwrites the dialog's fields on every picker change; the parameters shadow the
            // builder's hour, minute and second.
            dialog.timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute, int second) {
                    dialog.hour = hour;
                    dialog.minute = minute;
                    dialog.second = second;
                }
            });
            // Back press and outside touch are off, so only the two buttons close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Content-sized and centred, overriding the right gravity from the constructor.
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            return dialog;
        }
    }
}
