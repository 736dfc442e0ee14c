// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
// There is no Dart VM: an isolate runs the Java function registered for its entry point.
package io.flutter.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

/** A background isolate's messenger. */
public class FlutterNativeView extends BinaryMessenger {
    private boolean attached = true;

    /**
     * Ignores both arguments; Flutter's attaches a native engine here.
     */
    public FlutterNativeView(Context context, boolean isBackgroundView) {
    }

    /** Runs the named entry point with this messenger, after this call returns, as a new isolate starts. */
    public void runFromBundle(FlutterRunArguments args) {
        FlutterCallbackInformation entry = FlutterCallbackInformation.find(args.entrypoint, args.libraryPath);
        if (entry != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (attached) {
                    entry.function.accept(this);
                }
            });
        }
    }

    /** Shuts the isolate down. */
    public void destroy() {
        attached = false;
        detach();
    }

    public boolean isAttached() {
        return attached;
    }
}
