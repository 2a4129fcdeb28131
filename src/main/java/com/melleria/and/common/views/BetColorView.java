/*
 * Draws a round colour swatch for picking a YonColor. It paints a filled circle, adds an outline
 * ring when selected, and centres a lock icon when locked. A click passes this view and its colour
 * to the listener, but the view does not change its own selected state, so the caller sets it with
 * setSelected. Locking fades the fill and ring to 25% alpha by running setColor again with the
 * stored colour. For that reason setColor must be called before setLocked.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.models.YonColor;

public class BetColorView extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(BetColorView shape, YonColor color);
    }

    private YonColor mColor;
    private Paint mPaint;
    private Paint mPaintSelector;
    private boolean mSelected;
    private boolean mLocked;
    /**
     * Static, so every instance shares it. It is loaded once, from the context of the first view
     * built, and is drawn at its intrinsic size.
     */
    private static Drawable lockDrawable;
    private OnColorSelectedListener mOnColorSelectedListener;

    public BetColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BetColorView(Context context) {
        super(context);
        init(context);
    }

    public BetColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BetColorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        if(lockDrawable == null) {
            lockDrawable = ContextCompat.getDrawable(context, R.drawable.ic_lock);
            // mutate() gives this drawable its own state, so changes such as bounds do not leak
            // into other users of the same resource.
            if(lockDrawable != null)
                lockDrawable.mutate();
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaintSelector = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSelector.setStyle(Paint.Style.STROKE);
        // The stroke width is 2 raw pixels, not a density-scaled dimension.
        mPaintSelector.setStrokeWidth(2);
        setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getMeasuredWidth() / 2f;
        float centerY = getMeasuredHeight() / 2f;
        float maxRadius = Math.min(centerX, centerY);
        // The fill is inset 6 px from the half-size and the ring 2 px, so the ring surrounds the
        // fill with a gap. For example, a 48x40 view gives maxRadius 20, a fill radius of 14 and a
        // ring radius of 18.
        canvas.drawCircle(centerX, centerY, maxRadius - 6, mPaint);
        if(mSelected)
            canvas.drawCircle(centerX, centerY, maxRadius - 2, mPaintSelector);
        if(mLocked) {
            // The lock is centred at its intrinsic size, not scaled to the view, so a small swatch
            // can be covered by it.
            int width = lockDrawable.getIntrinsicWidth();
            int height = lockDrawable.getIntrinsicHeight();
            lockDrawable.setBounds(Math.round(centerX - width / 2f),
                    Math.round(centerY - height / 2f),
                    Math.round(centerX + width / 2f),
                    Math.round(centerY + height / 2f));
            lockDrawable.draw(canvas);
        }
    }

    @Override
    public void onClick(View view) {
        if(mOnColorSelectedListener != null) {
            mOnColorSelectedListener.onColorSelected(this, mColor);
            // Redraws only when a listener exists. With no listener, a click has no effect.
            invalidate();
        }
    }

    public YonColor getColor() {
        return mColor;
    }

    public void setColor(YonColor color) {
        mColor = color;
        // A locked swatch is drawn at 25% opacity, an unlocked one fully opaque. The alpha is
        // baked into both paints.
        float alpha = mLocked ? .25f : 1f;
        mPaint.setColor(color.toColorInt(alpha));
        mPaintSelector.setColor(mColor.toColorInt(alpha));
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        invalidate();
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
        // Reapplies the stored colour so the paints pick up the new lock alpha. mColor must
        // already be set.
        setColor(mColor);
        invalidate();
    }

    public OnColorSelectedListener getOnColorSelectedListener() {
        return mOnColorSelectedListener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        mOnColorSelectedListener = onColorSelectedListener;
    }
}
