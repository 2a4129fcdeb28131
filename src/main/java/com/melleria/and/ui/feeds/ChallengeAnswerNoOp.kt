/*
 * A do-nothing action for places that need an answer callback.
 */
package com.melleria.and.ui.feeds

internal object ChallengeAnswerNoOp : () -> Unit {
    override fun invoke() {
        // noop
    }
}
