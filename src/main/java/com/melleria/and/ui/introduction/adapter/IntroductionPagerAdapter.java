/*
 * Supplies a ViewPager with three fixed introduction pages, building each page view on demand in
 * instantiateItem and removing it in destroyItem. The page view itself is the key object, so
 * isViewFromObject compares by identity. A background color for each page index is read once from
 * resources in the constructor and returned by getColorForPosition.
 */
package com.melleria.and.ui.introduction.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.melleria.and.R;
import com.melleria.and.ui.introduction.views.StepOneView;
import com.melleria.and.ui.introduction.views.StepThreeView;
import com.melleria.and.ui.introduction.views.StepTwoView;

public class IntroductionPagerAdapter extends PagerAdapter {

	private static final int PAGE_COUNT = 3;
	/**
	 * Keys are page indices 0 to 2; SparseIntArray.get yields 0 for an absent key, so
	 * getColorForPosition(3) returns 0 rather than failing.
	 */
	private final SparseIntArray mColors = new SparseIntArray();

	public IntroductionPagerAdapter(Context context) {
		mColors.put(0, ContextCompat.getColor(context, R.color.coral));
		mColors.put(1, ContextCompat.getColor(context, R.color.sky_blue));
		mColors.put(2, ContextCompat.getColor(context, R.color.red));
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
		return view == o;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		container.removeView((View) object);
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		View view;
		switch (position) {
			case 0:
				view = new StepOneView(container.getContext());
				break;
			case 1:
				view = new StepTwoView(container.getContext());
				break;
			case 2:
				view = new StepThreeView(container.getContext());
				break;
			default:
				// Only positions below PAGE_COUNT are asked for by the pager, so any other value
				// means the count and this switch disagree.
				throw new RuntimeException("IntroductionPagerAdapter UNKNOWN adapter position");
		}

		// The view must be in the container before it is returned, because the pager only tracks
		// the key and never adds the view itself.
		container.addView(view);
		return view;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	public int getColorForPosition(int pos) {
		return mColors.get(pos);
	}
}
