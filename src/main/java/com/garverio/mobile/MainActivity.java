/*
 * Cordova host activity that starts Parse, schedules a repeating alarm to LocationUpdateReceiver,
 * and starts or stops LocationUpdateService and NotificationService based on the Parse user. On
 * create, and again when a permission request is granted, both services start only for a
 * checked-in "Trader". After that, writes that the web layer makes to the "NativeStorage"
 * preferences drive the services. Each change re-reads the session token and check-in flag,
 * requests permissions, switches to the session's user in the background, and starts or stops both
 * services. Parse must be initialised before any ParseUser call, which is why initParse runs first
 * in onCreate.
 */
package com.garverio.mobile;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;

import github.taivo.parsepushplugin.ParsePushConfigException;
import github.taivo.parsepushplugin.ParsePushConfigReader;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "MainActivity";
    /**
     * Passed as the request code for all three permission requests; onRequestPermissionsResult
     * does not read the code.
     */
    private static final int REQUEST_FINE_LOCATION = 0;
    private static final int REQUEST_COARSE_LOCATION = 1;
    /**
     * Static, so getContext can return the most recently created activity; it stays null until
     * onCreate runs.
     */
    private static Context mContext;

    private static boolean mIsBound = false;

    private LocationManager mLocationManager;
    private boolean mLocationEnabled;

    /**
     * Set by the becomeInBackground callback and cleared when there is no session token.
     */
    private ParseUser currentUser = null;
    /**
     * Preferences file whose sessionToken, isCheckedIn and isServiceProvider keys drive
     * onSharedPreferenceChanged.
     */
    private final String PREFS_NAME = "NativeStorage";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initParse();
        // Runs on every create; because the PendingIntent is the same, the existing alarm is
        // replaced rather than a new one added.
        scheduleAlarm();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A launch extra can ask the app to start hidden, and the task then goes behind others
            // while it keeps loading.
            if (bundle.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        }
         // Mode 0 is MODE_PRIVATE; after this, every write to the file calls
         // onSharedPreferenceChanged.
         getSharedPreferences(PREFS_NAME, 0).registerOnSharedPreferenceChangeListener(this);
 // Only fine location is checked here, while LocationUpdateService also accepts coarse location.
 if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
        ParseUser user = ParseUser.getCurrentUser();
        if(user != null) {
            String userType = (String) user.get("userType");
            if (userType != null && userType.equalsIgnoreCase("Trader")) {
                // Comparing toString() ignoring case accepts both a Boolean true and the string
                // "true" in any letter case.
                if((user.get("isCheckedIn") != null) &&  (user.get("isCheckedIn").toString().equalsIgnoreCase("true"))) {
                    Intent locationUpdateService = new Intent(this, LocationUpdateService.class);
                    Intent dummyService = new Intent(this, NotificationService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(locationUpdateService);
                        this.startForegroundService(dummyService);
                    } else {
                        this.startService(locationUpdateService);
                        this.startService(dummyService);
                    }
                }
            }
        }
    }
        loadUrl(launchUrl);
    }


    /**
     * Asks only when the permission is not yet granted and the system does not want a rationale
     * shown; in that rationale case nothing is requested.
     */
    private void loadPermissions(String perm,int requestCode) {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since loadPermissions asks for one permission at a
        // time; a granted storage permission leads to the same start check as location.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            ParseUser user = ParseUser.getCurrentUser();
            if(user != null) {
                String userType = (String) user.get("userType");
                if (userType != null && userType.equalsIgnoreCase("Trader")) {
                    if((user.get("isCheckedIn") != null) &&  (user.get("isCheckedIn").toString().equalsIgnoreCase("true"))) {
                        Intent locationUpdateService = new Intent(this, LocationUpdateService.class);
                        Intent dummyService = new Intent(this, NotificationService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            this.startForegroundService(locationUpdateService);
                            this.startForegroundService(dummyService);
                        } else {
                            this.startService(locationUpdateService);
                            this.startService(dummyService);
                        }
                }
            }
        }
    }
    }

    @Override
    @TargetApi(17)
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Copies the current configuration and forces fontScale to 1.0, so the system font-size
        // setting does not scale this activity's text.
        Configuration override = new Configuration(base.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    private void initParse() {
        try {
            // App id, server URL and client key come from the push plugin's config; if the config
            // fails, the error is printed and Parse is not initialised.
            ParsePushConfigReader reader = new ParsePushConfigReader(this.getApplicationContext(), null, new String[]{"ParseClientKey"});
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(reader.getAppId())
                    .server(reader.getServerUrl())
                    .clientKey(reader.getClientKey())
                    .build()
            );
        } catch (ParsePushConfigException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until the first onCreate.
     */
    public static Context getContext() {
        return mContext;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // All three keys are read again on every change, whichever key changed.
        String sessionToken = sharedPreferences.getString("sessionToken", null);
        String isCheckedIn =  sharedPreferences.getString("isCheckedIn", "false");
        String isServiceProvider =  sharedPreferences.getString("isServiceProvider", null);
        // Logs only whether a token is present, not the token itself.
        System.out.println(">>> sessionToken>>" + (sessionToken != null ? "present" : null));
        // Permission requests are made whenever isServiceProvider holds any value at all.
        if(isServiceProvider != null) {
            loadPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_FINE_LOCATION);
            loadPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_FINE_LOCATION);
            loadPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_FINE_LOCATION);
        }
        final Intent locationUpdateService = new Intent(this, LocationUpdateService.class);
        final Intent dummyService = new Intent(this, NotificationService.class);
        if(sessionToken != null) {
            // Stored values can carry JSON quotes, so "\"abc\"" becomes abc before it is used as
            // the session token.
            sessionToken = sessionToken.replace("\"", "");
            ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    currentUser = user;
                    if (currentUser != null){
                        String userType = (String) currentUser.get("userType");
                        if (userType != null && userType.equalsIgnoreCase("Trader")
                                && (user.get("isCheckedIn") != null) &&  (user.get("isCheckedIn").toString().equalsIgnoreCase("true"))) {
                            // Stopping and then starting gives the new session fresh service
                            // instances that read the current user.
                            stopService(locationUpdateService);
                            stopService(dummyService);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                MainActivity.this.startForegroundService(locationUpdateService);
                                MainActivity.this.startForegroundService(dummyService);
                            } else {
                                MainActivity.this.startService(locationUpdateService);
                                MainActivity.this.startService(dummyService);
                            }
                        }else{
                            stopService(locationUpdateService);
                            stopService(dummyService);
                        }
                    }else{
                        stopService(locationUpdateService);
                        stopService(dummyService);
                    }
                }
            });
        }else{
            currentUser = null;
            stopService(locationUpdateService);
            stopService(dummyService);
            // Clears the cached Parse user, so the services and the push receiver see no current
            // user.
            ParseUser.logOut();
        }

        // This runs before the becomeInBackground callback returns, so the callback's start or
        // stop decision takes effect last. With a session token, any value other than "false", in
        // any letter case, starts the services; without one they stay stopped.
        if(sessionToken != null && !isCheckedIn.equalsIgnoreCase("false")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(locationUpdateService);
                this.startForegroundService(dummyService);
            }else{
                this.startService(locationUpdateService);
                this.startService(dummyService);
            }
        }else{
            stopService(locationUpdateService);
            stopService(dummyService);
        }
    }

    public void scheduleAlarm() {
        // 15 * 60 * 1000 = 900000 ms between alarms.
        long frequency= 15 * 60 * 1000; //15 min in miliseconds
        Intent myIntent = new Intent(getApplicationContext(), LocationUpdateReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, LocationUpdateReceiver.REQUEST_CODE,
                myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first alarm is due right away, so the receiver checks the services soon after
        // scheduling.
        long firstMillis = System.currentTimeMillis();

        // schedule the alarm
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP wakes the device, but inexact repeating lets the system batch deliveries, so
        // 900000 ms is only an approximate spacing.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis,
                frequency, pIntent);
        Log.i(TAG, ">>> Alarm Scheduled");
    }

}
