/*
 * Recolors a drawable in place; the alpha overload first folds an alpha in [0, 1] into the color
 * with ColorHelper.setAlphaComponent, then runs the same recoloring.
 */
package com.melleria.and.helpers;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;

public class DrawableHelper {

    public static void setDrawableColor(Drawable drawable, int color) {
        // Only shape, gradient and plain color drawables are recolored; any other drawable, such
        // as a bitmap, or null is left unchanged.
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        }
    }

    /**
     * The color's alpha is replaced by alpha in [0, 1]: 1 gives the opaque color, 0.5 half
     * opacity.
     */
    public static void setDrawableColor(Drawable drawable, int color, float alpha) {
        setDrawableColor(drawable, ColorHelper.setAlphaComponent(color, alpha));
    }
}
