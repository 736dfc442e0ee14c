// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
package io.flutter.view;

import android.content.Context;

import java.io.File;

public class FlutterMain {
    /** There is no engine to load. */
    public static void ensureInitializationComplete(Context context, String[] args) {
    }

    /** The app's Flutter assets folder, or null when it doesn't exist. */
    public static String findAppBundlePath(Context context) {
        File bundle = new File(context.getFilesDir(), "flutter_assets");
        return bundle.isDirectory() ? bundle.getPath() : null;
    }
}
