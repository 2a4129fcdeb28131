/*
 * Draws a Snapchat share slide on a yellow background, with a ghost and a hands overlay stacked at
 * one edge. During the drag, update slides both images in, and the ghost switches from its idle
 * face to its smile once the drag passes twice the ghost width. Finalize simply repeats update.
 * End hides the hands, shows the rainbow ghost and flies the ghost out across the slide.
 * canValidate uses the same twice-the-width threshold as the smile.
 */
package com.melleria.and.ui.feeds.views

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.melleria.and.R
import kotlin.math.abs

class SnapshatShareSlideView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), ShareSlideLayout.ShareSlideView {

	private val mGhostView: View
	/**
	 * Added after the ghost, so it draws on top of it; the two share the same layout rules.
	 */
	private val mGhostHandsView: View
	private var mPosition: ShareSlideLayout.Position? = null

	init {
		mGhostView = ImageView(context).apply { setBackgroundResource(R.drawable.snapchat_ghost_idle) }
		this.addView(mGhostView)

		mGhostHandsView = ImageView(context).apply { setBackgroundResource(R.drawable.snapchat_ghost_hands) }
		this.addView(mGhostHandsView)

		this.setBackgroundColor(ContextCompat.getColor(context, R.color.snapshat_yellow))
	}

	override fun shareSlideConfigure(position: ShareSlideLayout.Position) {
		this.mPosition = position

		// Both children get identical rules, so the hands stay lined up over the ghost.
		run {
			val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
			params.addRule(RelativeLayout.CENTER_VERTICAL)
			val rules = when (this.mPosition) {
				ShareSlideLayout.Position.RIGHT -> RelativeLayout.ALIGN_PARENT_LEFT
				ShareSlideLayout.Position.LEFT  -> RelativeLayout.ALIGN_PARENT_RIGHT
				else                            -> RelativeLayout.CENTER_HORIZONTAL
			}
			params.addRule(rules)
			mGhostView.layoutParams = params
		}

		run {
			val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
			params.addRule(RelativeLayout.CENTER_VERTICAL)
			val rules = when (this.mPosition) {
				ShareSlideLayout.Position.RIGHT -> RelativeLayout.ALIGN_PARENT_LEFT
				ShareSlideLayout.Position.LEFT  -> RelativeLayout.ALIGN_PARENT_RIGHT
				else                            -> RelativeLayout.CENTER_HORIZONTAL
			}
			params.addRule(rules)
			mGhostHandsView.layoutParams = params
		}
		requestLayout()
	}

	override fun shareSlideUpdate(x: Float) {
		// With an 80px ghost and x = 20 on the RIGHT side, translationX = -80 + 20 = -60, so 20px
		// show.
		if (abs(x) < mGhostView.width) {
			when (mPosition) {
				ShareSlideLayout.Position.RIGHT -> mGhostView.translationX = -mGhostView.width + abs(x)
				ShareSlideLayout.Position.LEFT  -> mGhostView.translationX = mGhostView.width - abs(x)
				null                            -> {}
			}
		} else {
			mGhostView.translationX = 0f
		}
		mGhostView.invalidate()

		// This check uses the hands view's own width, so the two images can finish revealing at
		// different drag lengths.
		if (abs(x) < mGhostHandsView.width) {
			when (mPosition) {
				ShareSlideLayout.Position.RIGHT -> mGhostHandsView.translationX = -mGhostHandsView.width + abs(x)
				ShareSlideLayout.Position.LEFT  -> mGhostHandsView.translationX = mGhostHandsView.width - abs(x)
				null                            -> {}
			}
		} else {
			mGhostHandsView.translationX = 0f
		}
		// Restores the hands on every update, since shareSlideEnd sets them to invisible.
		mGhostHandsView.alpha = 1f
		mGhostHandsView.invalidate()

		// With an 80px ghost, x = -170 gives 170 > 160, so the smile shows; x = 150 keeps the idle
		// face.
		mGhostView.setBackgroundResource(if (abs(x) > mGhostView.width * 2) R.drawable.snapchat_ghost_smile else R.drawable.snapchat_ghost_idle)
	}

	override fun shareSlideFinalize(x: Float) {
		// Reapplies the drag state for the final x, with no animation.
		shareSlideUpdate(x)
	}

	override fun shareSlideEnd(x: Float) {
		mGhostHandsView.alpha = 0f
		mGhostView.setBackgroundResource(R.drawable.snapchat_ghost_rainbow)
		// Sets the ghost's starting point from the final x before it animates away.
		mGhostView.translationX = x - (mGhostView.width / 2f)
		when (mPosition) {
			ShareSlideLayout.Position.RIGHT -> {
				// The ghost is left-aligned, so a translation of the parent width plus its own
				// width leaves it fully past the right edge.
				val anim = ObjectAnimator.ofFloat(mGhostView, "translationX", width.toFloat() + mGhostView.width)
				anim.duration = 150
				anim.start()
			}
			ShareSlideLayout.Position.LEFT  -> {
				val anim = ObjectAnimator.ofFloat(mGhostView, "translationX", -width.toFloat() - mGhostView.width)
				anim.duration = 150
				anim.start()
			}
			null                            -> {}
		}
	}

	override fun canValidate(x: Float): Boolean {
		// Must stay in step with the smile threshold above; with an 80px ghost, the drag has to
		// exceed 160px.
		return (abs(x) > mGhostView.width * 2)
	}
}
