/*
 * A text tab that paints a red numeric badge with a white outline just past the right end of its
 * label. Paints and sizes are created on the first layout. The badge is drawn after super.draw, so
 * it lies over the background and text. The badge's x position follows the label width measured
 * with the view's own paint, not the badge text width. A count of zero or less draws nothing.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melleria.and.R;

public class NotifTabView extends AppCompatTextView {

    public NotifTabView(Context context) {
        super(context);
    }

    public NotifTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean mIsInitialized = false;
    private Paint mBackgroundPaint;
    private Paint mNotifPaint;
    private Paint mNotifTextPaint;
    private final Rect mTextBounds = new Rect();
    private float mNotifStrokeWidth;
    private float mNotifPadding;
    private int mNotif = 0;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The first layout builds the paints once, and the flag prevents repeats.
        if (!mIsInitialized)
            init();
    }

    private void init() {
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
    public void draw(Canvas canvas) {
        // Overriding draw rather than onDraw puts the badge above everything the view paints,
        // including foreground.
        super.draw(canvas);
        drawNotif(canvas, mNotif);
    }

    private void drawNotif(Canvas canvas, int notif) {
        if (notif > 0) {
            String text = String.valueOf(notif);
            mNotifTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
            float textWidth = mNotifTextPaint.measureText(text);
            // Measures the full label with the view's text paint, as one line. For a centred
            // label, middle plus half this width falls at the label's right end.
            float textLength = getPaint().measureText(getText().toString());
            float middle = getMeasuredWidth() / 2f;
            // For example, width 200, label width 80 and padding 3 give cx 100+40+3=143, one
            // padding past the label.
            float cx = middle + textLength / 2 + mNotifPadding;
            // The vertical centre is the padding, plus half the digit height, plus four stroke
            // widths from the top.
            float cy = mNotifPadding + mTextBounds.height() / 2f + 4 * mNotifStrokeWidth;
            // The white circle is one stroke wider than the red one, leaving a white ring. Both
            // radii grow with the digit width.
            canvas.drawCircle(cx, cy, textWidth / 2 + mNotifPadding + mNotifStrokeWidth, mBackgroundPaint);
            canvas.drawCircle(cx, cy, textWidth / 2 + mNotifPadding, mNotifPaint);
            // The text starts half the digit width left of the centre, with the baseline half the
            // glyph height below it.
            canvas.drawText(text, cx - textWidth / 2, cy + mTextBounds.height() / 2f, mNotifTextPaint);
        }
    }

}
