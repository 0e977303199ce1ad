/*
 * Lets a signed-in user delete their account after entering the account password.
 * deleteAccountAction reads the password field, then runs BridgeService.mSelf.deleteAccount in an
 * AsyncTask with a loading dialog around it, and maps the returned code to a success dialog or a
 * toast.
 */
package com.soldavio.lianya.Login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;

public class LuDeleteAccountActivity extends LuBasicActivity
{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delete_account);

        applayCustomActionBar(getString(R.string.delete_account));

        LuUtil.translucentStatusBar(this, true);

        initView();
    }


    public void deleteAccountAction(View v) {
        // The field is read on the UI thread before the task starts and is captured as final for
        // the anonymous task.
        final String password = ((TextView)findViewById(R.id.pwd_textview)).getText().toString();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                LuDialog.getInstance().showLoading(m_context, getString(R.string.delete_account_doing));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Runs on a background thread; the returned code alone picks the branch in
                // onPostExecute.
                int ret = BridgeService.mSelf.deleteAccount(password);
                return ret;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                // The loading dialog opened in onPreExecute is closed first, whatever the outcome.
                LuDialog.getInstance().close();

                // On 200 the result is set to 1 and the activity finishes only after the user taps
                // OK, so the caller gets the result once the dialog is dismissed.
                if (integer == 200) {
                    LuUtil.showOnlyOKDialog(m_context,
                            getString(R.string.global_tip),
                            getString(R.string.delete_account_succeed), new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {
                                    setResult(1);
                                    finish();
                                }
                            });
                } else if (integer == 400) {
                    // 400 shows the invalid-password message; every other code falls through to
                    // the generic failure toast.
                    Toast.makeText(m_context, getString(R.string.delete_account_failed_invalid_pwd), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(m_context, getString(R.string.delete_account_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }



    /**
     * Has no body; onCreate still calls it after the layout is set.
     */
    private void initView() {

    }

}
