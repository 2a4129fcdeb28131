/*
 * Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its arguments (null, a value or,
 * for argument(key), a Map), as a caller standing in for Dart passes them to BinaryMessenger.invokeFromDart.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
