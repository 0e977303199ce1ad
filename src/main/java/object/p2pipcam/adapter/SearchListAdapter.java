package object.p2pipcam.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.HashSet;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;

/**
 * Cameras found by the LAN search, one row each, named by device name and id. AddCamera may be
 * called from the search thread: the row is added on the main thread, ahead of anything the
 * caller posts there afterwards, so the list only changes where the ListView can see it.
 * Callers call notifyDataSetChanged themselves.
 */
public class SearchListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<SearchDevItem> list = new ArrayList<SearchDevItem>();
    // Ids added or about to be added, so a device answering twice is listed once.
    private final HashSet<String> mUuids = new HashSet<String>();

    public static class SearchDevItem {
        public String name;
        public String mode;
        public String uuid;
        public String ipAddr;
        public int indexDev;
        public boolean isAdded;     // already in the app's camera list
    }

    public SearchListAdapter(Context c) {
        super();
        this.context = c;
        this.inflater = LayoutInflater.from(c);
    }

    /**
     * Returns false, adding nothing, when the id is missing or already listed.
     */
    public boolean AddCamera(String name, String mode, String uuid, int indexDev, boolean isAdded, String ipAddr) {
        if (uuid == null) {
            return false;
        }
        synchronized (mUuids) {
            if (!mUuids.add(uuid)) {
                return false;
            }
        }
        final SearchDevItem item = new SearchDevItem();
        item.name = name;
        item.mode = mode;
        item.uuid = uuid;
        item.ipAddr = ipAddr;
        item.indexDev = indexDev;
        item.isAdded = isAdded;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            list.add(item);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    list.add(item);
                }
            });
        }
        return true;
    }

    /** Main thread only. Rows of an earlier search still on their way to the main thread are dropped. */
    public void ClearAll() {
        synchronized (mUuids) {
            mUuids.clear();
        }
        mMainHandler.removeCallbacksAndMessages(null);
        list.clear();
    }

    /** The row's device, or null for a position out of range. */
    public SearchDevItem getItemContent(int position) {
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
        return getItemContent(position);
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
        SearchDevItem item = list.get(position);
        String title = (item.name == null || item.name.length() == 0) ? item.uuid : item.name;
        holder.titleTextView.setText(title);
        // A camera the app already has is marked instead of showing its id twice.
        holder.detailTextView.setText(item.isAdded ? context.getString(R.string.lianya_add_camera_exist) : item.uuid);
        holder.showBottomLint(position < list.size() - 1);
        return convertView;
    }
}
