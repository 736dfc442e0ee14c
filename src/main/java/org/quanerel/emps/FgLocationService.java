/*
 * Runs a foreground Android service that gets fixes from the LOST fused location client and
 * forwards each one to a Dart callback running in a background Flutter isolate. Static members are
 * called first. initializeFgService starts the isolate and stores the callback handle and data,
 * setBackgroundChannel keeps the channel into that isolate, and startFgService then launches the
 * service. Those static fields carry the state into the service instance. Its onCreate connects
 * the client, onConnected requests updates, and onLocationChanged pushes each fix down the stored
 * channel.
 */
package org.quanerel.emps;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mapzen.android.lost.api.LocationListener;
import com.mapzen.android.lost.api.LocationRequest;
import com.mapzen.android.lost.api.LocationServices;
import com.mapzen.android.lost.api.LostApiClient;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterRunArguments;

import java.util.ArrayList;
import java.util.List;

public class FgLocationService extends Service implements LostApiClient.ConnectionCallbacks, LocationListener {
    /**
     * Id given to startForeground. Android refuses zero as a foreground notification id, so this
     * must stay nonzero.
     */
    private static int NOTIFICATION_ID = 1;

    /**
     * Instance state built in onCreate and used in onConnected and onDestroy. The static fields
     * below are filled before the service starts and survive between instances.
     */
    private LostApiClient lostApiClient;
    private static MethodChannel backgroundChannel;
    /**
     * Filled by initializeFgService and added to every fix in onLocationChanged, so the Dart side
     * knows which callback to run.
     */
    private static long callbackHandle;
    private static String callbackData;
    private static FlutterNativeView backgroundFlutterView;

    public static void setBackgroundChannel(MethodChannel backgroundChannel) {
        FgLocationService.backgroundChannel = backgroundChannel;
    }

    /**
     * Handle and data are stored before the checks below, so they change even when null is
     * returned. FlutterMain must be fully initialised before the bundle path or the callback
     * lookup is asked for. The caller gets the running view, or null when the lookup or bundle
     * path fails, and then sets no channel.
     */
    public static FlutterNativeView initializeFgService(Context context, long dispatcherHandle, long handle, String callbackData) {
        FgLocationService.callbackHandle = handle;
        FgLocationService.callbackData = callbackData;
        FlutterMain.ensureInitializationComplete(context, null);

        String appBundlePath = FlutterMain.findAppBundlePath(context);

        // Retrieve the dispatcher's callback information from its handle.
        FlutterCallbackInformation callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(dispatcherHandle);

        // A null lookup means dispatcherHandle names no callback known to the Flutter engine.
        if (callbackInfo == null) {
            Log.d(TAG, "callbackInfo is null");
            return null;
        }

        if (appBundlePath == null) {
            return null;
        }

        // A new start shuts down the isolate of the one before. The view lives in a static field,
        // so it gets the application context, not the activity.
        if (backgroundFlutterView != null) {
            backgroundFlutterView.destroy();
        }
        backgroundFlutterView = new FlutterNativeView(context.getApplicationContext(), true);

        // We need to create an instance of `FlutterNativeView` before the main
        // Dart entrypoint will work. We are then able to use the `FlutterRunArguments`
        // object to indicate the Dart callback handler we wish to execute.
        FlutterRunArguments args = new FlutterRunArguments();
        args.bundlePath = appBundlePath;
        args.entrypoint = callbackInfo.callbackName;
        args.libraryPath = callbackInfo.callbackLibraryPath;

        // Start running a Dart isolate in the background. This Dart isolate will
        // run the main method of the callback dispatcher.
        backgroundFlutterView.runFromBundle(args);

        return backgroundFlutterView;
    }

    /**
     * Asks Android to stop the service, which ends in onDestroy removing location updates. It then
     * destroys the isolate and clears the field, so the next start builds a new view.
     */
    public static void stopFgService(Context context) {
        Intent intent = new Intent(context, FgLocationService.class);
        Log.i(TAG, "Stopping service...");
        context.stopService(intent);
        if (backgroundFlutterView != null) {
            backgroundFlutterView.destroy();
            backgroundFlutterView = null;
        }
    }

    public static void startFgService(Context context) {
        Intent intent = new Intent(context, FgLocationService.class);
        Log.i(TAG, "Starting Service...");
        // From Android O, startForegroundService is needed here, and the service must then call
        // startForeground promptly, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private static Notification createNotification(Context context) {
        // Channel id "default" must match the one FgLocationUpdateManager.createChannel makes, or
        // on Android O and later the notification cannot be posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        builder
                .setSmallIcon(R.mipmap.noti_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle("Geofencing service running")
                .setContentText("Tap to stop service")
                .setColor(ContextCompat.getColor(context, R.color.primary_dark));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setCategory(Notification.CATEGORY_SERVICE);
        }

        Intent intent = new Intent(context, MainActivity.class); //your activity that acts as callback
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(pendingIntent); //call activity on notification click
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service onCreate");
        // connect alone delivers nothing. Location updates are requested later, in onConnected.
        lostApiClient = new LostApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .build();

        lostApiClient.connect();

        Log.d(TAG, "Lost api client started");

        // Promotes the service to the foreground right away, meeting the deadline that
        // startForegroundService sets on Android O and later.
        startForeground(NOTIFICATION_ID, createNotification(this));
        Log.d(TAG, "started foreground");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound, so no binder is returned.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this listener, then disconnects the client it was registered with.
        LocationServices.FusedLocationApi.removeLocationUpdates(lostApiClient, this);
        lostApiClient.disconnect();
        stopForeground(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location Updates, " + location.getLatitude() + ", " + location.getLongitude());

        // Positional payload the Dart side reads by index: [callbackHandle, latitude, longitude,
        // callbackData]. For example, handle 7 and a fix at 16.8, 96.15 give [7, 16.8, 96.15,
        // callbackData].
        List<Object> callbackParams = new ArrayList<>();
        callbackParams.add(callbackHandle);
        callbackParams.add(location.getLatitude());
        callbackParams.add(location.getLongitude());
        callbackParams.add(callbackData);

        Log.d(TAG, "Invoking callback");

        // An empty method name is sent. No channel is set when no start ran in this process, as
        // after Android restarts the sticky service, and then the fix has no isolate to go to.
        if (backgroundChannel == null) {
            return;
        }
        backgroundChannel.invokeMethod("", callbackParams);
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "Lost api client connected");

        // Requests a fix roughly every 30 s (30000 ms) and takes fixes as often as every 1 s.
        // Fixes that moved under 10 m are skipped.
        LocationRequest locationRequest = LocationRequest.create()
                .setFastestInterval(1000)
                .setInterval(30000)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setSmallestDisplacement(10);

        // Both fine and coarse permission must be granted already. If either is missing, this
        // connection requests no updates and no fixes arrive.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    lostApiClient, locationRequest, this
            );
        }

    }

    @Override
    public void onConnectionSuspended() {
        // Only logs; the request made in onConnected is left as is.
        Log.d(TAG, "Fused location provider service has been suspended");
    }
}
