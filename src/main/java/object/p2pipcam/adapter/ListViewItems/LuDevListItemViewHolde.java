/*
 * Binds one camera to a device-list row. updateModel stores the camera bean, shows its name and
 * status, tags each action button with the device ID, and refreshes the alarm indicator and
 * preview image. setOnClickListener attaches one shared listener to all eight buttons, and the
 * tags let that listener tell which device was tapped. The preview is loaded with Glide from the
 * bean's preview path, with a bundled image when that file is absent. getModel returns null until
 * updateModel has run.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.R;

import java.io.File;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;

public class LuDevListItemViewHolde {

    public TextView tv_alias;
    public TextView tv_state;
    public ImageView iv_preview;

    public ImageButton btn_delete;
    public ImageButton btn_share;
    public ImageButton btn_message;
    public ImageButton btn_sdcard;

    public ImageButton btn_local;
    public ImageButton btn_local_sd;
    public ImageButton btn_alarm;
    public ImageButton btn_setting;

    /**
     * Last bean passed to updateModel; updatePreview reads its preview path.
     */
    private CameraParamsBean model = null;

    /**
     * Context from the constructor; updatePreview uses it for Glide, not the context passed to
     * updateModel.
     */
    private Context m_context = null;

    public LuDevListItemViewHolde(Context context, View view){

        m_context = context;
        tv_alias       = (TextView)view.findViewById(R.id.tv_alias);
        tv_state       = (TextView)view.findViewById(R.id.tv_state);
        iv_preview     = (ImageView) view.findViewById(R.id.iv_preview);

        btn_delete         = (ImageButton)view.findViewById(R.id.btn_delete);
        btn_share          = (ImageButton)view.findViewById(R.id.btn_share);
        btn_message        = (ImageButton)view.findViewById(R.id.btn_message);
        btn_sdcard         = (ImageButton)view.findViewById(R.id.btn_sdcard);

        btn_local          = (ImageButton)view.findViewById(R.id.btn_local);
        btn_local_sd       = (ImageButton)view.findViewById(R.id.btn_local_sd);
        btn_alarm          = (ImageButton)view.findViewById(R.id.btn_alarm);
        btn_setting        = (ImageButton)view.findViewById(R.id.btn_setting);
    }

    /**
     * One listener serves all eight buttons. It can read the device ID from the clicked view's
     * tag, which updateModel rewrites on each bind, so the listener need not change when the row
     * shows another camera.
     */
    public void setOnClickListener(View.OnClickListener itemOnClick){

        btn_delete.setOnClickListener(itemOnClick);
        btn_share.setOnClickListener(itemOnClick);
        btn_message.setOnClickListener(itemOnClick);
        btn_sdcard.setOnClickListener(itemOnClick);

        btn_local.setOnClickListener(itemOnClick);
        btn_local_sd.setOnClickListener(itemOnClick);
        btn_alarm.setOnClickListener(itemOnClick);
        btn_setting.setOnClickListener(itemOnClick);
    }

     public void updateModel(Context context,CameraParamsBean cameraCache){

         model = cameraCache;

         tv_alias.setText(cameraCache.name);

         // Tags are set again on every bind so a recycled row never reports the previous camera's
         // ID.
         btn_delete.setTag(cameraCache.did);
         btn_share.setTag(cameraCache.did);
         btn_message.setTag(cameraCache.did);
         btn_sdcard.setTag(cameraCache.did);

         btn_local.setTag(cameraCache.did);
         btn_local_sd.setTag(cameraCache.did);
         btn_alarm.setTag(cameraCache.did);
         btn_setting.setTag(cameraCache.did);

         // Delete is hidden while the shared service reports AP mode.
         btn_delete.setVisibility(BridgeService.mSelf.isAPMode ? View.GONE : View.VISIBLE);

         // The alarm button's selected state comes from the motion alarm JSON when present.
         // Otherwise it is cleared.
         if (cameraCache.mMotionAlarmJson!=null) {

             JSONStructProtocal.IPCNetMdAlarmCfg_st mdAlarm = new JSONStructProtocal().new IPCNetMdAlarmCfg_st();
             mdAlarm.parseJSON(cameraCache.mMotionAlarmJson);
             // Example: motion Enable false with human-detection JSON present gives the human
             // Enable value, and motion Enable true skips the human parse. With no motion JSON the
             // button is cleared even if human JSON exists.
             boolean selected = mdAlarm.Enable;

             // alarm button shows enabled if either motion or human detection is on
             if (selected == false && cameraCache.mHumanAlarmJson!=null){

                 JSONStructProtocal.IPCNetHumDetAlarmCfg_st humAlarm = new JSONStructProtocal().new IPCNetHumDetAlarmCfg_st();
                 humAlarm.parseJSON(cameraCache.mHumanAlarmJson);
                 selected = humAlarm.Enable;
             }

             btn_alarm.setSelected(selected);
         } else {
             btn_alarm.setSelected(false);
         }

         // Must come after model is assigned, since updatePreview reads it.
         this.updatePreview();

         // Status text comes from the shared device-state center, keyed by device ID, not from the
         // bean.
         tv_state.setText(LuDeviceStateCenter.getInstance().errorForDevid(cameraCache.did));
    }

    private void updatePreview(){

        String fileName = model.previewPath();

        // The existence check decides between a Glide load of the file and the placeholder below.
        if ( new File(fileName).exists())
        {
            long lastModify = new File(fileName).lastModified();

            // signature by modification time so a refreshed preview is reloaded
            ObjectKey key  = new ObjectKey(lastModify);

            Glide.with(m_context).load(fileName).signature(key).fitCenter().into(iv_preview);
        }
        else{

            iv_preview.setImageResource(R.mipmap.lianya_device_preview);
        }
    }

    public CameraParamsBean getModel(){

        return model;
    }
}
