/*
 * Foreground service that receives fused location updates from Google Play services. When the
 * current Parse user is a "Trader", it writes each fix to that user and then adds a Checkins row.
 * onCreate enters the foreground and builds the GoogleApiClient, and onStartCommand connects it
 * and posts a titled notification. onConnected requests updates, onLocationChanged stores them,
 * and onDestroy removes them and disconnects. When the app's task is removed, onTaskRemoved
 * broadcasts to LocationUpdateReceiver so that any stopped service gets started again.
 */
package com.garverio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class LocationUpdateService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "LocationUpdateService";
    /**
     * Used as both the id and the display name of the notification channel, and
     * NotificationService posts to the same channel.
     */
    public static final String ANDROID_CHANNEL_ID = "com.garverio.mobile";
    /**
     * Same value as NotificationService.NOTIFICATION_CODE.
     */
    public static final int NOTIFICATION_CODE = 1337;
    /**
     * 1000 * 60 * 5 = 300000 ms between requested fixes.
     */
    private static final long UPDATE_INTERVAL = 1000 * 60 * 5; //5 Minutes
    /**
     * 120000 + 30000 = 150000 ms, so fixes that other apps trigger can arrive at most twice per
     * 300000 ms interval.
     */
    private static final long FASTEST_UPDATE_INTERVAL = 1000 * 120 + 30000; // 2 1/2 Minutes
    private static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 3; // 15 Minutes

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    @Override
    public void onCreate() {
        // Entering the foreground before any other setup meets the startForegroundService
        // deadline; this bare notification is replaced by the titled one in onStartCommand.
        startForeground(NOTIFICATION_CODE, getNotification());
        super.onCreate();
        // The client must exist before onStartCommand, which calls isConnected on it without a
        // null check.
        buildGoogleApiClient();
        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // onStartCommand can run many times per instance; connecting only when disconnected avoids
        // duplicate connect calls. A connected client asks for updates again, so that a location
        // permission granted since the connection takes effect.
        if (!mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
        else
            startLocationUpdate();
        // Below Android O there are no channels, so the id is only filled in on the O branch.
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists keeps a single channel, so
            // repeating this on every start adds nothing new.
            notificationChannelId = createNotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_ID);
            Notification.Builder notificationBuilder = new Notification.Builder(this, notificationChannelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Fix It Faster")
                    .setAutoCancel(true);

            Notification notification = notificationBuilder.build();
            // Passing the same id as onCreate replaces the bare notification rather than posting a
            // second one.
            startForeground(NOTIFICATION_CODE, notification);
        }else{
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Fix It Faster")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);

            Notification notification = notificationBuilder.build();
            startForeground(NOTIFICATION_CODE, notification);
        }
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // start may pass a null intent, which this method never reads.
        return START_STICKY;
    }

      @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "onConnected" + bundle);
        try {
            // The cached fix is only logged, not saved; the first stored point comes from
            // onLocationChanged. A SecurityException means no location permission is held.
            Location l = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
            if (l != null) {
                Log.i(TAG, "lat " + String.valueOf(l.getLatitude()));
                Log.i(TAG, "lng " + String.valueOf(l.getLongitude()));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }


        // Runs even when getLastLocation threw, because startLocationUpdate checks permissions
        // itself and does nothing without them.
        startLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "onConnectionSuspended " + String.valueOf(i));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "onConnectionFailed ");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "lat " + String.valueOf(location.getLatitude()));
        Log.i(TAG, "lng " + String.valueOf(location.getLongitude()));
        Log.i(TAG, ">>> On Location Changed");
        try {
            // Only a logged-in user whose userType equals "Trader", ignoring case, gets uploads;
            // any other fix is logged and dropped.
            final ParseUser user = ParseUser.getCurrentUser();
            if(user != null) {
                String userType = (String) user.get("userType");
                if (userType != null && userType.equalsIgnoreCase("Trader")) {
                    final ParseGeoPoint point = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                    user.put("location", point);
                    user.put("expiry", "android slc");
                    // The Checkins row is written only after the user save succeeds, so each row
                    // follows a stored user location; if the save fails, the error is printed and
                    // no row is made.
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                System.out.println(e);
                            } else {
                                final ParseObject checkins = new ParseObject("Checkins");
                                checkins.put("location", point);
                                checkins.put("expiry", "android slc");
                                checkins.put("user", user);
                                checkins.saveInBackground();
                            }
                        }
                    });
                }
            }
        } catch (Throwable e) {
           e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Updates can be removed only through a connected client; disconnecting also cancels a
        // connection still in progress, so onConnected cannot request updates after this.
        if (mGoogleApiClient.isConnected())
            stopLocationUpdate();
        mGoogleApiClient.disconnect();
        super.onDestroy();
        Log.i(TAG, "onDestroy - Estou sendo destruido ");
    }

    private void initLocationRequest() {
        // A new request is built each time updates are requested, so the settings below always
        // apply.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        // Fixes less than 200 metres from the last delivered one are held back even after the
        // interval has passed.
        mLocationRequest.setSmallestDisplacement(200);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void startLocationUpdate() {
        initLocationRequest();
        // Either permission is enough; without both, no updates are requested and no error is
        // raised.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Registering this service as the listener lets stopLocationUpdate remove the same
            // registration by passing this again.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    private void stopLocationUpdate() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    protected synchronized void buildGoogleApiClient() {
        // The service handles both successful and failed connections; the actual connect call
        // happens later, in onStartCommand.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent intentService = new Intent(this, LocationUpdateReceiver.class);
        intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final ParseUser user = ParseUser.getCurrentUser();
        if(user != null) {
            String userType = (String) user.get("userType");
            // Only traders trigger the restart broadcast, the same condition onLocationChanged
            // uses for uploads.
            if (userType != null && userType.equalsIgnoreCase("Trader")) {
                this.sendBroadcast(intentService);
            }
        }
        super.onTaskRemoved(rootIntent);
    }


    /**
     * On O and later the channel is created first, because a foreground notification there needs a
     * channel that exists.
     */
    private Notification getNotification() {
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = createNotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_ID);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        Notification notification = notificationBuilder.build();
        // Assigning flags replaces those the builder set; ongoing and foreground-service flags
        // keep the notification from being swiped away.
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
        // Returns the id on every version so that callers can always pass it to a builder.
        return channelID;
    }
}
