/*
 * LinearLayout that paints a white shape behind its children: the full rectangle with a triangular
 * notch cut into its left edge. onMeasure rebuilds the path from the measured size and the left
 * padding, and onDraw fills it.
 */
package com.melleria.and.ui.home.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ContestView extends LinearLayout {
    private Paint mPaint;
    private Path mPath;

    public ContestView(Context context) {
        super(context);
        init(context, null);
    }

    public ContestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ContestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ContestView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        // LinearLayout skips onDraw by default when it has no background, and this turns drawing
        // back on.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);

        mPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The path starts at the origin, and the notch tip sits at half the left padding and half
        // the height: a padding of 40 and a height of 100 put it at (20, 50).
        mPath.reset();
        mPath.lineTo(getMeasuredWidth(), 0);
        mPath.lineTo(getMeasuredWidth(), getMeasuredHeight());
        mPath.lineTo(0, getMeasuredHeight());
        mPath.lineTo(getPaddingLeft() / 2.0f, getMeasuredHeight() / 2f);
        mPath.moveTo(getPaddingLeft() / 2.0f, getMeasuredHeight() / 2f);
        mPath.lineTo(0, 0);
        mPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onDraw runs before the children are drawn, so the shape stays behind them.
        canvas.drawPath(mPath, mPaint);
    }
}
