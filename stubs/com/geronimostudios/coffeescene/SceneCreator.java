/*
 * Stand-in for coffeescene's com.geronimostudios.coffeescene.SceneCreator (the library is not on Maven Central
 * and is built on the old support library): the scenes of an activity, each a scene id and the id of the view
 * that shows it, and the scene shown first. SceneManager.create takes it.
 */
package com.geronimostudios.coffeescene;

import android.app.Activity;
import android.util.SparseIntArray;

public class SceneCreator {
    final Activity activity;
    final SparseIntArray viewIds = new SparseIntArray();
    int firstScene;

    private SceneCreator(Activity activity) {
        this.activity = activity;
    }

    public static SceneCreator with(Activity activity) {
        return new SceneCreator(activity);
    }

    public SceneCreator add(int sceneId, int viewId) {
        viewIds.put(sceneId, viewId);
        return this;
    }

    public SceneCreator first(int sceneId) {
        firstScene = sceneId;
        return this;
    }
}
