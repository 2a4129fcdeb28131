package com.melleria.and.helpers;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

/**
 * Chooses a view's color filter from its drawable state: while the view is pressed or selected
 * the state filter color is laid over the image, otherwise there is no filter.
 */
public class DrawableStateFilterHelper {

    // Darkens the image by a quarter until another color is set.
    private int mStateFilterColor = 0x40000000;
    private boolean mFiltered;
    private ColorFilter mColorFilter;

    public DrawableStateFilterHelper(Context context, AttributeSet attrs) {
    }

    public void setStateFilterColor(int color) {
        mStateFilterColor = color;
        // The next refreshDrawableState builds a filter of the new color.
        mColorFilter = null;
    }

    /**
     * Returns true when the filter changed, so getColorFilter() should be applied again.
     */
    public boolean refreshDrawableState(int[] drawableState) {
        boolean filtered = false;
        for (int state : drawableState) {
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected) {
                filtered = true;
                break;
            }
        }
        boolean changed = filtered != mFiltered || (filtered && mColorFilter == null);
        mFiltered = filtered;
        if (filtered && mColorFilter == null) {
            mColorFilter = new PorterDuffColorFilter(mStateFilterColor, PorterDuff.Mode.SRC_ATOP);
        }
        return changed;
    }

    /**
     * Null when the view is in none of the filtered states, which clears the filter.
     */
    public ColorFilter getColorFilter() {
        return mFiltered ? mColorFilter : null;
    }
}
