/*
 * Shows one app-wide loading dialog at a time. showLoading inflates a spinner layout with an
 * optional tip text, gives its panel a rounded white background, and passes it to show. show
 * dismisses any earlier dialog, then builds and displays a new non-cancelable one. The single
 * instance holds the current dialog and its tip view, so close, isShowing and setLoadingText all
 * act on whatever showLoading last put up.
 */
package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavio.lianya.R;
import com.noober.background.drawable.DrawableCreator;

public class LuDialog {
    private static final String TAG = "LuDialog";
    private MyDialog mDialog = null;

    /**
     * Eagerly created singleton. Every caller shares mDialog and tipText, so a second showLoading
     * replaces the first caller's dialog.
     */
    private static final LuDialog SingleClass = new LuDialog();
    public static LuDialog getInstance(){
        return SingleClass;
    }

    public boolean isShowing(){
        if ((mDialog!=null) && mDialog.isShowing()){
            return true;
        }
        return false;
    }

    /**
     * Assigned by showLoading, so setLoadingText must only be called after showLoading has run.
     */
    TextView tipText;

    public void showLoading(Context context,String text){
        if (context==null){
            return;
        }

        View layout = LayoutInflater.from(context).inflate(R.layout.lu_dialog_load, null);
        final View rl_bgview = layout.findViewById(R.id.rl_bgview);

        tipText = (TextView)layout.findViewById(R.id.lxDialogLoadTipText);
        // Null or empty text hides the tip view entirely instead of leaving a blank line.
        int vis = (text==null || text.equals(""))?View.GONE:View.VISIBLE;
        tipText.setVisibility(vis);
        tipText.setText(text);

        rl_bgview.setBackground(new DrawableCreator.Builder()
                .setCornersRadius(context.getResources().getDimension(R.dimen.fragment_lu_device_item_corners_radio))
                .setSolidColor(Color.parseColor("#FFFFFF"))
                .build());

        show(context, Gravity.CENTER,layout,R.style.MyLoadingDialogStyle);
    }

    public void setLoadingText(String text){
        tipText.setText(text);
    }

    /**
     * Dismisses only if the dialog is still visible. mDialog is kept, so isShowing then returns
     * false.
     */
    public void close(){
        if (mDialog!=null){
            if (mDialog.isShowing())
            mDialog.dismiss();
        }
    }

    // returns -1 on bad arguments, -2 when the dialog has no window, 0 when shown
    private int show(Context ctx, int gravity, View view, int styleID){
        if ((ctx==null)||(view ==null)){
            return -1;
        }

        if (mDialog != null)
            close();

        mDialog = new MyDialog(ctx, styleID);

        // Neither back nor outside touches dismiss it, so the loading dialog ends only through
        // close().
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setContentView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        Window window = mDialog.getWindow();
        if (window==null){
            return -2;
        }

        // Full width and content height, placed by the caller's gravity (centre for showLoading).
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(gravity);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);

        mDialog.show();
        return 0;
    }

    private class MyDialog extends Dialog {
        public MyDialog(Context context) {
            super(context);
        }

        public MyDialog(Context context, int themeId) {
            super(context, themeId);

        }

        protected MyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

    }
}
