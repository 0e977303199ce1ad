/*
 * Shows the phone's local album as two pages inside a pager that cannot be swiped: photos, and
 * either videos or downloaded SD-card files. The activity serves as the callback for its album
 * fragments, the pager adapter and a left tool view. It keeps the edit and select-all state and
 * sends it to the fragments as broadcasts. Delete, share and save act on the selected files of
 * whichever page is showing. setupSubviews must run before onStart, because
 * getCurrentAlbumFragment indexes mFragmentList by the pager's current item.
 */
package com.soldavio.lianya.LocalAlbum;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.LuFragmentPagerAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

public class LuLocalAlbumActivity extends LuBasicActivity implements LuAlbumFragment.LuAlbumFragmentCallback, LuFragmentPagerAdapter.LuFragmentPagerAdapterCallback, ViewPager.OnPageChangeListener, LuLeftAlbumToolView.LuAlbumToolViewCallback, View.OnClickListener{

    /**
     * Broadcast action whose boolean "value" extra turns selection checkboxes on or off in the
     * fragments.
     */
    public static final String g_albumEnterEditIntent = "g_albumEnterEditIntent";
    public static final String g_albumSelectIntent = "g_albumSelectIntent";
    /**
     * Broadcast action whose boolean "value" extra selects or clears every file on a page.
     */
    public static final String g_albumSelectAllIntent = "g_albumSelectAllIntent";
    /**
     * Swiping is turned off, so pages change only through didSelectSegment or the initial
     * setCurrentItem.
     */
    LuViewPager m_viewPager = null;
    private LuFragmentPagerAdapter mPagerAdapter = null;
    /**
     * Index 0 is the photo page and index 1 is the video or download page; this order must match
     * the pager item indexes.
     */
    private List<LuAlbumFragment> mFragmentList = new ArrayList<LuAlbumFragment>();
    /**
     * Taken from the intent; it selects the download file type for the second page and opens that
     * page first.
     */
    private boolean isSDFiles;
    /**
     * Stays null when no devid extra is given; database cleanup on delete is then skipped and the
     * preview gets a null devid.
     */
    private CameraParamsBean mCamModel;
    TextView tv_edit,tv_all;


