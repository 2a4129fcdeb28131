/*
 * Stand-in for Flutter's io.flutter.embedding.android.FlutterActivityLaunchConfigs: only BackgroundMode, which
 * FlutterFragmentActivity.NewEngineIntentBuilder takes.
 */
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        opaque,
        transparent
    }
}
