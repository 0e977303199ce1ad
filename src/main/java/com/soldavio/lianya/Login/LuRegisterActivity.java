/*
 * Registration screen where the user enters an account, password and verification code. The send
 * button runs BridgeService.mSelf.getVerifyCodeByAccount on a background AsyncTask. The confirm
 * button checks the input and runs registAccount the same way, and each task closes the shared
 * loading dialog in onPostExecute. Picking a region stores it through LuDefaultSetting and
 * refreshes the server address, and the region decides whether the account hint asks for email or
 * mobile. The TimeButton countdown is set up in initView and torn down in onDestroy, so these two
 * calls must stay paired.
 */
package com.soldavio.lianya.Login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.List;

import object.p2pipcam.customComponent.LuChoiseItemDialog;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.TimeButton;

public class LuRegisterActivity extends LuBasicActivity implements View.OnClickListener {
    /**
     * Countdown button that requests a verification code; it is started only after the server
     * answers 200.
     */
    private TimeButton forget_send;
    private EditText et_account, et_password, et_verify_code;
    ImageButton btn_show_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        LuUtil.translucentStatusBar(this, true);
        hideActionBar(true);
        initView();
        initListener();
        // The stored region key is looked up in regionMapInfo to get the label shown, and only the
        // exact key "China" gets the email-or-mobile hint.
        String region = LuDefaultSetting.getLoginRegion(m_context);
        TextView tv = (TextView) findViewById(R.id.region_textview);
        tv.setText((CharSequence) BridgeService.mSelf.regionMapInfo(m_context).get(region));
        if (region.equals("China")) {
            et_account.setHint(R.string.lianya_login_email_or_mobile_placehold);
        } else {
            et_account.setHint(getString(R.string.lianya_login_email_placehold));
        }
    }

    @Override
    protected void onDestroy() {
        // Counterpart of forget_send.onCreate() in initView; it runs before super.onDestroy().
        forget_send.onDestroy();
        super.onDestroy();
    }

    private void initListener() {
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.bt_reg_back).setOnClickListener(this);
        forget_send.setOnClickListener(this);
        btn_show_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state doubles as the show-password flag, so each tap flips between
                // plain and masked text.
                btn_show_pwd.setSelected(!btn_show_pwd.isSelected());
                if (btn_show_pwd.isSelected()) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 显示密码,让文本显示为可见文本
                    // Swapping the transformation method resets the cursor, so it is moved back to
                    // the end of the current text.
                    et_password.setSelection(et_password.getText().length());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());// 隐藏密码显示
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
    }

    private void initView() {
        forget_send = findViewById(R.id.forget_send);
        forget_send.onCreate();
        // 120 * 1000 = 120000 is passed as the countdown length; startTime() in the send callback
        // later uses it.
        forget_send.setLenght(120 * 1000);
        btn_show_pwd = findViewById(R.id.btn_show_pwd);
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        et_verify_code = findViewById(R.id.et_verify_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_send:
                // Input is trimmed, so an account of only spaces counts as empty and is rejected
                // before any network call.
                final String email = et_account.getText().toString().trim();
                if (email.length() <= 0) {
                    if (LuDefaultSetting.getLoginRegion(m_context).equals("China")) {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    } else {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    }
                    return;
                }

                // The loading dialog opens on the UI thread before the task starts, and
                // onPostExecute closes it whatever the result.
                LuDialog.getInstance().showLoading(m_context, null);
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        // The network call runs in doInBackground, off the main thread; its int
                        // result is handed to onPostExecute on the UI thread.
                        int ret = BridgeService.mSelf.getVerifyCodeByAccount(email, true);
                        return ret;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        LuDialog.getInstance().close();
                        // Only status 200 counts as success. Any other value shows the failure
                        // dialog with BridgeService.mSelf.errorStr appended after a colon, and the
                        // countdown is not started.
                        if (result == 200) {
                            forget_send.startTime();
                            Toast.makeText(getApplicationContext(), R.string.lianya_login_get_identify_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.global_operation_failed) + ":" + BridgeService.mSelf.errorStr, null);
                        }
                    }
                }.execute();
                break;
            case R.id.btn_confirm:
                final String email2 = et_account.getText().toString().trim();
                final String password = et_password.getText().toString().trim();
                final String verifyCode = et_verify_code.getText().toString().trim();
                if (email2.length() <= 0) {
                    if (LuDefaultSetting.getLoginRegion(m_context).equals("China")) {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    } else {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    }
                    return;
                }
                // The length is checked after trimming, so "  abc " becomes "abc" (3 characters)
                // and is rejected, while "abcd" passes.
                if (password.length() < 4) {
                    showMessage(m_context, R.string.lianya_login_invalid_pwd);
                    return;
                }
                LuDialog.getInstance().showLoading(m_context, null);
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        int ret = BridgeService.mSelf.registAccount(email2, password, verifyCode);
                        return ret;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        LuDialog.getInstance().close();
                        // After a successful registration the screen closes only when the user
                        // taps OK in the dialog.
                        if (result == 200) {
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.account_regist_succeed), new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {
                                    willReturnBack();
                                }
                            });
                        } else {
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.global_operation_failed) + ":" + BridgeService.mSelf.errorStr, null);
                        }
                    }
                }.execute();
                break;

            case R.id.bt_reg_back:
                willReturnBack();
                break;
        }
    }

    public void onRegionBtnAction(View v) {
        // The same list feeds both the dialog and the lookup of the chosen row, so the row index
        // maps straight to its description.
        final List<String> areaList = BridgeService.mSelf.regionDescriptionArr(m_context);
        LuChoiseItemDialog dlg = new LuChoiseItemDialog.Builder(m_context, getString(R.string.select_region_title), areaList).create();
        dlg.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
            @Override
            public void didSelectItem(int section, int row) {
                String description = areaList.get(row);
                TextView tv = (TextView) findViewById(R.id.region_textview);
                tv.setText(description);
                // The description is turned back into a region key, which is saved before
                // updateServerAddress runs; that call gets only the context, so it runs after the
                // new region is stored.
                String region = BridgeService.mSelf.regionForDescription(m_context, description);
                LuDefaultSetting.setLoginRegion(m_context, region);
                BridgeService.mSelf.updateServerAddress(m_context);
                if (region.equals("China")) {
                    et_account.setHint(getString(R.string.lianya_login_email_or_mobile_placehold));
                } else {
                    et_account.setHint(getString(R.string.lianya_login_email_placehold));
                }
            }
        });
        dlg.show();
    }
}
