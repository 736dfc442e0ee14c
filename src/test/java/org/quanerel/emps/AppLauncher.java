/*
 * Runs the whole app once under Robolectric and prints what happens instead of asserting anything.
 * It grants location permissions, wires LOST's fused location service for binding, starts
 * MainActivity, then plays the Dart side by registering a dispatcher and a user callback and
 * sending "start" on foreground_channel. Once the dispatcher's isolate reports "initialized", it
 * creates the FgLocationService that the app requested, prints its foreground notification, feeds
 * each configured fix through the network provider, and finally sends "stop".
 */
package org.quanerel.emps;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.mapzen.android.lost.internal.FusedLocationProviderService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric, its Android host here, and plays the Dart side through the
 * Flutter stand-in: mvn -B -q test -Dtest=AppLauncher -Dfixes="lat,lng;lat,lng" -Ddata=text
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() {
        // Android's part: the user grants the permissions, the installed app ships its Flutter
        // assets, and Android binds LOST's service.
        Application app = RuntimeEnvironment.getApplication();
        // Granting before the activity is built means MainActivity finds both permissions held,
        // and the service can later request location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The folder only has to exist: with no bundle folder, start runs no isolate.
        new File(app.getFilesDir(), "flutter_assets").mkdirs();
        Intent bind = new Intent(app, FusedLocationProviderService.class);
        // Maps LOST's service component to a real binder, so binding to
        // FusedLocationProviderService connects to a live service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FusedLocationProviderService.class),
                Robolectric.setupService(FusedLocationProviderService.class).onBind(bind));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The Dart side: a user callback, and a dispatcher that hands it each fix.
        long callback = FlutterCallbackInformation.register("onLocation", "package:app/main.dart",
                args -> System.out.println("callback got " + args));
        // Handles are the registry size plus one, so on an empty registry the callback gets 1 and
        // this dispatcher 2; the dispatcher's handle goes first in the start arguments.
        long dispatcher = FlutterCallbackInformation.register("callbackDispatcher", "package:app/main.dart", messenger -> {
            BinaryMessenger isolate = (BinaryMessenger) messenger;
            // Each call Java invokes here carries a list that starts with the user callback's
            // handle, followed by latitude, longitude and the data string; the whole list is
            // passed on.
            isolate.listen("background_channel", call -> {
                List<?> args = call.arguments();
                FlutterCallbackInformation.lookupCallbackInformation((Long) args.get(0)).function.accept(args);
            });
            // Reporting initialized is what makes the app ask Android to start FgLocationService,
            // so the started-service lookup below depends on it.
            isolate.call("background_channel", new MethodCall("initialized", null), reply("initialized"));
        });
        String data = System.getProperty("data", "home");
        activity.getFlutterView().call("foreground_channel",
                new MethodCall("start", Arrays.asList(dispatcher, callback, data)), reply("start"));
        // The isolate's entry point is only posted to the main looper, so the dispatcher, and with
        // it the service request, runs during this idle.
        shadowOf(getMainLooper()).idle();

        // Android's part again: it starts the service that the app asked for.
        ServiceController<FgLocationService> service =
                Robolectric.buildService(FgLocationService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(getMainLooper()).idle();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
                + " (channel " + notification.getChannelId() + ")");

        // The fixes, through the network provider, 30 s apart as LOST asks for them.
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Entries are split on semicolons and each needs a comma between latitude and longitude;
        // the default gives two fixes.
        for (String fix : System.getProperty("fixes", "16.8409,96.1735;16.8661,96.1951").split(";")) {
            // The clock moves one full 30000 ms update interval before each fix.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
            String[] latLng = fix.split(",");
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            // Trimming allows spaces around the numbers, as in "16.84, 96.17".
            location.setLatitude(Double.parseDouble(latLng[0].trim()));
            location.setLongitude(Double.parseDouble(latLng[1].trim()));
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // The fix goes to the network-provider listener the service registered; the idle then
            // lets the resulting invoke reach the dispatcher and the user callback.
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(getMainLooper()).idle();
        }

        activity.getFlutterView().call("foreground_channel", new MethodCall("stop", null), reply("stop"));
        if (shadowOf(app).getNextStoppedService() != null) {
            // Robolectric only records the stop, so onDestroy is run here, as Android would run it
            // after the stop.
            service.destroy();
            System.out.println("service stopped");
        }
    }

    /**
     * Each reply prints the method name with its result or with not implemented.
     */
    private static MethodChannel.Result reply(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        };
    }
}
