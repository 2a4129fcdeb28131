/*
 * Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine. The real engine loads libflutter.so and
 * runs Dart, which cannot happen here: this engine only holds what the app gives it (an initial route on its
 * navigation channel, a Dart entry point on its DartExecutor) and a BinaryMessenger on which the app's
 * MethodChannels register their handlers. A caller standing in for the Dart side reaches those handlers
 * through getDartExecutor().getBinaryMessenger().invokeFromDart(...) (see BinaryMessenger).
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }
}
