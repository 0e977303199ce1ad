/*
 * Shows alarm pictures one per page in a swipeable pager, starting at the position passed in the
 * launching intent and titled "current/total". The entries come from the object shared through
 * BridgeService. While the screen is visible, a broadcast receiver rebuilds the pages when a
 * picture finishes loading. The tool view's callbacks delete, share or save the entry on the
 * current page. A delete also removes the database record, records the entry in
 * LuMessageActivity.didDeleteList, and leaves the screen once no entries remain.
 */
package com.soldavio.lianya.Message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LocalAlbum.LuAlbumToolView;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.io.File;
import java.util.ArrayList;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.customComponent.ExtendedViewPager;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.customComponent.LuMessageDetailItemView;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;

public class AlarmLogDetailsActivity extends LuBasicActivity implements LuAlbumToolView.LuAlbumToolViewCallback {

    /**
     * Entries deleted here are removed from this list object.
     */
    private ArrayList<AlarmLogBean> arrayList;
    private String did;
    private int position;
    private LuAlbumToolView mToolview = null;
    private ExtendedViewPager view_pager;
    private TextView no_log;
    private TouchImageAdapter mAdapter;
    LuGlobalBroadCast mGlobalBroadcast;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run first, because initview reads arrayList.size() for the title and showAlarmPhoto
        // builds the adapter from arrayList.
        getDataFromOther();
        setContentView(R.layout.activity_alarm_log_details);
        applayCustomActionBar(getString(R.string.tabbar_msg));
        LuUtil.translucentStatusBar(this,true);
        
        // Created here so onStart can register it, and it can be registered again after each
        // onStop.
        mGlobalBroadcast = new LuGlobalBroadCast();
        initview();
        showAlarmPhoto();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("didLoadAlarmPictureBroadcast");
        // Paired with the unregister in onStop, so pages are refreshed only while the screen is
        // visible.
        registerReceiver(mGlobalBroadcast, myFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mGlobalBroadcast);
    }

    static class TouchImageAdapter extends PagerAdapter {
        /**
         * Counts how many getItemPosition calls are still owed POSITION_NONE after the last
         * notifyDataSetChanged.
         */
        private int mChildCount = 0;
        private Context context;
        private ArrayList<AlarmLogBean> list;

        public TouchImageAdapter(Context context, ArrayList<AlarmLogBean> list) {
            super();
            this.context = context;
            this.list = list;
        }

        @Override
        public void notifyDataSetChanged() {
            // With 5 entries, the next 5 getItemPosition calls return POSITION_NONE, so ViewPager
            // destroys and rebuilds each live page from the current data. Later calls fall back to
            // the default result.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        // Forces every page to be recreated after a data change
        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            AlarmLogBean alarmLog = list.get(position);

            // A fresh view is built for each page; destroyItem removes it again.
            LuMessageDetailItemView  view = new LuMessageDetailItemView(container.getContext());
            view.setAlarmModel(alarmLog);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its view, as returned by instantiateItem.
            return arg0 == arg1;
        }
    }

    private void getDataFromOther() {
        Intent it = this.getIntent();
        if (null != it) {
            did = it.getStringExtra("mUUID");
            // Defaults to the first page when no position was passed.
            position = it.getIntExtra("position", 0);
            arrayList = (ArrayList<AlarmLogBean>)BridgeService.mSelf.getShareObject();
        }
    }

    private class LuGlobalBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("didLoadAlarmPictureBroadcast")) {
                // Rebuilds the pages so they show the newly loaded picture.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showAlarmPhoto() {
        mAdapter = new TouchImageAdapter(AlarmLogDetailsActivity.this, arrayList);
        view_pager.setAdapter(mAdapter);
        view_pager.setPageMarginDrawable(new BitmapDrawable(getApplicationContext().getResources(), Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888)));
        // Runs after setAdapter so the requested page exists.
        view_pager.setCurrentItem(position);
        view_pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Position 0 (centred) gives scale 1.0, ±0.5 gives 0.75, and ±1 (a neighbour)
                // gives 0.5, so pages shrink as they slide away from the centre.
                float s = Math.abs(Math.abs(position) - 1) / 2 + 0.5f;
                page.setScaleX(s);
                page.setScaleY(s);
            }
        });
    }

    private void initview() {
        mToolview = (LuAlbumToolView) findViewById(R.id.toolview);
        mToolview.setInterface(this);

        view_pager = (ExtendedViewPager) findViewById(R.id.view_pager);
        no_log = (TextView) findViewById(R.id.tv_no_data);
        ((LuActionBar)mActionBar).setTitle((view_pager.getCurrentItem()+1)+"/"+arrayList.size());
        view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((LuActionBar)mActionBar).setTitle((position+1)+"/"+arrayList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void willDeleteFiles() {
       LuUtil.showConfirmDialog(m_context,getString(R.string.global_tip),getString(R.string.message_delete_confirm),new LuUtil.LuConfirmDialogInterface() {
           @Override
           public void didClickedOK() {
               DatabaseUtil dbHelper = new DatabaseUtil(AlarmLogDetailsActivity.this);
               dbHelper.open();
               // The current index is read before removal, and the same index is used to remove
               // the entry below.
               AlarmLogBean alarmLog = arrayList.get(view_pager.getCurrentItem());
               dbHelper.deleteMessages(alarmLog);
               dbHelper.close();
               // The deleted entry is recorded in the static list on LuMessageActivity.
               LuMessageActivity.didDeleteList.add(alarmLog);
               // After removal, the same index refers to the following entry. notifyDataSetChanged
               // then rebuilds the pages.
               arrayList.remove(view_pager.getCurrentItem());
               mAdapter.notifyDataSetChanged();
               ((LuActionBar)mActionBar).setTitle(view_pager.getCurrentItem()+1+"/"+arrayList.size());
               // Once the last entry is deleted, the activity returns.
               if (arrayList.size() < 0 || arrayList.size() == 0) {
                   willReturnBack();
               }
           }
       });
    }

    @Override
    public void willShareFiles() {
        AlarmLogBean alarmLog = arrayList.get(view_pager.getCurrentItem());
        ArrayList<String> filelists = new ArrayList<>();
        // Only picLocalPath is shared, even when the entry has doorbell image paths.
        filelists.add(alarmLog.picLocalPath);
        LuUtil.shareImages(m_context, filelists, "");
    }

    @Override
    public void willSaveFiles() {
        AlarmLogBean alarmLog = arrayList.get(view_pager.getCurrentItem());
        // Saves the file at picLocalPath only, as share does.
        LuUtil.saveFileToDCIMCamera(m_context, new File(alarmLog.picLocalPath));
        Toast.makeText(m_context, getString(R.string.global_save_succeed), Toast.LENGTH_SHORT).show();
    }
}
