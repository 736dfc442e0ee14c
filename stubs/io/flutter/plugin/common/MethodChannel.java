// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
package io.flutter.plugin.common;

/** A named channel on one isolate's messenger. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error(); this lacks it.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
