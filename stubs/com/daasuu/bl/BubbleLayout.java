/*
 * Stand-in for BubbleLayout's com.daasuu.bl.BubbleLayout (the library is not on Maven Central), with the members
 * the app uses: the three constructors and setArrowPosition(float). A FrameLayout drawn as a white rounded bubble
 * with an arrow on its top side; setArrowPosition gives the arrow's centre in pixels from the left edge (centred
 * until set). The arrow's height is added to the top padding so children sit below it. It reads no XML
 * attributes of its own.
 */
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF body = new RectF();
    private final float arrowWidth;
    private final float arrowHeight;
    private final float cornersRadius;
    private float arrowPosition = -1;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        arrowWidth = 16 * dp;
        arrowHeight = 8 * dp;
        cornersRadius = 8 * dp;
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
        setPadding(getPaddingLeft(), getPaddingTop() + (int) arrowHeight, getPaddingRight(), getPaddingBottom());
    }

    public void setArrowPosition(float arrowPosition) {
        this.arrowPosition = arrowPosition;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float centre = arrowPosition >= 0 ? arrowPosition : width / 2;
        centre = Math.max(cornersRadius + arrowWidth / 2, Math.min(width - cornersRadius - arrowWidth / 2, centre));
        body.set(0, arrowHeight, width, getHeight());
        path.reset();
        path.addRoundRect(body, cornersRadius, cornersRadius, Path.Direction.CW);
        path.moveTo(centre - arrowWidth / 2, arrowHeight);
        path.lineTo(centre, 0);
        path.lineTo(centre + arrowWidth / 2, arrowHeight);
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
