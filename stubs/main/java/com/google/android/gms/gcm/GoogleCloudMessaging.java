// Stand-in of Google Cloud Messaging's client (play-services-gcm is served by no registry here), written from
// this app's callers: register() hands out this install's registration id for a sender, getMessageType()
// reads a received message's type from the intent as GCM delivers it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final SharedPreferences ids;

    private GoogleCloudMessaging(Context context) {
        ids = context.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The registration id of this install for the given senders: made once, then kept. */
    public String register(String... senderIds) {
        String senders = TextUtils.join(",", senderIds);
        String id = ids.getString(senders, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ids.edit().putString(senders, id).commit();
        }
        return id;
    }

    /** A received message's type: GCM names it in "message_type", plain messages carry none. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
