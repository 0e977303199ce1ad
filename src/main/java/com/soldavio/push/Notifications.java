/*
 * Shows system notifications for device reports and opens PushActivity when one is tapped.
 * sendNotification reads the "did" field from the report and continues only if BridgeService knows
 * a camera with that id. doShowFCMNotification then attaches the id and the report text as extras,
 * wraps the intent in a PendingIntent, and posts the notification. It uses the "Push" channel on
 * Android 8.0 and later, and the plain Notification.Builder on older releases. The instance is a
 * lazily created singleton, and the Context it stores is the one passed on the first getInstance
 * call.
 */
package com.soldavio.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.PushActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.utils.LuLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {

    private Context context;
    /**
     * This singleton is created without locking, so it assumes callers reach it from a single
     * thread.
     */
    private static Notifications mSelf = null;

    /**
     * Only the first call uses its argument; later calls return the existing instance and ignore
     * the Context they pass.
     */
    public static Notifications getInstance(Context context) {
        if (mSelf == null) {
            mSelf = new Notifications(context);
        }
        return mSelf;
    }

    public Notifications(Context $context) {
        this.context = $context;
    }

    public void sendNotification(Context context, String title, String message, JSONObject deviceReport) {

        String devId = null;
        try {
            // getString throws when "did" is absent, leaving devId null, so the next check drops
            // the report.
            devId = deviceReport.getString("did");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (devId ==null){
            return;
        }
        else if(BridgeService.mSelf.getCamera(devId) == null ){
            return;
        }
        else {

            doShowFCMNotification(devId,title,message,deviceReport.toString());

        }
    }

    /**
     * Uses the Context stored at construction, not the one passed to sendNotification.
     */
    public void doShowFCMNotification(String devId, String title, String message, String deviceReport) {

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        LuLog.d("service", "show notification fcm or local alarm");
        Intent mIntent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putString("devid", devId);
        mBundle.putString("deviceReport", deviceReport);

        mIntent.putExtras(mBundle);
        mIntent.setClass(this.context, PushActivity.class);

        Long lt = new Long(System.currentTimeMillis());
        String strId = lt.toString();
        // Each notification gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite
        // the extras of an earlier notification's PendingIntent.
        // shortened timestamp used as the notification id and the request code
        strId = strId.substring(4);
        // For example, a millisecond count of 1234567890123 becomes "1234567890123"; dropping the
        // first four characters leaves "567890123", which parses to 567890123. Nine remaining
        // digits always stay below Integer.MAX_VALUE (2147483647), so parseInt cannot overflow
        // while the count has 13 digits.
        int REQUEST_CODE = Integer.parseInt(strId);

        Notification.Builder  builder = null;
        NotificationCompat.Builder builder2 = null;

        PendingIntent contentIntent = null;
        // From API 31, a PendingIntent must declare whether it is mutable, so FLAG_IMMUTABLE is
        // added there; on older releases, only FLAG_UPDATE_CURRENT is passed.
        if (Build.VERSION.SDK_INT > 30) {

            contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, mIntent, PendingIntent.FLAG_UPDATE_CURRENT|
                    PendingIntent.FLAG_IMMUTABLE);

        } else {

            contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        }
        Bitmap largeIcon = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_launcher);

        // From Android 8.0, a notification is shown only if it is posted to a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0

            String channelId = "Push";
            String channelName = "Push";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableVibration(true);
            if (notificationManager != null) {
                // Creating a channel whose id already exists does not create a new one, so
                // repeating this call for every notification is harmless.
                notificationManager.createNotificationChannel(channel);
            }
            builder2 = new NotificationCompat.Builder(this.context, channelId);
            builder2.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setContentText(message)
                    .setContentTitle(title)
                    .setAutoCancel(true);

            // The same truncated timestamp serves as the notification id, so a later notification
            // replaces an earlier one only if their ids match.
            notificationManager.notify(
                    Integer.parseInt(strId),builder2.build()
            );
        } else {
            builder = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(largeIcon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setContentText(message)
                    .setContentTitle(title);

            // setDefaults replaces the value set by the chain above rather than adding to it, so
            // only the vibrate default remains in effect.
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            Notification notification = builder.build();

            notificationManager.notify(
                    Integer.parseInt(strId),
                    notification
            );

        }
    }


}
