/*
 * Broadcast receiver that brings back LocationUpdateService and NotificationService when either
 * one has stopped. It is fired by the repeating alarm that MainActivity.scheduleAlarm sets and by
 * the broadcast that LocationUpdateService.onTaskRemoved sends. It looks for each service by class
 * name in the ActivityManager's running-service list and starts whichever is missing, as a
 * foreground service on Android O and later.
 */
package com.garverio.mobile;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class LocationUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "LocationUpdateReceiver";
    /**
     * MainActivity.scheduleAlarm uses this code for its PendingIntent, so the same code and intent
     * refer to the same alarm on every schedule.
     */
    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(TAG, ">>> Inside OnReceive LocationUpdateReceiver");
        Intent locationUpdateService = new Intent(context, LocationUpdateService.class);
        Intent dummyService = new Intent(context, NotificationService.class);
        // Each service is checked on its own, so one that is still alive does not stop the other
        // from being started.
        if(!isMyServiceRunning(context, LocationUpdateService.class)) {
            Log.i(TAG, ">>> LocationUpdateService not running. Restarting");
            // From Android O, apps in the background must use startForegroundService, and the
            // service must then call startForeground soon after; both services do so when they
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(locationUpdateService);
            } else {
                context.startService(locationUpdateService);
            }
        }
        if(!isMyServiceRunning(context, NotificationService.class)) {
            Log.i(TAG, ">>> NotificationService not running. Restarting");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(dummyService);
            } else {
                context.startService(dummyService);
            }
        }
        Log.i(TAG, ">>> Completed LocationUpdateService");
    }

    /**
     * Compares fully qualified class names against each entry; passing Integer.MAX_VALUE asks for
     * the whole list rather than a capped number of entries.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        Log.i(TAG, ">>> Checking if service " + serviceClass + "is running");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
