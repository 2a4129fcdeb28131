/*
 * Draws a two-option pill toggle between an All button and a Friends button and reports which one
 * is chosen. A click or setShowOnlyFriends calls switchTo, which animates mPhase from its current
 * value to 0 (All) or 1 (Friends) through the public setPhase. Each phase change triggers a
 * redraw, and onDraw slides and stretches a white rounded cursor across a coloured background
 * pill. When the animation ends, the buttons' selected states are updated and the Listener, if one
 * is set, is told the new filter. onMeasure sets the radius and button height that layout and
 * drawing rely on.
 */
package com.melleria.and.ui.home.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.melleria.and.R;

public class SelectorView extends ViewGroup implements View.OnClickListener {

    public interface Listener {
        void onSelectorFilterChanged(boolean showOnlyFriends);
    }

    private AppCompatTextView mAllBt;
    private AppCompatTextView mFriendsBt;

    /**
     * Cursor position, from 0 over the All button to 1 over the Friends button; values in between
     * appear only while an animation runs.
     */
    private float mPhase;
    /**
     * Colour of the background pill drawn in onDraw, not of the view's own background.
     */
    private int mBackgroundColor;
    private Paint mPaint;
    private ObjectAnimator mObjectAnimator;
    /**
     * Half the taller button's height, set in onMeasure; it is the space kept for each rounded
     * end.
     */
    private float mCircleRadius;
    private int mMaxButtonHeight;
    private Rect mClipRect;
    private Listener mListener;

    public SelectorView(Context context) {
        super(context);
        init();
    }

    public SelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.users_selector_view, this, true);

        mAllBt = findViewById(R.id.view_selector_all);
        mFriendsBt = findViewById(R.id.view_selector_friends);
        mAllBt.setOnClickListener(this);
        mFriendsBt.setOnClickListener(this);
        int padding = (int) getResources().getDimension(R.dimen.default_padding_quarter);
        setPadding(padding, padding, padding, padding);

        mBackgroundColor = ContextCompat.getColor(getContext(), R.color.coral);
        mClipRect = new Rect();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setDither(true);

        // A ViewGroup skips onDraw by default; this turns drawing on so the pill and cursor
        // appear.
        setWillNotDraw(false);

        // Starts at the All position; no listener can be set yet during construction, so this
        // first switch reports to no one.
        switchTo(false);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Only changes the Friends button's label; selection and phase are left as they are.
     */
    public void setMyFriendsEnabled(boolean isEnabled) {
        mFriendsBt.setText(isEnabled ? R.string.view_selector_my_friends : R.string.view_selector_friends);
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running animation so it no longer drives setPhase after the view is gone.
        removeAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mAllBt, widthMeasureSpec, heightMeasureSpec);
        measureChild(mFriendsBt, widthMeasureSpec, heightMeasureSpec);
        mMaxButtonHeight = Math.max(mAllBt.getMeasuredHeight(), mFriendsBt.getMeasuredHeight());
        mCircleRadius = (mMaxButtonHeight) / 2f;

        // Width is the two button widths plus four radii, with no horizontal padding; for buttons
        // 100 and 120 wide and 40 high, r is 20 and the width is 100 + 120 + 80 = 300.
        setMeasuredDimension((int) (mCircleRadius + mAllBt.getMeasuredWidth() + 2 * mCircleRadius + mFriendsBt.getMeasuredWidth() + mCircleRadius), getPaddingTop() + mMaxButtonHeight + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All sits one radius in from the left padding and Friends one radius in from the right
        // padding, so the gap between them is 2r minus the left and right padding.
        mAllBt.layout((int) (getPaddingLeft() + mCircleRadius)
                , getPaddingTop()
                , (int) (getPaddingLeft() + mCircleRadius + mAllBt.getMeasuredWidth())
                , getPaddingTop() + mAllBt.getMeasuredHeight());

        mFriendsBt.layout((int) (getMeasuredWidth() - (getPaddingRight() + mCircleRadius + mFriendsBt.getMeasuredWidth()))
                , getPaddingTop()
                , (int) (getMeasuredWidth() - mCircleRadius - getPaddingRight())
                , getPaddingTop() + mFriendsBt.getMeasuredHeight());
    }

    private void removeAnimation() {
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
            mObjectAnimator = null;
        }
    }

    private void switchTo(final boolean switchToMyFriends) {
        // Cancelling first and starting from the current mPhase lets a second click reverse the
        // cursor from wherever it is, with no jump.
        removeAnimation();

        // "phase" is resolved by reflection to setPhase(float), which must be public for it
        mObjectAnimator = ObjectAnimator
                .ofFloat(this
                        , "phase"
                        , mPhase
                        , switchToMyFriends ? 1 : 0);
        mObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjectAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        mObjectAnimator.removeAllListeners();
        mObjectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Selected states and the listener change only when the animation ends, not when
                // it starts.
                mAllBt.setSelected(!switchToMyFriends);
                mFriendsBt.setSelected(switchToMyFriends);

                if (mListener != null) {
                    mListener.onSelectorFilterChanged(switchToMyFriends);
                }
            }
        });
        mObjectAnimator.start();
    }

    public void setPhase(float phase) {
        mPhase = phase;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(mBackgroundColor);
        // The background is a rectangle from the All button's left edge to the Friends button's
        // right edge, with a half-height circle centred on each edge to round the ends.
        canvas.drawCircle(mAllBt.getLeft(), getHeight() / 2f, getHeight() / 2f, mPaint);
        canvas.drawRect(mAllBt.getX(), 0, mFriendsBt.getRight(), getHeight(), mPaint);
        canvas.drawCircle(mFriendsBt.getRight(), getHeight() / 2f, getHeight() / 2f, mPaint);

        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));

        // Cursor width and x blend linearly between the two buttons; at phase 0.5 with widths 100
        // and 120, the cursor is 110 wide and sits halfway between their x positions.
        int cursorWidth = (int) (mAllBt.getWidth() + (mFriendsBt.getWidth() - mAllBt.getWidth()) * mPhase);
        int cursorX = (int) (mAllBt.getX() + (mFriendsBt.getX() - mAllBt.getX()) * mPhase);

        canvas.save();
        canvas.clipRect(mClipRect, Region.Op.DIFFERENCE);
        // The cursor is a rectangle of button height with a circle of half that height at each
        // end, so it has the same rounded shape as the background.
        canvas.drawCircle(cursorX, getHeight() / 2f, mMaxButtonHeight / 2f, mPaint);
        canvas.drawRect(cursorX, getPaddingTop(), cursorX + cursorWidth, getPaddingTop() + mMaxButtonHeight, mPaint);
        canvas.drawCircle(cursorX + cursorWidth, getHeight() / 2f, mMaxButtonHeight / 2f, mPaint);
        canvas.restore();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_selector_all:
                switchTo(false);
                break;
            case R.id.view_selector_friends:
                switchTo(true);
                break;
        }
    }

    /**
     * Uses the same animation as a click, so the listener is called when it ends.
     */
    public void setShowOnlyFriends(boolean showOnlyFriends) {
        switchTo(showOnlyFriends);
    }
}
