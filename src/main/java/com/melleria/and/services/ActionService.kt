/*
 * Routes navigation and sharing requests from a FragmentActivity. Most display methods push a new
 * fragment into R.id.fragment_container and add it to the back stack, so Back pops it, while the
 * thread, store, bet-creation and sharing methods start other activities. Methods that take only a
 * challenge id first fetch the challenge through ApiManager's service, composed with
 * RetrofitRx.prepareForUi(), and on success call the overload or private helper that takes the
 * Challenge; any error goes to ErrorHelper.unknownError. Bet creation is gated on the session
 * user's blocked flags, and the rate-app flow unlocks a reward on the server before it opens the
 * store.
 */
package com.melleria.and.services

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.melleria.and.R
import com.melleria.and.helpers.DialogHelper
import com.melleria.and.helpers.ErrorHelper
import com.melleria.and.helpers.SettingsHelper
import com.melleria.and.helpers.SharingActivity
import com.melleria.and.helpers.StickerHelper
import com.melleria.and.helpers.TrackingManager
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.melleria.and.io.SessionManager
import com.melleria.and.models.Badge
import com.melleria.and.models.Challenge
import com.melleria.and.models.ChallengeList
import com.melleria.and.models.Contest
import com.melleria.and.models.User
import com.melleria.and.models.UserBlocked
import com.melleria.and.ui.bet_creation.CreateBetActivity
import com.melleria.and.ui.home.fragments.ChallengeBettorsFragment
import com.melleria.and.ui.home.fragments.ChallengesContestFragment
import com.melleria.and.ui.home.fragments.ChallengesEndpointFragment
import com.melleria.and.ui.home.fragments.ChallengesHashTagFragment
import com.melleria.and.ui.home.fragments.ChallengesListFragment
import com.melleria.and.ui.home.fragments.MessagesFragment
import com.melleria.and.ui.home.fragments.SingleChallengeFragment
import com.melleria.and.ui.threads.ThreadActivity
import com.melleria.and.ui.threads.fragments.ThreadFragment

class ActionService(private val activity: FragmentActivity) {
    /**
     * Adds the ENDING feed on top of the current fragment with a localized title; it shares the
     * back-stack name "challenges_list" with displayChallengeList.
     */
    fun displayEndingChallenges() {
        activity.let {
            it.supportFragmentManager.beginTransaction().add(
                R.id.fragment_container,
                ChallengesEndpointFragment.newInstance(
                    it.getString(R.string.ending_feed_title),
                    ChallengesEndpointFragment.Type.ENDING
                )
            ).addToBackStack("challenges_list").commit()
        }
    }

    /**
     * The second argument to SingleChallengeFragment.newInstance is always true from here; its
     * meaning lies in that fragment.
     */
    fun displaySingleChallenge(challengeId: String) {
        activity.supportFragmentManager.beginTransaction().add(
            R.id.fragment_container,
            SingleChallengeFragment.newInstance(challengeId, true)
        ).addToBackStack("single_challenge").commit()
    }

    fun displayChallengeList(challengeList: ChallengeList) {
        activity.supportFragmentManager.beginTransaction().add(
            R.id.fragment_container,
            ChallengesEndpointFragment.newInstance(challengeList)).addToBackStack("challenges_list").commit()
    }

    /**
     * Unlike the other display methods, this uses replace, so the fragment now in the container is
     * removed rather than kept underneath; because the transaction is on the back stack, Back
     * reverses it.
     */
    fun displayContest(contest: Contest) {
        activity.supportFragmentManager.beginTransaction().replace(
            R.id.fragment_container,
            ChallengesContestFragment.newInstance(contest)
        ).addToBackStack("contest_challenges").commit()
    }

    /**
     * Builds a Contest from the raw fields, with name and token allowed to be null, and shows it
     * through the Contest overload.
     */
    fun displayContest(contestId: String, name: String?, token: String?) {
        displayContest(Contest(contestId, name, token))
    }

    fun displayListOfChallenges(id: String) {
        displayListOfChallengesFragment(id)
    }

