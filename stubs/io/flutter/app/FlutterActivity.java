// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

/** An activity whose FlutterView is the UI isolate's messenger. */
public class FlutterActivity extends Activity implements PluginRegistry {
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FlutterView();
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }
}
