/*
 * Companion service that LocationUpdateService's callers start alongside it, using the same
 * channel id and notification id. On each start it enters the foreground and then leaves it at
 * once, which removes its notification. It never stops itself, so afterwards it stays an ordinary
 * started service.
 */
package com.garverio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class NotificationService extends Service {
    /**
     * Same value as LocationUpdateService.NOTIFICATION_CODE.
     */
    public static final int NOTIFICATION_CODE = 1337;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Calling startForeground meets the startForegroundService requirement on O and later;
        // stopForeground(true) then drops foreground state and removes the notification.
        startForeground(NOTIFICATION_CODE, getNotification());
        stopForeground(true);
        // The base Service implementation returns START_STICKY for an app that targets modern API
        // levels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Built the same way as LocationUpdateService.getNotification, with the channel created first
     * on O and later.
     */
    private Notification getNotification() {
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = createNotificationChannel(LocationUpdateService.ANDROID_CHANNEL_ID, LocationUpdateService.ANDROID_CHANNEL_ID);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        Notification notification = notificationBuilder.build();
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    private String createNotificationChannel(String channelID, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelID,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
        }
        return channelID;
    }
}
