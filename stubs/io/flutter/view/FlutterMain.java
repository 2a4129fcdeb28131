/*
 * Stand-in for Flutter's io.flutter.view.FlutterMain (Flutter's engine cannot run here). Only the member the
 * app calls: findAppBundlePath(), the path of the Flutter assets that a DartEntrypoint names.
 */
package io.flutter.view;

public final class FlutterMain {
    private FlutterMain() {
    }

    public static String findAppBundlePath() {
        return "flutter_assets";
    }
}