    private boolean isEdit = false;   //是否正在编辑
    /**
     * Cleared whenever edit mode ends, so a later edit session starts with nothing selected.
     */
    private boolean isSelectAll = false;
    LuLeftAlbumToolView view_left_tool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lu_local_album);
        applayCustomActionBar(getString(R.string.lu_album_mobile_title));
        translucentStatusBar(true);
        /// 获取数据
        Intent intent = getIntent();
        isSDFiles = intent.getBooleanExtra("isSDFiles", false);
        String devid = intent.getStringExtra("devid");

        /// 查询模型
        if (devid != null) {
            // Resolves the device through the shared BridgeService instance, only when an id was
            // passed.
            mCamModel = BridgeService.mSelf.getCamera(devid);
        }

        setupSubviews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LuLog.d(TAG, "is destroyed...");
    }

    @Override
    public void onStart() {
        super.onStart();

        LuLog.d(TAG, "onStart");

        // Reloads only the visible page, so deletions made in the preview activity appear when the
        // user comes back.
        getCurrentAlbumFragment().reloadData();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaves edit mode when the activity is hidden, so checkboxes are gone when it returns.
        willEnterEditMode(false);
    }

    public void autoEnableEdit() {

        int n_fileCount = getCurrentAlbumFragment().getFileCount();
    }

    /**
     * Throws IndexOutOfBoundsException if called before setupSubviews has filled mFragmentList.
     */
    public LuAlbumFragment getCurrentAlbumFragment() {

        int n_currentItem = m_viewPager.getCurrentItem();
        LuAlbumFragment fragment = mFragmentList.get(n_currentItem);

        return fragment;
    }

    //UI

    @Override
    public void setupSubviews() {
        view_left_tool = findViewById(R.id.view_left_tool);
        // The tool view starts out of edit mode to match isEdit.
        view_left_tool.setEditing(false);
        view_left_tool.setInterface(this);
        tv_edit = findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(this);
        tv_all = findViewById(R.id.tv_all);
        tv_all.setOnClickListener(this);

        m_viewPager = findViewById(R.id.album_viewpager);

        LuAlbumFragment photoFragment = new LuAlbumFragment(); //图片
        photoFragment.fileType = LuLocalFileModel.LuLocalFileType_photo;
        photoFragment.setDevice(mCamModel);
        photoFragment.setInterface(this);
        mFragmentList.add(photoFragment);

        LuAlbumFragment videoFragment = new LuAlbumFragment();//视频
        // With isSDFiles the second page lists download records; otherwise it lists local videos.
        videoFragment.fileType = isSDFiles ? LuLocalFileModel.LuLocalFileType_download : LuLocalFileModel.LuLocalFileType_video;
        videoFragment.setDevice(mCamModel);
        videoFragment.setInterface(this);
        mFragmentList.add(videoFragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The adapter takes its pages from willGetItem and willGetCount instead of holding its own
        // list.
        mPagerAdapter = new LuFragmentPagerAdapter(fragmentManager, 1);
        mPagerAdapter.setInterface(this);
        m_viewPager.setAdapter(mPagerAdapter);
        // Item 1 is the download page when the album was opened for SD-card files.
        m_viewPager.setCurrentItem(isSDFiles ? 1 : 0);
        m_viewPager.addOnPageChangeListener(this);
        m_viewPager.setScroll(false);
    }

    @Override
    public void willDeleteFiles() {

        LuAlbumFragment fragment = getCurrentAlbumFragment();
        int selectCount = fragment.getSelectCount();
        // With nothing selected, no confirmation dialog is shown.
        if (selectCount == 0) return;

        LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.hw_user_album_delete_confirm), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                // The fragment is fetched again at confirm time; the page cannot change in between
                // because the dialog is modal.
                LuAlbumFragment curFragment = getCurrentAlbumFragment();
                List<LuLocalFileModel> arr_files = curFragment.getselectFiles();

                DatabaseUtil dbhelper = new DatabaseUtil(m_context);
                dbhelper.open();

                // The record type passed to the database follows the page: page 0 gives "picture",
                // and page 1 gives "download" for SD files or "video" otherwise.
                String recordType = "picture";
                if (m_viewPager.getCurrentItem() == 0) {
                    recordType = "picture";
                } else {
                    recordType = isSDFiles ? "download" : "video";
                }

                for (int i = 0; i < arr_files.size(); i++) {
                    LuLocalFileModel fileModel = arr_files.get(i);
                    // The database record is removed only when a device is known, but the file on
                    // disk is removed in either case; a file that is already gone is skipped.
                    String devid = mCamModel != null ? mCamModel.getDid() : null;
                    if (devid != null) dbhelper.deleteVideoOrPicture(devid, fileModel.filePath, recordType);
                    File file = new File(fileModel.filePath);
                    if (file.exists()) file.delete();
                }
                dbhelper.close();

                // reloadData returns how many files remain; at zero, edit mode ends because
                // nothing is left to select.
                int n_remainFiles = curFragment.reloadData();
                if (n_remainFiles == 0) { //删除完所有文件之后就退出编辑
                    setEditMode(false);
                    autoEnableEdit();
                }
                Toast.makeText(m_context, getString(R.string.hw_delete_succeed_hint), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void willShareFiles() {
        LuAlbumFragment fragment = getCurrentAlbumFragment();
        int selectCount = fragment.getSelectCount();
        if (selectCount == 0) return;

        final List<LuLocalFileModel> arr_files = fragment.getselectFiles();

        ArrayList<String> arr_filePaths = new ArrayList<String>();
        for (int i = 0; i < arr_files.size(); i++) {
            LuLocalFileModel fileModel = arr_files.get(i);
            arr_filePaths.add(fileModel.filePath);
        }

        // Only page 0 is shared as images; the download page is shared as video.
        boolean is_photoType = m_viewPager.getCurrentItem() == 0;

        if (is_photoType) {
            LuUtil.shareImages(m_context, arr_filePaths, "picture");
        }else {
            LuUtil.shareVideos(m_context, arr_filePaths, "video");
        }
    }

    @Override
    public void willSaveFiles() {
        LuAlbumFragment fragment = getCurrentAlbumFragment();
        int selectCount = fragment.getSelectCount();
        if (selectCount == 0) return;

        final List<LuLocalFileModel> arr_files = fragment.getselectFiles();

        // Files are copied on a background thread while a loading dialog blocks the UI; the dialog
        // closes and the toast appears on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LuDialog.getInstance().showLoading(m_context, null);
            }

            @Override
            protected Void doInBackground(Void... args) {
                // Iterates the selection captured before the task started, so later selection
                // changes do not affect it.
                for (LuLocalFileModel fileModel : arr_files) {
                    LuUtil.saveFileToDCIMCamera(m_context, new File(fileModel.filePath));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void args) {
                super.onPostExecute(args);
                LuDialog.getInstance().close();

                Toast.makeText(m_context, getString(R.string.global_save_succeed), Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    //LuAlbumFragmentCallback
    @Override
    public void updateSelectCount(boolean disable,boolean hand) {
        // The tool buttons are enabled only while the fragment reports hand as false.
        view_left_tool.setEnabled(!hand);
    }

    //预览文件
    @Override
    public void willPlayFile(LuLocalFileModel file) {
        // Videos open in the system player; an image opens the preview with every image on the
        // current page.
        if (file.isVideo) { //播放视频

            LuUtil.playVideoBySystem(file.filePath,m_context);

        } else { //打开图片预览界面
            //把当前所有图片文件都传递给预览界面
            LuAlbumFragment curFragment = getCurrentAlbumFragment();
            List<LuLocalFileModel> arr_files = curFragment.getFiles();

            ArrayList<String> arr_filePaths = new ArrayList<String>();
            ArrayList<String> arr_fileids = new ArrayList<String>();
            int n_selfIndex = 0;
            for (int i = 0; i < arr_files.size(); i++) {
                LuLocalFileModel fileModel = arr_files.get(i);

                // Videos are left out, so the index counts among images only: with [image A, video
                // B, image C], tapping C gives paths [A, C] and index 1.
                if (fileModel.isVideo) { //只管图片
                    continue;
                }

                // The tapped file is matched by fileID, which is its name plus its size.
                if (fileModel.fileID.equals(file.fileID)) {
                    n_selfIndex = arr_filePaths.size();
                }
                arr_filePaths.add(fileModel.filePath);
                arr_fileids.add(fileModel.fileID);
            }

            Intent intent = new Intent(m_context, LuLocalImagePreviewActivity.class);
            intent.putExtra("index", n_selfIndex);
            intent.putExtra("dataArray", arr_filePaths);
            intent.putExtra("fileidArray", arr_fileids);
            intent.putExtra("devid", mCamModel != null ? mCamModel.getDid() : null);

            // Deletions made in the preview show up through the reload in onStart when this
            // activity becomes visible again.
            startActivityForResult(intent, 1);

        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public Fragment willGetItem(int position) {

        LuLog.d(TAG, "willGetItem "+position);
        // Returns the fragments built in setupSubviews, so the adapter never creates new ones.
        return mFragmentList.get(position);
    }

    @Override
    public void willInstantiateItem(Object object, int position) {
    }

    @Override
    public int willGetCount() {
        return mFragmentList.size();
    }

    @Override
    public void didSelectSegment(int selectedSegment) {
        // Since swiping is off, this segment callback is how the user switches between pages.
        this.m_viewPager.setCurrentItem(selectedSegment);
    }

/**
 * 跳转到LuAlbumFragment,设置是否正在编辑
 *
 * @param isEdit
 */
    public void setEditMode(boolean isEdit) {
        ///广播用于显示和隐藏checkbox
        Intent intent = new Intent();//创建Intent对象
        // The broadcast reaches every fragment registered for the action, not only the visible
        // one.
        intent.setAction(g_albumEnterEditIntent);//设置Action
        intent.putExtra("value", isEdit);
        m_context.sendBroadcast(intent);    //发出广播
        this.isEdit = isEdit;
        view_left_tool.setEditing(isEdit);
        // The edit button reads "cancel" while editing and "edit" otherwise.
        tv_edit.setText(isEdit?R.string.global_cancel:R.string.global_edit);
        if (!isEdit) {
            isSelectAll = false;
            tv_all.setText(R.string.hw_select_all);
        }
    }

    /**
     * 跳转到LuAlbumFragment,发送选中title
     */
    public void allBtnAction() {
        LuAlbumFragment fragment = getCurrentAlbumFragment();
        int total = fragment.getFileCount();
        // Outside edit mode, an empty page ignores the select-all button.
        if (!isEdit && total == 0) {
            return;
        }
        // Selecting all outside edit mode first enters edit mode, so checkboxes appear before the
        // select-all broadcast marks them.
        isSelectAll = !isSelectAll;
        if (isSelectAll && !isEdit) {
            setEditMode(true);
        }
        tv_all.setText(isSelectAll?R.string.hw_un_select_all:R.string.hw_select_all);
        Intent intent = new Intent();//创建Intent对象
        intent.setAction(g_albumSelectAllIntent);//设置Action
        intent.putExtra("value", isSelectAll);
        m_context.sendBroadcast(intent);    //发出广播
        // The tool buttons are enabled after select-all and disabled after clearing it.
        view_left_tool.setEnabled(isSelectAll);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the edit and select-all text buttons.
        switch (v.getId()) {
            case R.id.tv_edit:
                setEditMode(!isEdit);
                break;
            case R.id.tv_all:
                allBtnAction();
                break;
        }
    }
}
