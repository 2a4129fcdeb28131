/*
 * A BubbleLayout whose arrow is placed by its distance from the right edge instead of the left.
 * After every measure pass, the stored distance becomes a left-based position of measured width
 * minus the distance. For example, width 200 and distance 30 give 170. The setter does not request
 * a layout, so a new distance applies at the next measure.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.util.AttributeSet;

import com.daasuu.bl.BubbleLayout;

public class CustomBubbleLayout extends BubbleLayout {

    private float mArrowPositionFromRight = 0;

    public CustomBubbleLayout(Context context) {
        super(context);
    }

    public CustomBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setArrowPositionFromRight(float arrowPositionFromRight)
    {
        mArrowPositionFromRight = arrowPositionFromRight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setArrowPosition(getMeasuredWidth() - mArrowPositionFromRight);
    }

}
