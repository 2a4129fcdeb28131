/*
 * Shows an Instagram share slide: a vertical two-colour gradient behind one logo that moves with
 * the drag. Calls follow the configure, update, finalize sequence. Configure records the side and
 * anchors the logo on the opposite parent edge. Update slides the logo into view in step with the
 * drag, and finalize glides it to the middle of the slide. canValidate reads the logo's
 * translation, so it reflects whatever update or the running animation last set.
 */
package com.melleria.and.ui.feeds.views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.melleria.and.R
import kotlin.math.abs

/**
 * Instagram Share element with specific implementation for animations the Instagram logo
 */
class InstagramShareSlideView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), ShareSlideLayout.ShareSlideView {

	/**
	 * The only child view; every translation and animation in this class acts on it.
	 */
	private val mLogoView: View
	/**
	 * Null until shareSlideConfigure runs; every side-specific branch checks it.
	 */
	private var mPosition: ShareSlideLayout.Position? = null

	init {
		val colorTop = ContextCompat.getColor(context, R.color.instagram_background_top)
		val colorBottom = ContextCompat.getColor(context, R.color.instagram_background_bottom)
		// The gradient runs from the top colour to the bottom colour over the whole view.
		val background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(colorTop, colorBottom))
		this.background = background
		mLogoView = ImageView(context).apply { setBackgroundResource(R.drawable.instagram_logo) }
		this.addView(mLogoView)
	}

	override fun shareSlideConfigure(position: ShareSlideLayout.Position) {
		this.mPosition = position

		val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
		params.addRule(RelativeLayout.CENTER_VERTICAL)
		// A RIGHT slide anchors the logo at the left edge and a LEFT slide at the right edge; any
		// other value centres it.
		val rules = when (this.mPosition) {
			ShareSlideLayout.Position.RIGHT -> RelativeLayout.ALIGN_PARENT_LEFT
			ShareSlideLayout.Position.LEFT  -> RelativeLayout.ALIGN_PARENT_RIGHT
			else                            -> RelativeLayout.CENTER_HORIZONTAL
		}
		params.addRule(rules)
		mLogoView.layoutParams = params
		requestLayout()
	}

	override fun shareSlideUpdate(x: Float) {
		// LEFT example: with a 120px logo and x = -50, translationX = 120 - 50 = 70, so the
		// right-aligned logo is pushed 70px past the right edge and 50px show.
		if (abs(x) < mLogoView.width) {
			when (mPosition) {
				ShareSlideLayout.Position.RIGHT -> mLogoView.translationX = -mLogoView.width + abs(x)
				ShareSlideLayout.Position.LEFT  -> mLogoView.translationX = mLogoView.width - abs(x)
				null                            -> {}
			}
		} else {
			mLogoView.translationX = 0f

		}
		mLogoView.invalidate()
	}

	override fun shareSlideFinalize(x: Float) {
		when (mPosition) {
			ShareSlideLayout.Position.RIGHT -> {
				val anim = ObjectAnimator.ofFloat(mLogoView, "translationX", (width - mLogoView.width).toFloat() / 2)
				anim.duration = 150
				anim.start()
			}
			ShareSlideLayout.Position.LEFT  -> {
				// The value is negative here, because the right-aligned logo must move left by
				// half the free width to reach the centre.
				val anim = ObjectAnimator.ofFloat(mLogoView, "translationX", -(width - mLogoView.width).toFloat() / 2)
				anim.duration = 150
				anim.start()
			}
			null                            -> {}
		}
	}

	override fun shareSlideEnd(x: Float) {
		// Do nothing
	}

	override fun canValidate(x: Float): Boolean {
		// This is an exact float comparison, so a logo that is still animating or partly revealed
		// gives false.
		return mLogoView.translationX == 0f
	}
}
