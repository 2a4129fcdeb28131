/*
 * Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (+ Builder), with
 * the members the app calls, including the two-argument setTarget(target, container) and
 * setShapePadding(x, y) of the fork the app used. A shown view is an overlay added over the activity's content
 * (android.R.id.content), or over the container given to setTarget(target, container): it fills its parent with
 * the mask colour, leaves a hole of the chosen shape (none, circle, oval) around the target grown by the shape
 * padding (x horizontally, y vertically; one value for both), and shows the content text and the dismiss text
 * below the target when the target is in the upper half, above it otherwise, centred without a target. A click on
 * the dismiss text, or a tap on the target when setDismissOnTargetTouch(true), dismisses it: the overlay is
 * removed, then the listener's onShowcaseDismissed and the sequence are told. Touches elsewhere are consumed.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final int SHAPE_NONE = 0;
    private static final int SHAPE_CIRCLE = 1;
    private static final int SHAPE_OVAL = 2;

    private final Activity activity;
    private final LinearLayout textContainer;
    private final TextView contentTextView;
    private final TextView dismissTextView;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF targetRect = new RectF();
    private final int textMargin;

    private View target;
    private View container;
    private int shape = SHAPE_CIRCLE;
    private int shapePaddingX;
    private int shapePaddingY;
    private int maskColour = 0xDD000000;
    private boolean dismissOnTargetTouch;
    private IShowcaseListener listener;
    private Runnable onDismissed;

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setPadding(textMargin, textMargin, textMargin, textMargin);
        contentTextView = new TextView(activity);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        contentTextView.setGravity(Gravity.CENTER);
        textContainer.addView(contentTextView);
        dismissTextView = new TextView(activity);
        dismissTextView.setTextColor(Color.WHITE);
        dismissTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dismissTextView.setGravity(Gravity.CENTER);
        dismissTextView.setPadding(textMargin, textMargin, textMargin, textMargin);
        dismissTextView.setVisibility(GONE);
        dismissTextView.setOnClickListener(v -> dismiss());
        textContainer.addView(dismissTextView);
        addView(textContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    void show() {
        View parent = container != null ? container : activity.findViewById(android.R.id.content);
        ((ViewGroup) parent).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShowcaseDisplayed(this);
        }
    }

    private void dismiss() {
        if (getParent() == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    /** Sets targetRect to the target's bounds in this view, grown by the shape padding; false without a target. */
    private boolean updateTargetRect() {
        if (target == null) {
            return false;
        }
        int[] targetLocation = new int[2];
        int[] location = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(location);
        float left = targetLocation[0] - location[0];
        float top = targetLocation[1] - location[1];
        targetRect.set(left - shapePaddingX, top - shapePaddingY,
                left + target.getWidth() + shapePaddingX, top + target.getHeight() + shapePaddingY);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = textContainer.getMeasuredHeight();
        int textTop;
        if (!updateTargetRect()) {
            textTop = (getHeight() - height) / 2;
        } else if (targetRect.centerY() < getHeight() / 2f) {
            textTop = (int) targetRect.bottom + textMargin;
        } else {
            textTop = (int) targetRect.top - textMargin - height;
        }
        textContainer.layout(textContainer.getLeft(), textTop, textContainer.getRight(), textTop + height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColour);
        if (shape != SHAPE_NONE && updateTargetRect()) {
            if (shape == SHAPE_CIRCLE) {
                float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + shapePaddingX;
                canvas.drawCircle(targetRect.centerX(), targetRect.centerY(), radius, clearPaint);
            } else {
                canvas.drawOval(targetRect, clearPaint);
            }
        }
        canvas.restoreToCount(saved);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTargetTouch && updateTargetRect()
                && targetRect.contains(event.getX(), event.getY())) {
            dismiss();
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setTarget(View target, View container) {
            showcaseView.target = target;
            showcaseView.container = container;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.maskColour = maskColour;
            return this;
        }

        public Builder withoutShape() {
            showcaseView.shape = SHAPE_NONE;
            return this;
        }

        public Builder withCircleShape() {
            showcaseView.shape = SHAPE_CIRCLE;
            return this;
        }

        public Builder withOvalShape() {
            showcaseView.shape = SHAPE_OVAL;
            return this;
        }

        public Builder setShapePadding(int padding) {
            return setShapePadding(padding, padding);
        }

        public Builder setShapePadding(int paddingX, int paddingY) {
            showcaseView.shapePaddingX = paddingX;
            showcaseView.shapePaddingY = paddingY;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentTextView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            showcaseView.dismissTextView.setText(text);
            showcaseView.dismissTextView.setVisibility(text != null ? VISIBLE : GONE);
            return this;
        }

        /** Marks the view as an item of a MaterialShowcaseSequence, which shows it; nothing else to set here. */
        public Builder setSequence(boolean isSequence) {
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            showcaseView.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }
    }
}
