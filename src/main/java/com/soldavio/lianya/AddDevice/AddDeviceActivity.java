/*
 * Form for adding a camera by device id, alias and password, with a QR scan option that fills in
 * the id. The action bar's right button ("save") reaches willEnterEditMode, which runs
 * saveBtnAction's checks and then doAddCamera. doAddCamera calls BridgeService.addCamera on a
 * background thread and, on a 200 result, returns result 1 and closes. The scan button opens
 * CaptureActivity directly when the camera permission is held. Otherwise it goes through
 * AddDeviceActivityPermissionsDispatcher, which calls back into the permission* methods, and
 * onRequestPermissionsResult sends a user who denies the camera permission toward the app's
 * settings.
 */
package com.soldavio.lianya.AddDevice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;
import com.zxing.activity.CaptureActivity;

import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

import permissions.dispatcher.PermissionRequest;

public class AddDeviceActivity extends LuBasicActivity implements
        View.OnClickListener {

	private static final String TAG = "AddDeviceActivity";

	private EditText et_alias, et_pwd, et_devid;
	/**
	 * Service used for addCamera; saveBtnAction reads BridgeService.mSelf directly for its
	 * duplicate check instead.
	 */
	private BridgeService mBridgeService = null;

	public AddDeviceActivity() {
		// Captures whatever BridgeService.mSelf holds when the activity object is constructed,
		// before onCreate runs.
		mBridgeService = BridgeService.mSelf;
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		applayCustomActionBar(getString(R.string.lianya_add_guide_title));

		((LuActionBar)mActionBar).showNormalRightBtn(true);
		((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

		LuUtil.translucentStatusBar(this, true);


		findView();
	}

	private void findView() {
		et_alias = (EditText) findViewById(R.id.et_alias);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_devid = (EditText) findViewById(R.id.et_devid);

		findViewById(R.id.btn_scan).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2014 is the scan request code; the scanned id replaces the id field only when it is
		// non-empty, so an empty scan keeps what the user typed.
		if (requestCode == 2014 && data != null) {
			String did = new String(data.getStringExtra("cameraid"));
			LuLog.e("info", "back:" + did);
			if (!TextUtils.isEmpty(did)) {
				et_devid.setText(did);
			}

		}
	}

	/**
	 * Checks run in order and stop at the first failure with a toast: empty id, then an id
	 * BridgeService.isValidDevid rejects, then an id already known to the service. Only after all
	 * three pass are the defaults filled in.
	 */
	void saveBtnAction(){
		String alias = et_alias.getText().toString();
		String devid = et_devid.getText().toString();
		// Username is always the fixed "admin"; only the password is user-editable.
		String user = "admin";
		String pwd = et_pwd.getText().toString();

		if (pwd.length() == 0)
			pwd = "admin";

		if (devid.length() == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.lianya_add_input_did_placehold ),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (! BridgeService.isValidDevid(devid)){
			Toast.makeText(getApplicationContext(), getString(R.string.global_invalid_id ),
					Toast.LENGTH_SHORT).show();
			return;
		}


		if (BridgeService.mSelf.getCamera(devid) != null) {
			Toast.makeText(getApplicationContext(), getString(R.string.lianya_add_camera_exist), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// An empty alias falls back to the id, so entering id "X" with no alias stores the camera
		// as "X".
		if (alias.length() == 0)
			alias = devid;
		doAddCamera(devid, alias, user, pwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_scan:
				// Without the camera permission the dispatcher handles the request; the scanner
				// opens only on this branch's else path.
				if (LuUtil.lacksPermission(this, Manifest.permission.CAMERA)){
					AddDeviceActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
				}else {
					Intent i = new Intent(m_context, CaptureActivity.class);
					startActivityForResult(i, 2014);
				}

				break;
			default:
				break;
		}
	}

	public void doAddCamera(final String did, final String alias,
			final String user, final String pwd) {

		new AsyncTask<Void, Void, Integer>() {
			// Remembers whether the loading dialog was shown, so onPostExecute closes it only in
			// that case.
			boolean bShowLoading = false;
			protected void onPreExecute() {

				super.onPreExecute();

				// The loading dialog is shown only when getUserStatus() is true.
				if (BridgeService.mSelf.getUserStatus()) {
					bShowLoading = true;
					LuDialog.getInstance().showLoading(AddDeviceActivity.this, null);
				}

			}

			@Override
			protected Integer doInBackground(Void... arg0) {
				return mBridgeService.addCamera(alias, did, user, pwd);
			}

			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				if (bShowLoading) {
					LuDialog.getInstance().close();
				}

				// Only a result of exactly 200 counts as success; any other code shows the failure
				// toast and keeps the form open so the user can retry.
				if (result == 200) { // 添加成功

					Toast.makeText(
							AddDeviceActivity.this,
							AddDeviceActivity.this.getResources().getString(
									R.string.lianya_add_succeed),
							Toast.LENGTH_LONG).show();
					// Result 1 tells the starting screen a camera was added.
					setResult(1);
					finish();


				} else {
					Toast.makeText(
							AddDeviceActivity.this,
							AddDeviceActivity.this.getResources().getString(
									R.string.lianya_add_failed),
							Toast.LENGTH_SHORT).show();
				}

			};

		}.execute();

	}

	/**
	 * Reached from the action bar's right button; the boolean is ignored and the save always runs.
	 */
	public void willEnterEditMode(boolean willSaving){
		saveBtnAction();
	}

	public void permissionSucceed(){
		LuLog.d(TAG, "permissionSucceed");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The dispatcher is notified first; the loop below then checks the camera entry itself.
		AddDeviceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		LuLog.d(TAG, "onRequestPermissionsResult");
		for (int i=0; i<permissions.length; i++){
			if (permissions[i].equals(Manifest.permission.CAMERA)){
				// On the first denied camera entry, shows a dialog whose OK opens this app's
				// system settings page, then stops scanning.
				if (grantResults[i] == PackageManager.PERMISSION_DENIED){
					LuUtil.showConfirmDialog(this, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_camera_message), new LuUtil.LuConfirmDialogInterface() {
						@Override
						public void didClickedOK() {
							LuUtil.toSelfSetting(m_context);
						}
					});
					break;
				}
			}
		}
	}

	public void permissionShowRationable(PermissionRequest request){
		LuLog.d(TAG, "permissionShowRationable");
		// No rationale UI is shown; the permission request is re-issued at once.
		request.proceed();
	}

	public void permissionDenied(){
		LuLog.d(TAG, "permissionDenied");
	}

	public void permissionAskAgain(){
		LuLog.d(TAG, "permissionAskAgain");
	}
}
