/*
 * Shows a list of local image paths full screen in a pager and starts at a given index. The title
 * shows the position as "n/total" unless the intent supplies one. Deleting from the tool view
 * removes the current image from both parallel lists (path and file id). For the album type it
 * also removes the database record and the file. The pager is then rebuilt, or the activity
 * finishes once no image is left.
 */
package com.soldavio.lianya.LocalAlbum;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

public class LuLocalImagePreviewActivity extends LuBasicActivity implements ViewPager.OnPageChangeListener, LuAlbumToolView.LuAlbumToolViewCallback
{
    /**
     * Album previews delete the real file and record; the message type only drops the image from
     * the list.
     */
    public static int g_imagePreviewType_album = 0;
    public static int g_imagePreviewType_msg = 1;
    ArrayList<String> mImageUrls = null;
    ArrayList<String> mFileIDArr = null;
    ViewPager mViewPager = null;
    ImagePagerAdapter mPagerAdapter = null;
    private LuAlbumToolView mToolview = null;
    public int mCurIndex = 0;
    int mType = g_imagePreviewType_album;
    String mTitle = null;
    /**
     * When the intent sets this false, the tool view is hidden.
     */
    boolean showTool = true;
    String devid = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_image_preview);
        applayCustomActionBar(getString(R.string.lu_album_mobile_title));
        translucentStatusBar(true);
        /// 初始化数据
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            devid = bundle.getString("devid", null);
            mImageUrls = bundle.getStringArrayList("dataArray");
            mFileIDArr = bundle.getStringArrayList("fileidArray");
            mCurIndex = bundle.getInt("index", 0);
            mType = bundle.getInt("type", 0);
            mTitle = bundle.getString("title",null);
            showTool = bundle.getBoolean("showTool", true);
        }

        /// UI
        applayCustomActionBar("");
        updateTitle();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        mPagerAdapter = new ImagePagerAdapter(mImageUrls);

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mCurIndex);
        mViewPager.addOnPageChangeListener(this);

        mToolview = findViewById(R.id.toolview);
        mToolview.setToolViewType(LuAlbumToolView.LuToolViewType_local_album);
        mToolview.setInterface(this);
        mToolview.setEnabled(true);

        if (!showTool) {
            mToolview.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void updateTitle() {
        // Without a given title, the position counter is shown with ASCII digits: index 0 of 3
        // images reads "1/3". This needs mImageUrls to be non-null.
        if (mTitle != null) {
            ((LuActionBar) mActionBar).setTitle(mTitle);
        } else {
            ((LuActionBar) mActionBar).setTitle(String.format(Locale.ENGLISH, "%d/%d", (mCurIndex + 1), mImageUrls.size()));
        }
    }

    //LuAlbumToolViewCallback
    @Override
    public void willSaveFiles(){
    }

    @Override
    public void willShareFiles(){
    }

    @Override
    public void willDeleteFiles(){

        LuUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.lu_delete_sigle_picture), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                doDeleteFile();
            }
        });
    }

    private void doDeleteFile() {
        String fileid = mFileIDArr.get(mCurIndex);
        if (mType == g_imagePreviewType_album) {
            /// 删除数据
            DatabaseUtil dbHelper = new DatabaseUtil(m_context);
            dbHelper.open();
            // The record is looked up by device id, path and the "picture" type, and the file is
            // deleted afterwards.
            dbHelper.deleteVideoOrPicture(devid, mImageUrls.get(mCurIndex), "picture");

            File file = new File(mImageUrls.get(mCurIndex));
            if (file.exists()) file.delete();

            dbHelper.close();
        }

        // Both lists are shortened together so that paths and ids stay aligned by index.
        mImageUrls.remove(mCurIndex);
        mFileIDArr.remove(mCurIndex);
        // After removing the last image the index moves back one: deleting index 2 of 3 leaves
        // index 1; deleting the only image gives -1, but finish follows.
        if (!(mCurIndex < mImageUrls.size())) {
            mCurIndex = mImageUrls.size() - 1;
        }

        showMessage(m_context, getString(R.string.hw_delete_succeed_hint));

        if (mImageUrls.size() > 0) {
            // Passes the same list object and notifies the adapter, which rebuilds the pages
            // through POSITION_NONE.
            mPagerAdapter.setDataList(mImageUrls);
            updateTitle();
        } else {
            finish();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Keeps mCurIndex in step with the pager so delete and the title act on the visible image.
        mCurIndex = i;
        LuLog.i("pageActivity", "position:" + mCurIndex);

        updateTitle();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Holds the activity's own list, so removals there are seen by getCount.
         */
        ArrayList<String> mDatalist = null;
        /**
         * Inflated pages are kept by position and dropped again in destroyItem.
         */
        private SparseArray<View> mViews = new SparseArray<View>();

        ImagePagerAdapter(ArrayList<String> datalist) {
            mDatalist = datalist;
        }

        public void setDataList(ArrayList<String> datalist) {
            mDatalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {

            // Reports every page as gone, so notifyDataSetChanged recreates all visible pages and
            // shifted images are shown after a delete.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            mViews.remove(position);
        }

        @Override
        public int getCount() {
            LuLog.d(TAG,"get count = "+mDatalist.size());
            return mDatalist.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
            ZoomImageView imageView = (ZoomImageView) itemView.findViewById(R.id.zoom_image_view);

            // Glide loads the image from its path into the zoomable view, tied to this activity's
            // lifecycle.
            Glide.with(LuLocalImagePreviewActivity.this)
                    .load(mDatalist.get(position))
                    .into(imageView);

            container.addView(itemView, 0);
            mViews.put(position,itemView);

            return itemView;
        }
    }
}
