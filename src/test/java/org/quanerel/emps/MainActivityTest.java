/*
 * Checks MainActivity and FgLocationService through their channels. Each test sends calls on
 * foreground_channel as the Dart UI would, while a dispatcher registered in setUp plays the
 * background isolate, recording each isolate it runs in and each call Java invokes on
 * background_channel. Tests idle the main looper so that posted isolate starts and location
 * deliveries run, build the service from the intent the app requested, and feed fixes through the
 * network provider.
 */
package org.quanerel.emps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.mapzen.android.lost.internal.FusedLocationProviderService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;
import io.flutter.view.FlutterNativeView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** The jobs through MainActivity, with the Dart side played through the Flutter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Application app;
    private MainActivity activity;
    /**
     * Every call Java invokes on background_channel of any isolate, in arrival order; tests count
     * these to see which fixes got through.
     */
    private final List<MethodCall> dispatcherGot = new ArrayList<>();
    /**
     * Each isolate whose dispatcher actually ran, in start order, so tests can check which ones
     * were later shut down.
     */
    private final List<FlutterNativeView> isolates = new ArrayList<>();
    private long dispatcher;
    /**
     * Null until startService builds one, and reset to null by a test that destroys the service
     * itself, so tearDown never destroys it twice.
     */
    private ServiceController<FgLocationService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new File(app.getFilesDir(), "flutter_assets").mkdirs();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FusedLocationProviderService.class),
                Robolectric.setupService(FusedLocationProviderService.class).onBind(new Intent(app, FusedLocationProviderService.class)));
        // Each test registers its own dispatcher, so that an isolate can't run another test's.
        String name = "dispatcher" + System.nanoTime();
        // Entry-point lookup matches on name and library path and returns the first hit, so a
        // fixed name could resolve to an earlier test's function, which records into that test's
        // lists.
        dispatcher = FlutterCallbackInformation.register(name, "package:app/main.dart", messenger -> {
            FlutterNativeView isolate = (FlutterNativeView) messenger;
            isolates.add(isolate);
            isolate.listen("background_channel", dispatcherGot::add);
            isolate.call("background_channel", new MethodCall("initialized", null), new Reply());
        });
    }

    @After
    public void tearDown() {
        // LOST keeps static state: a started service must be destroyed before the next test.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void appStartAsksForPermissionsAndCreatesTheChannel() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stop with nothing started still replies true, and this first activity, built without the
        // permissions, must have requested both, in this order.
        assertEquals(true, send("stop", null).value);
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The "default" channel must exist with this description, with lights on, in the primary
        // color.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("default");
        assertEquals("Notification for geofencing", channel.getDescription());
        assertTrue(channel.shouldShowLights());
        assertEquals(app.getColor(R.color.primary), channel.getLightColor());

        shadowOf(app).grantPermissions(LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startRunsTheDispatcherWhoseInitializedStartsTheService() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start replies true at once, yet no isolate has run, because its entry point is only
        // posted to the main looper.
        assertEquals(true, send("start", Arrays.asList(dispatcher, 7L, "home")).value);
        assertTrue(isolates.isEmpty());
        shadowOf(getMainLooper()).idle();

        // After idling, the dispatcher has run once and its initialized has led to a start request
        // for FgLocationService.
        assertEquals(1, isolates.size());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FgLocationService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startAgainOrStopEndsThePreviousIsolate() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        send("start", Arrays.asList(dispatcher, 7L, "home"));
        shadowOf(getMainLooper()).idle();
        // A second start must shut the first isolate down and stop must shut the second down; a
        // shut-down isolate reports isAttached false.
        send("start", Arrays.asList(dispatcher, 7L, "home"));
        shadowOf(getMainLooper()).idle();
        assertFalse(isolates.get(0).isAttached());
        assertTrue(isolates.get(1).isAttached());
        send("stop", null);
        assertFalse(isolates.get(1).isAttached());

        // The same holds when the other package's FgLocationService is driven directly: each
        // initializeFgService returns a new isolate and detaches the previous one, and
        // stopFgService detaches the current one.
        FlutterNativeView first = com.ralvino.kyaungkyomobile.FgLocationService.initializeFgService(app, dispatcher, 7L, "home");
        FlutterNativeView second = com.ralvino.kyaungkyomobile.FgLocationService.initializeFgService(app, dispatcher, 7L, "home");
        assertFalse(first.isAttached());
        com.ralvino.kyaungkyomobile.FgLocationService.stopFgService(app);
        assertFalse(second.isAttached());
    }

    @Test
    public void startWithUnknownDispatcherOrNoBundleRunsNoIsolate() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Handles are the registry size plus one, so adding 1000 names no registered dispatcher
        // while fewer than 1000 are registered; start still replies true.
        assertEquals(true, send("start", Arrays.asList(dispatcher + 1000, 7L, "home")).value);
        // Deleting the empty bundle folder makes the bundle path null, so this start also runs
        // nothing, even with a valid handle.
        new File(app.getFilesDir(), "flutter_assets").delete();
        assertEquals(true, send("start", Arrays.asList(dispatcher, 7L, "home")).value);
        shadowOf(getMainLooper()).idle();

        assertTrue(isolates.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceShowsItsNotificationAndSendsEachFixToTheIsolate() {
        shadowOf(app).grantPermissions(LOCATION);
        startService(42L, "home");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("default", notification.getChannelId());
        assertEquals("Geofencing service running", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to stop service", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.noti_icon, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.primary_dark), notification.color);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The service's single network request asks for a fix every 30000 ms, which is why fix
        // advances the clock 30 s each time.
        assertEquals(30000, locationManager().getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        fix(16.8, 96.1);
        fix(16.9, 96.2);
        assertEquals(2, dispatcherGot.size());
        // Each fix is invoked with an empty method name and the list of callback handle, latitude,
        // longitude and data, here 42, 16.9, 96.2 and "home" for the second fix.
        assertEquals("", dispatcherGot.get(1).method);
        assertEquals(Arrays.asList(42L, 16.9, 96.2, "home"), dispatcherGot.get(1).arguments());
    }

    @Test
    public void serviceRestartedWithoutAnIsolateDropsItsFixes() {
        // Android restarts the sticky service in a new process, where no "start" set the channel.
        FgLocationService.setBackgroundChannel(null);
        shadowOf(app).grantPermissions(LOCATION);
        // Created without any start having run, so no isolate exists to receive the fix.
        service = Robolectric.buildService(FgLocationService.class).create();
        shadowOf(getMainLooper()).idle();
        fix(16.8, 96.1);
        assertTrue(dispatcherGot.isEmpty());
    }

    @Test
    public void withoutPermissionsTheServiceAsksForNoUpdates() {
        // No permissions are granted, so the created service requests no updates and no fix
        // reaches an isolate.
        startService(42L, "home");
        assertTrue(locationManager().getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        fix(16.8, 96.1);
        assertTrue(dispatcherGot.isEmpty());
    }

    @Test
    public void stopStopsTheServiceWhichThenSendsNothing() {
        shadowOf(app).grantPermissions(LOCATION);
        startService(42L, "home");
        // Stop replies true and asks Android to stop FgLocationService, which Robolectric only
        // records.
        assertEquals(true, send("stop", null).value);
        assertEquals(FgLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Destroying runs what Android would after that stop: the foreground ends with its
        // notification removed, and the update request is withdrawn.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
        service = null;
        assertTrue(locationManager().getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        fix(16.8, 96.1);
        assertTrue(dispatcherGot.isEmpty());
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An unknown method such as "pause" gets notImplemented and no success, so value stays
        // null.
        Reply reply = send("pause", null);
        assertTrue(reply.notImplemented);
        assertNull(reply.value);
    }

    /**
     * Follows the app's start path as Android would: the activity sends start, idling runs the
     * dispatcher whose initialized requests the service, the service is built from that request
     * and created, and a last idle runs what creation posted.
     */
    private void startService(long callbackHandle, String data) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        send("start", Arrays.asList(dispatcher, callbackHandle, data));
        shadowOf(getMainLooper()).idle();
        service = Robolectric.buildService(FgLocationService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(getMainLooper()).idle();
    }

    /** A fix from the network provider, 30 s after the last, as LOST asks for them. */
    private void fix(double latitude, double longitude) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix reaches the network-provider listener the service registered, and the idle runs
        // the resulting invoke on background_channel.
        locationManager().simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    private ShadowLocationManager locationManager() {
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    /**
     * Calls MainActivity's handler on foreground_channel as the Dart UI would and returns the
     * reply for the test to read; with no handler set, the reply records notImplemented.
     */
    private Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterView().call("foreground_channel", new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * Records what a handler answered: value stays null and notImplemented stays false until it
     * replies.
     */
    private static class Reply implements MethodChannel.Result {
        Object value;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}
