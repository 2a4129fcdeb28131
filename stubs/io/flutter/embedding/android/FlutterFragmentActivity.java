/*
 * Stand-in for Flutter's io.flutter.embedding.android.FlutterFragmentActivity (+ NewEngineIntentBuilder): an
 * androidx FragmentActivity that runs a new Flutter engine. Flutter's engine cannot run here: onCreate makes a
 * stand-in FlutterEngine, gives it the initial route from the launch intent and the entry point
 * getDartEntrypointFunctionName(), hands it to configureFlutterEngine, and shows a plain TextView naming the
 * entry point and the route in place of Flutter's view. A transparent background mode makes the window
 * background transparent.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.FlutterMain;

public class FlutterFragmentActivity extends FragmentActivity {
    private static final String EXTRA_INITIAL_ROUTE = "route";
    private static final String EXTRA_BACKGROUND_MODE = "background_mode";

    private FlutterEngine flutterEngine;

    public FlutterFragmentActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FlutterActivityLaunchConfigs.BackgroundMode.transparent.name()
                .equals(getIntent().getStringExtra(EXTRA_BACKGROUND_MODE))) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        flutterEngine = new FlutterEngine(this);
        String initialRoute = getIntent().getStringExtra(EXTRA_INITIAL_ROUTE);
        if (initialRoute != null) {
            flutterEngine.getNavigationChannel().setInitialRoute(initialRoute);
        }
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                new DartExecutor.DartEntrypoint(FlutterMain.findAppBundlePath(), getDartEntrypointFunctionName()));
        configureFlutterEngine(flutterEngine);
        setContentView(FlutterFragment.createView(this, flutterEngine));
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate (public here, where Flutter's is protected, for a caller standing in for Dart). */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public static class NewEngineIntentBuilder {
        private final Class<? extends FlutterFragmentActivity> activityClass;
        private String initialRoute;
        private FlutterActivityLaunchConfigs.BackgroundMode backgroundMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque;

        public NewEngineIntentBuilder(Class<? extends FlutterFragmentActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public NewEngineIntentBuilder initialRoute(String initialRoute) {
            this.initialRoute = initialRoute;
            return this;
        }

        public NewEngineIntentBuilder backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass)
                    .putExtra(EXTRA_INITIAL_ROUTE, initialRoute)
                    .putExtra(EXTRA_BACKGROUND_MODE, backgroundMode.name());
        }
    }
}
