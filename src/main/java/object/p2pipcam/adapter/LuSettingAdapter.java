/*
 * Drives a ListView of LuSettingItem rows. The celltype of each row selects one of several
 * layouts, and a callback supplied through setInterface creates and fills a view holder for each
 * row. setDataList copies the given items into the adapter's own list and refreshes the view.
 * getView inflates a layout only when no recycled view is offered, asks the callback for a holder
 * and stores it in the view's tag, and then lets the callback bind the row on every call.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.List;

public class LuSettingAdapter extends BaseAdapter {
	public final String TAG = getClass().getName();

	public interface LuSettingAdapterCallback {
		Object createHolder(int position, View view);

		void updateHolder(int position, Object object);
	}

	/**
	 * Passing null empties the list; otherwise, the element references are copied, so later
	 * changes to the caller's list do not affect this adapter.
	 */
	public void setDataList(List<LuSettingItem> list) {

		mDataList.clear();
		if (list != null)
			mDataList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= 0 && position < mDataList.size()) {
			return mDataList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * ListView recycles views only between rows of the same type, so a recycled view always
	 * carries the layout, and holder, that matches its celltype.
	 */
	public int getItemViewType(int position) {

		return mDataList.get(position).celltype;
	}

	/**
	 * Must be greater than every celltype used; celltypes run from 0 to 10 and this returns 11.
	 */
	public int getViewTypeCount() {

		return LuSettingItem.LuSettingItemType_max;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LuSettingItem item = mDataList.get(position);

		View view = convertView;
		Object object = null;
		if (convertView == null) {
			if (item.celltype == LuSettingItem.LuSettingItemType_general
					|| item.celltype == LuSettingItem.LuSettingItemType_bubble) {
				// General and bubble rows share a layout but are distinct view types, so they
				// never recycle into each other.
				view = Inflater.inflate(R.layout.view_lu_general_listview_item,null);
			} else if (item.celltype == LuSettingItem.LuSettingItemType_split) {
				view = Inflater
						.inflate(R.layout.view_lu_listview_split_item, null);

			} else if (item.celltype == LuSettingItem.LuSettingItemType_switcher) {
				view = Inflater.inflate(
						R.layout.view_lu_switcher_listview_item, null);

			} else if (item.celltype == LuSettingItem.LuSettingItemType_button) {
				view = Inflater.inflate(R.layout.view_lu_corner_button_item,
						null);
			} else if (item.celltype == LuSettingItem.LuSettingItemType_center_text) {
				view = Inflater.inflate(R.layout.view_lu_center_text_listview_item, null);
			} else if (item.celltype == LuSettingItem.LuSettingItemType_check) {
				view = Inflater.inflate(R.layout.view_lu_checker_listview_item,
						null);
			} else if (item.celltype == LuSettingItem.LuSettingItemType_cloud_history) {
				view = Inflater.inflate(
						R.layout.view_lu_cloud_history_item, null);
			} else if (item.celltype == LuSettingItem.LuSettingItemType_devlist) {
				view = Inflater.inflate(
						R.layout.view_lu_devlist_item, null);
			} else if (item.celltype == LuSettingItem.LuSettingItemType_filelist) {
				view = Inflater.inflate(R.layout.view_lu_filelist_item, null);
			}

			if (view != null) {
				// A holder is requested only when a new view is inflated, and it is stored only if
				// the callback returns one.
				if (mInterface != null)
					object = mInterface.createHolder(position, view);

				if (object != null)
					view.setTag(object);
			}

		} else {
			// A recycled view reuses the holder made when it was first inflated.
			object = view.getTag();
		}

		if (mInterface != null) {
			// updateHolder runs on every call and may receive null when no holder was created for
			// this view.
			mInterface.updateHolder(position, object);
		}

		return view;
	}

	private final List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
	public Context m_context = null;

	private LayoutInflater Inflater = null;
	private LuSettingAdapterCallback mInterface = null;

	public LuSettingAdapter(Context $context) {
		super();
		// With a null context, the early return leaves m_context and Inflater null.
		if ($context == null)
			return;
		m_context = $context;
		Inflater = LayoutInflater.from(m_context);
	}

	public void setInterface(LuSettingAdapterCallback t) {
		mInterface = t;
	}
}
