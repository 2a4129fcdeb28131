/*
 * Relative layout that forces its width to 70 percent of the smaller incoming size, while the
 * height spec is passed through unchanged.
 */
package com.melleria.and.ui.introduction.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PhoneRelativeLayout extends RelativeLayout {

	public PhoneRelativeLayout(Context context) {
		super(context);
	}

	public PhoneRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhoneRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PhoneRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int parentWidth = MeasureSpec.getSize(widthSpec);
		int parentHeight = MeasureSpec.getSize(heightSpec);
		float ratio = 0.7f;
		// Example: a 1080 by 1920 spec gives 0.7 * 1080 = 756, used as an exact width; the int
		// cast drops any fraction.
		float dim = ratio * Math.min(parentHeight, parentWidth);
		super.onMeasure(MeasureSpec.makeMeasureSpec((int) dim, MeasureSpec.EXACTLY), heightSpec);
	}

}
