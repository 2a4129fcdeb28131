/*
 * Records a bet: the listener gets the challenge as it was before the bet, then the view keeps a
 * copy holding the bet and sends it through challengeService.
 */
package com.melleria.and.ui.feeds

internal class ChallengeBetAction(private val challengeView: ChallengeView,
                                  private val answer: Boolean) : () -> Unit {
    override fun invoke() {
        if (null != challengeView.mListener) {
            challengeView.mListener!!.onChallengeBet(challengeView.challenge)
        }

        challengeView.challenge = challengeView.challenge.copyWithBet(answer)

        if (null != challengeView.challengeService) {
            challengeView.challengeService!!.sendBet(challengeView.challenge, answer, { challenge, throwable ->
                if (null == throwable) {
                    challengeView.bind()
                }
            })
        }
    }
}
