/*
 * Shows one alarm's picture in a preview with a loading overlay. setAlarmModel tries to decode the
 * picture from the alarm's local path. On success it shows the bitmap and hides the overlay;
 * otherwise it asks LuMessageActivity.loadAlarmPicture to fetch the picture and leaves the overlay
 * visible.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.soldavio.lianya.LocalAlbum.LuBasicView;
import com.soldavio.lianya.Message.LuMessageActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.AlarmLogBean;

public class LuMessageDetailItemView extends LuBasicView {
    private Context m_context = null;
    TouchImageView iv_preview;
    RelativeLayout rl_loading;
    AlarmLogBean alarmLogBean;
    public LuMessageDetailItemView(Context context) {
        super(context);
        init(context,null ,0);
    }

    public LuMessageDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuMessageDetailItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        m_context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_message_detail_item,this, true);
        iv_preview = view.findViewById(R.id.iv_preview);
        rl_loading = view.findViewById(R.id.rl_loading);
    }

    public void setAlarmModel(AlarmLogBean model) {
        // Locking on the view keeps two calls from interleaving, so the stored model, the shown
        // bitmap and the overlay state all come from the same alarm.
        synchronized (this) {
            this.alarmLogBean = model;
            // BitmapFactory returns null when the file cannot be decoded, and that is the case
            // handed to loadAlarmPicture.
            Bitmap bmp = BitmapFactory.decodeFile(alarmLogBean.picLocalPath);
            if (bmp != null) {
                iv_preview.setImageBitmap(bmp);
                rl_loading.setVisibility(GONE);
            } else {
                // Picture not cached locally yet: request it and show the loading indicator
                LuMessageActivity.loadAlarmPicture(m_context, this.alarmLogBean);
                rl_loading.setVisibility(VISIBLE);
            }
        }
    }

}
