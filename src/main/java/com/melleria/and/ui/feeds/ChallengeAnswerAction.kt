/*
 * Sends a yes or no answer for the view's challenge through its challengeService when invoked;
 * without a service, nothing happens.
 */
package com.melleria.and.ui.feeds

import android.widget.LinearLayout
import com.melleria.and.R

internal class ChallengeAnswerAction(private val challengeView: ChallengeView,
                                     private val answer: Boolean) : () -> Unit {
    override fun invoke() {
        if (null != challengeView.challengeService) {
            challengeView.challengeService!!.sendResult(challengeView.challenge, answer, { challenge, throwable ->
                if (null != challenge) {
                    challengeView.challenge = challenge
                    if (null != challengeView.mListener) {
                        challengeView.mListener!!.onChallengeResult(challenge)
                    }
                } else {
                    challengeView.findViewById<LinearLayout>(R.id.yes_button).isEnabled = true
                    challengeView.findViewById<LinearLayout>(R.id.no_button).isEnabled = true
                    challengeView.bind()
                }
            })
        }
    }
}
