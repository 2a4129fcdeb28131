package com.melleria.and.ui.introduction.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class AlphaPageTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(@NonNull View view, float position) {

		if (position < -1) {
			// Page is off-screen to the left
			view.setAlpha(0);
		} else if (position <= 1) {
			// Alpha falls linearly with distance from centre: position 0.25 gives 0.75, and ±1
			// gives 0.
			float alpha = Math.max(0, 1 - Math.abs(position));
			view.setAlpha(alpha);
		} else {
			// Page is off-screen to the right
			view.setAlpha(0);
		}
	}
}
