/*
 * A ListView adapter over a per-day schedule list. getView fills one shared row layout from each
 * RecorderSchedule and reuses recycled rows through their view holder. Row ids are the positions.
 * RecorderSchedule is an inner class, not static, so code outside the adapter creates rows with
 * adapter.new RecorderSchedule().
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldavio.lianya.R;

import java.util.ArrayList;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;

/**
 * The SD-card recording schedule, one row per day: index 0 is every day, 1 to 6 are Monday to
 * Saturday and 7 is Sunday. A row shows its day and, when enabled, its two periods. The caller's
 * list is kept by reference, so its changes show after notifyDataSetChanged.
 */
public class RecorderScheduleListAdapter extends BaseAdapter {
    /**
     * Indexed by RecorderSchedule.index, so the order must match the index meaning given above.
     */
    private static final int[] DAY_NAMES = {
            R.string.global_every_day,
            R.string.lianya_week_monday,
            R.string.lianya_week_tuesday,
            R.string.lianya_week_wednesday,
            R.string.lianya_week_thursday,
            R.string.lianya_week_friday,
            R.string.lianya_week_saturday,
            R.string.lianya_week_sunday,
    };

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<RecorderSchedule> list;

    /** One day's schedule; times are "HH:mm:ss". */
    public class RecorderSchedule {
        /**
         * Picks the row's label, for example 3 shows Wednesday and 0 shows every day.
         */
        public int index;
        public boolean enable;
        public String start1;
        public String end1;
        public String start2;
        public String end2;

        @Override
        public String toString() {
            // For example, "2 on 08:00:00-12:00:00 13:00:00-18:00:00".
            return index + (enable ? " on " : " off ") + start1 + "-" + end1 + " " + start2 + "-" + end2;
        }
    }

    public RecorderScheduleListAdapter(Context c, ArrayList<RecorderSchedule> list) {
        super();
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        // A null list becomes an empty list owned by the adapter, so getCount is 0 and the caller
        // has no reference through which to add rows.
        this.list = (list != null) ? list : new ArrayList<RecorderSchedule>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LuGeneralItemViewHolde holder;
        // A recycled row already carries its holder as its tag, so the layout is inflated only for
        // new rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_lu_general_listview_item, parent, false);
            holder = new LuGeneralItemViewHolde(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LuGeneralItemViewHolde) convertView.getTag();
        }
        RecorderSchedule item = list.get(position);
        // An index outside 0 to 7, such as 8, shows the number "8" instead of indexing past the
        // array.
        if (item.index >= 0 && item.index < DAY_NAMES.length) {
            holder.titleTextView.setText(DAY_NAMES[item.index]);
        } else {
            holder.titleTextView.setText(String.valueOf(item.index));
        }
        // Disabled days show an empty detail; enabled days show one period per line.
        holder.detailTextView.setText(item.enable
                ? item.start1 + "-" + item.end1 + "\n" + item.start2 + "-" + item.end2 : "");
        // The last row gets no bottom divider.
        holder.showBottomLint(position < list.size() - 1);
        return convertView;
    }
}
