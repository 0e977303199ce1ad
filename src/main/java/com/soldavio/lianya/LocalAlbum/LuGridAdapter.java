/*
 * Adapter that feeds local album files into a grid of square thumbnail cells with date headers,
 * and tracks which files are selected for editing. Its own copy of the file list is the single
 * source for counts, item views, header IDs and selection queries, and setList replaces it. A
 * broadcast receiver registered at construction lets other code toggle edit mode or select all.
 * removeReceivers unregisters that receiver when the adapter is no longer needed.
 */
package com.soldavio.lianya.LocalAlbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.soldavio.lianya.LocalAlbum.sghGridLib.sghSimpleAdapter;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

public class LuGridAdapter extends BaseAdapter implements sghSimpleAdapter {
    private static final String TAG = "LuGridAdapter";
    private Context m_context = null;
    /**
     * The adapter owns this list and copies callers' entries into it, so later additions or
     * removals in a caller's list are not seen until setList runs again. The list also serves as
     * the lock for the synchronized blocks below.
     */
    private final List<LuLocalFileModel> mList;
    private LayoutInflater mInflater;
    private GridView mGridView = null;
    private LuAlbumStateReceiver mAlbumReceiver;

    /**
     * When true, getView shows the selection marker on every cell and hides the video badge.
     */
    public boolean mIsEdit;

    public LuGridAdapter(Context context, GridView gridView) {
        mList = new ArrayList<LuLocalFileModel>();
        m_context = context;
        mInflater = LayoutInflater.from(m_context);
        mAlbumReceiver = null;
        mIsEdit = false;
        mGridView = gridView;
        init();
    }

    /**
     * Copies the given entries before registering the receiver, so the grid starts with that
     * content.
     */
    public LuGridAdapter(Context context, List<LuLocalFileModel> list, GridView gridView) {
        mList = new ArrayList<LuLocalFileModel>();
        m_context = context;
        mInflater = LayoutInflater.from(m_context);
        mAlbumReceiver = null;
        mIsEdit = false;
        mGridView = gridView;
        synchronized (mList) {
            mList.clear();
            mList.addAll(list);
        }
        init();
    }

