package com.garverio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: Android's part, played by Robolectric, and nothing more. It launches MainActivity as the launcher would,
 * then acts out each argument as the web UI (NAME=VALUE into NativeStorage), the user (allow) or the device
 * (fix=LAT,LNG) would, creating each service the app starts and destroying each one it stops. Not a test: main()
 * only hands it to Robolectric's runner, which gives it the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The services the app has started and not stopped, by class name, as Android would keep them. */
    static final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private static int startId;

    public static void main(String[] args) {
        System.setProperty("launch.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity resumed, showing " + shadowOf(webView).getLastLoadedUrl());
        for (String arg : System.getProperty("launch.args").split("\n")) {
            if (arg.isEmpty()) {
                continue;
            }
            System.out.println("> " + arg);
            if (arg.equals("allow")) {
                allow(activity);
            } else if (arg.startsWith("fix=")) {
                String[] latLng = arg.substring(4).split(",");
                fix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            } else {
                String name = arg.substring(0, arg.indexOf('=')), value = arg.substring(arg.indexOf('=') + 1);
                store(name, value);
            }
            settle();
        }
    }

    /**
     * Writes a value into NativeStorage as its Cordova plug-in does: JSON text, a string in double quotes. An empty value
     * removes the key, as the plug-in's remove does.
     */
    static void store(String name, String value) throws Exception {
        String json = value.matches("true|false|null|-?[0-9.]+") ? value : '"' + value + '"';
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", 0).edit();
        (value.isEmpty() ? editor.remove(name) : editor.putString(name, json)).commit();
        runServices();
    }

    /** Answers Allow to each permission request the activity has made, as Android's dialog does. */
    static void allow(MainActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
            String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[names.length]; // each PackageManager.PERMISSION_GRANTED, which is 0
            shadowOf(activity.getApplication()).grantPermissions(names);
            System.out.println("allowed: " + String.join(", ", names));
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        }
        runServices();
    }

    /** Delivers a GPS fix, the clock first moved past the update interval the app asked for. */
    static void fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        List<android.location.LocationRequest> requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER);
        long interval = requests.isEmpty() ? 0 : requests.get(requests.size() - 1).getIntervalMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval + 1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper and the services until the app's Parse calls are done and nothing is left to run. */
    static void settle() throws Exception {
        java.lang.reflect.Field field = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor network = (ThreadPoolExecutor) field.get(null);
        long end = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            Thread.sleep(50);
            boolean busy = network.getActiveCount() > 0 || !network.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Creates and starts each service the app started, destroys each one it stopped, and lists the running ones. */
    static void runServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("service stopped: " + intent.getComponent().getShortClassName());
            }
        }
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                System.out.println("service started: " + intent.getComponent().getShortClassName());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<?> service : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(service.get(), service.get().getClass());
            running.add(info);
        }
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running);
    }
}
