/*
 * Stand-in for Flutter's io.flutter.embedding.engine.systemchannels.NavigationChannel: it keeps the initial
 * route the app sets before the entry point runs (Dart would read it at start-up).
 */
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {
    private String initialRoute;

    public void setInitialRoute(String initialRoute) {
        this.initialRoute = initialRoute;
    }

    /** The route set by setInitialRoute, or "/" (Flutter's default route) when none was set (stand-in only). */
    public String getInitialRoute() {
        return initialRoute != null ? initialRoute : "/";
    }
}
