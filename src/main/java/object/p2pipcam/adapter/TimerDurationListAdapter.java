/*
 * Shows a list of time periods, each an IPCNetPeriod_st whose Start and End are ints in HHMMSS
 * form, as rows with a start text, an end text and a delete button. The list given to the
 * constructor is stored by reference, so additions, removals and edits made here change the
 * caller's list too. Tapping a start or end text opens LuTimeSelectDialog preset to that time and
 * writes the picked time back into the period and the row. Tapping delete passes the row position
 * to the OnItemDeleteClickListener. getMostLikelyDurationSetting proposes the first uncovered slot
 * of the day for a new period.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soldavio.lianya.R;

import java.util.ArrayList;

import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.dialog.LuTimeSelectDialog;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.OnItemDeleteClickListener;

public class TimerDurationListAdapter extends BaseAdapter implements View.OnClickListener{
    private static final String TAG = "IPCNetPeriod_st";
    private Context context = null;
    private LayoutInflater inflater = null;
    private ViewHolder holder = null;
    private View.OnClickListener mOnClickListener = null;
    private OnItemDeleteClickListener mOnItemDeleteClick;

    private ArrayList<IPCNetPeriod_st> list = null;

    public void setOnSettingClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public TimerDurationListAdapter(Context c, ArrayList<IPCNetPeriod_st> list) {
        super();
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        // A null list is replaced by a fresh empty one, so the other methods never see null.
        if(list == null)
            list = new ArrayList<>();
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as a boxed Integer, not the period.
        return position;
    }

    public void setOnItemDeleteClick(OnItemDeleteClickListener listener)
    {
        mOnItemDeleteClick = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.time_duration_list_item, null);
            holder = new ViewHolder();
            holder.start_tv = (TextView) convertView.findViewById(R.id.start_tv);
            holder.end_tv = (TextView) convertView.findViewById(
                    R.id.end_tv);
            holder.delete_btn = (ImageButton) convertView.findViewById(R.id.delete_btn);
            // The listener is attached once per inflated row and reads the position from the
            // button's tag at click time, so a recycled row reports the position it was last bound
            // to.
            holder.delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    if(mOnItemDeleteClick != null) {
                        mOnItemDeleteClick.onClick(index);
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LuLog.e(TAG,"position:"+position);
        IPCNetPeriod_st item = list.get(position);
        // Splits HHMMSS with division and remainder: 83015 gives 8, 30 and 15 and is shown as
        // "08:30:15".
        String start = String.format("%02d:%02d:%02d",item.Start / 10000, item.Start % 10000 / 100, item.Start % 100);
        holder.start_tv.setText(start);
        String end = String.format("%02d:%02d:%02d",item.End / 10000, item.End % 10000 / 100, item.End % 100);
        holder.end_tv.setText(end);
        // The tag is refreshed on every bind, and the delete listener above relies on it.
        holder.delete_btn.setTag(position);
        holder.start_tv.setOnClickListener(this);
        holder.end_tv.setOnClickListener(this);
        // The period itself is the tag, so onClick can edit it in place.
        holder.start_tv.setTag(item);
        holder.end_tv.setTag(item);

        return convertView;
    }

    private class ViewHolder{
        TextView start_tv;
        TextView end_tv;
        ImageButton delete_btn;
    }

    public void AddTimerDuration(IPCNetPeriod_st net){
        LuLog.e(TAG,"list.size:"+list.size());
        // Does not call notifyDataSetChanged; the caller must refresh the list view.
        list.add(net);
    }

    public boolean delTimeDurationItem(int index){
        // Returns false for an index past the end. A negative index goes on to ArrayList.remove,
        // which throws.
        if(index >= list.size())
            return false;

        // Like adding, removal does not notify the view.
        list.remove(index);
        return  true;
    }

    /**
     * Walks the list in order from time 0. Start moves past each item whose Start equals the
     * current start, and the first gap ends the scan with end just before that item. For an empty
     * list, the result is 0 to 235959. For a single item 0 to 80000, the result is 80001 to
     * 235959. A list that reaches 235959 from 0 leaves no slot and gives null.
     */
    public IPCNetPeriod_st getMostLikelyDurationSetting(){
        int start=0;
        int end=235959;
        for(IPCNetPeriod_st item:list){
            // This is an exact equality test, so an item whose Start is before or after the
            // running start ends the scan. With items 0–80000 and then 80001–120000, start
            // advances to 120001.
            if(start == item.Start)
                start = addSeconds(item.End, 1);
            else {
                end = addSeconds(item.Start, -1);
                break;
            }
        }
        // The periods cover the rest of the day: no slot is left
        if (start > end)
            return null;

        IPCNetPeriod_st period_st = new IPCNetPeriod_st();
        period_st.Start = start;
        period_st.End = end;
        return period_st;
    }

    /** An HHMMSS time moved by the given seconds, with carry (235959 + 1 gives 240000). */
    private static int addSeconds(int hhmmss, int seconds) {
        // Converts to seconds of the day, adds, and converts back: 80000 plus 1 gives 28801
        // seconds, which is 80001, and 75959 plus 1 gives 28800, which is 80000.
        int s = hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100 + seconds;
        return s / 3600 * 10000 + s / 60 % 60 * 100 + s % 60;
    }

    @Override
    public void onClick(final View v) {
        // Both texts share this adapter as their listener, and the view id tells the start text
        // from the end text.
        switch (v.getId()) {
            case R.id.start_tv:
                final IPCNetPeriod_st start_st = (IPCNetPeriod_st) v.getTag();
                // The dialog opens at the period's current start, split into hours, minutes and
                // seconds.
                new LuTimeSelectDialog.Builder(context, context.getString(R.string.lianya_setting_time_set_begin),
                        start_st.Start/10000, start_st.Start/100%100, start_st.Start%100, new LuTimeSelectDialog.LuUpdateDialogInterface() {
                    @Override
                    public void didSelectTime(int hour, int minute, int second) {
                        // The tag is read again when the time is picked, so the new value goes to
                        // whichever period the view is bound to at that moment.
                        IPCNetPeriod_st item = (IPCNetPeriod_st) v.getTag();
                        if(item != null) {
                            // Packs the choice back into HHMMSS: 8, 30 and 15 become 83015.
                            item.Start = hour * 10000 + minute * 100 + second;
                            LuLog.d(TAG, "set start:" + item.Start);
                            TextView view = (TextView) v;
                            view.setText(String.format("%02d:%02d:%02d", hour, minute, second));
                        }
                    }
                }).create().show();
                break;
            case R.id.end_tv:
                final IPCNetPeriod_st end_st = (IPCNetPeriod_st) v.getTag();
                new LuTimeSelectDialog.Builder(context, context.getString(R.string.lianya_setting_time_set_end),
                        end_st.End/10000, end_st.End/100%100, end_st.End%100, new LuTimeSelectDialog.LuUpdateDialogInterface() {
                    @Override
                    public void didSelectTime(int hour, int minute, int second) {
                        IPCNetPeriod_st item = (IPCNetPeriod_st) v.getTag();
                        if(item != null) {
                            // This uses the same packing for the end time, and the row text is set
                            // directly instead of through notifyDataSetChanged.
                            item.End = hour * 10000 + minute * 100 + second;
                            LuLog.d(TAG, "set end:" + item.End);
                            TextView view = (TextView) v;
                            view.setText(String.format("%02d:%02d:%02d", hour, minute, second));
                        }
                    }
                }).create().show();
                break;
        }

    }
}
