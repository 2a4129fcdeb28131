/*
 * Adapts Animator.AnimatorListener to one callback: only the end of an animation runs onFinish,
 * while start, repeat and cancel do nothing.
 */
package com.melleria.and.ui.feeds

import android.animation.Animator

class ChallengeAnimatorEndListener(private val onFinish: () -> Unit): Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        onFinish()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
