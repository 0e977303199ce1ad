/*
 * Shows the add-failed screen; both the next button and the return hook end it with result 1, so a
 * caller waiting for that result can close as well.
 */
package com.soldavio.lianya.AddDevice;

import android.os.Bundle;
import android.view.View;

import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.utils.LuUtil;

public class AddDeviceFailedActivity extends LuBasicActivity implements View.OnClickListener {
    private static final String TAG = "AddDeviceFailedActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_failed);
        applayCustomActionBar(getString(R.string.lu_add_dev_failed_title));
        LuUtil.translucentStatusBar(this,true);

        initView();
        initListener();
    }

    /**
     * Overrides the base class return hook; next_btn calls it too, so both ways out report the
     * same result.
     */
    @Override
    public void willReturnBack() {
        setResult(1);
        finish();
    }

    private void initListener() {
        findViewById(R.id.next_btn).setOnClickListener(this);
    }

    private void initView() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.next_btn:
            {
                willReturnBack();
                break;
            }
        }
    }
}
