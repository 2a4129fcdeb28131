/*
 * Maps any error to a default ChallengeMetadata, so an Rx stream goes on with an empty value
 * instead of failing.
 */
package com.melleria.and.ui.feeds

import com.melleria.and.models.ChallengeMetadata
import rx.functions.Func1

internal object ChallengeResumeErrorHandler: Func1<Throwable, ChallengeMetadata> {
    override fun call(throwable: Throwable): ChallengeMetadata {
      return  ChallengeMetadata()
    }
}
