/*
 * Receives push messages and token refreshes. New tokens go to the same preferences entry the
 * launcher reads. Each message becomes a system notification whose title and body come from the
 * notification payload, then data fields, then defaults. Tapping it opens the launcher with a VIEW
 * intent on a site path taken from the data's url field.
 */
package com.obridor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "obridor_default";

    @Override
    public void onNewToken(String token) {
        // Overwrites the saved token, so the next launch URL carries the refreshed value.
        super.onNewToken(token);
        // Persist token for TWA to pick up via query param
        getSharedPreferences("obridor", MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Handle data-only or notification payloads
        String title = "Notifier";
        String body = "";
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle() != null ? message.getNotification().getTitle() : title;
            body = message.getNotification().getBody() != null ? message.getNotification().getBody() : body;
        }
        // A data title overrides a notification title, but a data body only fills a body that is
        // still empty.
        if (message.getData().containsKey("title")) title = message.getData().get("title");
        if (message.getData().containsKey("body") && (body == null || body.isEmpty())) body = message.getData().get("body");

        // Without a url field the tap opens /app.
        String deepLinkPath = message.getData().containsKey("url") ? message.getData().get("url") : "/app";

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // per message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel channel = ApiCompat.createChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Updates from your schools and businesses");
            nm.createNotificationChannel(channel);
        }

        // Build a PendingIntent to open LauncherActivity with VIEW deep link
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The path gets a leading slash if missing: url "promo" and url "/promo" both yield the
        // path /promo.
        Uri uri = Uri.parse("https://portal.example" + (deepLinkPath.startsWith("/") ? deepLinkPath : ("/" + deepLinkPath)));
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intents that differ in data are different PendingIntents, so each path gets its own; a
        // repeated path reuses and updates one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = ApiCompat.createBuilder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(R.drawable.ic_notification_icon)
               .setContentTitle(title)
               .setContentText(body)
               .setStyle(new Notification.BigTextStyle().bigText(body))
               .setAutoCancel(true)
               .setContentIntent(pi);

        // Before channels existed, priority and sound or vibration defaults were set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }

        // The id is the clock in milliseconds modulo 100000, so a time ending in 123456 gives id
        // 23456; a matching id replaces the earlier notification.
        if (nm != null) nm.notify((int) (System.currentTimeMillis() % 100000), builder.build());
    }
}
