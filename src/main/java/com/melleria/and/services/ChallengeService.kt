/*
 * Handles what a user can do with a challenge from an activity: opening profiles, hints and feeds,
 * the options sheet, sharing, betting, sending results and reporting. Navigation goes through the
 * provider's action and user services, and sharing goes through SharingActivity builders. Network
 * calls go through the service from ApiManager, prepared for the UI thread. Bet, result and report
 * requests keep their subscriptions in one list that onPause releases, so the host should call
 * onPause when it leaves the foreground. Per-challenge view times are kept in a private
 * preferences file to tell whether a challenge was seen in the last day.
 */
package com.melleria.and.services

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import com.melleria.and.R
import com.melleria.and.common.YonServiceProvider
import com.melleria.and.common.fragments.PopupDialogFragment
import com.melleria.and.common.views.BubblePopupWindow
import com.melleria.and.helpers.DialogHelper
import com.melleria.and.helpers.ErrorHelper
import com.melleria.and.helpers.SettingsHelper
import com.melleria.and.helpers.SharingActivity
import com.melleria.and.helpers.StickerHelper
import com.melleria.and.helpers.YonAlertManager
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.melleria.and.io.SessionManager
import com.melleria.and.models.ActivitiesResponse
import com.melleria.and.models.ApiError
import com.melleria.and.models.Challenge
import com.melleria.and.models.Contest
import com.melleria.and.models.YonAlert
import com.melleria.and.ui.home.fragments.ProfileFragment
import com.melleria.and.ui.home.views.ChallengeBottomSheetView
import com.google.android.material.bottomsheet.BottomSheetDialog
import rx.Subscription
import android.view.View

class ChallengeService(private val activity: FragmentActivity, private val provider: YonServiceProvider) {
    /**
     * Holds the subscriptions of bet, result and report requests so that onPause can release them
     * together.
     */
    private val subscriptions: MutableList<Subscription> = mutableListOf()

    /**
     * Maps each challenge id to the time in milliseconds when it was last recorded as viewed. The
     * file is opened on first use, not when the service is built.
     */
    private val viewPreferences: SharedPreferences by lazy {
        activity.getSharedPreferences(CHALLENGES_VIEWS, Context.MODE_PRIVATE)
    }

    fun onResume() {

    }

    fun onPause() {
        // Hands every tracked subscription to RetrofitRx for release; requests made by
        // showContestHint are not in this list.
        RetrofitRx.releaseAllSubscription(subscriptions)
    }

    // Drops view records older than a day and records the challenge if it wasn't viewed within the last day
    fun isAlreadyViewed(challenge: Challenge): Boolean {
        val time = System.currentTimeMillis()

        val keys = viewPreferences.all.keys
        // Removals in the loop below are staged on this editor, so the key set being iterated is
        // not changed while the loop runs.
        val editor = viewPreferences.edit()

        for (key in keys) {
            val t = viewPreferences.getLong(key, 0)
            // The window is 24*60*60*1000 = 86,400,000 ms. A record is removed only when it is
            // strictly older than that, so a record exactly one day old survives this pass.
            if (t + 24 * 60 * 60 * 1000 < time) {
                editor.remove(key)
            }
        }

        // A missing id reads as 0, which lies far more than a day before now, so a challenge with
        // no record always counts as not viewed.
        val viewedTime = viewPreferences.getLong(challenge.id, 0)
        // Example: viewed at 1,000 and checked at 86,400,999 gives 86,401,000 > 86,400,999, so it
        // is still viewed. At 86,401,000 the sum is not greater, so the challenge is recorded
        // again and reported as new.
        val alreadyViewed = (viewedTime + 24 * 60 * 60 * 1000 > time)

        if (!alreadyViewed) {
            // The new time and the staged removals are written through the same editor. When the
            // challenge was already viewed, this branch is skipped and nothing is written.
            editor.putLong(challenge.id, time).apply()
            editor.commit()
        }

        return alreadyViewed
    }


