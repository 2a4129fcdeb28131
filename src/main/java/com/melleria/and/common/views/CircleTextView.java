/*
 * A text view that draws a coral disc with a white rim behind its text. The white circle fills the
 * width, and the coral one sits inset by twice the border width.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.melleria.and.R;

public class CircleTextView extends AppCompatTextView {

    public CircleTextView(Context context) {
        super(context);
        init();
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Paint mPaint;
    private Paint mPaintBorder;
    private float mBorderWidth;

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.coral));

        mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBorder.setColor(Color.WHITE);

        Resources resources = getContext().getResources();
        mBorderWidth = resources.getDimension(R.dimen.popup_image_border_width);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // draw circle
        canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f, getMeasuredWidth() / 2f, mPaintBorder);
        // Both radii come from the width only, so a view shorter than it is wide clips the
        // circles. For example, width 40 and border 2 give a white radius of 20 and a coral radius
        // of 16, a 4 px rim.
        canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f, getMeasuredWidth() / 2f - mBorderWidth * 2, mPaint);
        // Called last, so the text is drawn over the circles.
        super.onDraw(canvas);
    }
}
