/*
 * Stand-in for coffeescene's com.geronimostudios.coffeescene.SceneManager: create(SceneCreator) registers an
 * activity's scenes and shows the first one; scene(activity, sceneId) shows that scene's view (VISIBLE) and hides
 * the views of the others (GONE). The views are looked up in the activity when a scene is shown.
 */
package com.geronimostudios.coffeescene;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class SceneManager {
    private static final Map<Object, SparseIntArray> scenes = new WeakHashMap<>();

    private SceneManager() {
    }

    public static void create(SceneCreator creator) {
        scenes.put(creator.activity, creator.viewIds);
        scene(creator.activity, creator.firstScene);
    }

    public static void scene(Object activity, int sceneId) {
        SparseIntArray viewIds = scenes.get(activity);
        if (viewIds == null) {
            throw new IllegalStateException("No scenes created for " + activity);
        }
        for (int i = 0; i < viewIds.size(); i++) {
            View view = ((Activity) activity).findViewById(viewIds.valueAt(i));
            view.setVisibility(viewIds.keyAt(i) == sceneId ? View.VISIBLE : View.GONE);
        }
    }
}