    fun showUserProfile(challenge: Challenge, listener: ProfileFragment.Listener? = null) {
        // The profile shown is the challenge author's, found by userId; a null listener is passed
        // on as is.
        val dialog = ProfileFragment.newInstance(challenge.userId)
        dialog.setListener(listener)
        dialog.show(activity.supportFragmentManager, "UserProfile")
    }

    fun addFriend(view: View, challenge: Challenge) {
        provider.userService.follow(challenge.userId) {
            // If challenge.user is null, the follow still goes through but no local flag is set.
            challenge.user?.isFollowed = true
        }
        // Hidden right away, before the follow callback.
        view.visibility = View.GONE
    }


    fun showPowerHint(view: View) {
        BubblePopupWindow.show(view, activity.getString(R.string.bubble_user_power_description))
    }


    fun showVerifiedHint(view: View) {
        BubblePopupWindow.show(view, activity.getString(R.string.bubble_user_star_description))
    }

    fun showChallengeContestHint(challenge: Challenge) {
        // Only challenges with a nested contest lead to a hint; otherwise nothing happens.
        val contest = challenge.contest?.contest
        if (contest != null) {
            showContestHint(contest)
        }
    }


    fun showContestHint(contest: Contest?) {

        // A null contest sends nothing. Otherwise a gift popup request is posted for the contest
        // id, with success and error both ignored.
        contest?.let {
            ApiManager.getYonService(activity).postGiftPopup(it.id).compose(RetrofitRx.prepareCompletableForUi())
                    .subscribe({}, {})
        }
    }


    fun showHashtagFeed(challenge: Challenge) {
        provider.actionService.displayHashtagFeed(challenge.hashtag)
    }

    fun showBettors(challenge: Challenge) {
        provider.actionService.displayYoners(challenge)
    }

    fun showComments(challenge: Challenge) {
        val threadId = challenge.messaging.threadId
        val title = challenge.title
        // The thread is titled and coloured after the challenge.
        provider.actionService.showThread(threadId, title, challenge.color)
    }


    fun showOptions(challenge: Challenge) {
        val dialog = BottomSheetDialog(activity)
        val view = ChallengeBottomSheetView(activity)
        // One listener serves every button in the sheet, matched by view id.
        view.setModel(challenge, View.OnClickListener { v ->
            when (v.id) {
                R.id.report -> {
                    // Completed challenges get the bad-response popup and others the report popup.
                    // Both send the same report request once confirmed.
                    if (challenge.status == Challenge.Status.COMPLETED) {
                        desagreeChallengeResponse(challenge)
                    } else {
                        reportChallenge(challenge)
                    }
                }
                R.id.share_sms -> {
                    SharingActivity.Builder(activity)
                            .challengeSms(challenge)
                            .startActivity()
                }
                R.id.share_default -> {
                    SharingActivity.Builder(activity)
                            .challengeDefault(challenge)
                            .startActivity()
                }
                R.id.share_facebook -> {
                    SharingActivity.Builder(activity)
                            .challengeSocial(challenge, StickerHelper.Network.FACEBOOK)
                            .startActivity()
                }
                R.id.share_instagram -> {
                    SharingActivity.Builder(activity)
                            .challengeSocial(challenge, StickerHelper.Network.INSTAGRAM)
                            .startActivity()
                }
                R.id.share_snapchat -> {
                    SharingActivity.Builder(activity)
                            .challengeSocial(challenge, StickerHelper.Network.SNAPSHAT)
                            .startActivity()
                }
            }
            // Runs after any click, so the sheet also closes for ids not matched above.
            dialog.dismiss()
        })
        dialog.setContentView(view)
        dialog.show()
    }


    fun shareChallenge(challenge: Challenge, network: StickerHelper.Network?) {
        // A null network falls back to the one-argument challengeSocial builder.
        if (network != null) {
            SharingActivity.Builder(activity)
                    .challengeSocial(challenge, network)
                    .startActivity()
        } else {
            SharingActivity.Builder(activity)
                    .challengeSocial(challenge)
                    .startActivity()
        }
    }


