/*
 * A generic RecyclerView adapter that leaves layout choice and binding to an
 * OnRecyclerViewCallBack. It works in one of two modes. With the (size, layoutId) constructor,
 * every row uses that one layout and the count is a plain number. With the list constructor, each
 * row's view type comes from its BasicRecyclerDataModel and is mapped to a layout through
 * ItemType. onCreateViewHolder inflates the layout and lets the callback set up each new holder
 * once. onBindViewHolder passes every bind to the callback, and clicks on the row or on registered
 * children are reported back with the row position.
 */
package com.soldavio.lianya.Playback;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class BasicRecyclerViewAdapter extends RecyclerView.Adapter<BasicRecyclerViewAdapter.ViewHolder> {
    private ArrayList<BasicRecyclerDataModel> mDatas = new ArrayList<>();
    private int mDataSize;
    private OnRecyclerViewCallBack mInterface;
    /**
     * -1 selects list mode. Any other value is the single layout id used for every row, and it
     * also serves as the view type.
     */
    private int mOnlyLayoutId = -1;

    public BasicRecyclerViewAdapter(int size, int layoutId) {
        mDataSize = size;
        mOnlyLayoutId = layoutId;
    }

    public BasicRecyclerViewAdapter(ArrayList<BasicRecyclerDataModel> data) {
        mDatas = data;
    }

    public void updaterOnlyAdapter(int size) {
        mDataSize = size;
        notifyDataSetChanged();
    }

    public void updaterAdapter(ArrayList<BasicRecyclerDataModel> data) {
        mDatas = data;
        notifyDataSetChanged();
    }

    public int getLayoutId(int type) {
        // In single-layout mode the view type is already the layout id, so it is returned
        // unchanged. Otherwise the type is looked up in the ItemType map.
        return mOnlyLayoutId == type ? type : (Integer) ItemType.getItemType().get(type);
    }

    @Override
    public int getItemViewType(int position) {
        return mOnlyLayoutId != -1 ? mOnlyLayoutId : mDatas.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        // In single-layout mode the size from the constructor or from updaterOnlyAdapter is used,
        // and mDatas is ignored.
        return mOnlyLayoutId != -1 ? mDataSize : mDatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        ViewHolder holder = new ViewHolder(view);
        if (mInterface != null) {
            // Runs only when a holder is created, so one-time setup such as setClickListener
            // belongs in initHolder and per-row content belongs in updateHolder.
            mInterface.initHolder(holder, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mInterface != null) {
            mInterface.updateHolder(position, holder);
        }
    }

    public void setInterface(OnRecyclerViewCallBack itemInterface) {
        mInterface = itemInterface;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Maps a view id to its view and is filled lazily by getView. Because holders are reused
         * across rows, each id is found once per holder instead of on every bind.
         */
        private SparseArray<View> mViews;
        private View mItemView;

        public ViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mViews = new SparseArray<>();
            // The whole row is clickable by default and reports through onClick.
            mItemView.setOnClickListener(this);
        }

        public <T extends View> T getView(int viewId) {
            View view = mViews.get(viewId);
            if (view == null) {
                view = mItemView.findViewById(viewId);
                mViews.put(viewId, view);
            }
            // An unchecked cast: the caller's expected type decides T, so an id of the wrong view
            // type fails with ClassCastException at the caller.
            return (T) view;
        }

        public void setTag(int viewId, Object data) {
            View view = getView(viewId);
            view.setTag(data);
        }

        public void setText(int viewId, String text) {
            TextView view = getView(viewId);
            view.setText(text);
        }

        public void setEdit(int viewId, String text) {
            EditText edit = getView(viewId);
            edit.setText(text);
        }

        public void setImageResource(int viewId, int resource) {
            ImageView view = getView(viewId);
            view.setImageResource(resource);
        }

        public void setRelativeRadius(int viewId, int resource) {
            RelativeLayout view = getView(viewId);
            view.setBackgroundResource(resource);
        }

        public void setViewSelected(int viewId, boolean bSelected) {
            // Wrapped in try, so an absent view or a wrong type is ignored here, unlike in the
            // other setters.
            try {
                View view = getView(viewId);
                view.setSelected(bSelected);
            } catch (Exception ex) {
            }
        }

        public void setRadioBtnChecked(int viewId, boolean bChecked) {
            RadioButton button = getView(viewId);
            button.setChecked(bChecked);
        }

        public void setSwitchChecked(int viewId, boolean bChecked) {
            Switch switchView = getView(viewId);
            switchView.setChecked(bChecked);
        }

        public void setViewVisibility(int viewId, int type) {
            // type: View.VISIBLE    View.GONE
            View view = getView(viewId);
            // -1 is BasicRecyclerDataModel's default visibility and leaves the view as it is.
            if (type != -1) {
                view.setVisibility(type);
            }
        }

        public void setClickListener(int viewId) {
            // Found directly rather than through the cache. The child then reports clicks through
            // the same onClick as the row, so the callback tells them apart by the view argument.
            View view = mItemView.findViewById(viewId);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mInterface != null) {
                // getLayoutPosition gives the row's position as currently laid out, which the
                // callback uses to find the row's data.
                mInterface.RecyclerOnClickListener(getLayoutPosition(), view);
            }
        }
    }

    public interface OnRecyclerViewCallBack {
        void initHolder(ViewHolder holder, int type);
        void updateHolder(int position, ViewHolder holder);
        void RecyclerOnClickListener(int position, View view);
    }
}
