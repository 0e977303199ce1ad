/*
 * Shows a list of alarm log entries, one row each, with a type icon, text, time, download
 * progress, a preview picture and, in edit mode, a check image. The entries are replaced as a
 * whole through addAlarmLogList. Each entry's checked state is kept on its bean: the bulk methods
 * and row taps change it, and selectedData reads it back. Taps on a check image or preview are
 * resolved to a list position through view tags and reported to the host through
 * AlarmLogAdapterInterface.
 */
package com.soldavio.lianya.Message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.soldavio.lianya.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.AlarmLogBean;

/**
 * Adapter for the alarm log list. One OnClickListener, this adapter, serves every row's check
 * image and picture; the row is found from the position stored in the view's tag.
 */
public class AlarmLogAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "AlarmLogAdapter";

    private LayoutInflater inflater;
    private Context context;
    /**
     * Owned by the adapter and filled by addAlarmLogList. getArrayList hands out this same list,
     * so changes made through it show only after notifyDataSetChanged.
     */
    private ArrayList<AlarmLogBean> arrayList = new ArrayList<>();
    /**
     * Setting this field directly does not clear checks or refresh the rows, unlike setEditing.
     */
    public boolean isEditing = false;
    
    public AlarmLogAdapter(Context mContext,AlarmLogAdapterInterface mAdapterInterface) {
        context = mContext;
        inflater = LayoutInflater.from(mContext);
        this.mInterface = mAdapterInterface;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public AlarmLogBean getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it is not stable when the list is reloaded or reordered.
        return position;
    }

    private class ViewHolder {
        ImageView checkImage;    
        TextView content;
        TextView createTime;
        ImageView previewImage;
        ImageView typeImgView;
        TextView alarm_pic_download_progress_tv;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.alarmlog_listitem, null);
            holder = new ViewHolder();
            holder.content = (TextView) convertView.findViewById(R.id.alarm_log_content);
            holder.createTime = (TextView) convertView.findViewById(R.id.alarm_log_time);
            holder.previewImage = (ImageView) convertView.findViewById(R.id.preview_imageview);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.iv_check);
            holder.typeImgView = (ImageView) convertView.findViewById(R.id.type_imgview);
            // Listeners are attached only when a row is first inflated. Recycled rows keep them,
            // which is why the tags below are rewritten on every bind.
            holder.checkImage.setOnClickListener(this);
            holder.previewImage.setOnClickListener(this);
            holder.alarm_pic_download_progress_tv = (TextView) convertView.findViewById(R.id.alarm_pic_download_progress_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //绑定数据
        AlarmLogBean model = arrayList.get(position);
        holder.checkImage.setSelected(model.isChecked);
        holder.checkImage.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        // onClick casts these tags back to Integer positions, so each bind must store the current
        // position or a tap would act on the wrong entry.
        holder.checkImage.setTag(Integer.valueOf(position));
        holder.previewImage.setTag(Integer.valueOf(position));
        holder.content.setText(model.typeStrRes());
        holder.createTime.setText(model.datetimeStr);
        // A doorbell alarm gets the bell icon, and every other type gets the motion icon.
        holder.typeImgView.setImageResource((model.type == AlarmLogBean.LuDeviceAlarmType_doorbell)?R.mipmap.icon_ling:R.mipmap.alarm_motion);
        if(model.isDownloading){
            holder.alarm_pic_download_progress_tv.setVisibility(View.VISIBLE);
            // A progress of 42 shows as "42%".
            holder.alarm_pic_download_progress_tv.setText(model.mDownloadProgress+"%");
        }else {
            holder.alarm_pic_download_progress_tv.setVisibility(View.GONE);
        }
        File file;
        // The first doorbell image is preferred when there is one; otherwise the single picture
        // path is used.
        if(model.doorbellImagePathArr!=null&&model.doorbellImagePathArr.size()>0){
            file = new File(model.doorbellImagePathArr.get(0));
        }else{
            file = new File(model.picLocalPath);
        }
        if (file.exists()) {
            // The key is the file's modification time, so a picture rewritten at the same path
            // gets a new Glide cache key and is reloaded.
            ObjectKey signature2 = new ObjectKey(file.lastModified());
            Glide
                    .with(context)
                    .load(file)
                    .signature(signature2)
                    .into(holder.previewImage);

        }else{
            // Clearing cancels any load still pending for a recycled view, so an earlier row's
            // picture cannot replace this placeholder later.
            Glide.with(context).clear(holder.previewImage);
            holder.previewImage.setImageResource(R.mipmap.lianya_device_preview);
        }

        return convertView;
    }

    public void selectall(){
        for (int i = 0;i<arrayList.size();i++){
            arrayList.get(i).isChecked = true;
        }
        notifyDataSetChanged();
    }
    /**
     * Clears every check; it does not invert them.
     */
    public void selectreverse(){
        for (int i = 0;i<arrayList.size();i++){
            arrayList.get(i).isChecked = false;
        }
        notifyDataSetChanged();
    }
    /**
     * Checks are reset both when entering and when leaving edit mode.
     */
    public void setEditing(boolean editing) {
        isEditing = editing;
        for(int i =0;i<arrayList.size();i++)
            arrayList.get(i).isChecked = false;
        notifyDataSetChanged();
    }

    public ArrayList<AlarmLogBean> selectedData() {
        ArrayList<AlarmLogBean> ret = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).isChecked)
                ret.add(arrayList.get(i));
        }
        return ret;
    }

    public AlarmLogBean getAlarmLogBean(String  szDateTime) {
        for(AlarmLogBean alarmLogBean:arrayList){
            // Matches the exact datetime text and returns the first hit, so a duplicate timestamp
            // yields the earlier entry; returns null when nothing matches.
            if(alarmLogBean.datetimeStr.contentEquals(szDateTime)){
                return alarmLogBean;
            }
        }
        return null;
    }

    public void addAlarmLogList(List<AlarmLogBean> alarmLogList) {
        // Replaces the contents rather than appending; the caller's list object itself is not
        // kept.
        arrayList.clear();
        arrayList.addAll(alarmLogList);
        notifyDataSetChanged();
    }
    AlarmLogAdapterInterface mInterface;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_check: {
                int position = (Integer)v.getTag();
                // Only the tapped view is updated; the other rows are not rebound.
                arrayList.get(position).isChecked = !arrayList.get(position).isChecked;
                v.setSelected(arrayList.get(position).isChecked);
                // Reports true only when every entry is checked; with 3 of 3 checked it passes
                // true, with 2 of 3 false.
                if (mInterface != null)
                    mInterface.updateSelectedCount(selectedData().size() == arrayList.size());
            }
            break;
            case R.id.preview_imageview:
                if (mInterface != null)
                    mInterface.didClickPreview((Integer) v.getTag());
                break;
            default:
                break;
        }
    }
    public interface AlarmLogAdapterInterface {
        void updateSelectedCount(boolean isAll);

        /** The picture of a row was tapped. */
        void didClickPreview(int position);
    }

    public ArrayList<AlarmLogBean> getArrayList(){
        return arrayList;
    }
}
