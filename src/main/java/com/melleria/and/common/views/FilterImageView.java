/*
 * An image view whose colour filter follows its drawable state, such as pressed or selected,
 * through DrawableStateFilterHelper. On each state refresh the current state goes to the helper.
 * When the helper returns true, its filter is applied to the image. Turning the filter off stops
 * further updates but leaves the last applied filter in place.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melleria.and.helpers.DrawableStateFilterHelper;

public class FilterImageView extends AppCompatImageView {

    private DrawableStateFilterHelper mStateHelper;
    private boolean mColorFilterEnabled = true;

    public FilterImageView(Context context) {
        super(context);
        // In the layout editor preview no helper is created, and the null checks below make every
        // method a no-op.
        if(!isInEditMode())
            init(context, null);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode())
            init(context, attrs);
    }

    public FilterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode())
            init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mStateHelper = new DrawableStateFilterHelper(context, attrs);
    }

    public void setStateFilterColor(int color) {
        if(mStateHelper != null) {
            mStateHelper.setStateFilterColor(color);
            // Forces the new colour to be checked against the current state straight away.
            refreshDrawableState();
        }
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        if(mStateHelper != null && mColorFilterEnabled) {
            // The filter is set only when the helper returns true for this state.
            if(mStateHelper.refreshDrawableState(getDrawableState()))
                setColorFilter(mStateHelper.getColorFilter());
        }
    }

    public void enableColorFilter(boolean enable) {
        mColorFilterEnabled = enable;
        refreshDrawableState();
    }
}
