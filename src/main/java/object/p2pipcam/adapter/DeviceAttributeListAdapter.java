/*
 * Fills a settings-style list with DeviceAttrBean rows. Items named "blank" inflate a spacer
 * layout with no bound views. Every other item inflates an attribute row showing its name and,
 * when it has one, an icon, and its right-hand text shows the stored version only when the item's
 * id is 9. The adapter keeps the caller's list object rather than a copy, so ClearAll empties that
 * same list, and other changes the caller makes to it show up here.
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
import com.soldavio.lianya.Setting.LuRootSettingActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceAttributeListAdapter extends BaseAdapter {
	private static final String LOG_TAG = "SettingListAdapter";
	private LayoutInflater listContainer = null;
	private Context context = null;
	private List<LuRootSettingActivity.DeviceAttrBean> listItems = new ArrayList<LuRootSettingActivity.DeviceAttrBean>();

	private String mVersion = "";

	/**
	 * Row holder; SettingName stays null for blank rows, and getView uses that to tell the two row
	 * kinds apart.
	 */
	public final class SettingListItem {
		public TextView SettingName;
		public ImageView SettingImg;

		public ImageView settingIconImg;
		public TextView rightDetailTv;

	}

	public DeviceAttributeListAdapter(Context $context,
									  List<LuRootSettingActivity.DeviceAttrBean> listItems) {
		context = $context;
		// The list object itself is kept, replacing the empty ArrayList from the field
		// initializer.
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

		final LuRootSettingActivity.DeviceAttrBean item = this.listItems.get(position);

		// A fresh view is inflated when there is nothing to recycle, when the item is a spacer, or
		// when the recycled view is a spacer whose holder has no SettingName, so a real row never
		// reuses spacer layout. Short-circuit evaluation means getTag is only read when
		// convertView is non-null and the item is not blank.
		if (convertView == null || item.name.contentEquals("blank")
				|| ((SettingListItem) convertView.getTag()).SettingName == null) {
			settingListItem = new SettingListItem();
			if (item.name.contentEquals("blank")) {
				convertView = listContainer.inflate(R.layout.blank_item, null);
			} else {
				convertView = listContainer.inflate(
						R.layout.device_attribute_list_item, null);
				settingListItem.SettingName = (TextView) convertView
						.findViewById(R.id.settingName);
				settingListItem.SettingImg = (ImageView) convertView
						.findViewById(R.id.settingImg);

				settingListItem.settingIconImg = (ImageView) convertView
						.findViewById(R.id.settingIconImg);


				settingListItem.rightDetailTv = (TextView) convertView
						.findViewById(R.id.rightDetailTv);

			}
			convertView.setTag(settingListItem);
		} else {
			settingListItem = (SettingListItem) convertView.getTag();
		}

		// Spacer rows have nothing to bind, so they are returned as inflated.
		if (settingListItem.SettingName == null) {
			return convertView;
		}

		// the device version is shown only next to attribute 9
		if (item.id == 9) {
			settingListItem.rightDetailTv.setText(mVersion);
		} else {
			settingListItem.rightDetailTv.setText("");
		}

		convertView.setBackgroundResource(R.drawable.listitem_pressed_selector);
		settingListItem.SettingName.setText(listItems.get(position).name);

		// The icon is set only for a positive resource id.
		if (item.icon_res_id > 0) {
			settingListItem.settingIconImg.setImageResource(item.icon_res_id);
		}

		return convertView;
	}

	public void ClearAll() {
		this.listItems.clear();
	}

	/**
	 * A null version is ignored and the previous one is kept. The adapter is not notified, so the
	 * new text appears only when rows are next redrawn.
	 */
	public void setDevVersion(String version) {
		if (version == null) {
			return;
		}
		mVersion = version;
	}
}