    /**
     * Fetches the challenge by id before showing its bettors, so the fragment is added only if the
     * request succeeds; on failure only the error handler runs. As in the Challenge overload,
     * friendsByDefault is false.
     */
    fun displayYoners(challengeId: String) {
        activity.let { ApiManager.getYonService(it).getChallenge(challengeId).compose(RetrofitRx.prepareForUi()).subscribe({ challenge -> displayChallengeBettorsFragment(challenge, false) }) { e -> ErrorHelper.unknownError(activity, e) } }
    }

    fun displayYoners(challenge: Challenge) {
        displayChallengeBettorsFragment(challenge, false)
    }

    fun displayHashtagFeed(hashtag: String) {
        activity.let {
            val fragment = ChallengesHashTagFragment.newInstance(hashtag)
            it.supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack("challenges_hashTag")
                .commit()
        }
    }

    /**
     * Opens the challenge's conversation as a fragment inside this activity, titled and coloured
     * from the challenge, whereas showUserThread launches ThreadActivity.
     */
    fun displayChallengeThread(challenge: Challenge) {
        activity.let {
            displayThread(
                challenge.messaging.threadId,
                challenge.title,
                challenge.color)
        }
    }

    /**
     * User threads open in a separate ThreadActivity with no colour, titled with the username that
     * User resolves against the activity.
     */
    fun showUserThread(user: User) {
        activity.let {
            showThread(
                user.messaging.threadId,
                user.getUsername(activity),
                null
            )
        }
    }

    /**
     * Every thread fragment uses the back-stack name "user_thread", whether or not the thread
     * belongs to a challenge.
     */
    fun displayThread(threadId: String, title: String, color: String?) {
        activity.let {
            val fragment = ThreadFragment.newInstance(threadId, title, color)
            activity.supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack("user_thread")
                .commit()
        }
    }

    fun showThread(threadId: String, title: String, color: String?) {
        activity.let {
            ThreadActivity.start(activity, threadId, title, color)
        }
    }

    /**
     * Variant that takes only an id: it loads the challenge first, then hands it to the Challenge
     * overload above.
     */
    fun displayChallengeThread(challengeId: String) {
        ApiManager.getYonService(activity).getChallenge(challengeId).compose(RetrofitRx.prepareForUi()).subscribe({ challenge -> displayChallengeThread(challenge) }) { e -> ErrorHelper.unknownError(activity, e) }
    }

    /**
     * messageId may be null; it is passed unchanged to MessagesFragment.
     */
    fun displayMessages(messageId: String?) {
        activity.let {
            val fragment = MessagesFragment.newInstance(messageId)
            it.supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack("messages")
                .commit()
        }
    }

    fun shareApp() {
        activity.let {
            SharingActivity.Builder(activity).appSms().startActivity()
        }
    }

    /**
     * Callers must pass a non-null contest: the !! throws NullPointerException on null before any
     * sharing starts.
     */
    fun shareContest(contest: Contest?) {
        activity.let {
            SharingActivity.Builder(activity).contestSms(contest!!).startActivity()
        }
    }

    /**
     * The Badge comes from SettingsHelper by id and is shared through the social builder, not the
     * SMS one.
     */
    fun shareBadge(id: String?) {
        activity.let {
            val badge: Badge = SettingsHelper.getInstance().generateBadge(id)
            SharingActivity.Builder(activity).badgeSocial(badge).startActivity()
        }
    }

    /**
     * After the challenge is fetched, platform picks the share channel: "sms" uses the SMS
     * builder, the three sticker_ values pin a StickerHelper network, and "sticker", null or any
     * other value fall back to the generic social share. reward is attached in every branch.
     */
    fun shareChallenge(challengeId: String?, platform: String?, reward: String?) {
        activity.let {
            ApiManager.getYonService(activity).getChallenge(challengeId).compose(RetrofitRx.prepareForUi()).subscribe({ challenge ->
                when (platform) {
                    "sms" -> SharingActivity.Builder(activity).challengeSms(challenge!!).withReward(reward).startActivity()
                    "sticker" -> SharingActivity.Builder(activity).challengeSocial(challenge!!).withReward(reward).startActivity()
                    "sticker_facebook" -> SharingActivity.Builder(activity).challengeSocial(challenge!!, StickerHelper.Network.FACEBOOK).withReward(reward).startActivity()
                    "sticker_instagram" -> SharingActivity.Builder(activity).challengeSocial(challenge!!, StickerHelper.Network.INSTAGRAM).withReward(reward).startActivity()
                    "sticker_snapchat" -> SharingActivity.Builder(activity).challengeSocial(challenge!!, StickerHelper.Network.SNAPSHAT).withReward(reward).startActivity()
                    else -> SharingActivity.Builder(activity).challengeSocial(challenge!!).withReward(reward).startActivity()
                }
            }) { e ->
                    ErrorHelper.unknownError(
                        activity,
                        e
                    )
                }
        }
    }

