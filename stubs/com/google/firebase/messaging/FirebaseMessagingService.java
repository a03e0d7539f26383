// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the push client that calls
// these can't be had here, so whoever starts the job calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Intents sent to this service never reach these callbacks, unlike Firebase's, which dispatches
 * them.
 */
public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
