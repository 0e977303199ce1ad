/*
 * Lists strings as rows of a rounded group. The first row gets a top-corner background, the last
 * row gets a bottom-corner background, and every other row gets a plain background. Each row shows
 * its string in a recycled layout whose holder is kept in the view's tag. The adapter keeps the
 * caller's list object, so ClearAll empties the caller's list as well.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.List;

public class OsdListAdapter extends BaseAdapter {
	private static final String TAG = "OsdListAdapter";
	private LayoutInflater listContainer = null;
	private Context context = null;
	private List<String> listItems = new ArrayList<String>();

	/**
	 * Holder for the row views; SettingImg is looked up but never set by this adapter.
	 */
	public final class SettingListItem {
		public TextView SettingName;
		public ImageView SettingImg;
	}

	public OsdListAdapter(Context $context, List<String> listItems) {
		context = $context;
		// The list object itself is kept, not a copy.
		this.listItems = listItems;
		listContainer = LayoutInflater.from(context);
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		SettingListItem settingListItem = null;
		if (convertView == null) {
			settingListItem = new SettingListItem();
			convertView = listContainer.inflate(R.layout.osd_list_item, null);
			settingListItem.SettingName = (TextView) convertView
					.findViewById(R.id.settingName);
			settingListItem.SettingImg = (ImageView) convertView
					.findViewById(R.id.settingImg);
			convertView.setTag(settingListItem);
		} else {
			settingListItem = (SettingListItem) convertView.getTag();
		}

		// The first-row check comes first, so a one-item list gets only the top-corner background.
		// With three items, row 0 gets the top-corner background, row 1 the plain one, and row 2
		// the bottom-corner one.
		if (position == 0) {
			convertView
					.setBackgroundResource(R.drawable.listitem_pressed_top_corner_selector);
		} else if (position == listItems.size() - 1) {
			convertView
					.setBackgroundResource(R.drawable.listitem_pressed_bottom_corner_selector);
		} else {
			convertView
					.setBackgroundResource(R.drawable.listitem_pressed_selector);
		}
		// Text is set on every call, because a recycled view still shows the string of its
		// previous row.
		settingListItem.SettingName.setText(listItems.get(position));

		return convertView;
	}

	/**
	 * Does not call notifyDataSetChanged, so the ListView is not told that the list is now empty.
	 */
	public void ClearAll() {
		listItems.clear();
	}

}
