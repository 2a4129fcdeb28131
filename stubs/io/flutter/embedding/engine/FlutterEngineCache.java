/*
 * Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngineCache: the process-wide map of engines by id,
 * where FlutterFragment's CachedEngineFragmentBuilder finds the engine it attaches to.
 */
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();

    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return instance;
    }

    public void put(String engineId, FlutterEngine engine) {
        if (engine != null) {
            engines.put(engineId, engine);
        } else {
            engines.remove(engineId);
        }
    }

    public FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }
}
