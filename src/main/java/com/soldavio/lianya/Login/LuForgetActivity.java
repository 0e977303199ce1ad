/*
 * Password-reset screen: the user enters an email or phone number, asks for a verification code,
 * then submits that code with a new password. Both requests call BridgeService.mSelf from an
 * AsyncTask between showing and closing the LuDialog loading dialog. On failure,
 * BridgeService.mSelf.errorStr is shown. The TimeButton forget_send starts its countdown only
 * after a code request returns 200. Its onCreate and onDestroy calls follow the activity
 * lifecycle. Choosing a region saves it through LuDefaultSetting, refreshes the server address and
 * switches the account hint.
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
import object.p2pipcam.utils.PhoneFormatCheckUtils;
import object.p2pipcam.utils.TimeButton;

public class LuForgetActivity extends LuBasicActivity implements View.OnClickListener {

    private EditText et_account;
    private EditText et_verify_code;
    ImageButton btn_show_pwd;
    private EditText et_password;

    /**
     * Countdown button that sends the code request; initView sets it up, and onDestroy releases
     * it.
     */
    private TimeButton forget_send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget);

        LuUtil.translucentStatusBar(this, true);

        hideActionBar(true);

        initView();

        // Prefills the account from the "username" extra; a missing extra becomes an empty string,
        // so setText never gets null.
        String username = getIntent().getStringExtra("username");
        username = username == null ? "" : username;
        et_account.setText(username);

        // Must come after initView, because the listeners are attached to forget_send and
        // btn_show_pwd, which initView assigns.
        initListener();
    }

    @Override
    protected void onDestroy() {
        // Pairs with forget_send.onCreate in initView and runs before super.onDestroy.
        forget_send.onDestroy();
        super.onDestroy();
    }

    private void initListener() {
        findViewById(R.id.bt_forget_back).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        forget_send.setOnClickListener(this);

        btn_show_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means the password is shown as plain text; in both states the cursor is
                // put back at the end of the text.
                btn_show_pwd.setSelected(!btn_show_pwd.isSelected());
                if (btn_show_pwd.isSelected()) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    et_password.setSelection(et_password.getText().length());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
    }

    private void initView() {
        forget_send = (TimeButton) findViewById(R.id.forget_send);
        forget_send.onCreate();
        // 120 * 1000 gives 120000 as the countdown length passed to setLenght.
        forget_send.setLenght(120*1000);
        btn_show_pwd = (ImageButton) findViewById(R.id.btn_show_pwd);
        et_verify_code = (EditText) findViewById(R.id.et_verify_code);
        et_account = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);

        // The stored region key is looked up in regionMapInfo to get its display text; only the
        // "China" key gets the email-or-mobile hint, and other regions get the email-only hint.
        String loginRegion = LuDefaultSetting.getLoginRegion(m_context);
        ((TextView)findViewById(R.id.region_textview)).setText(BridgeService.mSelf.regionMapInfo(m_context).get(loginRegion));
        if (loginRegion.equals("China")) {
            et_account.setHint(R.string.lianya_login_email_or_mobile_placehold);
        } else {
            et_account.setHint(getString(R.string.lianya_login_email_placehold));
        }
    }

    @Override
    public void onClick(View v) {
        final String emailstr;
        switch (v.getId()) {
            case R.id.bt_forget_back:
                willReturnBack();
                break;

            case R.id.btn_confirm:
                // Checks run in this order: a non-empty account, then email or phone format, then
                // a non-empty code, then a password of at least 4 characters after trimming. The
                // first failure shows a message and returns before any network call; for example
                // "abc" fails both the email and phone checks.
                emailstr = et_account.getText().toString().trim();
                if (emailstr.length() <= 0) {
                    if (LuDefaultSetting.getLoginRegion(m_context).equals("China")) {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    } else {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    }
                    return;
                }

                if (!PhoneFormatCheckUtils.checkEmail(emailstr) && !PhoneFormatCheckUtils.isPhoneLegal(emailstr)) {
                    if (LuDefaultSetting.getLoginRegion(m_context).equals("China")) {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    } else {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    }
                    return;
                }

                final String verificationCode = et_verify_code.getText().toString().trim();
                if (verificationCode.equals("")) {
                    showMessage(m_context, R.string.lianya_login_identify_error);
                    return;
                }

                final String password = et_password.getText().toString().trim();
                if (password.length() < 4) {
                    showMessage(m_context, R.string.lianya_login_invalid_pwd);
                    return;
                }

                // Shown before execute and closed in onPostExecute on both branches.
                LuDialog.getInstance().showLoading(m_context, null);
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        // Runs on a background thread with the trimmed account, new password and
                        // verification code.
                        return BridgeService.mSelf.resetPassword(emailstr, password, verificationCode);
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);

                        LuDialog.getInstance().close();

                        // 重置密码
                        if (integer == 200) {
                            // On 200 the screen is left only after the user taps OK; any other
                            // code shows BridgeService.mSelf.errorStr, which is read on the UI
                            // thread after the call has returned.
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.lianya_login_recover_by_mobile_ok),
                                    new LuUtil.LuConfirmDialogInterface() {
                                        @Override
                                        public void didClickedOK() {
                                            willReturnBack();
                                        }
                                    });
                        } else {
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), BridgeService.mSelf.errorStr, null);
                        }
                    }
                }.execute();
                break;

            case R.id.forget_send:
                // Same account checks as the confirm branch, but no code or password is needed to
                // request a code.
                emailstr = et_account.getText().toString().trim();
                if (emailstr.length() <= 0) {
                    if (LuDefaultSetting.getLoginRegion(m_context).equals("China")) {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    } else {
                        showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    }
                    return;
                }

                if (!PhoneFormatCheckUtils.checkEmail(emailstr) && !PhoneFormatCheckUtils.isPhoneLegal(emailstr)) {
                    showMessage(m_context, R.string.lianya_login_error_email_invalid);
                    return;
                }

                LuDialog.getInstance().showLoading(m_context, null);
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        // The second argument is passed as false for this screen.
                        int ret = BridgeService.mSelf.getVerifyCodeByAccount(emailstr, false);
                        return ret;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);

                        LuDialog.getInstance().close();

                        if (integer == 200) {
                            // The countdown starts only on success, so a failed request leaves the
                            // button free to retry.
                            forget_send.startTime();
                            Toast.makeText(getApplicationContext(), R.string.lianya_login_get_identify_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            // The error text is read from BridgeService after the background call
                            // has finished.
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), BridgeService.mSelf.errorStr, null);
                        }
                    }
                }.execute();
                break;
        }
    }


    public void onRegionBtnAction(View v) {
        // The same list backs the dialog, so the selected index maps straight back to its
        // description.
        final List<String> areaList = BridgeService.mSelf.regionDescriptionArr(m_context);

        LuChoiseItemDialog dialog = new LuChoiseItemDialog.Builder(m_context, getString(R.string.select_region_title),
                areaList).create();
        dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
            @Override
            public void didSelectItem(int section, int index) {
                String desc = areaList.get(index);
                ((TextView)findViewById(R.id.region_textview)).setText(desc);

                // The description is turned back into a region key and saved before
                // updateServerAddress is called, so that call runs with the new region already
                // stored.
                String region = BridgeService.mSelf.regionForDescription(m_context, desc);
                LuDefaultSetting.setLoginRegion(m_context, region);

                BridgeService.mSelf.updateServerAddress(m_context);

                // Same hint rule as in initView, applied to the newly chosen region.
                if (region.equals("China")) {
                    et_account.setHint(getString(R.string.lianya_login_email_or_mobile_placehold));
                } else {
                    et_account.setHint(getString(R.string.lianya_login_email_placehold));
                }
            }
        });
        dialog.show();
    }

}