    /**
     * The rate-app event is tracked before the server call, whatever its outcome. The store opens
     * only after the RATE_APP unlock Completable succeeds, so a failed unlock shows an error and
     * no store page. Both intents use request code 7568, distinct from reviewApp's 4242.
     */
    fun openGooglePlayYesOrNo(reward: String?) {
        TrackingManager.instance.trackRateApp()
        activity.let {
            ApiManager.getYonService(activity).usersUnlockReward("RATE_APP", null, null, reward).compose(RetrofitRx.prepareCompletableForUi()).subscribe({
                // Here `it` is still the activity from the enclosing let, because the
                // Completable's completion callback takes no argument.
                val appPackageName = it.packageName

                try {
                    activity.startActivityForResult(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        ), 7568
                    )
                } catch (anfe: ActivityNotFoundException) {
                    // Fallback when no app handles market: URIs: the same details page over https,
                    // with the same request code.
                    activity.startActivityForResult(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        ), 7568
                    )
                }
            }) { e ->
                ErrorHelper.unknownError(
                    activity,
                    e
                )
            }
        }
    }

    /**
     * Opens the store listing directly, without tracking or a reward unlock, using request code
     * 4242.
     */
    fun reviewApp() {
        activity.let {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=" + it.packageName)
            try {
                activity.startActivityForResult(intent, 4242)
            } catch (anfe: ActivityNotFoundException) {
                // No store app: the same page opens over https, as in openGooglePlayYesOrNo.
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + it.packageName)
                activity.startActivityForResult(intent, 4242)
            }
        }
    }

    /**
     * Shortcut with no preset hashtag.
     */
    fun displayBetCreation(origin: String?) {
        displayBetCreation(null, origin)
    }

    /**
     * Checks the session user's blocked flags in order, and a challenge awaiting response takes
     * precedence over too many result changes. Either flag shows its popup from SettingsHelper and
     * returns without starting CreateBetActivity; otherwise CreateBetActivity starts for result
     * with request code 43.
     */
    fun displayBetCreation(hashtag: String?, origin: String?) {
        activity.let {
            val user: User = SessionManager.getInstance().user
            val blocked: UserBlocked = user.blocked
            if (blocked.isChallengeAwaitingResponse()) {
                DialogHelper.showActivityPopup(
                    activity,
                    SettingsHelper.getInstance().getActivity("CHALLENGE_AWAITING_RESPONSE_ERROR_POPUP")
                )
                return
            } else if (blocked.isMuchResultChange()) {
                DialogHelper.showActivityPopup(
                    activity,
                    SettingsHelper.getInstance().getActivity("MUCH_RESULT_CHANGE_ERROR_POPUP")
                )
                return
            }
            if (hashtag != null) {
                // Every "#" is stripped, not only a leading one, so "#summer#2" is passed as
                // "summer2".
                CreateBetActivity.startForResult(activity, hashtag.replace("#", ""), 43, origin)
            } else {
                CreateBetActivity.startForResult(activity, 43, origin)
            }
        }
    }

    /**
     * Shared target of both displayYoners overloads, which always pass friendsByDefault = false.
     */
    private fun displayChallengeBettorsFragment(challenge: Challenge?, friendsByDefault: Boolean) {
        activity.let {
            val fragment = ChallengeBettorsFragment.newInstance(challenge, friendsByDefault)
            it.supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack("challenge_bettors")
                .commit()
        }
    }

    /**
     * Backs displayListOfChallenges, which passes its id unchanged to ChallengesListFragment.
     */
    private fun displayListOfChallengesFragment(id: String) {
        activity.let {
            val fragment = ChallengesListFragment.newInstance(id)
            it.supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack("list_of_challenges")
                .commit()
        }
    }
}
