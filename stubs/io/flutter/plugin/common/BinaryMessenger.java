// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The link between Java and one Dart isolate. Java sets its handlers and sends through
 * MethodChannel; the Dart side, played by whoever drives the stand-in, listens and calls.
 */
public class BinaryMessenger {
    /**
     * Flutter's BinaryMessenger is an interface for byte messages; here a class keyed by channel.
     */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> listeners = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(String channel, MethodCall call) {
        Consumer<MethodCall> listener = listeners.get(channel);
        if (listener != null) {
            listener.accept(call);
        }
    }

    /** Ends the isolate: its channels carry nothing from then on. */
    protected void detach() {
        handlers.clear();
        listeners.clear();
    }

    /** Dart side: calls Java's handler on the channel; a channel without one answers notImplemented. */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Dart side: receives what Java invokes on the channel. */
    public void listen(String channel, Consumer<MethodCall> listener) {
        listeners.put(channel, listener);
    }
}
