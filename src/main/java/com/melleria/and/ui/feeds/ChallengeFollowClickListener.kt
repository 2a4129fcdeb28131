/*
 * Follows the challenge's author on click: the add-friend icon is hidden at once, even with no
 * service, and the follow callback marks the user followed and refreshes the view.
 */
package com.melleria.and.ui.feeds

import android.view.View
import android.widget.ImageView
import com.melleria.and.R

internal class ChallengeFollowClickListener(private val challengeView: ChallengeView) : View.OnClickListener {

    override fun onClick(v: View) {
        if (null != challengeView.userService) {
            challengeView.userService!!.follow(challengeView.challenge.userId, {
                // With no user attached, profileUserUpdated is still called, with null.
                if (null != challengeView.challenge.user) {
                    challengeView.challenge.user!!.isFollowed = true
                }
                challengeView.profileUserUpdated(challengeView.challenge.user)
            })
        }
        challengeView.findViewById<ImageView>(R.id.add_friend).visibility = View.GONE
    }

}
