package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldavio.lianya.R;

import java.util.ArrayList;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.bean.WifiScanBean;

/**
 * Access points from the camera's Wi-Fi scan, one row each with the SSID and the signal level.
 * Rows are only appended; callers clear the list before a new scan and call
 * notifyDataSetChanged themselves.
 */
public class WifiScanListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<WifiScanBean> list = new ArrayList<WifiScanBean>();

    public WifiScanListAdapter(Context c) {
        super();
        this.context = c;
        this.inflater = LayoutInflater.from(c);
    }

    public void addWifiScan(WifiScanBean bean) {
        list.add(bean);
    }

    public void clearWifi() {
        list.clear();
    }

    /** The row's access point, or null for a position out of range. */
    public WifiScanBean getWifiScan(int position) {
        if (position < 0 || position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return getWifiScan(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LuGeneralItemViewHolde holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_lu_general_listview_item, parent, false);
            holder = new LuGeneralItemViewHolde(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LuGeneralItemViewHolde) convertView.getTag();
        }
        WifiScanBean bean = list.get(position);
        holder.titleTextView.setText(bean.getSsid());
        // The same levels as the Wi-Fi detail screen: (dbm0 + 25) / 25.
        int level = (bean.getDbm0() + 25) / 25;
        int levelText;
        if (level >= 4) {
            levelText = R.string.lianya_setting_wireless_signal_fast;
        } else if (level >= 3) {
            levelText = R.string.lianya_setting_wireless_signal_good;
        } else if (level >= 2) {
            levelText = R.string.lianya_setting_wireless_signal_normal;
        } else {
            levelText = R.string.lianya_setting_wireless_signal_bad;
        }
        holder.detailTextView.setText(context.getString(levelText));
        holder.showBottomLint(position < list.size() - 1);
        return convertView;
    }
}
