/*
 * Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger, the link between Android and Dart on which
 * MethodChannels are named. There is no Dart side here and no codec: the messenger holds one MethodCallHandler
 * per channel name (set through MethodChannel.setMethodCallHandler; a later one replaces the earlier); the calls
 * Android sends to Dart (MethodChannel.invokeMethod) reach no one.
 *
 * For a caller standing in for the Dart side (stand-in only, not in Flutter's API):
 *   invokeFromDart(channel, method, arguments, result) calls the handler registered on that channel, on the
 *   calling thread (call it on the main thread, as Flutter does), and the handler answers through result
 *   (success(value) or notImplemented()). With no handler on the channel, result.notImplemented() is called,
 *   which the Dart side would see as a MissingPluginException.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler != null) {
            handlers.put(channel, handler);
        } else {
            handlers.remove(channel);
        }
    }

    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
