/*
 * Provides a coral comments slide whose icon is sized to the bottom bar height and moves with the
 * drag. Configure saves the side and anchors the icon on the edge the slide comes from. Update
 * reveals the icon in proportion to the drag, and finalize animates it to the centre over 150 ms.
 * canValidate is true only while the icon rests exactly at its anchored edge.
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
import kotlin.math.roundToInt

class YonCommentsSlideView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), ShareSlideLayout.ShareSlideView {

	private val mLogoView: View
	private var mPosition: ShareSlideLayout.Position? = null

	init {
		this.setBackgroundColor(ContextCompat.getColor(context, R.color.coral))
		mLogoView = ImageView(context).apply { setBackgroundResource(R.drawable.ic_comments) }
		this.addView(mLogoView)
	}

	override fun shareSlideConfigure(position: ShareSlideLayout.Position) {
		this.mPosition = position

		// Unlike the other slides, the icon gets a fixed square size: a dimension of 56.4px rounds
		// to 56, so the reveal threshold below is that size once laid out.
		val size = context.resources.getDimension(R.dimen.bottom_bar_height).roundToInt()
		val params = RelativeLayout.LayoutParams(size, size)
		params.addRule(RelativeLayout.CENTER_VERTICAL)

		// The logo sits on the side the slide starts from
		val rule = when (this.mPosition) {
			ShareSlideLayout.Position.RIGHT -> RelativeLayout.ALIGN_PARENT_LEFT
			ShareSlideLayout.Position.LEFT  -> RelativeLayout.ALIGN_PARENT_RIGHT
			else                            -> RelativeLayout.CENTER_HORIZONTAL
		}
		params.addRule(rule)

		mLogoView.layoutParams = params
		requestLayout()
	}

	override fun shareSlideUpdate(x: Float) {
		// With a 56px icon and x = 20 on the RIGHT side, translationX = -56 + 20 = -36, so 20px
		// show; at x = 56 the translation snaps to 0.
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
				// With a 360px parent, the icon moves (360 - 56) / 2 = 152px in from the left
				// edge, which centres it.
				val anim = ObjectAnimator.ofFloat(mLogoView, "translationX", (width - mLogoView.width).toFloat() / 2)
				anim.duration = 150
				anim.start()
			}
			ShareSlideLayout.Position.LEFT  -> {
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
		// The finalize animation moves the icon off 0, so this turns false as soon as that
		// animation starts.
		return mLogoView.translationX == 0f
	}
}
