// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
package io.flutter.view;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Dart callbacks by handle. Registering is the Dart side's part: a dispatcher's function gets its
 * isolate's messenger, a user callback gets what the dispatcher hands it.
 */
public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new HashMap<>();

    public final String callbackName;
    public final String callbackLibraryPath;
    public final Consumer<Object> function;

    private FlutterCallbackInformation(String name, String libraryPath, Consumer<Object> function) {
        this.callbackName = name;
        this.callbackLibraryPath = libraryPath;
        this.function = function;
    }

    public static synchronized long register(String name, String libraryPath, Consumer<Object> function) {
        // Handles count up from 1 here; Flutter's come from Dart.
        long handle = callbacks.size() + 1;
        callbacks.put(handle, new FlutterCallbackInformation(name, libraryPath, function));
        return handle;
    }

    public static synchronized FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }

    static synchronized FlutterCallbackInformation find(String name, String libraryPath) {
        for (FlutterCallbackInformation info : callbacks.values()) {
            if (info.callbackName.equals(name) && info.callbackLibraryPath.equals(libraryPath)) {
                return info;
            }
        }
        return null;
    }
}
