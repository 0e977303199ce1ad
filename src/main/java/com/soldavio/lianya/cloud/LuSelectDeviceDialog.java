/*
 * Shows a dialog that lists the cameras from BridgeService. It works in one of two modes chosen by
 * the Builder constructor: check mode, where tapping a row marks it and confirm reports the marked
 * device, or pick mode, where tapping a playable device reports it at once and closes the dialog.
 * The Builder also serves as the list adapter's callback, creating row holders and binding each
 * row by position. mDataList and mCameraList share the same order, so one position indexes both.
 */
package com.soldavio.lianya.cloud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DisplayManager.LuCameraManageCenter;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuCheckItemViewHolde;
import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;

public class LuSelectDeviceDialog extends Dialog {
    public static final int LuPayType_alipay = 1;
    public static final int LuPayType_weixin = 2;
    public static final int LuPayType_paypal = 3;
    public static final int LuPayType_apple = 4;

    public interface LuSelectDeviceDialogCallback {
        void willSelectDevice(String strDevid);
    }

    public LuSelectDeviceDialog(Context context) {
        super(context);

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        // create() later sets the window gravity to center, which replaces this setting.
        wmlp.gravity = Gravity.RIGHT;
    }

    public LuSelectDeviceDialog(Context context, int theme) {
        super(context, theme);

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.gravity = Gravity.RIGHT;
    }

    public static class Builder implements LuSettingAdapter.LuSettingAdapterCallback {
        private Context m_context;
        private String mCurDevid = "";

        private LuSettingAdapter mListAdapter = null;
        private ListView mListView = null;

        private List<LuSettingItem> mDataList = new ArrayList<>();
        private ArrayList<CameraParamsBean> mCameraList = new ArrayList<>();

        private LuSelectDeviceDialogCallback mInterface = null;

        /**
         * Defaults to check mode, so the context-only constructor gives a check list with no
         * device marked and no callback.
         */
        boolean isCheckMode = true;
        List<CameraParamsBean> playCameraList;

        public Builder(Context context) {
            m_context = context;
        }

        // 创建一个支持选择功能的Builder
        public Builder(Context context, LuSelectDeviceDialogCallback callback) {
            m_context = context;
            mInterface = callback;
            isCheckMode = false;
            playCameraList = LuCameraManageCenter.getInstance().allCameras();
        }

        /**
         * Check mode with strDid marked at the start.
         */
        public Builder(Context context, String strDid, LuSelectDeviceDialogCallback callback) {
            m_context = context;
            mInterface = callback;
            mCurDevid = strDid;
            isCheckMode = true;
        }

        public LuSelectDeviceDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final LuSelectDeviceDialog dialog = new LuSelectDeviceDialog(m_context, R.style.GeneralDialogStyle);

            View layout = inflater.inflate(R.layout.view_lu_select_device_dialog, null);

            mListView = (ListView) layout.findViewById(R.id.listview);

            mListAdapter = new LuSettingAdapter(m_context);
            mListAdapter.setInterface(this);
            mListView.setAdapter(mListAdapter);

            // The camera list is read when create() runs, not when the Builder is made.
            mCameraList = BridgeService.mSelf.getCameraList();

            // One row is appended per camera, in the same order, and the row type passed to
            // LuSettingItem depends on the mode.
            for (CameraParamsBean params : mCameraList) {
                if (isCheckMode) {
                    mDataList.add(new LuSettingItem(6, params.getDid(), false));
                } else {
                    mDataList.add(new LuSettingItem(0, params.getDid(), false));
                }
            }

            mListAdapter.setDataList(mDataList);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CameraParamsBean cameraParamsBean = mCameraList.get(position);

                    // In check mode a tap only moves the mark and redraws; the choice is reported
                    // by confirm.
                    if (isCheckMode) {
                        mCurDevid = cameraParamsBean.getDid();
                        mListAdapter.notifyDataSetChanged();
                    } else {
                        // contains relies on CameraParamsBean's equals to match the playing
                        // cameras.
                        if (playCameraList.contains(cameraParamsBean)) {
                            Toast.makeText(m_context, "该设备已经在播放中", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 状态 9：密码错误
                        if (cameraParamsBean.getStatus() == 9) {
                            Toast.makeText(m_context, R.string.global_invalid_pwd, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!cameraParamsBean.isOnline()) {
                            Toast.makeText(m_context, R.string.global_offline, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Only a device that passes every check above is reported, and the dialog
                        // then closes.
                        mCurDevid = cameraParamsBean.getDid();

                        if (null != mInterface) {
                            mInterface.willSelectDevice(mCurDevid);
                        }

                        dialog.dismiss();
                    }
                }
            });

            layout.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            layout.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mInterface) {
                        mInterface.willSelectDevice(mCurDevid);
                    }

                    dialog.dismiss();
                }
            });

            dialog.addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

            // This call replaces the content that addContentView set just above.
            dialog.setContentView(layout);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            // The window wraps its content and is centered.
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT; // 设置宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);

            return dialog;
        }

        public Builder setContentView(View v) {
            return this;
        }

        @Override
        public Object createHolder(int cellType, View cellView) {
            Object temp = null;

            if (isCheckMode) {
                temp = new LuCheckItemViewHolde(cellView);
            } else {
                temp = new LuGeneralItemViewHolde(cellView);
            }

            return temp;
        }

        @Override
        public void updateHolder(int position, Object holder) {
            LuSettingItem item = mDataList.get(position);
            if (null == item) {
                return;
            }

            // The row's position selects the camera from mCameraList, which relies on the shared
            // order of the two lists.
            CameraParamsBean b = mCameraList.get(position);

            if (isCheckMode) {
                LuCheckItemViewHolde checkItemViewHolde = (LuCheckItemViewHolde) holder;
                checkItemViewHolde.showBottomLint(item.bHasBottomLine);
                checkItemViewHolde.titleTextView.setText(b.getName());

                // The mark follows mCurDevid, so after a tap notifyDataSetChanged moves it to the
                // new row.
                boolean checked = mCurDevid != null && mCurDevid.equals(b.getDid());
                checkItemViewHolde.setChecked(checked);
            } else {
                LuGeneralItemViewHolde generalItemViewHolde = (LuGeneralItemViewHolde) holder;
                generalItemViewHolde.showBottomLint(item.bHasBottomLine);

                generalItemViewHolde.titleTextView.setText(b.getName());
                generalItemViewHolde.detailTextView.setText("");

                // playCameraList is set only by the pick-mode constructor, and it is read only in
                // this branch; playing or offline devices are greyed, and the others are shown in
                // white.
                if (playCameraList.contains(b)) {
                    generalItemViewHolde.titleTextView.setTextColor(ContextCompat.getColor(m_context, R.color.disableStateColor));
                } else {
                    generalItemViewHolde.titleTextView.setTextColor(ContextCompat.getColor(m_context, b.isOnline() ? R.color.white : R.color.disableStateColor));
                }
            }
        }
    }
}
