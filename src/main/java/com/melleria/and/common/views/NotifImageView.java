/*
 * An image view that paints a red numeric badge with a white outline near its top, just right of
 * the horizontal centre. Paints and sizes are built on the first layout, after which the badge is
 * drawn in dispatchDraw. That runs after onDraw, so the badge covers the image. setNotifValue
 * stores the count and redraws, and a count of zero or less draws no badge.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melleria.and.R;

public class NotifImageView  extends AppCompatImageView {

    public NotifImageView(Context context) {
        super(context);
    }

    public NotifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean mIsInitialized = false;
    private Paint mBackgroundPaint;
    private Paint mNotifPaint;
    private Paint mNotifTextPaint;
    /**
     * Reused for every draw so measuring the text does not allocate.
     */
    private final Rect mTextBounds = new Rect();
    private float mNotifStrokeWidth;
    private float mNotifPadding;
    private int mNotif = 0;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Resources are loaded once, on the first layout pass, and the flag stops later layouts
        // from reloading them.
        if(!mIsInitialized)
            init();
    }

    private void init()
    {
        Resources resources = getContext().getResources();

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(Color.WHITE);

        mNotifPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNotifPaint.setColor(Color.RED);

        mNotifTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNotifTextPaint.setColor(Color.WHITE);
        mNotifTextPaint.setTextSize(resources.getDimension(R.dimen.bottom_bar_notification_text));

        mNotifStrokeWidth = resources.getDimension(R.dimen.bottom_bar_notification_stroke_width);
        mNotifPadding = resources.getDimension(R.dimen.bottom_bar_notification_padding);

        mIsInitialized = true;
        invalidate();
    }

    public void setNotifValue(int value) {
        mNotif = value;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawNotif(canvas, mNotif);
    }

    private void drawNotif(Canvas canvas, int notif)
    {
        if (notif > 0) {
            String text = String.valueOf(notif);
            mNotifTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
            float width = mNotifTextPaint.measureText(text);
            float middle = getMeasuredWidth() / 2f;
            // The badge sits right of centre by half the text width plus two paddings. For
            // example, width 100, text width 10 and padding 3 give cx 50+5+6=61.
            float cx = middle + width / 2 + 2 * mNotifPadding;
            float cy = mNotifPadding + mTextBounds.height() / 2f + 4 * mNotifStrokeWidth;
            // The white circle is one stroke width larger than the red one drawn over it, leaving
            // a white ring. The radius grows with the text width, so more digits make a bigger
            // badge.
            canvas.drawCircle(cx, cy, width / 2 + mNotifPadding + mNotifStrokeWidth, mBackgroundPaint);
            canvas.drawCircle(cx, cy, width / 2 + mNotifPadding, mNotifPaint);
            // x is the left of the text. The baseline sits half the glyph-bounds height below the
            // centre, roughly centring the digits vertically.
            canvas.drawText(text, cx - width / 2, cy + mTextBounds.height() / 2f, mNotifTextPaint);
        }
    }
}
