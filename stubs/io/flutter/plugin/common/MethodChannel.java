/*
 * Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (+ MethodCallHandler, Result): a named channel
 * on an engine's BinaryMessenger. setMethodCallHandler registers the handler that the Dart side's calls reach
 * (here: BinaryMessenger.invokeFromDart, see there); invokeMethod sends a call to Dart, which no one receives
 * since no Dart runs here.
 */
package io.flutter.plugin.common;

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

    /** No Dart runs here to receive the call. */
    public void invokeMethod(String method, Object arguments) {
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
