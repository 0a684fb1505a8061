/*
 * Drives MainActivity and the app's services on Robolectric against a Parse Server, with Launch's
 * helpers playing the web UI (store into NativeStorage), the user and the GPS device. Every test
 * starts from resetParse, then launches the activity, signs users up on the server and checks
 * which controllers Launch.services holds, what Robolectric's shadows recorded and what the server
 * saved. Tests launch MainActivity before any sign-up, since resetParse has torn Parse down. Each
 * change the app should react to is followed by runServices or settle, because started and stopped
 * service intents only take effect when Launch collects them.
 */
package com.garverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The app against the local Parse Server, with Robolectric as Android. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Key of the tracking service in Launch.services, which keys each controller by the
     * component's full class name.
     */
    private static final String TRACKING = LocationUpdateService.class.getName();
    /**
     * Expected key set while both services run; Set equality ignores the insertion order of
     * Launch's LinkedHashMap.
     */
    private static final Set<String> BOTH = Set.of(TRACKING, NotificationService.class.getName());
    private static final String[] FINE = {android.Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Parse and Launch.services are static, so without this reset one test's state would leak into
     * the next one's assertions.
     */
    @Before
    public void resetParse() throws Exception {
        // Network-state permission is granted in every test; fine location is left to each test to
        // grant or withhold.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Parse.destroy is not public, so it is opened by reflection and invoked with a null
        // receiver as a static method.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        Launch.services.clear();
    }

    /**
     * setup() drives the activity through create, start, post-create, resume and visible, as a
     * real launch would.
     */
    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Signs a user up on the Parse Server; Parse caches them as its current user. */
    private ParseUser signUp(String userType, boolean checkedIn) throws Exception {
        ParseUser user = new ParseUser();
        // The server keeps users between tests and rejects a username already taken, so nanoTime
        // makes each name unique.
        user.setUsername("user" + System.nanoTime());
        user.setPassword("secret");
        user.put("userType", userType);
        // Stored as a Boolean, so the server's isCheckedIn column holds Booleans; one test later
        // writes a String here to make the user's save fail.
        user.put("isCheckedIn", checkedIn);
        user.signUp();
        return user;
    }

    /** Launches the app, signs a user up and hands the session token over as the web UI does. */
    private ParseUser logIn(String userType, boolean checkedIn) throws Exception {
        launch(new Intent());
        ParseUser user = signUp(userType, checkedIn);
        // store quotes the token as a JSON string, as the web UI's write would, and runs the
        // services; settle then waits until the app has resolved the token with Parse.
        Launch.store("sessionToken", user.getSessionToken());
        Launch.settle();
        return user;
    }

    private List<ParseObject> checkins(ParseUser user) throws Exception {
        return ParseQuery.getQuery("Checkins").whereEqualTo("user", user).find();
    }

    @Test
    public void launchStartsServicesForCachedCheckedInTraderAndShowsTheWebUi() throws Exception {
        // This launch only sets Parse up; the sign-up leaves a checked-in Trader cached, which the
        // second, backgrounded launch finds without any stored token.
        launch(new Intent());
        signUp("Trader", true);
        shadowOf(app).grantPermissions(FINE);
        // cdvStartInBackground asks for a launch straight into the background, which shows up as
        // isTaskMovedToBack.
        MainActivity activity = launch(new Intent().putExtra("cdvStartInBackground", true));
        Launch.runServices();
        assertEquals(BOTH, Launch.services.keySet());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertSame(activity, MainActivity.getContext());
        // The WebView is the content view's first child, as CordovaActivity.loadUrl sets it, and
        // shows the launchUrl default.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void launchWithoutLocationPermissionStartsNothing() throws Exception {
        launch(new Intent());
        signUp("Trader", true);
        // The same cached checked-in Trader as above, but with fine location never granted no
        // service starts.
        launch(new Intent());
        Launch.runServices();
        assertTrue(Launch.services.isEmpty());
    }

    @Test
    public void fontScaleStaysOne() {
        RuntimeEnvironment.setFontScale(2f);
        // Font scale 2 is set for the host, yet the activity's configuration must report exactly 1
        // (delta 0).
        assertEquals(1f, launch(new Intent()).getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void quotedSessionTokenOfCheckedInTraderStartsServicesAndServiceProviderIsAskedForLocation() throws Exception {
        // Fine location is not granted here, yet the token path still starts both services, unlike
        // the plain launch tested above.
        ParseUser user = logIn("Trader", true);
        assertEquals(BOTH, Launch.services.keySet());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // Storing isServiceProvider makes the activity ask for fine location; Robolectric records
        // requestPermissions as an activity started for result, with the names in this extra.
        Launch.store("isServiceProvider", "true");
        Intent request = shadowOf((MainActivity) MainActivity.getContext()).getNextStartedActivityForResult().intent;
        assertEquals(FINE[0], request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
    }

    @Test
    public void isCheckedInStartsOrStopsAtOnceThenTheResolvedUserDecides() throws Exception {
        // A Client, not a Trader, though checked in on the server.
        logIn("Client", true);
        Launch.store("isCheckedIn", "true");
        // The stored flag alone starts both services, before any user look-up has run.
        assertEquals(BOTH, Launch.services.keySet());
        // Written straight into preferences, bypassing store, so nothing happens until runServices
        // below; the raw FALSE, not valid JSON, still stops the services.
        app.getSharedPreferences("NativeStorage", 0).edit().putString("isCheckedIn", "FALSE").commit();
        Launch.runServices();
        assertTrue(Launch.services.isEmpty());
        Launch.store("isCheckedIn", "true");
        // Once settle lets the app resolve the logged-in Client, the services the flag started are
        // stopped again.
        Launch.settle();
        assertTrue(Launch.services.isEmpty());
        // signUp also makes this Trader the current user; with isCheckedIn false on the server,
        // the new token leaves no service running either.
        Launch.store("sessionToken", signUp("Trader", false).getSessionToken());
        Launch.settle();
        assertTrue(Launch.services.isEmpty());
    }

    @Test
    public void noSessionTokenStopsServicesAndLogsOut() throws Exception {
        logIn("Trader", true);
        Launch.store("isCheckedIn", "true");
        Launch.settle();
        // Stands for the web UI clearing the token: even with isCheckedIn still true, both
        // services stop and Parse's user is logged out.
        app.getSharedPreferences("NativeStorage", 0).edit().remove("sessionToken").commit();
        Launch.runServices();
        assertTrue(Launch.services.isEmpty());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void grantedLocationStartsServicesThatTrackForCheckedInTrader() throws Exception {
        logIn("Trader", true);
        MainActivity activity = (MainActivity) MainActivity.getContext();
        // A denied answer to request code 0 must queue no service start.
        activity.onRequestPermissionsResult(0, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(FINE);
        // The grant is recorded in the shadow before the result is delivered, so the app sees the
        // permission; exactly one GPS request must follow.
        activity.onRequestPermissionsResult(0, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        Launch.runServices();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void alarmRestartsOnlyTheServiceThatIsNotRunning() throws Exception {
        launch(new Intent());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A plain launch already schedules a repeating wake-up alarm: 15 * 60 * 1000 = 900000 ms,
        // with an inexact window.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(15 * 60 * 1000, alarm.interval);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        // Only NotificationService is registered; runServices publishes it to ActivityManager as
        // running, so the alarm restarts just the tracking service.
        Launch.services.put(NotificationService.class.getName(), Robolectric.buildService(NotificationService.class).create());
        Launch.runServices();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TRACKING, shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fixOfCheckedInTraderSavesUserThenCheckin() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        ParseUser user = logIn("Trader", true);
        // Fine location was granted before logIn, so the tracking service runs in the foreground
        // and has a notification to read.
        Notification notification = shadowOf(Launch.services.get(TRACKING).get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fix It Faster", notification.extras.getString(Notification.EXTRA_TEXT));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationRequest request = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        // 300000 ms, 150000 ms, 200 m and high accuracy, copied field by field through the
        // LocationServices stub into the platform request.
        assertEquals(Arrays.asList(300000L, 150000L, 200f, LocationRequest.QUALITY_HIGH_ACCURACY), Arrays.asList(
                request.getIntervalMillis(), request.getMinUpdateIntervalMillis(), request.getMinUpdateDistanceMeters(), request.getQuality()));
        // Launch.fix first moves the main looper on by the request's 300000 ms interval plus 1
        // before delivering the position.
        Launch.fix(52.1, 4.3);
        Launch.settle();
        // fetch reloads the user from the server, so the assertion sees the saved location rather
        // than a local value.
        user.fetch();
        assertEquals(52.1, user.getParseGeoPoint("location").getLatitude(), 1e-9);
        ParseObject checkin = checkins(user).get(0);
        assertEquals(4.3, checkin.getParseGeoPoint("location").getLongitude(), 1e-9);
        assertEquals("android slc", checkin.getString("expiry"));
    }

    @Test
    public void nothingSavedForNonTraderAndNoCheckinWhenTheUserSaveFails() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        ParseUser user = logIn("Trader", true);
        ParseUser current = ParseUser.getCurrentUser();
        // An unsaved local change on the app's current user: as a Client, its location must not be
        // saved.
        current.put("userType", "Client");
        Launch.fix(52.1, 4.3);
        Launch.settle();
        assertNull(user.fetch().getParseGeoPoint("location"));
        current.put("userType", "Trader");
        // A String where the server's column holds Booleans makes the user's save fail, so no
        // check-in may follow.
        current.put("isCheckedIn", "not a Boolean");
        Launch.fix(52.3, 4.5);
        Launch.settle();
        // Zero covers both positions: the Client one saved nothing, and the failed save held back
        // the check-in.
        assertEquals(0, checkins(user).size());
    }

    @Test
    public void destroyedServiceSavesNoFixAndRemovedTaskCallsTheReceiver() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        ParseUser user = logIn("Trader", true);
        Service service = Launch.services.get(TRACKING).get();
        // Removing the task must send an explicit broadcast to LocationUpdateReceiver.
        service.onTaskRemoved(new Intent());
        assertEquals(LocationUpdateReceiver.class.getName(), shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
        Launch.services.remove(TRACKING).destroy();
        // A second tracking service is started and destroyed before the main looper runs, which is
        // when the GoogleApiClient stub would call onConnected.
        ServiceController<LocationUpdateService> early = Robolectric.buildService(LocationUpdateService.class).create();
        early.get().onStartCommand(new Intent(), 0, 1);
        early.destroy(); // before its client connects
        Launch.fix(52.1, 4.3);
        Launch.settle();
        assertEquals(0, checkins(user).size());
    }

    @Test
    public void notificationServiceLeavesForegroundAtOnce() throws Exception {
        logIn("Trader", true);
        ShadowService service = shadowOf((Service) Launch.services.get(NotificationService.class.getName()).get());
        // NotificationService enters the foreground with its NOTIFICATION_CODE, then stops
        // foreground and removes that notification.
        assertEquals(NotificationService.NOTIFICATION_CODE, service.getLastForegroundNotificationId());
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
    }

    @Test
    public void pushShowsNotificationOnlyWhileSomebodyIsLoggedIn() throws Exception {
        launch(new Intent());
        // setPackage keeps the broadcast to this app's receivers; com.parse.Data carries the push
        // payload as JSON.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"New job\"}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);
        signUp("Trader", true);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // Once signUp has cached a user, the same push posts exactly one notification.
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void openedPushStartsTheAppWithItsExtrasAndTracksTheOpen() throws Exception {
        launch(new Intent());
        // Parse's eventually queue and its test helper are not public, so both are reached by
        // reflection to wait on the queue's command events.
        Method queue = Parse.class.getDeclaredMethod("getEventuallyQueue");
        queue.setAccessible(true);
        Method getTestHelper = Class.forName("com.parse.ParseEventuallyQueue").getDeclaredMethod("getTestHelper");
        getTestHelper.setAccessible(true);
        Object events = getTestHelper.invoke(queue.invoke(null));
        String data = "{\"alert\":\"New job\",\"push_hash\":\"" + System.nanoTime() + "\"}";
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masking checks only that both flags are set, so any other flag on the intent does not
        // fail the test.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        assertEquals(flags, started.getFlags() & flags);
        assertEquals(data, started.getStringExtra("com.parse.Data"));
        Method waitFor = events.getClass().getMethod("waitFor", int.class);
        waitFor.setAccessible(true);
        assertTrue((Boolean) waitFor.invoke(events, 1)); // COMMAND_SUCCESSFUL: the server took the app-open
    }

    @Test
    public void manifestDeclaresAndUsesC2dMessagePermission() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Manifest here is the app's own generated class, not android.Manifest as in FINE: the
        // permission is declared first and also requested.
        assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }
}
