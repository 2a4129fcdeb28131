/*
 * Fades views in or out through each view's ViewPropertyAnimator and changes visibility only when
 * the fade ends.
 */
package com.melleria.and.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class AnimationHelper {

    public static void showView(View view) {
        // Alpha rises to 1 first; the VISIBLE state is applied only in onAnimationEnd.
        view.animate().alpha(1.f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    public static void hideView(View view) {
        hideView(view, false);
    }

    public static void hideView(View view, boolean isInvisible) {
        // setListener replaces any listener left on this view's animator by an earlier showView,
        // so only the latest fade's end action runs.
        view.animate().alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE keeps the view's layout space; GONE releases it.
                        view.setVisibility(isInvisible ? View.INVISIBLE : View.GONE);
                    }
                });
    }
}
