package com.soldavio.lianya.LocalAlbum;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.soldavio.lianya.Fragment.LuBasicFragment;
import com.soldavio.lianya.LocalAlbum.sghGridLib.sghGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuLog;

/**
 * One page of the local album: the device's pictures, videos or downloads (fileType, one of the
 * LuLocalFileModel types) as a two-column grid with a date header per day, newest first. The files
 * are the rows the app recorded in the database for the device; the grid adapter follows the
 * album's edit and select-all broadcasts by itself.
 */
public class LuAlbumFragment extends LuBasicFragment implements AdapterView.OnItemClickListener {

    public interface LuAlbumFragmentCallback {
        /**
         * Sent after a tap changed the selection in edit mode. disable: not every file is
         * selected; hand: no file is selected.
         */
        void updateSelectCount(boolean disable, boolean hand);

        /** A file was tapped outside edit mode. */
        void willPlayFile(LuLocalFileModel file);
    }

    public int fileType = LuLocalFileModel.LuLocalFileType_photo;
    private CameraParamsBean mDevice = null;
    private LuAlbumFragmentCallback mInterface = null;

    private final List<LuLocalFileModel> mFiles = new ArrayList<LuLocalFileModel>();
    private sghGridView mGridView = null;
    private LuGridAdapter mAdapter = null;

    public void setDevice(CameraParamsBean device) {
        mDevice = device;
    }

    public void setInterface(LuAlbumFragmentCallback callback) {
        mInterface = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        mGridView = new sghGridView(context);
        mGridView.setNumColumns(2);
        mGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mAdapter = new LuGridAdapter(context, mGridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        reloadData();
        return mGridView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.removeReceivers();
            mAdapter = null;
        }
        mGridView = null;
    }

    /**
     * Reads the page's files again and shows them. Returns how many there are. Before the page is
     * attached there is no database to read, and the count already held is returned.
     */
    public int reloadData() {
        Context context = getContext();
        if (context == null) {
            return mFiles.size();
        }

        List<LuLocalFileModel> files = new ArrayList<LuLocalFileModel>();
        String devid = (mDevice != null) ? mDevice.getDid() : null;
        if (devid != null) {
            DatabaseUtil dbHelper = new DatabaseUtil(context);
            dbHelper.open();
            Cursor cursor;
            if (fileType == LuLocalFileModel.LuLocalFileType_video) {
                cursor = dbHelper.queryAllVideo(devid);
            } else if (fileType == LuLocalFileModel.LuLocalFileType_download) {
                cursor = dbHelper.queryAllDownloaded(devid);
            } else {
                cursor = dbHelper.queryAllPicture(devid);
            }
            if (cursor != null) {
                int pathIndex = cursor.getColumnIndex(DatabaseUtil.KEY_FILEPATH);
                int timeIndex = cursor.getColumnIndex(DatabaseUtil.KEY_CREATETIME);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(pathIndex);
                    String createTime = cursor.getString(timeIndex);
                    // The headers need a "yyyy-MM-dd ..." time; other rows are left out.
                    if (path == null || createTime == null || createTime.length() < 10) {
                        LuLog.e(TAG, "skip file " + path + " time " + createTime);
                        continue;
                    }
                    files.add(new LuLocalFileModel(path, devid, fileType, createTime));
                }
                cursor.close();
            }
            dbHelper.close();
        }
        Collections.sort(files);

        synchronized (mFiles) {
            mFiles.clear();
            mFiles.addAll(files);
        }
        if (mAdapter != null) {
            mAdapter.setList(files);
        }
        return files.size();
    }

    public int getFileCount() {
        return mFiles.size();
    }

    public List<LuLocalFileModel> getFiles() {
        return new ArrayList<LuLocalFileModel>(mFiles);
    }

    public int getSelectCount() {
        return (mAdapter != null) ? mAdapter.getSelectCount() : 0;
    }

    public List<LuLocalFileModel> getselectFiles() {
        return (mAdapter != null) ? mAdapter.getSelectFiles() : new ArrayList<LuLocalFileModel>();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Headers and empty cells have no item.
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof LuLocalFileModel) || mAdapter == null) {
            return;
        }
        LuLocalFileModel file = (LuLocalFileModel) item;
        if (mAdapter.mIsEdit) {
            file.isSelected = !file.isSelected;
            mAdapter.notifyDataSetChanged();
            if (mInterface != null) {
                mInterface.updateSelectCount(!mAdapter.hasSelectAll(), !mAdapter.hasSelectAny());
            }
        } else if (mInterface != null) {
            mInterface.willPlayFile(file);
        }
    }
}
