/*
 * Groups direct calls to permission and notification APIs that exist only on newer Android levels.
 * Callers in this app check SDK_INT before each call and then use these plain static helpers.
 */
package com.obridor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

// Thin wrappers around calls that only exist on newer API levels
final class ApiCompat {
    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private ApiCompat() {}

    static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    static void requestPermissions(android.app.Activity activity, String[] permissions, int reqCode) {
        activity.requestPermissions(permissions, reqCode);
    }

    /**
     * Channels exist from Android 8.0 on, so callers reach this only behind that version check.
     */
    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
