/*
 * Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (+ DartEntrypoint). No Dart runs here:
 * executeDartEntrypoint records the entry point the engine was started with (the first one, as an executor
 * runs once), and getBinaryMessenger gives the messenger the app's MethodChannels use.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterMain;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private DartEntrypoint dartEntrypoint;

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (this.dartEntrypoint == null) {
            this.dartEntrypoint = dartEntrypoint;
        }
    }

    /** The entry point given to executeDartEntrypoint, or null before that (stand-in only). */
    public DartEntrypoint getDartEntrypoint() {
        return dartEntrypoint;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint(FlutterMain.findAppBundlePath(), "main");
        }
    }
}
