/*
 * First introduction page: inflates its layout into itself, then shifts the left circle half its
 * width to the left and the right circle half its width to the right. Widths are only known after
 * layout, so each shift is applied from a pre-draw listener that removes itself after running
 * once. Inflation is skipped in the layout editor.
 */
package com.melleria.and.ui.introduction.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.melleria.and.R;

public class StepOneView extends FrameLayout {

	private View mLeftCircle;
	private View mRightCircle;

	public StepOneView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context, null);
		}
	}

	public StepOneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	public StepOneView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	public StepOneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	/**
	 * Must run before initCircles, since the circle fields are found in the inflated layout.
	 */
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.view_introduction_step_one, this, true);

		mLeftCircle = findViewById(R.id.left_circle);
		mRightCircle = findViewById(R.id.right_circle);

		initCircles();
	}

	private void initCircles() {
		mLeftCircle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Integer division: a width of 201 gives -100, pushing half the circle past the
				// left edge.
				mLeftCircle.setTranslationX(-mLeftCircle.getWidth() / 2);
				// Removing the listener makes the shift happen once rather than before every
				// frame.
				mLeftCircle.getViewTreeObserver().removeOnPreDrawListener(this);
				// Returning false cancels this draw pass, so the circle is not shown unshifted for
				// one frame.
				return false;
			}
		});

		mRightCircle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				mRightCircle.setTranslationX(mRightCircle.getWidth() / 2);
				mRightCircle.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});
	}
}
