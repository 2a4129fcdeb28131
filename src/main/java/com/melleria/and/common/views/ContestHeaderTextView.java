/*
 * Draws a large coral circle behind the text, so only its top cap shows as a curved band. The
 * radius is five times the view height and the centre is 5.3 heights down, which puts the circle's
 * top 0.3 heights below the view's top. For example, height 40 gives centre y 212, radius 200, and
 * a curve starting 12 px down.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.melleria.and.R;

public class ContestHeaderTextView extends AppCompatTextView {

    public ContestHeaderTextView(Context context) {
        super(context);
        init(context);
    }

    public ContestHeaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContestHeaderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private Paint mPaint;

    private void init(Context context)
    {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(ContextCompat.getColor(context, R.color.coral));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // draw circle
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() * 5.3f, getMeasuredHeight() * 5, mPaint);

        // Called after the circle so the text is drawn on top of it.
        super.onDraw(canvas);
    }
}
