// Stands in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging, not
// served by any registry): as on a device without the service, registration fails with
// IOException("SERVICE_NOT_AVAILABLE"). getMessageType reads a received message's type.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    /** The "message_type" extra of a received message, "gcm" (a plain message) when it has none. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
