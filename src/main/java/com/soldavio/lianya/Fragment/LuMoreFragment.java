/*
 * Builds the "more" tab: a header with the signed-in account and device count, and a list of five
 * rows that open general settings, privacy or agreement pages, mail crash logs, or show the app
 * version. The root view is inflated once and kept. Each onResume refreshes the header and
 * rebuilds the rows through reloadData. The adapter then calls createHolder and updateHolder to
 * bind each row by its cell id, taking titles from mTitleMap, which onCreateView fills before the
 * first bind. A long press on the avatar turns the debug log on or off or exports it, and a tap on
 * the header opens the user page or calls doLogout.
 */
package com.soldavio.lianya.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.Login.LuUserInfoActivity;
import com.soldavio.lianya.More.LuAppGeneralSettingActivity;
import com.soldavio.lianya.More.LuPrivacyActivity;
import com.soldavio.lianya.R;
import com.soldavio.lianya.TabbarMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.lgEmail;

public class LuMoreFragment extends LuRootBasicFragment implements LuSettingAdapter.LuSettingAdapterCallback, View.OnClickListener {
    /**
     * Each cell id is a key into mTitleMap and a case label in updateHolder and itemClickedAction.
     * The ids must stay final with literal values so the switch statements accept them as
     * constants.
     */
    private final String g_general_setting_cell            = "g_general_setting_cell";
    private final String g_app_version_cell                = "g_app_version_cell";
    private final String g_feedback_cell                   = "g_feedback_cell";
    private final String g_privacy_cell                    = "g_privacy_cell";
    private final String g_agreement_cell                  = "g_agreement_cell";
    private final String g_general_split_cell              = "g_general_split_cell";

    private View mRootView;

    private TextView tv_total_device;
    private TextView tv_account;

    private ImageView iv_header = null;
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * This list is shared with the adapter through setDataList. reloadData rewrites it in place,
     * and the positions passed to the callbacks index into it.
     */
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated only on the first call and reused afterwards, so the listeners
        // and the title map are set up once.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.more_setting_fragment_page, container, false);
            tv_total_device = mRootView.findViewById(R.id.tv_total_device);
            // In AP mode the device count line is hidden.
            tv_total_device.setVisibility(BridgeService.mSelf.isAPMode ? View.GONE : View.VISIBLE);
            tv_account = mRootView.findViewById(R.id.tv_account);
            mRootView.findViewById(R.id.ll_header).setOnClickListener(this);
            mRootView.findViewById(R.id.iv_header).setOnClickListener(this);
            iv_header = mRootView.findViewById(R.id.iv_header);

