package com.soldavio.lianya.AddDevice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DemoApplication;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

import permissions.dispatcher.PermissionRequest;

public class AddDeviceSelectionActivity extends LuBasicActivity implements View.OnClickListener ,SearchResultHandler {
    private static final String TAG = "AddDevSelectionActivity";
    LinearLayout ll_ap;
    LinearLayout ll_scan;

    private ListView dev_listview;
    /**
     * True after startSearch until this class calls stopSearch; it decides whether a running
     * search must be stopped first.
     */
    private boolean isSearching = false;
    private SearchListAdapter listAdapter = null;

    /**
     * Read from the static instance when the activity is constructed; setSearchResultData allows
     * it to be null.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    TextView tv_device_count;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_selection);
        applayCustomActionBar(getString(R.string.config_net_type));
        ((LuActionBar)mActionBar).showNormalRightBtn(true);
        ((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.refresh_icon);
        LuUtil.translucentStatusBar(this,true);

        listAdapter = new SearchListAdapter(this);
        initView();
        initListener();

        dev_listview.setAdapter(listAdapter);

        startSearch();
    }

    private void initListener() {

        ll_ap.setOnClickListener(this);
        ll_scan.setOnClickListener(this);
        dev_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SearchListAdapter.SearchDevItem searchDevItem = listAdapter.getItemContent(position);
                if(searchDevItem == null)
                {
                    return;
                }
                // The device ID serves as both the name and the ID of the new camera.
                final String strName = searchDevItem.uuid;
                final String strDID = searchDevItem.uuid;
                if(!BridgeService.isValidDevid(strDID))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.global_invalid_id), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A device BridgeService already holds is refused with a toast.
                if(BridgeService.mSelf.getCamera(strDID) != null)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.lianya_add_camera_exist), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A device at this address goes through the AP flow instead. In the dialog, index
                // 1 reruns the ll_ap click (stopping the search and opening the Wi-Fi screen) and
                // index 2 exits the application; other indices do nothing here.
                if (searchDevItem.ipAddr != null && searchDevItem.ipAddr.equals("192.168.10.1")) {

                    LuUtil.showThreeButtonDialog(
                            m_context,
                            getString(R.string.global_tip),
                            getString(R.string.lianya_add_failed_by_ap),
                            getString(R.string.global_cancel),
                            getString(R.string.lianya_add_ap_add),
                            getString(R.string.global_exit),
                            new LuUtil.LuMultiDialogInterface() {

                                @Override
                                public void didClicked(int index) {
                                    LuLog.d(TAG,"index: "+ index);
                                    if (index == 1) {
                                        onClick(ll_ap);
                                    } else if(index == 2){
                                        DemoApplication.mSelf.exit();
                                    }
                                }
                            }
                    );
                    return;
                }

                new AsyncTask<Void , Void, Integer>(){
                    // Remembers whether the loading dialog was opened so onPostExecute closes it
                    // only in that case.
                    boolean bShowLoading = false;
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The loading dialog appears only when getUserStatus returns true.
                        if(BridgeService.mSelf.getUserStatus())
                        {
                            bShowLoading = true;

                            LuDialog.getInstance().showLoading(m_context,null);
                        }

                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        // Runs off the UI thread and adds the device with "admin" as both user
                        // name and password.
                        return  mBridgeService.addCamera( strName , strDID ,  "admin", "admin");
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);

                        if(bShowLoading)
                        {
                            LuDialog.getInstance().close();
                        }
                        // 200 means success and closes the screen with result 1; any other code is
                        // appended to the failure message and the screen stays open.
                        if ( result == 200) {
                            Toast.makeText(AddDeviceSelectionActivity.this,getResources().getString(R.string.lianya_add_succeed),Toast.LENGTH_LONG).show();
                            setResult(1);
                            finish();
                        } else {
                            Toast.makeText(AddDeviceSelectionActivity.this, getResources().getString(R.string.lianya_add_failed) + result, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });
    }

    private void initView() {
        ll_ap = (LinearLayout)findViewById(R.id.ll_ap);
        ll_scan = (LinearLayout)findViewById(R.id.ll_scan);

        dev_listview = (ListView) findViewById(R.id.dev_listview);
        tv_device_count = (TextView)findViewById(R.id.tv_device_count);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ll_ap:
            {
                // Stops a running search before opening the Wi-Fi screen; the clicked view's id is
                // sent as add_device_action, which that screen forwards in turn.
                if(isSearching)
                {
                    isSearching = false;
                    mBridgeService.stopSearch();
                }

                Intent intent = new Intent(m_context,AddDeviceByInputWiFiPasswdActivity.class);

                intent.putExtra("add_device_action",v.getId());

                startActivityForResult(intent,201);
                break;
            }
            case R.id.ll_scan:
            {
                // Without the camera permission, only the permission check runs. permissionSucceed
                // here only logs, so the scan screen opens on a later tap once the permission is
                // held.
                if(LuUtil.lacksPermission(m_context, Manifest.permission.CAMERA))
                {

                    AddDeviceSelectionActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);

                }else{
                    Intent intent = new Intent(m_context, AddDeviceActivity.class);
                    startActivityForResult(intent , 201);
                }

                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        LuLog.e(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        // Same relay as the Wi-Fi screen: result 1 from a child closes this screen with result 1
        // too.
        if (requestCode == 201 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }
    @Override
    protected void onDestroy()
    {
        // Stops the search whether or not one is marked as running.
        isSearching = false;
        mBridgeService.stopSearch();
        super.onDestroy();

    }

    /**
     * Restarts from an empty list: it stops a running search, clears the adapter, shows a count of
     * 0, and starts again with this activity as the result handler. After the first check
     * isSearching is always false, so the second branch always runs.
     */
    private void startSearch()
    {
        if(isSearching)
        {
            isSearching = false;
            mBridgeService.stopSearch();
        }
        listAdapter.ClearAll();
        listAdapter.notifyDataSetChanged();
        tv_device_count.setText(getString(R.string.lianya_add_lansearch_tip,0));
        if (!isSearching)
        {
            isSearching = true;
            mBridgeService.startSearch(this);
        }
    }

