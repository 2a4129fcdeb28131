/*
 * Draws up to three star icons on top of the image, one left, one centre and one right, with the
 * centre star raised, to show a level from 0 to 3. onDraw paints the stars only after setLevel has
 * stored something other than -1. Star n (1 to 3) is tinted with mColor when the level is at least
 * n, and grey otherwise. setColor also tints the whole image through a colour filter. setLevel
 * only stores the value and does not request a redraw, so the stars change on the next draw pass.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.melleria.and.R;

public class BadgeView  extends AppCompatImageView {


    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeView(Context context) {
        super(context);
        init();
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * One drawable is shared by all three stars, so its bounds and colour filter are reset before
     * each draw call.
     */
    private Drawable mStarDrawable;

    private int mColor;
    private int mDefaultColor;
    private int mStarSize;
    /**
     * -1 is the "no level" value. It makes onDraw skip the stars, leaving only the image.
     */
    private int mLevel = -1;

    public void setColor(int color)
    {
        mColor = color;
        // SRC_ATOP keeps the image's alpha and replaces its colour, so only its non-transparent
        // pixels take the tint.
        this.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setLevel(int level)
    {
        mLevel = level;
    }

    private void init()
    {
        mStarDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_white_star_badge);
        mDefaultColor = ContextCompat.getColor(getContext(), R.color.badge_star_grey);
        mColor = ContextCompat.getColor(getContext(), R.color.coral);
        // A pixel size used as both the width and the height of every star.
        mStarSize = getContext().getResources().getDimensionPixelSize(R.dimen.user_profile_badge_star_size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Stars sit side by side, each one star-size apart. For example, with width 120 and star
        // size 24, the left edges are 60-12-24=24, then 48, then 72. The side stars start at
        // height/6 and the middle one at height/10, which raises the middle star.
        if (mLevel != -1)
        {
            int left, top, right, bottom;

            // LEFT STAR
            top = getMeasuredHeight() / 6;
            left = getMeasuredWidth() / 2 - mStarSize / 2 - mStarSize;
            right = left + mStarSize;
            bottom = top + mStarSize;
            mStarDrawable.setBounds(left, top, right, bottom);
            // Level 0 leaves all three grey. Level 2 colours the left and middle stars. Level 3 or
            // more colours all three.
            mStarDrawable.setColorFilter(mLevel >= 1 ? mColor : mDefaultColor, PorterDuff.Mode.SRC_ATOP);
            mStarDrawable.draw(canvas);

            // MIDDLE STAR
            top = getMeasuredHeight() / 10;
            left = getMeasuredWidth() / 2 - mStarSize / 2;
            right = left + mStarSize;
            bottom = top + mStarSize;
            mStarDrawable.setBounds(left, top, right, bottom);
            mStarDrawable.setColorFilter(mLevel >= 2 ? mColor : mDefaultColor, PorterDuff.Mode.SRC_ATOP);
            mStarDrawable.draw(canvas);

            // RIGHT STAR
            top = getMeasuredHeight() / 6;
            left = getMeasuredWidth() / 2 - mStarSize / 2 + mStarSize;
            right = left + mStarSize;
            bottom = top + mStarSize;
            mStarDrawable.setBounds(left, top, right, bottom);
            mStarDrawable.setColorFilter(mLevel >= 3 ? mColor : mDefaultColor, PorterDuff.Mode.SRC_ATOP);
            mStarDrawable.draw(canvas);
        }
    }
}
