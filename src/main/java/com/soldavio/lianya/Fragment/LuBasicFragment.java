/*
 * Serves as a base fragment that, in onCreate, stores the context and creates a UIHandler whose
 * messages are passed to handleMessage for subclasses to override.
 */
package com.soldavio.lianya.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import object.p2pipcam.utils.LuLog;

public class LuBasicFragment extends Fragment {
    public final String TAG = getClass().getName();

    public Context m_context = null;
    public UIHandler mUIHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both this field and mUIHandler stay null until onCreate runs.
        m_context = getContext();
        mUIHandler = new UIHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LuLog.d(TAG, "fragment onDestroy....");
    }

    /**
     * Uses the no-argument Handler constructor, so it binds to the looper of the thread running
     * onCreate.
     */
    public class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LuBasicFragment.this.handleMessage(msg);
        }
    }

    /**
     * The default only logs, so a subclass that posts to mUIHandler must override this to act on
     * the message.
     */
    public void handleMessage(Message msg) {
        LuLog.d(TAG, "need extens by child activity...");
    }
}
