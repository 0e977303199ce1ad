/*
 * Receives Firebase Cloud Messaging events. For each incoming message it reads the data payload,
 * parses the JSON text stored under "deviceReport", and passes it to the Notifications singleton
 * together with the title and body of the message's notification part. When a new registration
 * token arrives, it stores the token in the static LuUtil.mFCMPushToken field, saves it through
 * LuDefaultSetting, and asks BridgeService.mSelf to upload it. Any failure while handling a
 * message is caught and only printed.
 */
package com.soldavio.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soldavio.lianya.DataCenter.BridgeService;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONObject;

public class MyFCMService extends FirebaseMessagingService{

    private static final String TAG = "MyFCMService";

    public MyFCMService() {
        LuLog.e(TAG,"OnCreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LuLog.e(TAG,"Message data payload: " + remoteMessage.getData());

        if (remoteMessage.getData() == null) { return;}
        try {

            // The data payload is a string map; wrapping it in a JSONObject allows JSON lookups by
            // key.
            JSONObject jsonObj = new JSONObject(remoteMessage.getData());
            LuLog.d(TAG,"----jsonObj is " + jsonObj);
            // The "deviceReport" value is itself JSON text inside the map, so it is parsed a
            // second time; if the key is missing, getString throws a JSONException, which the
            // catch below absorbs.
            JSONObject subJson= new JSONObject(jsonObj.getString("deviceReport"));
            LuLog.d(TAG,"----subJson is " + subJson);

            // The title and body come from the message's notification part, while the device
            // fields come from the data part.
            Notifications.getInstance(this).sendNotification(getApplicationContext(), remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(),subJson);
            
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String mFCMPushToken) {
        LuLog.d(TAG,"onNewToken FCM: "+mFCMPushToken);
        // A null token is ignored, so the stored and uploaded token stays unchanged.
        if(mFCMPushToken == null){ return; }
        // The token is set in the static field and persisted before uploadFCMToken runs.
        LuUtil.mFCMPushToken = mFCMPushToken;
        LuDefaultSetting.setFCMToken(this.getApplicationContext(),LuUtil.mFCMPushToken);
        BridgeService.mSelf.uploadFCMToken();
    }


}
