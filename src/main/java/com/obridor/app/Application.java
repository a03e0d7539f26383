/*
 * At process start, asks Firebase Messaging for the current registration token and stores any
 * non-empty value under fcm_token in the obridor preferences, where the launcher reads it.
 */
package com.obridor.app;

import com.google.firebase.messaging.FirebaseMessaging;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize FCM and get token
        try {
            // The token arrives asynchronously and only a success is handled, so a failed fetch
            // keeps whatever token was stored before.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                if (token != null && !token.isEmpty()) {
                    // Save FCM token for later use
                    getSharedPreferences("obridor", MODE_PRIVATE)
                        .edit()
                        .putString("fcm_token", token)
                        .apply();
                }
            });
        } catch (Exception ignored) {}
    }
}
