// Stand-in for Firebase Cloud Messaging's RemoteMessage, read from a delivered message's Bundle:
// FCM's own keys start with gcm. or google. (the notification's under gcm.notification.), the rest is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String TITLE = "gcm.notification.title", BODY = "gcm.notification.body";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Only gcm. and google. keys are dropped; Firebase also leaves out from, message_type
            // and collapse_key.
            if (!key.startsWith("gcm.") && !key.startsWith("google.")) data.put(key, bundle.getString(key));
        }
        return data;
    }

    public Notification getNotification() {
        return bundle.containsKey(TITLE) || bundle.containsKey(BODY) ? new Notification() : null;
    }

    public class Notification {
        public String getTitle() {
            return bundle.getString(TITLE);
        }

        public String getBody() {
            return bundle.getString(BODY);
        }
    }
}
