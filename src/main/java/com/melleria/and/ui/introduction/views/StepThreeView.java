/*
 * Third introduction page: a vertical LinearLayout centered vertically that inflates its
 * step-three layout directly into itself. Every constructor calls init except when shown in the
 * layout editor.
 */
package com.melleria.and.ui.introduction.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.melleria.and.R;

public class StepThreeView extends LinearLayout {

	public StepThreeView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context, null);
		}
	}

	public StepThreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	public StepThreeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	public StepThreeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	private void init(Context context, AttributeSet attrs) {
		// Set on this view before inflation, so the inflated children are stacked vertically and
		// centered.
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// attachToRoot true adds the layout's views as children of this view instead of returning
		// a separate root.
		layoutInflater.inflate(R.layout.view_introduction_step_three, this, true);
	}

}
