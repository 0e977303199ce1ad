/*
 * Guides the user through joining the camera's own Wi-Fi access point before binding. Tapping next
 * shows a loading dialog, asks BridgeService.checkAPMode on a worker thread, then goes back to the
 * UI thread to act on two results. If the phone is on the camera's access point and the id check
 * passes, it opens AddDeviceBindingActivity. If the check fails it shows a tip, and if the phone
 * is not on that access point it opens the system Wi-Fi settings. A result of 1 from binding is
 * passed back to this screen's caller.
 */
package com.soldavio.lianya.AddDevice;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;

public class AddDeviceAPGuideActivity extends LuBasicActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceAPGuideActivity";

    private Button next_btn;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.add_device_ap_guide);
        applayCustomActionBar(getString(R.string.lianya_add_guide_title));
        LuUtil.translucentStatusBar(this, true);
        initView();
        initListener();
    }

    /**
     * Sets result 1 before finishing, the same code onActivityResult passes up when binding
     * completes.
     */
    public void willReturnBack() {
        setResult(1);
        finish();
    }

    private void initListener() {
        next_btn.setOnClickListener(this);
    }

    private void initView() {
        next_btn = (Button) findViewById(R.id.next_btn);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn: {
                LuDialog.getInstance().showLoading(m_context, null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One-element array used as an out-parameter, so checkAPMode can report id
                        // validity alongside its boolean return value; it is final so the
                        // UI-thread runnable can read it.
                        final boolean[] isValid = new boolean[1];
                        final boolean isAP = BridgeService.checkAPMode(isValid);

                        // Dialogs and activity starts must run on the UI thread, so both results
                        // are handed back here; the loading dialog is closed first on every
                        // branch.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LuDialog.getInstance().close();
                                if (isAP) {
                                    if (isValid[0]) {
                                        Intent i = new Intent(m_context, AddDeviceBindingActivity.class);
                                        // Forwards the camera id and password this screen was
                                        // started with, unchanged, to the binding step.
                                        i.putExtra("cameraid", getIntent().getStringExtra("cameraid"));
                                        i.putExtra("camera_pwd", getIntent().getStringExtra("camera_pwd"));
                                        startActivityForResult(i, 201);
                                    } else {
                                        LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.lianya_add_ap_guide_invalid_id), null);
                                    }
                                } else {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }
                            }
                        });
                    }
                }).start();
            }
            break;
            default:
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful bind (request 201 returning 1) finishes this screen with 1 too, so the
        // whole add-device chain unwinds to its starter; any other result leaves the guide open.
        if (requestCode == 201 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }
}
