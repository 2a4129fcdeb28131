/*
 * Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that Flutter's tool generates for an app's
 * plugins. The stand-in engine has no Dart side and so no plugins: registerWith registers nothing.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
