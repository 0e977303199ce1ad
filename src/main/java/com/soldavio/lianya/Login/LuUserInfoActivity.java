/*
 * Account settings screen built as a fixed list of LuSettingItem rows. reloadData fills mDataList,
 * and LuSettingAdapter calls back into createHolder and updateHolder with a row index, which map
 * each row's cell id to a title in mTitleMap and to live values from BridgeService and
 * LuDefaultSetting. Row taps go through itemClickedAction: password change, account deletion
 * (request code 2000) and a hidden server switch after 15 quick taps. Logout, and a deletion that
 * returns result 1, both finish with g_activity_logout_result_code and a "didlogout" extra.
 */
package com.soldavio.lianya.Login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuCornerButtonItemViewHolde;
import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.customComponent.LuChoiseItemDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

public class LuUserInfoActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Result code returned to the caller, with extra "didlogout" = true, both on logout and after
     * a successful account deletion.
     */
    public final static int g_activity_logout_result_code = 222;

    /**
     * Cell ids are keys for mTitleMap, button tags and switch case labels. As final fields set
     * from string literals they are constants, which the switch statements require.
     */
    private final String g_account_cell          = "g_account_cell";
    private final String g_modify_pwd_cell       = "g_modify_pwd_cell";
    private final String g_serverinfo_cell       = "g_serverinfo_cell";
    private final String g_logout_cell           = "g_logout_cell";
    /**
     * The split cell has no title in mTitleMap and uses no holder.
     */
    private final String g_general_split_cell    = "g_general_split_cell";
    private final String g_delete_account_cell   = "g_delete_account_cell";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null; //页面按钮列表
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private Map<String, String>  mTitleMap = new HashMap<String, String>();

    /**
     * Counts taps on the server row; the delayed g_debug_timer_msg sets it back to 0.
     */
    private int debugClickedCount = 0;
    private final static int g_debug_timer_msg = 110;

    Handler mDebugHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == g_debug_timer_msg) {
                debugClickedCount = 0;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_general_setting);
        applayCustomActionBar(getString(R.string.lianya_userinfo_title));
        LuUtil.translucentStatusBar(this, true);

        initView();
        reloadData();
    }

    private void initView() {
        mListView = (ListView)findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        // mTitleMap must be filled before reloadData runs in onCreate, because updateHolder reads
        // titles from it.
        initTitleMap();
    }

    public void initTitleMap() {
        mTitleMap.put(g_account_cell, getString(R.string.lianya_userinfo_account));
        mTitleMap.put(g_modify_pwd_cell, getString(R.string.lianya_userinfo_modify_pwd));
        mTitleMap.put(g_serverinfo_cell, getString(R.string.lianya_userinfo_server));
        mTitleMap.put(g_logout_cell, getString(R.string.lianya_userinfo_logout));
        mTitleMap.put(g_delete_account_cell, getString(R.string.delete_account));
    }


    /**
     * Resulting indexes: 0 split, 1 account, 2 modify password, 3 server, 4 delete account, 5 and
     * 6 split, 7 logout. The ListView position is used directly as an index into this list.
     */
    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();

            // cell types: 0 = normal, 1 = split, 4 = button
            mDataList.add(new LuSettingItem(1, g_general_split_cell, false));
            mDataList.add(new LuSettingItem(0, g_account_cell, true));
            mDataList.add(new LuSettingItem(0, g_modify_pwd_cell, true));
            mDataList.add(new LuSettingItem(0, g_serverinfo_cell, true));
            mDataList.add(new LuSettingItem(0, g_delete_account_cell, true));

            mDataList.add(new LuSettingItem(1, g_general_split_cell, false));

            mDataList.add(new LuSettingItem(1, g_general_split_cell, false));

            mDataList.add(new LuSettingItem(4, g_logout_cell, false));

            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int section, View convertView) {
        // The section is an index into mDataList. Split rows (celltype 1) get a null holder, and
        // updateHolder then returns at once.
        LuSettingItem item = ((LuSettingItem)mDataList.get(section));
        if (item.celltype == 0) {
            LuGeneralItemViewHolde holder = new LuGeneralItemViewHolde(convertView);
            return holder;
        } else if (item.celltype == 4) {
            LuCornerButtonItemViewHolde holder = new LuCornerButtonItemViewHolde(convertView);
            // The listener reads the tag that updateHolder sets, so the button acts for whichever
            // row it is currently bound to; only the logout tag does anything.
            holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String)v.getTag();
                    if (tag.equals(g_logout_cell)) {
                        willLogout();
                    }
                }
            });
            return holder;
        }
        return null;
    }

    @Override
    public void updateHolder(int section, Object holder) {
        if (holder == null) {
            return;
        }
        LuSettingItem item = ((LuSettingItem)mDataList.get(section));
        if (item == null) {
            return;
        }
        if (item.celltype == 0) {
            LuGeneralItemViewHolde h = ((LuGeneralItemViewHolde)holder);
            h.titleTextView.setText(mTitleMap.get(item.cellid));
            h.showBottomLint(item.bHasBottomLine);
            // The detail is cleared first so that rows without a detail value show nothing rather
            // than text left over from another row.
            h.detailTextView.setText("");
            switch (item.cellid) {
                case g_account_cell: {
                    h.detailTextView.setText(BridgeService.mSelf.getUsername());
                    break;
                }
                case g_serverinfo_cell: {
                    String region = LuDefaultSetting.getLoginRegion(m_context);
                    // Same region-to-label lookup as on the registration screen, so the row shows
                    // the currently stored login region.
                    CharSequence description = (CharSequence) BridgeService.mSelf.regionMapInfo(m_context).get(region);
                    h.detailTextView.setText(description);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (item.celltype == 4) {
            LuCornerButtonItemViewHolde h = ((LuCornerButtonItemViewHolde)holder);
            h.confirmButton.setText(mTitleMap.get(item.cellid));
            h.confirmButton.setTag(item.cellid);
        }
    }


    /**
     * The position comes straight from the ListView and indexes mDataList, relying on the adapter
     * listing rows in the same order.
     */
    public void itemClickedAction(int section) {
        LuSettingItem item = ((LuSettingItem)mDataList.get(section));
        if (item == null) {return;}

        switch (item.cellid) {
            case g_serverinfo_cell: { // 连续快速点击15次后显示服务器切换对话框
                debugClickedCount ++;
                // Each tap cancels the pending reset and schedules a new one 500 ms later, so taps
                // must come less than 500 ms apart. For example, taps at 0, 400 and 800 ms keep
                // counting, but a 600 ms gap lets the reset fire and the count restarts from 0.
                mDebugHandler.removeMessages(g_debug_timer_msg);
                if (debugClickedCount >= 15) {
                    debugClickedCount = 0;
                    showServerAction();
                }
                else {
                    mDebugHandler.sendEmptyMessageDelayed(g_debug_timer_msg, 500);
                }
                break;
            }
            case g_modify_pwd_cell: {
                LuUtil.gotoActivity(m_context, LuModifyLoginPwdActivity.class, null);
                break;
            }
            case g_delete_account_cell: {
                Intent intent = new Intent();
                intent.setClass(m_context, LuDeleteAccountActivity.class);
                // Request code 2000 is matched in onActivityResult to detect a finished deletion.
                startActivityForResult(intent,  2000);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void showAreaDialog() {
        final List<String> areaList = BridgeService.mSelf.regionDescriptionArr(m_context);
        LuChoiseItemDialog dlg = new LuChoiseItemDialog.Builder(m_context, getString(R.string.select_region_title), areaList).create();
        dlg.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
            @Override
            public void didSelectItem(int section, int row) {
                String description = areaList.get(row);
                String region = BridgeService.mSelf.regionForDescription(m_context, description);
                LuDefaultSetting.setLoginRegion(m_context, region);
                BridgeService.mSelf.updateServerAddress(m_context);
                LuDefaultSetting.setForceTestServer(m_context, false);
                mListAdapter.notifyDataSetChanged();

                LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.select_region_ok_tip), new LuUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        doLogout();
                    }
                });
            }
        });
        dlg.show();
    }

    private void showServerAction() {
        // The message names the server currently in use. Button index 1 selects the test server,
        // and the other index selects the production server.
        boolean isTest = LuDefaultSetting.isForceTestServer(m_context);
        String server = "正式服务器";
        if (isTest) {
            server = "测试服务器";
        }
        LuUtil.showCustomConfirmDialog(m_context, getString(R.string.global_tip), "APP当前工作在 " + server + "，请选择需要切换的服务器", "正式服务器", "测试服务器", new LuUtil.LuMultiDialogInterface() {
            @Override
            public void didClicked(int clickedBtnIndex) {
                // Only the stored flag changes here; the toast tells the user that a restart is
                // needed for it to take effect.
                LuDefaultSetting.setForceTestServer(m_context, clickedBtnIndex == 1);
                if (clickedBtnIndex == 1) {
                    Toast.makeText(m_context, "已经切换到 测试服务器，重启APP生效", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(m_context, "已经切换到 正式服务器，重启APP生效", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void willLogout() {
        // Logout goes through a confirmation dialog, and doLogout runs only if the user confirms.
        LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.lianya_userinfo_logout_confirm), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                doLogout();
            }
        });
    }

    /**
     * Nothing is cleared here; the logout is only reported to the caller through the result intent
     * before the screen closes.
     */
    void doLogout() {
        Intent intent = new Intent();
        intent.putExtra("didlogout", true);
        setResult(g_activity_logout_result_code, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LuLog.d(TAG, "onActivityResult...." + requestCode + " resultcode = " + resultCode);
        // Result code 1 from the deletion screen is treated as success and answered exactly like a
        // logout, so the caller handles both the same way.
        if (requestCode == 2000 && resultCode == 1) { //if success
            Intent intent = new Intent();
            intent.putExtra("didlogout", true);
            setResult(g_activity_logout_result_code, intent);
            finish();
        }
    }
}
