/*
 * Starts the web app through the browser helper's launcher. On Android 13 and later it asks for
 * notification permission. It appends the stored messaging token to the launch URL as the fcmtoken
 * query parameter.
 */
package com.obridor.app;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leave the orientation up to the system
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                int permissionState = ApiCompat.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS);
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    // The result callback for this request code is not overridden, so the outcome
                    // only affects whether later notifications can be shown.
                    ApiCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9001);
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri baseUrl = super.getLaunchingUrl();
        try {
            // Application or the messaging service writes this value; before the first token
            // arrives it is null and the URL is sent without it.
            String token = getSharedPreferences("obridor", MODE_PRIVATE).getString("fcm_token", null);
            if (token != null && !token.isEmpty()) {
                return baseUrl.buildUpon()
                    .appendQueryParameter("fcmtoken", token)
                    .build();
            }
        } catch (Exception ignored) {}
        // Reached when no token is stored or reading it threw, giving the helper's URL unchanged.
        return baseUrl;
    }
}
