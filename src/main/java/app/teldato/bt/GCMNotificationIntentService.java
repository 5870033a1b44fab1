/*
 * Turns incoming cloud messages into user notifications. The wakeful receiver hands each message
 * intent here, and onHandleIntent picks the text to show by message type. sendNotification then
 * parses a vehicle nickname and alert reason from that text as JSON, builds a notification that
 * opens AlertNotification with the raw text, and posts it. The wakeful intent is completed after
 * handling so the wake lock taken by the receiver is released.
 */
package app.teldato.bt;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMNotificationIntentService extends IntentService {

    public static final int notifyID = 9001;
    NotificationCompat.Builder builder;

    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        // An intent with no extras posts nothing, but it still reaches the completion call below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The payload text comes from the "message" extra; when that key is absent, the
                // concatenation yields the string "null".
                sendNotification("" +
                        extras.get("message"));
            }
        }
        // Must run on every path, including empty extras, to release the wake lock held since
        // startWakefulService.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {
        Random rand = new Random();
        // nextInt(8999) gives 0..8998, so n is 1000..9998. It serves as both the PendingIntent
        // request code and the notification id, so separate alerts usually don't replace each
        // other.
        int  n = rand.nextInt(8999) + 1000;
        String VehicleRegNo = "",Alertreason = "";
        try {
            JSONObject jobj = new JSONObject(msg);
            VehicleRegNo = jobj.getString("VehicleNickname");
            Alertreason = jobj.getString("Alertreason");
        } catch (JSONException e) {
            e.printStackTrace();
            Alertreason = msg;
        }

        Intent intent = new Intent(this, AlertNotification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d("msg"," "+msg);
        intent.putExtra("msg",msg);
        PendingIntent contentIntent =
                PendingIntent.getActivity(this,n, intent, PendingIntent.FLAG_ONE_SHOT);
        Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.sekurus_obd);

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(VehicleRegNo)
                        .setContentText("Reason : "+Alertreason)
                        .setLargeIcon(notificationLargeIconBitmap)
                        .setSmallIcon(R.drawable.small_icon);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(n, mBuilder.build());
    }
}
