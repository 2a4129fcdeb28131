/*
 * Stand-in for Flutter's io.flutter.Log (Flutter's embedding is not on Maven Central and its engine cannot run
 * here). Only the member the app calls: w(tag, message, throwable), which goes to android.util.Log.
 */
package io.flutter;

public final class Log {
    private Log() {
    }

    public static void w(String tag, String message, Throwable tr) {
        android.util.Log.w(tag, message, tr);
    }
}