            iv_header.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Holds the opposite of the current logcat setting. The first button's label
                    // offers that change, and button 0 stores it.
                    final boolean isEnabledDebug = !LuDefaultSetting.isEnableLogcat(m_context);
                    LuUtil.showCustomConfirmDialog(m_context, getString(R.string.global_tip), "请选择打开或关闭日志功能",
                            isEnabledDebug ? "打开日志" : "关闭日志", "导出日志", new LuUtil.LuMultiDialogInterface() {
                                @Override
                                public void didClicked(int btnIndex) {
                                    if (btnIndex == 0) {
                                        LuDefaultSetting.setEnableLogcat(m_context, isEnabledDebug);
                                        Toast.makeText(m_context, "日志已"+(isEnabledDebug ? "打开" : "关闭")+"，重启app生效，"+
                                                getString(R.string.lu_permission_storage_message), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Any other button shares the log file at LuLog.logpath as
                                        // a plain-text stream through the system chooser. If the
                                        // file is absent, a notice is shown instead.
                                        File file = new File(LuLog.logpath);
                                        if (file.exists()) {
                                            Intent shareIntent = new Intent();
                                            shareIntent.setAction(Intent.ACTION_SEND);//设置分享行为
                                            Uri uri = LuUtil.getFileUriForPath(m_context, LuLog.logpath);
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);//添加分享内容
                                            shareIntent.setType("text/plain");//设置分享内容的类型
                                            startActivity(Intent.createChooser(shareIntent, "share"));
                                        } else {
                                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_confirm), "No debug log file, confirm you did open debug and restarted APP", null);
                                        }
                                    }
                                }
                            });
                    return true;
                }
            });

            mListView = (ListView)mRootView.findViewById(R.id.listview);
            mListAdapter = new LuSettingAdapter(m_context);
            mListAdapter.setInterface(LuMoreFragment.this);
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    itemClickedAction(position);
                }
            });

            initTitleMap();
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged-in users see their name and camera count. Otherwise only the account text
        // changes, and the device count line keeps whatever it showed before.
        if (BridgeService.mSelf.getUserStatus()) {
            tv_account.setText(BridgeService.mSelf.getUsername());
            tv_total_device.setText(getString(R.string.mine_device_count, BridgeService.mSelf.getCameraList().size()));
        } else {
            tv_account.setText(R.string.mine_not_login);
        }
        // The rows are rebuilt on every resume.
        reloadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mRootView is cached across view recreations, so it is detached from its old container
        // here. A view that still has a parent cannot be added to the new container in the next
        // onCreateView.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    public void initTitleMap() {
        mTitleMap.put(g_general_setting_cell, getString(R.string.lianya_mine_set_));
        mTitleMap.put(g_feedback_cell, getString(R.string.lianya_mine_help));
        mTitleMap.put(g_privacy_cell, getString(R.string.lianya_about_privacy));
        mTitleMap.put(g_agreement_cell, getString(R.string.lianya_about_user_agreement));
        mTitleMap.put(g_app_version_cell, getString(R.string.lianya_mine_about));
    }

    /**
     * Rebuilds the five rows in display order under a lock on the list. Every row uses celltype 0
     * and a bottom line, so createHolder returns a LuGeneralItemViewHolde for each of them.
     */
    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();

            mDataList.add(new LuSettingItem(0, g_general_setting_cell, true));
            mDataList.add(new LuSettingItem(0, g_feedback_cell, true));
            mDataList.add(new LuSettingItem(0, g_privacy_cell, true));
            mDataList.add(new LuSettingItem(0, g_agreement_cell, true));
            mDataList.add(new LuSettingItem(0, g_app_version_cell, true));

            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int position, View layout) {
        LuSettingItem settingItem = mDataList.get(position);

        // Only celltype 0 has a holder. Any other type yields null, which updateHolder ignores.
        if (settingItem.celltype == 0) {
            return new LuGeneralItemViewHolde(layout);
        } else {
            return null;
        }
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) return;

        LuSettingItem settingItem = mDataList.get(position);
        if (settingItem == null) return;

        LuGeneralItemViewHolde viewHolde = (LuGeneralItemViewHolde)holder;
        // Holders are reused across rows, so the detail text is cleared first. Without this, the
        // version string could linger on a row that is not the version row.
        viewHolde.detailTextView.setText("");
        viewHolde.showBottomLint(settingItem.bHasBottomLine);
        viewHolde.titleTextView.setText(mTitleMap.get(settingItem.cellid));

        switch (settingItem.cellid) {
            case g_app_version_cell:
                viewHolde.detailTextView.setText(LuUtil.getAppVersionName(m_context));
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches a tap by the row's cell id. The position indexes mDataList, which is the same
     * list the adapter displays.
     */
    public void itemClickedAction(int position) {
        final LuSettingItem settingItem = mDataList.get(position);
        if (settingItem == null) return;
        final List<String> retList;

        switch (settingItem.cellid) {
            case g_general_setting_cell:
                LuUtil.gotoActivity(m_context, LuAppGeneralSettingActivity.class, null);
                break;
            case g_privacy_cell:
                Intent intent = new Intent(m_context, LuPrivacyActivity.class);
                startActivity(intent);
                break;
            case g_agreement_cell:
                intent = new Intent(m_context, LuPrivacyActivity.class);
                // The agreement row opens the same activity as the privacy row and is told apart
                // by a type extra of 1.
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case g_feedback_cell:
                // A null result (no log directory) and an empty list are handled alike, with a
                // toast.
                retList = loadCrashLogFile();
                if (retList == null || retList.size() == 0) {
                    Toast.makeText(m_context, getString(R.string.mine_no_crash_file), Toast.LENGTH_SHORT).show();
                } else {
                    LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.mine_has_crash_file), new LuUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            LuDialog.getInstance().showLoading(m_context, null);
                            // Sending runs off the main thread while a loading dialog is shown.
                            // The callback reaches the UI only by posting to mHandler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    lgEmail mlgEmail = new lgEmail();
                                    mlgEmail.lgSendEmail(m_context, "日志上报", retList, new lgEmail.Callback() {
                                        @Override
                                        public void onSendEailCbk(boolean isSendOK) {
                                            // Log files are deleted only after a successful send,
                                            // so a failed send leaves them for the next try. The
                                            // done message is posted either way.
                                            if (isSendOK){
                                                //邮件发送成功后删除日志文件，失败的话保留
                                                for (String delFileName : retList){
                                                    new File(delFileName).delete();
                                                }
                                            }
                                            mHandler.sendEmptyMessage(g_send_email_ok_msg);
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                }
            default:
                break;
        }
    }

    private void doLogout() {
        TabbarMainActivity.mSelf.doLogout();
    }

    /**
     * Collects full paths of the .log files in the log directory, each joined as directory plus
     * "/" plus name. Returns null if the directory is missing or cannot be listed, and an empty
     * list if it holds no such files.
     */
    private List<String> loadCrashLogFile() {
        List<String> ret = new ArrayList<>();
        String crashDir = LuUtil.getLogPath();
        File dir = new File(crashDir);
        if (!dir.exists()) {
            return null;
        }

        String list[] = dir.list();
        if (list == null) {
            return null;
        }

        for (String name : list) {
            if (TextUtils.isEmpty(name)) continue;
            if (!name.endsWith(".log")) continue;
            ret.add(crashDir+"/"+name);
        }

        return ret;
    }

    /**
     * Message codes handled by mHandler.
     */
    private static final int g_change_device_list    = 1;
    private static final int g_send_email_ok_msg     = 2;

    /**
     * The Handler is bound to the looper of the thread that creates the fragment. The email thread
     * posts g_send_email_ok_msg here to close the loading dialog and show the result dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case g_change_device_list:
                    TabbarMainActivity.mSelf.showDeviceList();
                    break;
                case g_send_email_ok_msg:
                    LuDialog.getInstance().close();
                    LuUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.mine_did_send_crash), null);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LuLog.e(TAG, ".....onActivityResult "+resultCode+" requestCode = " + requestCode+" data = "+data);

        // Only the result code is checked here. A result of 222 with non-null data logs the user
        // out. The same number is used as the request code when LuUserInfoActivity is opened.
        if (resultCode == 222 && data != null) {
            doLogout();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.iv_header:
            case R.id.ll_header: {
                // Without a login, a tap on the header calls doLogout instead of opening the user
                // page.
                if (!BridgeService.mSelf.getUserStatus()) {
                    doLogout();
                    return;
                }

                Intent intent = new Intent(m_context, LuUserInfoActivity.class);
                startActivityForResult(intent, 222);
            } break;
        }
    }
}
