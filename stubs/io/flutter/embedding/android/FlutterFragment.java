/*
 * Stand-in for Flutter's io.flutter.embedding.android.FlutterFragment (an androidx Fragment showing a Flutter
 * engine), with CachedEngineFragmentBuilder. Flutter's engine cannot run here: the fragment attaches to the engine
 * cached under the builder's id (FlutterEngineCache), hands it to configureFlutterEngine when it attaches, and
 * shows a plain TextView naming the engine's Dart entry point and initial route in place of Flutter's view.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterFragment extends Fragment {
    private static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";

    private FlutterEngine flutterEngine;

    public FlutterFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String engineId = requireArguments().getString(ARG_CACHED_ENGINE_ID);
        flutterEngine = FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("No FlutterEngine cached under '" + engineId + "'");
        }
        configureFlutterEngine(flutterEngine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(requireContext(), flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The plain view shown in place of Flutter's: the entry point and the route the Dart side would show. */
    static View createView(Context context, FlutterEngine engine) {
        DartExecutor.DartEntrypoint entrypoint = engine.getDartExecutor().getDartEntrypoint();
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText((entrypoint != null ? entrypoint.dartEntrypointFunctionName + " " : "")
                + engine.getNavigationChannel().getInitialRoute());
        return view;
    }

    public static class CachedEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> fragmentClass;
        private final String engineId;

        protected CachedEngineFragmentBuilder(Class<? extends FlutterFragment> subclass, String engineId) {
            this.fragmentClass = subclass;
            this.engineId = engineId;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            FlutterFragment fragment;
            try {
                fragment = fragmentClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Could not instantiate " + fragmentClass.getName(), e);
            }
            Bundle args = new Bundle();
            args.putString(ARG_CACHED_ENGINE_ID, engineId);
            fragment.setArguments(args);
            return (T) fragment;
        }
    }
}
