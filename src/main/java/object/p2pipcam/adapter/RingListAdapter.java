/*
 * Keeps an in-memory list of ring entries, each a name with a selected flag, and draws each entry
 * as a row showing the name and a chosen or unchosen icon. Callers fill the list with addRingItem
 * or empty it with clearRingList, then mark entries with one of the setSelected overloads, which
 * refresh the view. The add and clear calls do not notify, so the caller has to trigger a refresh
 * after them.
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

public class RingListAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
    private ViewHolder holder = null;
    private View.OnClickListener mOnClickListener = null;
    private ArrayList<RingNameBean> list = null;

    public void setOnSettingClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public RingListAdapter(Context c) {
        super();
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        list = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as a boxed Integer, not the entry; getRingName reads an
        // entry's name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row gets a holder stored as the view's tag, and recycled rows reuse it, so
            // findViewById runs only once per inflated row.
            convertView = inflater.inflate(R.layout.ring_list_item, null);
            holder = new ViewHolder();
            holder.ring_filename_tv = (TextView) convertView.findViewById(R.id.ring_filename_tv);
            holder.ring_choose_iv = (ImageView) convertView.findViewById(R.id.ring_choose_iv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RingNameBean item = list.get(position);
        // The entry keeps the holder it was most recently drawn with.
        item.holder = holder;
        holder.ring_filename_tv.setText(item.ringName);

        if(item.selected) {
            holder.ring_choose_iv.setImageResource(R.mipmap.dev_choose_pressed);
        } else {
            holder.ring_choose_iv.setImageResource(R.mipmap.dev_choose_normal);
        }

        return convertView;
    }

    public void setSelected(int index) {
        if(index >= list.size())
            return;

        // Marks only the entry at index; a negative index passes the check above and, matching no
        // entry, clears every flag.
        int cur = 0;
        for(RingNameBean ringBean:list) {
            if(index == cur) {
                ringBean.selected = true;
            } else {
                ringBean.selected = false;
            }
            cur++;
        }

        notifyDataSetChanged();
    }

    public void setSelected(String ringname) {
        for(RingNameBean ringBean:list) {
            // This is a substring match, so several entries can be selected at once: "ring"
            // matches both "ring1" and "ring2". An entry added with a null name throws
            // NullPointerException here.
            if(ringBean.ringName.contains(ringname)) {
                ringBean.selected = true;
            } else {
                ringBean.selected = false;
            }
        }

        notifyDataSetChanged();
    }

    public void addRingItem(String filename) {
        RingNameBean ringNameBean = new RingNameBean();
        ringNameBean.holder = null;
        ringNameBean.ringName = filename;
        list.add(ringNameBean);
    }

    public void clearRingList() {
        list.clear();
    }

    public static class RingNameBean {
        ViewHolder holder;
        String ringName;
        boolean selected;

        RingNameBean() {
            this.selected = false;
        }
    }
    private class ViewHolder {
        TextView ring_filename_tv;
        ImageView ring_choose_iv;
    }

    public String getRingName(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return list.get(index).ringName;
    }
}
