// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
package io.flutter.view;

public class FlutterRunArguments {
    public String bundlePath;
    public String entrypoint;
    public String libraryPath;
}
