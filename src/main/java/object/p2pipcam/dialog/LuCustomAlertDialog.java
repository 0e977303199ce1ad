/*
 * Shows a centred alert with a title, a message and two or three buttons, and reports the pressed
 * button as an index: 0 for cancel, 1 for confirm, 2 for the second confirm. Builder holds the
 * texts, the callback and a type chosen by which constructor is used. create inflates either the
 * two-button or the three-button layout and passes it through the overridden setContentView to
 * bind views and listeners. It then fills in the texts and applies the type. Every button
 * dismisses the dialog before calling back, and back and outside taps are disabled.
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

public class LuCustomAlertDialog extends Dialog {


    /**
     * Set by Builder.create after setContentView; while it is null, the buttons only dismiss.
     */
    LuUpdateDialogInterface mInterface;
    /**
     * Dialog types. only_ok hides the cancel button and its divider, while normal and three leave
     * the layout's buttons as they are.
     */
    static final int LuDialogType_normal = 0;
    static final int LuDialogType_only_ok = 1;
    static final int LuDialogType_three = 2;

    /**
     * Bound in setContentView and null until then, so setDialogType and the Builder may only touch
     * them after that call.
     */
    TextView tv_detail = null;
    TextView tv_title = null;
    Button btn_cancel = null;
    Button btn_confirm = null;
    Button btn_confirm2 = null;
    View view_split = null;

    public LuCustomAlertDialog(Context context) {
        super(context);
        // This gravity is replaced with CENTER in Builder.create.
        this.getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public LuCustomAlertDialog(Context context, int theme) {
        super(context, theme);
        this.getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public interface LuUpdateDialogInterface {
        public void didClickedIndex(int index);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Binds all six views by id and attaches the click handlers. Any layout passed here must
        // therefore contain tv_title, tv_detail, btn_cancel, btn_confirm, btn_confirm2 and
        // view_split; a missing button id leaves findViewById returning null, and setting its
        // listener throws NullPointerException.
        super.setContentView(view, params);

        tv_title  =  view.findViewById(R.id.tv_title);
        tv_detail = view.findViewById(R.id.tv_detail);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_confirm = view.findViewById(R.id.btn_confirm);
        btn_confirm2 = view.findViewById(R.id.btn_confirm2);
        view_split = view.findViewById(R.id.view_split);
        // Dismiss comes before the callback, so the dialog is already closed when the callback
        // runs, for example if it opens another dialog.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuCustomAlertDialog.this.dismiss();
                if(mInterface != null)
                    mInterface.didClickedIndex(0);
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuCustomAlertDialog.this.dismiss();
                if(mInterface != null)
                    mInterface.didClickedIndex(1);
            }
        });

        btn_confirm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuCustomAlertDialog.this.dismiss();
                if(mInterface != null)
                    mInterface.didClickedIndex(2);
            }
        });

    }
    /**
     * Only LuDialogType_only_ok changes anything; other values leave both buttons and the divider
     * visible.
     */
    void setDialogType(int type){
        if(type == LuDialogType_only_ok){
            btn_cancel.setVisibility(View.GONE);
            view_split.setVisibility(View.GONE);
        }
    }


    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {
        /**
         * Any text left null keeps the wording from the inflated layout. dialogType selects the
         * layout and the button visibility in create.
         */
        private Context m_context;
        String titleStr = null;
        String detailStr = null;
        String cancelStr = null;
        String confirmStr = null;
        String confirm2Str = null;
        LuUpdateDialogInterface mInterface = null;
        int dialogType = 0;

        /**
         * Leaves every text and the callback null and the type normal. Builder.setContentView does
         * nothing, so a dialog built from here shows only the layout defaults, and its buttons
         * only dismiss.
         */
        public Builder(Context context) {
            m_context = context;

        }
        /**
         * Two-button dialog that keeps the layout's own button labels.
         */
        public Builder(Context context,String titleStr,String detailStr,LuUpdateDialogInterface mInterface) {
            this.m_context = context;
            this.mInterface = mInterface;
            this.titleStr = titleStr;
            this.detailStr = detailStr;
            dialogType = LuDialogType_normal;
        }

        /**
         * Only-OK dialog: okStr labels the confirm button, reported as index 1, and the cancel
         * button is hidden.
         */
        public Builder(Context context,String titleStr,String detailStr,String okStr,LuUpdateDialogInterface mInterface) {
            this.m_context = context;
            this.mInterface = mInterface;
            this.titleStr = titleStr;
            this.detailStr = detailStr;
            this.confirmStr = okStr;
            dialogType = LuDialogType_only_ok;
        }
        /**
         * Two-button dialog with custom labels for cancel (index 0) and confirm (index 1).
         */
        public Builder(Context context,String titleStr,String detailStr,String cancelStr,String confirmStr,LuUpdateDialogInterface mInterface) {
            this.m_context = context;
            this.mInterface = mInterface;
            this.titleStr = titleStr;
            this.detailStr = detailStr;
            this.cancelStr = cancelStr;
            this.confirmStr = confirmStr;
            dialogType = LuDialogType_normal;
        }
        /**
         * Three-button dialog; confirm2Str labels the button reported as index 2.
         */
        public Builder(Context context,String titleStr,String detailStr,String cancelStr,String confirmStr,String confirm2Str,LuUpdateDialogInterface mInterface) {
            this.m_context = context;
            this.mInterface = mInterface;
            this.titleStr = titleStr;
            this.detailStr = detailStr;
            this.cancelStr = cancelStr;
            this.confirmStr = confirmStr;
            this.confirm2Str = confirm2Str;
            dialogType = LuDialogType_three;
        }

        /**
         * Returns this without using the view.
         */
        public Builder setContentView(View v) {
            return this;
        }

        /**
         * Create the custom dialog
         */
        public LuCustomAlertDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final LuCustomAlertDialog dialog = new LuCustomAlertDialog(m_context, R.style.GeneralDialogStyle);

            // The two branches differ only in the layout and the confirm2 label. The three-button
            // layout is used only for LuDialogType_three; normal and only_ok share the two-button
            // layout.
            if(dialogType == LuDialogType_three){
                final View layout = inflater.inflate(R.layout.view_alert_three_dialog, null);
                int margin = (int) m_context.getResources().getDimension(R.dimen.general_margin_20);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMarginEnd(margin);
                params.setMarginStart(margin);
                // setContentView must run before the fields are used, because it binds tv_title,
                // tv_detail and the buttons.
                dialog.setContentView(layout, params);
                dialog.mInterface = mInterface;
                dialog.tv_title.setText(titleStr);
                dialog.tv_detail.setText(detailStr);
                if (cancelStr != null)
                    dialog.btn_cancel.setText(cancelStr);
                if(confirmStr != null)
                    dialog.btn_confirm.setText(confirmStr);

                if(confirm2Str != null)
                    dialog.btn_confirm2.setText(confirm2Str);

                // Has no visible effect for the three-button type, since setDialogType acts only
                // on only_ok.
                dialog.setDialogType(this.dialogType);
            }else {
                final View layout = inflater.inflate(R.layout.view_alert_dialog, null);
                int margin = (int) m_context.getResources().getDimension(R.dimen.general_margin_20);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMarginEnd(margin);
                params.setMarginStart(margin);
                dialog.setContentView(layout, params);
                dialog.mInterface = mInterface;
                dialog.tv_title.setText(titleStr);
                dialog.tv_detail.setText(detailStr);
                if (cancelStr != null)
                    dialog.btn_cancel.setText(cancelStr);
                if(confirmStr != null)
                    dialog.btn_confirm.setText(confirmStr);
                dialog.setDialogType(this.dialogType);

            }

            // Neither outside taps nor the back key close the dialog; only its buttons do.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Window sized to its content and centred, replacing the RIGHT gravity set in the
            // constructor.
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            return dialog;
    }
}


}
