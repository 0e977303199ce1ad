/*
 * Shows a centred, non-cancelable dialog with a title and one text field, and reports the entered
 * text to a LuInputDialogInterface when confirmed. Builder.create inflates the layout and passes
 * it to the overridden setContentView, which finds the title, field and both buttons and wires
 * them. Only after that call can create fill in the title, initial text, hint and optional button
 * labels.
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
import android.widget.EditText;
import android.widget.TextView;

import com.soldavio.lianya.R;

public class LuInputAlertDialog extends Dialog {
    LuInputDialogInterface mInterface;
    TextView tv_title = null;
    Button btn_cancel = null;
    Button btn_confirm = null;
    EditText et_content;

    public LuInputAlertDialog(Context context) {
        super(context);
        // Sets only the initial gravity; create() resets the window gravity to centre.
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public LuInputAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        this.tv_title = (TextView) view.findViewById(R.id.tv_title);

        this.btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        this.btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        this.et_content = (EditText)view.findViewById(R.id.et_content);

        // Cancel closes the dialog without calling the listener.
        this.btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LuInputAlertDialog.this.dismiss();
            }
        });

        this.btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The listener is optional. The text is read as it stands, so empty input is
                // passed on as an empty string.
                if (mInterface!=null){
                    mInterface.didSetContent(et_content.getText().toString());
                }
                LuInputAlertDialog.this.dismiss();
            }
        });
    }

    public interface LuInputDialogInterface{
        void didSetContent(String str);
    }

    public static class Builder {
        LuInputDialogInterface mInterface;
        String strContent;
        String strPlacehold;
        String titleStr;
        String cancelStr;
        String confirmStr;
        private Context m_context;

        public Builder(Context context) {
            m_context = context;
        }

        /**
         * Listener, title, placeholder and initial content all come from here; the one-argument
         * constructor leaves them null.
         */
        public Builder(Context context, String title,String placehold,String content,LuInputDialogInterface listener) {
            m_context = context;
            mInterface = listener;
            titleStr = title;
            strContent = content;
            strPlacehold = placehold;

        }

        public Builder setContentView(View v) {
            return this;
        }

        public LuInputAlertDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final LuInputAlertDialog dialog = new LuInputAlertDialog(m_context, R.style.GeneralDialogStyle);

            View layout = inflater.inflate(R.layout.view_alert_input_dialog, null);

            int margin_h_padding = (int)m_context.getResources().getDimension(R.dimen.general_margin_20);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(margin_h_padding);
            params.setMarginStart(margin_h_padding);

            dialog.setContentView(layout, params);
            // Set after setContentView, because that call is what assigns the fields used below.
            dialog.mInterface = mInterface;
            dialog.tv_title.setText(titleStr);
            dialog.et_content.setText(strContent);
            dialog.et_content.setHint(strPlacehold);

            // Null labels keep the button text from the layout.
            if (cancelStr!=null) {
                dialog.btn_cancel.setText(cancelStr);
            }

            if (confirmStr!=null) {
                dialog.btn_confirm.setText(confirmStr);
            }

            // With back and outside touches disabled, Cancel or Confirm is the only way to close
            // the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The window wraps its content and is centred, replacing the right gravity set by the
            // constructor.
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            return dialog;
        }
    }
}