    /**
     * Listens for the two album actions by their plain action strings. Each broadcast carries a
     * boolean extra named value, which the receiver below reads.
     */
    public void init() {
        mAlbumReceiver = new LuAlbumStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("g_albumEnterEditIntent");
        intentFilter.addAction("g_albumSelectAllIntent");
        m_context.registerReceiver(mAlbumReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, so a repeated call is swallowed
     * here rather than crashing.
     */
    public void removeReceivers() {
        try {
            m_context.unregisterReceiver(mAlbumReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public String toString() {
        // Logs each entry's index, header ID and name as a debugging dump, then returns the
        // default Object string.
        for (int i = 0; i < mList.size(); i++) {
            LuLocalFileModel file = mList.get(i);
            if (file != null) {
                LuLog.i(TAG, String.format(Locale.ENGLISH, "List[%3d]: [%-3d] %s",
                        i,
                        file.getHeaderID(),
                        file.fileName));
            }
        }
        return super.toString();
    }

    /**
     * Entering or leaving edit mode always clears every selection first, so no old checkmarks
     * carry over.
     */
    public void setEdit(boolean isEdit) {
        mIsEdit = isEdit;
        selectAll(false);
        notifyDataSetChanged();
    }

    public boolean hasSelectAny() {
        return getSelectCount() > 0;
    }

    /**
     * An empty list counts as all selected, because a count of 0 equals a size of 0.
     */
    public boolean hasSelectAll() {
        return getSelectCount() == mList.size();
    }

    public void selectAll(boolean isSelect) {
        for (LuLocalFileModel file : mList) {
            file.isSelected = isSelect;
        }
        notifyDataSetChanged();
    }

    public int getSelectCount() {
        int count = 0;
        synchronized (mList) {
            for (LuLocalFileModel file : mList) {
                if (file.isSelected) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns a new list holding the selected models in list order; the models themselves are the
     * same objects the adapter holds.
     */
    public List<LuLocalFileModel> getSelectFiles() {
        List<LuLocalFileModel> ret = new ArrayList<>();
        synchronized (mList) {
            for (LuLocalFileModel file : mList) {
                if (file.isSelected) {
                    ret.add(file);
                }
            }
        }
        return ret;
    }

    /**
     * A null list leaves the grid empty instead of failing.
     */
    public void setList(List<LuLocalFileModel> list) {
        synchronized (mList) {
            this.mList.clear();
            if (list != null)
                this.mList.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < mList.size()) {
            return mList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class LuAlbumStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_albumEnterEditIntent")) {
                // getBoolean returns false when the bundle lacks the value key.
                boolean value = intent.getExtras().getBoolean("value");
                setEdit(value);
            } else if (intent.getAction().equals("g_albumSelectAllIntent")) {
                boolean value = intent.getExtras().getBoolean("value");
                selectAll(value);
            }
        }
    }

    public static class AlbumGirdItemHolder {
        public ImageView mPreviewImgView;
        public ImageView mVideoFlagImgView;
        public ImageView mSelectImgView;
        public TextView mFileNameTextview;
        public TextView mDurationTextview;

        public AlbumGirdItemHolder(View view) {
            mPreviewImgView = (ImageView) view.findViewById(R.id.preview_imageview);
            mVideoFlagImgView = (ImageView) view.findViewById(R.id.video_flag_imageview);
            mSelectImgView = (ImageView) view.findViewById(R.id.select_imageview);
            mFileNameTextview = (TextView) view.findViewById(R.id.name_textview);
            mDurationTextview = (TextView) view.findViewById(R.id.duration_textview);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        AlbumGirdItemHolder localAlbumGirdItemHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.view_lu_album_gird_item, parent, false);
            localAlbumGirdItemHolder = new AlbumGirdItemHolder(view);
            view.setTag(localAlbumGirdItemHolder);
        } else {
            localAlbumGirdItemHolder = (AlbumGirdItemHolder) view.getTag();
        }
        // Each cell is a square half the grid's width, so a 1080-pixel-wide grid gets 540 by 540
        // cells.
        int width = parent.getWidth();
        width = width / 2;
        view.setLayoutParams(new AbsListView.LayoutParams(width, width));
        LuLocalFileModel file = mList.get(position);
        localAlbumGirdItemHolder.mSelectImgView.setSelected(file.isSelected);
        //显示隐藏Duration
        if (file.isVideo) {
            localAlbumGirdItemHolder.mDurationTextview.setVisibility(View.VISIBLE);
            // For videos, the duration field shows the text LuUtil.stringFromBytes returns for the
            // file size.
            localAlbumGirdItemHolder.mDurationTextview.setText(LuUtil.stringFromBytes(file.fileSize));
        } else {
            localAlbumGirdItemHolder.mDurationTextview.setVisibility(View.GONE);
        }

        //显示隐藏名字
        if (file.filetype == 2) {
            // Drops everything up to and including the first dash, so cam-0012.jpg shows as
            // 0012.jpg. With no dash, indexOf gives -1, the start index becomes 0, and the whole
            // name is shown.
            String name = file.fileName.substring(file.fileName.indexOf("-") + 1);
            localAlbumGirdItemHolder.mFileNameTextview.setText(name);
            localAlbumGirdItemHolder.mFileNameTextview.setVisibility(View.VISIBLE);
        } else {
            localAlbumGirdItemHolder.mFileNameTextview.setVisibility(View.GONE);
        }

        // The selection marker and the video badge are never shown together, because edit mode
        // swaps the badge for the marker.
        localAlbumGirdItemHolder.mSelectImgView.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
        localAlbumGirdItemHolder.mVideoFlagImgView.setVisibility(file.isVideo && !mIsEdit ? View.VISIBLE : View.GONE);

        // Glide loads the preview path asynchronously into the holder's ImageView and shows the
        // placeholder icon until the image arrives. A new request on a recycled view replaces that
        // view's earlier request.
        RequestBuilder<Drawable> request = Glide.with(m_context).load(file.previewPath)
                .placeholder(R.mipmap.new_header_icon);
        request = request.fitCenter();
        request.into(localAlbumGirdItemHolder.mPreviewImgView);
        return view;
    }

    /**
     * Returns the model's header ID for the sghSimpleAdapter interface.
     */
    @Override
    public long getHeaderId(int position) {
        return mList.get(position).getHeaderID();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        AlbumGirdHeaderHolder localAlbumGirdHeaderHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.view_lu_album_gird_header, parent, false);
            localAlbumGirdHeaderHolder = new AlbumGirdHeaderHolder(view);
            view.setTag(localAlbumGirdHeaderHolder);
        } else {
            localAlbumGirdHeaderHolder = (AlbumGirdHeaderHolder) view.getTag();
        }
        // Out-of-range positions get an empty title instead of an exception.
        if (position >= 0 && position < mList.size()) {
            LuLocalFileModel file = mList.get(position);
            localAlbumGirdHeaderHolder.mTitleView.setText(file.getFileDate());
        } else {
            localAlbumGirdHeaderHolder.mTitleView.setText("");
        }
        return view;
    }


    /**
     * Caches the header's title view, stored as the view tag so recycled header views skip
     * findViewById.
     */
    public static class AlbumGirdHeaderHolder {
        public Button mSelectBtn;
        public TextView mTitleView;

        public AlbumGirdHeaderHolder(View view) {
            mTitleView = (TextView) view.findViewById(R.id.title_textview);
        }
    }
}
