/*
 * Stand-in for the FingerPush SDK (the client of a push server that cannot be reached here):
 * posts a push's notification (title "data.title", text "data.message") on the channel it created.
 */
package com.fingerpush.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class FingerNotification {
    private final Context context;
    private final NotificationManager notificationManager;
    private int identifier;
    private int icon;
    private int color;
    private String channelId = "";

    public FingerNotification(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setNotificationIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void createChannel(String id, String name) {
        notificationManager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH));
        channelId = id;
    }

    public void showNotification(Bundle bundle, PendingIntent contentIntent) {
        notificationManager.notify(identifier, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setColor(color)
                .setContentTitle(bundle.getString("data.title"))
                .setContentText(bundle.getString("data.message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
