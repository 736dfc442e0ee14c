/*
 * Flutter host activity that registers the generated plugins, then builds FgLocationUpdateManager
 * with itself and its FlutterView.
 */
package com.ralvino.kyaungkyomobile;

import android.os.Bundle;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);

        new FgLocationUpdateManager(this, this.getFlutterView());
    }
}
