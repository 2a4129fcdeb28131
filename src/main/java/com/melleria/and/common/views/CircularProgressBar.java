/*
 * A ring-shaped progress indicator. Stroke width, progress, colour, minimum and maximum can come
 * from XML attributes. onMeasure fits a centred square, inset by half the stroke. onDraw paints a
 * faint full circle as the track, then an arc that starts at the top and sweeps clockwise by
 * progress/max of 360 degrees. In the layout editor preview init is skipped, so no paints or
 * rectangle are created.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melleria.and.R;
import com.melleria.and.helpers.ColorHelper;

public class CircularProgressBar extends View {
    /**
     * -90 degrees points straight up, so the arc starts at 12 o'clock.
     */
    private final int startAngle = -90;
    private Paint mBgPaint;
    private Paint mFgPaint;
    /**
     * Default stroke in pixels, used when no attribute overrides it.
     */
    private float mStrokeWidth = 4f;

    /**
     * progress, out of mMax.
     */
    private float mProgress = 0;
    private RectF mRectF;
    private int mMin = 0;
    /**
     * Denominator for the sweep angle.
     */
    private int mMax = 100;

    private int mColor = 0xFFFFFFFF;

    public CircularProgressBar(final Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context, null);
        }
    }

    public CircularProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public CircularProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public CircularProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    protected void init(final Context context, final AttributeSet attrs) {

        mRectF = new RectF();
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.CircleProgressBar,
                    0,
                    0);
            // Each getter falls back to the current field value, so missing attributes keep the
            // defaults above.
            mStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_progressStrokeWidth, mStrokeWidth);
            mProgress = typedArray.getFloat(R.styleable.CircleProgressBar_progressValue, mProgress);
            mColor = typedArray.getColor(R.styleable.CircleProgressBar_progressColor, mColor);
            mMin = typedArray.getInt(R.styleable.CircleProgressBar_progressMin, mMin);
            mMax = typedArray.getInt(R.styleable.CircleProgressBar_progressMax, mMax);
            typedArray.recycle();
        }

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track uses the same colour passed through ColorHelper with a .3 factor, which gives
        // it a fainter look than the foreground arc.
        mBgPaint.setColor(ColorHelper.setAlphaComponent(mColor, .3f));
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(mStrokeWidth);

        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFgPaint.setColor(mColor);
        mFgPaint.setStyle(Paint.Style.STROKE);
        mFgPaint.setStrokeWidth(mStrokeWidth);
    }

    /**
     * Progress is not clamped. A value at or above mMax gives a sweep of 360 degrees or more, a
     * full ring.
     */
    public void setProgress(final int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int height = getMeasuredHeight();
        final int width = getMeasuredWidth();

        final int size = Math.min(width, height);

        // (width - size) / 2 is integer division, so odd differences round down. For example,
        // 100x60 gives size 60, left 20, top 0, right 80, bottom 60.
        float left = (width - size) / 2;
        float top = (height - size) / 2;
        float right = width - left;
        float bottom = height - top;

        // A stroke is centred on its path, so insetting by half the stroke keeps the ring inside
        // the view. With stroke 4 the example above becomes 22,2,78,58.
        mRectF.set(left + mStrokeWidth / 2, top + mStrokeWidth / 2, right - mStrokeWidth / 2, bottom - mStrokeWidth / 2);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawOval(mRectF, mBgPaint);
        // For example, progress 25 with max 100 gives 90 degrees, a quarter ring from the top to 3
        // o'clock.
        float angle = 360 * mProgress / mMax;
        canvas.drawArc(mRectF, startAngle, angle, false, mFgPaint);
    }
}
