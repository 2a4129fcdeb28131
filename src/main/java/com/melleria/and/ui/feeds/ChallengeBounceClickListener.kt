/*
 * Each click makes the view's share slide layout bounce, looking it up by id every time.
 */
package com.melleria.and.ui.feeds

import android.view.View
import com.melleria.and.R
import com.melleria.and.ui.feeds.views.ShareSlideLayout

internal class ChallengeBounceClickListener(private val challengeView: ChallengeView) : View.OnClickListener {
    override fun onClick(v: View) {
        challengeView.findViewById<ShareSlideLayout<*>>(R.id.share_slide_view).bounceLayout()
    }
}
