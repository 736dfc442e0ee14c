// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
// The renderer is not rebuilt: this view is only the UI isolate's messenger.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterView extends BinaryMessenger {
}
