/*
 * Handles Dart's "start", "stop" and "initialized" calls for the foreground location service. It
 * also requests any missing location permissions and, on Android O and later, creates the
 * notification channel the service posts to. The same handler is set on the UI channel and on the
 * isolate's background channel. "start" only boots the isolate and wires its channel; the service
 * is launched when "initialized" arrives from either side.
 */
package org.quanerel.emps;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.List;

public class FgLocationUpdateManager implements MethodChannel.MethodCallHandler {
    /**
     * Must be an Activity, because the constructor casts it. It also serves as the context for
     * starting and stopping the service.
     */
    private Context context;
    /**
     * Request code identifying this permission request in the activity's result callback.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 2;
    private static final String FOREGROUND_CHANNEL = "foreground_channel";
    private static final String BACKGROUND_CHANNEL = "background_channel";

    /**
     * Sets this handler on the UI channel, then requests only the location permissions still
     * missing. For example, with fine denied and coarse granted, only fine is asked for.
     */
    FgLocationUpdateManager(Context context, FlutterView view) {
        this.context = context;
        new MethodChannel(view, FOREGROUND_CHANNEL).setMethodCallHandler(this);
        List<String> reqPermissions = new ArrayList<>();
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            reqPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            reqPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        final Activity activity = (Activity) context;

        // Runtime permission prompts exist only from Android M; below that, permissions are
        // granted at install and nothing is requested.
        if (!reqPermissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           activity.requestPermissions(reqPermissions.toArray(new String[reqPermissions.size()]), PERMISSIONS_REQUEST_LOCATION);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(NotificationManager notificationManager) {
        String name = "default";
        String description = "Notification for geofencing";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // Uses id "default", which FgLocationService's notification builder names. Creating a
        // channel whose id already exists updates that channel rather than adding another.
        NotificationChannel channel = new NotificationChannel("default", name, importance);

        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(context, R.color.primary));
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals("start")) {
            Log.d(TAG, "Started Fg Location Update Service");

            // Expects exactly [dispatcher handle, callback handle, data] in this order. Fewer
            // elements, or other types, throw on the casts below.
            List args = methodCall.arguments();

            Long callbackDispatcher = (Long) args.get(0);
            Long callbackHandle = (Long) args.get(1);
            String callbackData = (String) args.get(2);

            Log.d(TAG, "callbackHandle ==> " + callbackHandle.toString());

            startFgLocationService(callbackDispatcher, callbackHandle, callbackData);

            // Answers true even if the isolate did not start, because startFgLocationService only
            // logs that case.
            result.success(true);
        } else if (methodCall.method.equals("stop")) {
            Log.d(TAG, "Stopped Fg Location Update Service");
            FgLocationService.stopFgService(context);
            result.success(true);
        } else if (methodCall.method.equals("initialized")) {
            Log.d(TAG, "Initialized callback dispatcher");
            // The service starts only here, not on "start", so fixes flow only after an
            // "initialized" call on either channel.
            FgLocationService.startFgService(context);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * The background channel reuses this handler, so isolate calls also land in onMethodCall. The
     * channel is then stored for the service to use on every fix.
     */
    private void startFgLocationService(Long callbackDispatcher, Long callbackHandle, String callbackData) {
        FlutterNativeView backgroundFlutterView = FgLocationService.initializeFgService(context, callbackDispatcher, callbackHandle, callbackData);
        if (backgroundFlutterView == null) {
            Log.d(TAG, "flutter native view is null");
            return;
        }
        MethodChannel backgroundChannel = new MethodChannel(backgroundFlutterView, BACKGROUND_CHANNEL);
        backgroundChannel.setMethodCallHandler(this);
        FgLocationService.setBackgroundChannel(backgroundChannel);
    }
}
