// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;
    /**
     * Public field in Flutter.
     */
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
