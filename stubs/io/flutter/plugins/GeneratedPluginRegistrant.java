// Stand-in for the registrant that the Flutter tool writes from the app's plugin list at build
// time. This app uses no plugin, so it registers none.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
