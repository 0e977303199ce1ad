/*
 * Base fragment that shows short toast messages, replacing any that are still visible, and
 * supplies empty action-bar callbacks for subclasses to override.
 */
package com.soldavio.lianya.Fragment;

import android.content.Context;
import android.widget.Toast;

import object.p2pipcam.customComponent.LuActionBar;

public class LuRootBasicFragment extends LuBasicFragment implements LuActionBar.LuActionBarCallback {
    private Toast mToast = null;

    public void showMessage(Context context, int stringID) {
        showMessage(m_context, m_context.getString(stringID));
    }
    /**
     * Ignores a null context or null or empty text. The previous toast is cancelled first, so
     * messages do not queue up.
     */
    public void showMessage(Context context, String msg) {
        if (context == null || msg == null || msg.equals("")) {
            return;
        }

        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    public void willEnterEditMode(boolean isEditMode) {

    }

    @Override
    public void willReturnBack() {

    }

    @Override
    public void willSelectAll(boolean isSelectAll) {

    }
}
