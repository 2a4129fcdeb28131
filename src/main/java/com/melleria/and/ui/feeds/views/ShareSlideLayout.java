/*
 * Turns a FrameLayout into a card that can be swiped sideways to reveal an optional view on the
 * left or right, and reports when a swipe is committed. Touches pass through GestureAndUpDetector
 * to ShareGestureListener, which measures horizontal displacement and calls the private
 * SlideListener. That listener posts each step to the view's queue, where translateViews shifts
 * every child by the same amount, with side views resting one width off-screen. On release,
 * finalizeTranslation either snaps back to zero or animates to a full width, and the end of that
 * animation runs finalizeValidation, which passes the current data to ShareListener. bounceLayout
 * plays a separate timed hint animation, and any touch ends it.
 */
package com.melleria.and.ui.feeds.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShareSlideLayout<K> extends FrameLayout {

    /**
     * Payload handed back in onShareValidated; this class only stores and returns it.
     */
    private K mData;
    private GestureAndUpDetector mShareGestureDetector;
    /**
     * Side views keyed by side. A view's key sets its resting offset in offsetFromView and decides
     * whether translateViews lets the content slide that way.
     */
    private final Map<Position, View> mShareSlideView = new HashMap<>();
    private ShareListener<K> mShareListener;
    private ShareSlideListener mShareSlideListener;
    /**
     * Non-null only while the hint runs. Both the end and cancel listeners clear it, so
     * isBounceLayout can read it as a running flag.
     */
    private AnimatorSet mBounceAnimation;

    public ShareSlideLayout(Context context) {
        super(context);

        // In the layout editor no gesture detector is built, so touch handling exists only at
        // runtime.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public ShareSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    public ShareSlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init(context);
        }
    }

    public ShareSlideLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // slideListener is a field initialiser, which runs before any constructor body, so it is
        // already non-null when init passes it here.
        mShareGestureDetector = new GestureAndUpDetector(context, new ShareGestureListener(slideListener));
    }

    public K getData() {
        return mData;
    }

    public void setData(K data) {
        mData = data;
        // Snaps every child to its rest position with zero duration, so newly bound data is shown
        // closed.
        translateViews(0, 0, false);
    }

    public void setShareListener(ShareListener<K> listener) {
        mShareListener = listener;
    }

    public void setShareSlideListener(ShareSlideListener listener) {
        mShareSlideListener = listener;
    }

    //region Share slide view

    public void setShareSlideView(Position position, View view) {
        // The previous view for this side is detached before the map changes, so each side holds
        // at most one child.
        View v = mShareSlideView.get(position);

        if (v != null) {
            removeView(v);
        }

        if (view != null) {
            mShareSlideView.put(position, view);
        } else {
            mShareSlideView.remove(position);
        }

        if (view != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            view.setLayoutParams(lp);
            // Index 0 draws the side view beneath the content children.
            addView(view, 0);

            if (view instanceof ShareSlideView) {
                ((ShareSlideView) view).shareSlideConfigure(position);
            }
        }
    }

    //endregion

    //region Layout functions

    public void resetLayout() {
        // Puts every child at translation zero and reports zero progress. Unlike translateViews,
        // this applies no side offsets, so side views end up directly behind the content.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            child.setTranslationX(0);

            if (child instanceof ShareSlideView) {
                ((ShareSlideView) child).shareSlideUpdate(0);
            }
        }
    }

    public void slideTo(Position position) {
        resetLayout();
        // LEFT moves the content right by one width to reveal the left view. When that side has a
        // view and the width is non-zero, this is a full-width finalizing move, so the end of the
        // 300 ms animation runs finalizeValidation and reports the share.
        translateViews(position == Position.LEFT ? getWidth() : -getWidth(), 300, true);
    }

    public void cancelBounceLayout() {
        if (mBounceAnimation != null) {
            // end() rather than cancel() jumps the children to their final values and runs the end
            // listener, so onShareSlideBounced is still delivered.
            mBounceAnimation.end();
        }
    }

    public boolean isBounceLayout() {
        return mBounceAnimation != null;
    }

    // Hint animation: two short nudges, then a wider swing back and forth that settles with a bounce.
    public void bounceLayout() {
        ArrayList<View> children = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }

        // With no side view or no children there is nothing to hint, so the listener is told at
        // once.
        if (mShareSlideView.size() > 0 && children.size() > 0) {
            ArrayList<Animator> bounce = new ArrayList<>();
            ArrayList<Animator> back = new ArrayList<>();
            ArrayList<Animator> bounceLEFTRIGH = new ArrayList<>();
            ArrayList<Animator> bounceRIGHTLEFT = new ArrayList<>();
            ArrayList<Animator> bounceLEFTRIGH2 = new ArrayList<>();

            // The hint moves toward whichever side can open. Positive values reveal the left view;
            // without a left view every sign flips toward the right view. With a left view,
            // content goes to 100, back to 0, to 100 again, to 0, then to 300, to -300 and back to
            // 0.
            float bounceOffset = mShareSlideView.get(Position.LEFT) != null ? 100 : -100;
            float bounceValue = mShareSlideView.get(Position.LEFT) != null ? 300 : -300;
            float bounceValue2 = mShareSlideView.get(Position.LEFT) != null ? -300 : 300;
            long bounceStartDelay2_1 = 200;
            long bounceStartDelay2_2 = 100;

            DecelerateInterpolator bounceInterpolator = new DecelerateInterpolator();
            DecelerateInterpolator bounceBackInterpolator = new DecelerateInterpolator();
            DecelerateInterpolator bounceInterpolatorLEFTRIGHT = new DecelerateInterpolator();
            DecelerateInterpolator bounceInterpolatorRIGHTLEFT = new DecelerateInterpolator();
            BounceInterpolator bounceInterpolatorLEFTRIGH2 = new BounceInterpolator();

            for (View child : children) {
                int offset = offsetFromView(child);

                ObjectAnimator bounceAnimator = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, offset + bounceOffset);
                ObjectAnimator bounceAnimatorBack = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, offset);
                ObjectAnimator bounceAnimatorLEFTRIGHT = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, offset + bounceValue);
                ObjectAnimator bounceAnimatorRIGHTLEFT = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, offset + bounceValue2);
                ObjectAnimator bounceAnimatorLEFTRIGH2 = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, offset);

                if (child instanceof ShareSlideView) {
                    ShareSlideView ch = (ShareSlideView) child;
                    // Side views are placed at their rest offset first. Each step then reports
                    // displacement from that rest, for example 100 at the top of a nudge.
                    child.setTranslationX(offset);
                    ch.shareSlideUpdate(0.1f);
                    bounceAnimator.addUpdateListener(animation -> ch.shareSlideUpdate((float) animation.getAnimatedValue(View.TRANSLATION_X.getName()) - offset));
                    bounceAnimatorBack.addUpdateListener(animation -> ch.shareSlideUpdate((float) animation.getAnimatedValue(View.TRANSLATION_X.getName()) - offset));
                    bounceAnimatorLEFTRIGHT.addUpdateListener(animation -> ch.shareSlideUpdate((float) animation.getAnimatedValue(View.TRANSLATION_X.getName()) - offset));
                    bounceAnimatorRIGHTLEFT.addUpdateListener(animation -> ch.shareSlideUpdate((float) animation.getAnimatedValue(View.TRANSLATION_X.getName()) - offset));
                    bounceAnimatorLEFTRIGH2.addUpdateListener(animation -> ch.shareSlideUpdate((float) animation.getAnimatedValue(View.TRANSLATION_X.getName()) - offset));
                }

                bounce.add(bounceAnimator);
                back.add(bounceAnimatorBack);
                bounceLEFTRIGH.add(bounceAnimatorLEFTRIGHT);
                bounceRIGHTLEFT.add(bounceAnimatorRIGHTLEFT);
                bounceLEFTRIGH2.add(bounceAnimatorLEFTRIGH2);
            }

            AnimatorSet bounceAnimatorSet = new AnimatorSet();
            // Timeline: a 2000 ms wait, a 200 ms nudge, a 600 ms return, a 100 ms gap, a 200 ms
            // nudge, a 600 ms return, a 200 ms gap, a 400 ms swing, a 400 ms opposite swing, then
            // a 1100 ms bounce to rest. That is 5800 ms in all.
            bounceAnimatorSet.setStartDelay(2000);
            bounceAnimatorSet.playTogether(bounce);
            bounceAnimatorSet.setDuration(200);
            bounceAnimatorSet.setInterpolator(bounceInterpolator);

            AnimatorSet bounceBackAnimatorSet = new AnimatorSet();
            bounceBackAnimatorSet.playTogether(back);
            bounceBackAnimatorSet.setDuration(600);
            bounceBackAnimatorSet.setInterpolator(bounceBackInterpolator);

            AnimatorSet bounceAnimatorSet2 = new AnimatorSet();
            bounceAnimatorSet2.setStartDelay(bounceStartDelay2_2);
            bounceAnimatorSet2.playTogether(bounce);
            bounceAnimatorSet2.setDuration(200);
            bounceAnimatorSet2.setInterpolator(bounceInterpolator);

            AnimatorSet bounceBackAnimatorSet2 = new AnimatorSet();
            bounceBackAnimatorSet2.playTogether(back);
            bounceBackAnimatorSet2.setDuration(600);
            bounceBackAnimatorSet2.setInterpolator(bounceBackInterpolator);

            AnimatorSet bounceAnimatorLEFTRIGHTSet = new AnimatorSet();
            bounceAnimatorLEFTRIGHTSet.setStartDelay(bounceStartDelay2_1);
            bounceAnimatorLEFTRIGHTSet.playTogether(bounceLEFTRIGH);
            bounceAnimatorLEFTRIGHTSet.setDuration(400);
            bounceAnimatorLEFTRIGHTSet.setInterpolator(bounceInterpolatorLEFTRIGHT);

            AnimatorSet bounceAnimatorRIGHTLEFTSet = new AnimatorSet();
            bounceAnimatorRIGHTLEFTSet.playTogether(bounceRIGHTLEFT);
            bounceAnimatorRIGHTLEFTSet.setDuration(400);
            bounceAnimatorRIGHTLEFTSet.setInterpolator(bounceInterpolatorRIGHTLEFT);

            AnimatorSet bounceAnimatorLEFTRIGH2Set = new AnimatorSet();
            bounceAnimatorLEFTRIGH2Set.playTogether(bounceLEFTRIGH2);
            bounceAnimatorLEFTRIGH2Set.setDuration(1100);
            bounceAnimatorLEFTRIGH2Set.setInterpolator(bounceInterpolatorLEFTRIGH2);

            // The play().after() chain runs the seven sets strictly one after another.
            mBounceAnimation = new AnimatorSet();
            mBounceAnimation.play(bounceAnimatorSet);
            mBounceAnimation.play(bounceBackAnimatorSet).after(bounceAnimatorSet);
            mBounceAnimation.play(bounceAnimatorSet2).after(bounceBackAnimatorSet);
            mBounceAnimation.play(bounceBackAnimatorSet2).after(bounceAnimatorSet2);
            mBounceAnimation.play(bounceAnimatorLEFTRIGHTSet).after(bounceBackAnimatorSet2);
            mBounceAnimation.play(bounceAnimatorRIGHTLEFTSet).after(bounceAnimatorLEFTRIGHTSet);
            mBounceAnimation.play(bounceAnimatorLEFTRIGH2Set).after(bounceAnimatorRIGHTLEFTSet);

            mBounceAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Runs both after a natural finish and after cancelBounceLayout, because end()
                    // triggers this callback.
                    mShareListener.onShareSlideBounced();
                    mBounceAnimation = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mBounceAnimation = null;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mBounceAnimation.start();
        } else {
            mShareListener.onShareSlideBounced();
        }
    }

    /**
     * Returns the child's rest translation: minus one width for the left view, plus one width for
     * the right view, and zero otherwise. Matching is by identity against the map values, so any
     * unregistered child counts as content.
     */
    private int offsetFromView(View view) {
        Position key = null;

        for (Position k : mShareSlideView.keySet()) {
            if (mShareSlideView.get(k) == view) {
                key = k;
            }
        }

        return key == Position.LEFT ? -getWidth() : key == Position.RIGHT ? getWidth() : 0;
    }

    private void translateViews(float value, final int durationMs, final boolean finalize) {
        // A slide toward a side with no view is clamped to zero, so the content cannot be dragged
        // off that way.
        if (value > 0 && !mShareSlideView.containsKey(Position.LEFT)) {
            value = 0;
        }

        if (value < 0 && !mShareSlideView.containsKey(Position.RIGHT)) {
            value = 0;
        }

        ArrayList<Animator> translation = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            int offset = offsetFromView(child);
            // Example: width 1080 and value 120 with a left view. The content animates to 120 and
            // the left view to 120 - 1080 = -960, which exposes 120 px of it.
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, value + offset);

            // Only side views receive progress callbacks; content children just move.
            if (offset != 0 && child instanceof ShareSlideView) {
                final ShareSlideView ch = (ShareSlideView) child;

                // A finalizing move calls shareSlideFinalize once, while the animation is being
                // built. A drag move instead reports the distance from rest on every frame.
                if (finalize) {
                    ch.shareSlideFinalize((float) translationAnimator.getAnimatedValue() - offset);
                } else {
                    translationAnimator.addUpdateListener(animation -> ch.shareSlideUpdate((float) translationAnimator.getAnimatedValue() - offset));
                }

                // The end listener is attached only for a move of a full width. It is added to
                // both side views, and finalizeValidation ignores the one on the wrong side.
                if (getWidth() > 0 && Math.abs(value) >= getWidth()) {
                    final float finalValue = value;
                    translationAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finalizeValidation(ch, finalValue);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            }

            translation.add(translationAnimator);
        }

        AnimatorSet translationAnimation = new AnimatorSet();
        // During drags the duration is 0, so each move applies at once while still going through
        // the same animator path.
        translationAnimation.setDuration(durationMs);
        translationAnimation.playTogether(translation);
        translationAnimation.start();
    }

    /**
     * value is the raw horizontal displacement from the gesture, and zero takes the left branch.
     * forceNo always sends the views back to 0.
     */
    private void finalizeTranslation(float value, boolean animation, boolean forceNo) {
        if (value >= 0) {
            View largeLeft = mShareSlideView.get(Position.LEFT);
            if (largeLeft instanceof ShareSlideView) {
                boolean validate = !forceNo && ((ShareSlideView) largeLeft).canValidate(value);
                translateViews(validate ? getWidth() : 0, animation ? 150 : 0, validate);
            } else {
                // Without a ShareSlideView the threshold is half the width. With width 1080, a 600
                // px drag passes 540 and opens; a 500 px drag returns to 0 in 150 ms.
                boolean validate = !forceNo && value > getWidth() / 2.0f;
                translateViews(validate ? getWidth() : 0, animation ? 150 : 0, validate);
            }
        }
        if (value < 0) {
            View largeRight = mShareSlideView.get(Position.RIGHT);
            if (largeRight instanceof ShareSlideView) {
                boolean validate = !forceNo && ((ShareSlideView) largeRight).canValidate(value);
                translateViews(validate ? -getWidth() : 0, animation ? 150 : 0, validate);
            } else {
                boolean validate = !forceNo && value < -getWidth() / 2.0f;
                translateViews(validate ? -getWidth() : 0, animation ? 150 : 0, validate);
            }
        }
    }

    /**
     * Only the side view matching the sign of value reacts. The callback is posted 150 ms later on
     * the view's handler, after shareSlideEnd has run.
     */
    private void finalizeValidation(ShareSlideView shareSlideView, float value) {
        if (value >= getWidth() && mShareSlideView.get(Position.LEFT) == shareSlideView) {
            shareSlideView.shareSlideEnd(value);
            if (mShareListener != null) {
                getHandler().postDelayed(() -> mShareListener.onShareValidated(Position.LEFT, mData), 150);
            }
        } else if (value <= -getWidth() && mShareSlideView.get(Position.RIGHT) == shareSlideView) {
            shareSlideView.shareSlideEnd(value);
            if (mShareListener != null) {
                getHandler().postDelayed(() -> mShareListener.onShareValidated(Position.RIGHT, mData), 150);
            }
        }
    }

    //endregion

    //region Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch first stops the hint, so the drag starts from rest positions.
        cancelBounceLayout();
        // The detector's return value decides whether the event is consumed; when it returns
        // false, FrameLayout's default handling runs.
        return mShareGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    //endregion

    private final SlideListener slideListener = new SlideListener() {
        // Set only once a drag has passed the gesture threshold. It gates onSlideEnd, because
        // every release reaches onSlideEnd, including taps.
        private boolean started = false;

        @Override
        public void onSlideStart() {
            // Posting keeps start, moves and end in order on the view's queue. The start step
            // clears any offset before the first move.
            post(() -> {
                started = true;
                if (mShareSlideListener != null) {
                    mShareSlideListener.onShareSlideStarted();
                }
                translateViews(0, 0, false);
            });
        }

        @Override
        public void onSlideMove(float tx) {
            post(() -> translateViews(tx, 0, false));
        }

        @Override
        public void onSlideEnd(float amount, boolean forceNo) {
            post(() -> {
                // Without a started slide, a release only clears the flag.
                if (started) {
                    if (mShareSlideListener != null) {
                        mShareSlideListener.onShareSlideEnded();
                    }
                    finalizeTranslation(amount, true, forceNo);
                }
                started = false;
            });
        }
    };

    public enum Position {
        LEFT, RIGHT
    }

    private interface SlideListener {
        void onSlideStart();

        void onSlideMove(float tx);

        void onSlideEnd(float amount, boolean forceNo);
    }

    /**
     * onShareSlideBounced is called whenever the hint finishes or is ended, and also when there
     * was nothing to animate.
     */
    public interface ShareListener<K> {
        void onShareValidated(Position position, K data);

        void onShareSlideBounced();
    }

    public interface ShareSlideListener {
        void onShareSlideStarted();

        void onShareSlideEnded();
    }

    /**
     * Side view contract: configure is called when the view is attached; update gets the distance
     * from rest during drags and the hint; canValidate decides a release; finalize is called when
     * a committed move is built; end is called when that move finishes.
     */
    public interface ShareSlideView {
        void shareSlideConfigure(Position position);

        void shareSlideUpdate(float value);

        boolean canValidate(float value);

        void shareSlideEnd(float value);

        void shareSlideFinalize(float value);
    }

    /**
     * GestureDetector has no up or cancel callback, so this subclass reports those actions before
     * the normal processing. Only a listener that implements GestureAndUpListener receives them.
     */
    private static class GestureAndUpDetector extends GestureDetector {
        GestureAndUpListener gestureAndUpListener;

        GestureAndUpDetector(Context context, OnGestureListener listener) {
            super(context, listener);
            init(listener);
        }

        void init(OnGestureListener listener) {
            if (listener instanceof GestureAndUpListener) {
                gestureAndUpListener = (GestureAndUpListener) listener;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP && gestureAndUpListener != null) {
                gestureAndUpListener.onUp(event);
            } else if (action == MotionEvent.ACTION_CANCEL && gestureAndUpListener != null) {
                gestureAndUpListener.onCancel(event);
            }
            return super.onTouchEvent(event);
        }
    }

    private static class ShareGestureListener extends GestureDetector.SimpleOnGestureListener implements GestureAndUpListener {

        private final SlideListener mSlideListener;

        private MotionEvent baseEvent;
        private boolean sliding = false;
        private float slideValue = 0f;
        private long downTime = 0L;

        ShareGestureListener(SlideListener listener) {
            mSlideListener = listener;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true from onDown keeps the detector delivering scroll events for this
            // gesture.
            downTime = System.currentTimeMillis();
            baseEvent = event;
            sliding = false;
            slideValue = 0f;
            return true;
        }

        @Override
        public void onUp(MotionEvent event) {
            // A release within 100 ms of the down event counts as quick and forces a snap back,
            // whatever the distance.
            boolean quick = (System.currentTimeMillis() - downTime) < 100;
            mSlideListener.onSlideEnd(slideValue, quick);

            baseEvent = event;
            sliding = false;
            slideValue = 0f;
        }

        @Override
        public void onCancel(MotionEvent event) {
            // A cancelled gesture always snaps back, because forceNo is true.
            mSlideListener.onSlideEnd(0, true);

            baseEvent = event;
            sliding = false;
            slideValue = 0f;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Displacement is measured from the down event, not summed from distanceX. Down at
            // x=200 and now at x=350 gives 150; positive means rightward.
            slideValue = -(e1.getX() - e2.getX());

            // Movement must exceed 50 px before a slide starts. Once started, it stays started
            // until up or cancel, even if the finger moves back within 50 px.
            if (Math.abs(slideValue) > 50f) {
                if (!sliding) {
                    mSlideListener.onSlideStart();
                }

                sliding = true;
            }

            if (sliding) {
                mSlideListener.onSlideMove(slideValue);
            }

            // Scroll events count as consumed only while a slide is in progress.
            return sliding;
        }
    }

    private interface GestureAndUpListener {
        void onUp(MotionEvent event);

        void onCancel(MotionEvent event);
    }
}
