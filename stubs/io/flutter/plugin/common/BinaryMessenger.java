/*
 * Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger, the link between Android and Dart on which
 * MethodChannels are named. There is no Dart side here and no codec: the messenger holds one MethodCallHandler
 * per channel name (set through MethodChannel.setMethodCallHandler; a later one replaces the earlier) and keeps
 * the calls Android sends to Dart (MethodChannel.invokeMethod).
 *
 * For a caller standing in for the Dart side (stand-in only, not in Flutter's API):
 *   invokeFromDart(channel, method, arguments, result) calls the handler registered on that channel, on the
 *   calling thread (call it on the main thread, as Flutter does), and the handler answers through result
 *   (success(value) or notImplemented()). With no handler on the channel, result.notImplemented() is called,
 *   which the Dart side would see as a MissingPluginException.
 *   getCallsToDart(channel) lists, oldest first, the calls Android made with invokeMethod on that channel.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> callsToDart = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler != null) {
            handlers.put(channel, handler);
        } else {
            handlers.remove(channel);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        List<MethodCall> calls = callsToDart.get(channel);
        if (calls == null) {
            calls = new ArrayList<>();
            callsToDart.put(channel, calls);
        }
        calls.add(call);
    }

    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    public List<MethodCall> getCallsToDart(String channel) {
        List<MethodCall> calls = callsToDart.get(channel);
        return calls != null ? new ArrayList<>(calls) : new ArrayList<>();
    }
}