    /**
     * Called by the search for each device found, possibly off the UI thread, so the adapter
     * change is posted with runOnUiThread. flag, which says whether the device is already added,
     * is computed before posting and passed to the adapter.
     */
    @Override
    public void setSearchResultData(int i, final String strDevName, final String strMode, final String strUUID, final String strIpAddr, int indexRec, final int indexDev) {
        LuLog.d(TAG,  "SearchResult:" + strUUID + " dev:" + indexDev + " strIpAddr: " + strIpAddr);
        final boolean flag =  mBridgeService != null && mBridgeService.getCamera(strUUID) != null;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // When AddCamera returns false, the list and count are left as they were.
                if(!listAdapter.AddCamera(strDevName, strMode, strUUID, indexDev, flag, strIpAddr))
                {
                    return;
                }
                tv_device_count.setText(getString(R.string.lianya_add_lansearch_tip,listAdapter.getCount()));

                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Restarts the search, dropping earlier results.
     */
    @Override
    public void willEnterEditMode(boolean bEnter) {
        startSearch();
    }


    public void permissionSucceed()
    {
        LuLog.d(TAG, "permissionSucceed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AddDeviceSelectionActivityPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
        LuLog.d(TAG, "onRequestPermissionsResult");

        // Besides the dispatcher's handling, a denied CAMERA entry shows a dialog whose OK opens
        // the app's settings page; break stops after the first CAMERA entry.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                    LuUtil.showConfirmDialog(m_context,
                            getString(R.string.lu_permission_request_title),
                            getString(R.string.lu_permission_camera_message),
                            new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {
                                    LuUtil.toSelfSetting(AddDeviceSelectionActivity.this);
                                }
                            }
                    );
                    break;
                }
            }
        }
    }

    /**
     * Goes straight to the system permission prompt without showing an explanation.
     */
    public void permissionShowRationable(PermissionRequest request)
    {
        LuLog.d(TAG,"permissionShowRationable");
        request.proceed();
    }


    public void permissionDenied()
    {
        LuLog.d(TAG,"permissionDenied");
    }


    /**
     * Like permissionDenied, this only logs; the camera-denied dialog comes from
     * onRequestPermissionsResult instead.
     */
    public void permissionAskAgain()
    {
        LuLog.d(TAG,"permissionAskAgain");
    }

}
