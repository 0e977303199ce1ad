/*
 * Changes either the account login password or a camera's password, chosen by the
 * "isModifyDevicePwd" intent extra. In account mode the input is checked, then
 * BridgeService.mSelf.modifyUserPwd runs in an AsyncTask; on 200 the saved credentials are updated
 * through LuLoginActivity.updateAccountPwdInfo. In device mode mServiceStub is registered with
 * BridgeService, and Cmds.setSetUserInfo sends a "Change" request to the camera. The reply comes
 * back through onMessageRecieve and is passed on to P2PMsgHandler. A 1023 reply with ret 0 stores
 * the new password in the camera bean and updates the camera record. The stub is removed in
 * willReturnBack, only in device mode.
 */
package com.soldavio.lianya.Login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.LuCustomTextEditView;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class LuModifyLoginPwdActivity extends LuBasicActivity
{
    private static final String TAG = "LuModifyLoginPwdActivity";

    private LuCustomTextEditView mOldPwdView = null;
    private LuCustomTextEditView mPasswordView = null;
    private LuCustomTextEditView mConfirmPwdView = null;

    /**
     * Set only in device mode; doModifyDevicePwd and P2PMsgHandler dereference it.
     */
    private CameraParamsBean mCameraParamsBean;

    /**
     * Chooses the branch in onCreate, confirmBtnAction and willReturnBack, so the stub is
     * registered and removed under the same condition.
     */
    boolean isModifyDevicePwd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_login_pwd);

        applayCustomActionBar(getString(R.string.lianya_setting_modify_pwd));

        LuUtil.translucentStatusBar(this, true);

        isModifyDevicePwd = getIntent().getBooleanExtra("isModifyDevicePwd", false);
        if (isModifyDevicePwd) {
            String devid = getIntent().getStringExtra("devid");
            // Looks up the camera by the "devid" extra and registers the stub so that device
            // replies reach this screen.
            mCameraParamsBean = BridgeService.mSelf.getCamera(devid);
            BridgeService.mSelf.setServiceStub(mServiceStub);
        }

        setupSubviews();
    }

    @Override
    public void willReturnBack() {
        if (isModifyDevicePwd) {
            BridgeService.mSelf.removeServiceStub(mServiceStub);
        }
        super.willReturnBack();
    }

    @Override
    public void setupSubviews() {
        mOldPwdView = (LuCustomTextEditView) findViewById(R.id.oldpwd_editview);
        mOldPwdView.setHint(getString(R.string.lianya_setting_pwd_old_placehold));
        // Prefills the old-password field only when the stored camera password is exactly "admin".
        if (mCameraParamsBean != null && mCameraParamsBean.pwd != null && mCameraParamsBean.pwd.equals("admin")) {
            mOldPwdView.setText("admin");
        }
        mOldPwdView.showRightIcon(true);
        // Each field starts hidden; its right icon toggles visibility through showPwdAction.
        mOldPwdView.setSecret(true);
        mOldPwdView.setRightViewClickedListen(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOldPwdView.showPwdAction();
            }
        });

        mPasswordView = (LuCustomTextEditView) findViewById(R.id.newpwd_editview);
        mPasswordView.setHint(getString(R.string.lianya_setting_pwd_new_placehold));
        mPasswordView.showRightIcon(true);
        mPasswordView.setSecret(true);
        mPasswordView.setRightViewClickedListen(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPasswordView.showPwdAction();
            }
        });

        mConfirmPwdView = (LuCustomTextEditView) findViewById(R.id.confirmpwd_editview);
        mConfirmPwdView.setHint(getString(R.string.lianya_setting_pwd_confirm_placehold));
        mConfirmPwdView.showRightIcon(true);
        mConfirmPwdView.setSecret(true);
        mConfirmPwdView.setRightViewClickedListen(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mConfirmPwdView.showPwdAction();
            }
        });

        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBtnAction();
            }
        });
    }

    public void confirmBtnAction() {
        if (isModifyDevicePwd) {
            doModifyDevicePwd();
        } else {
            doModifyLoginPwd();
        }
    }

    void doModifyDevicePwd() {
        String oldPwd = mOldPwdView.getText().trim();
        String pwd = mPasswordView.getText().trim();
        String confirmPwd = mConfirmPwdView.getText().trim();

        LuLog.d(TAG, ".....device.....modify pwd");

        // The old password is checked against the bean's stored value locally, with no network
        // call. After that the new password must have at least 4 characters and match the
        // confirmation.
        if (!oldPwd.equals(mCameraParamsBean.getPwd())) {
            showMessage(m_context, R.string.lianya_setting_pwd_modify_failed);
            return;
        }

        if (pwd.length() < 4) {
            showMessage(m_context, R.string.lianya_setting_pwd_invalid);
            return;
        }
        if (!pwd.equals(confirmPwd)) {
            showMessage(m_context, R.string.lianya_setting_pwd_not_match);
            return;
        }

        // The loading dialog stays open until P2PMsgHandler handles the reply; it is closed there
        // in both ret branches.
        LuDialog.getInstance().showLoading(m_context, null);
        JSONStructProtocal protocal = new JSONStructProtocal();
        // IPCNetUserInfo_st is an inner class, so it is created through the protocal instance.
        JSONStructProtocal.IPCNetUserInfo_st st = protocal.new IPCNetUserInfo_st();
        st.Op =  "Change";
        st.Passwd = pwd;
        // The request is sent through mServiceStub to the camera's did; the outcome arrives later
        // as message 1023.
        Cmds.setSetUserInfo(mServiceStub, mCameraParamsBean.getDid(), st.toJSONString());
    }

    void doModifyLoginPwd() {
        final String oldpwd = mOldPwdView.getText().trim();
        final String pwd = mPasswordView.getText().trim();
        String confirmPwd = mConfirmPwdView.getText().trim();

        LuLog.d(TAG, ".....login.....modify pwd");

        // Login passwords need at least 6 characters after trimming. The old password is not
        // checked here; the server's code decides.
        if (pwd.length() < 6) {
            Toast.makeText(m_context, getString(R.string.lianya_login_invalid_pwd), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!pwd.equals(confirmPwd)) {
            Toast.makeText(m_context, getString(R.string.lianya_setting_pwd_not_match), Toast.LENGTH_SHORT).show();
            return;
        }

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                LuDialog.getInstance().showLoading(m_context, null);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return BridgeService.mSelf.modifyUserPwd(oldpwd, pwd);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                LuDialog.getInstance().close();

                // On 200 the stored credentials are updated with the current username and the new
                // password before leaving. On 400 a fixed message is shown. Any other code shows
                // the generic failure text.
                if (integer == 200) {
                    LuLoginActivity.updateAccountPwdInfo(getApplicationContext(), BridgeService.mSelf.getUsername(), pwd);

                    Toast.makeText(m_context, getResources().getString(R.string.lianya_login_recover_by_mobile_ok), Toast.LENGTH_LONG).show();
                    willReturnBack();
                } else if (integer == 400) {
                    Toast.makeText(m_context, "旧密码错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(m_context, getResources().getString(R.string.lianya_login_recover_by_mobile_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * A Handler built with no Looper binds to the thread that creates the activity, the main
     * thread, so UI work in handleMessage runs there.
     */
    private Handler P2PMsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bd = msg.getData();

            int msgid = msg.what;
            // Unparseable or missing JSON leaves jsonobj null, and the message is dropped.
            String json = bd.getString("json");

            JSONObject jsonobj = null;
            try
            {
                jsonobj = new JSONObject(json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if(jsonobj == null)
                return;

            // IPCNET_USER_SET_RESP: reply to the user info change
            if(msgid == 1023)
            {
                // Only message id 1023 is handled; other ids are ignored.
                LuLog.d(TAG, "ContentCommon.IPCNET_USER_SET_RESP......");
                try {
                    if(jsonobj.getInt("ret") == 0) {
                        // The new password is read from the field when the reply arrives, then
                        // stored in the bean that updataCamera sends.
                        String pwd = mPasswordView.getText().trim();
                        mCameraParamsBean.setPwd(pwd);
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                // Runs off the main thread with the bean's current did, name, user
                                // and password. Afterwards the dialog is closed and the screen is
                                // left.
                                return BridgeService.mSelf.updataCamera(mCameraParamsBean.did, mCameraParamsBean.name, mCameraParamsBean.did, mCameraParamsBean.getUser(), mCameraParamsBean.getPwd());
                            }

                            @Override
                            protected void onPostExecute(Integer integer) {
                                super.onPostExecute(integer);

                                LuDialog.getInstance().close();
                                showMessage(m_context, R.string.lianya_login_recover_by_mobile_ok);

                                willReturnBack();
                            }
                        }.execute();
                    }
                    else {
                        // A nonzero ret closes the dialog and stays on screen so the user can
                        // retry.
                        LuDialog.getInstance().close();
                        showMessage(m_context, R.string.lianya_login_recover_by_mobile_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Forwards every incoming message to P2PMsgHandler, with the JSON in the bundle under "json",
     * which handleMessage reads back; the did is not passed on.
     */
    private ServiceStub mServiceStub = new ServiceStub() {

        @Override
        public void onMessageRecieve(String did, int msgid, String json) {
            LuLog.d(TAG, "msg:" + msgid);
            Bundle bundle = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgid;
            bundle.putString("json", json);
            msg.setData(bundle);
            P2PMsgHandler.sendMessage(msg);
        }
    };

}