    /**
     * The default onResult ignores both arguments.
     */
    fun sendBet(challenge: Challenge, answer: Boolean, onResult: (challenge: Challenge?, throwable: Throwable?) -> Unit = { c, t -> }) {
        val sessionManager = SessionManager.getInstance()
        val me = sessionManager.user

        // The body carries the answer under "result", the challenge token and the signed-in user's
        // raw metadata.
        val body = mutableMapOf<String, Any?>()
        body["result"] = answer
        body["token"] = challenge.token
        body["metadata"] = me.rawMetadata

        subscriptions.add(ApiManager.getYonService(activity)
                .sendChallengeBet(challenge.id, body)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(
                        {
                            // Success passes back the challenge that was sent, not anything from
                            // the response.
                            onResult.invoke(challenge, null)
                        },
                        { e ->
                            ErrorHelper.unknownError(activity, e)

                            // The error is read as an ActivitiesResponse. When it has no
                            // activities, an empty list is passed, so processAlerts is called on
                            // every failure.
                            val error = ApiError.from(e, ActivitiesResponse::class.java)
                            YonAlertManager.from(activity, provider).processAlerts(error?.activities ?: listOf())

                            onResult.invoke(null, e)
                        }
                ))
    }


    fun sendResult(challenge: Challenge, answer: Boolean, onResult: (challenge: Challenge?, throwable: Throwable?) -> Unit = { c, t -> }) {
        subscriptions.add(ApiManager.getYonService(activity)
                .sendChallengeResult(challenge.id, answer, challenge.token)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(
                        { challenge ->
                            onResult.invoke(challenge, null)
                        },
                        { e ->
                            ErrorHelper.unknownError(activity, e)

                            val error = ApiError.from(e, ActivitiesResponse::class.java)
                            YonAlertManager.from(activity, provider).processAlerts(error?.activities ?: listOf())

                            onResult.invoke(null, e)
                        }
                ))
    }


    /* Private */

    private fun reportChallenge(challenge: Challenge) {
        // The popup content comes from settings under this key.
        val yonActivity = SettingsHelper.getInstance().getActivity("CHALLENGE_REPORT_POPUP")
        val builder = PopupDialogFragment.Builder(yonActivity)
        builder.listener = (object : PopupDialogFragment.ClickListener {
            override fun onButtonClick(alert: YonAlert, buttonIdx: Int, value: String?) {
                when (buttonIdx) {
                    // Only the first button sends the report; other indices do nothing here.
                    0 -> doReportChallenge(challenge)
                }
            }
        })
        DialogHelper.showPopup(activity, builder)
    }

    private fun desagreeChallengeResponse(challenge: Challenge) {
        // Same flow as reportChallenge, but with the popup for disputing a completed challenge's
        // response.
        val yonActivity = SettingsHelper.getInstance().getActivity("CHALLENGE_REPORT_BAD_RESPONSE_POPUP")

        val builder = PopupDialogFragment.Builder(yonActivity)
        builder.listener = (object : PopupDialogFragment.ClickListener {
            override fun onButtonClick(alert: YonAlert, buttonIdx: Int, value: String?) {
                when (buttonIdx) {
                    0 -> doReportChallenge(challenge)
                }
            }
        })
        DialogHelper.showPopup(activity, builder)
    }


    private fun doReportChallenge(challenge: Challenge) {
        // Success is ignored; failures are shown through ErrorHelper only, with no alert
        // processing or callback.
        subscriptions.add(ApiManager.getYonService(activity)
                .sendChallengeReport(challenge.id, challenge.token)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(
                        {},
                        { e -> ErrorHelper.unknownError(activity, e) }
                ))
    }

    companion object {
        /**
         * Name of the preferences file behind viewPreferences.
         */
        private const val CHALLENGES_VIEWS = "com.melleria.and.CHALLENGES_VIEWS"
    }

}
