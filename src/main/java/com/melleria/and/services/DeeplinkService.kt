/*
 * Turns deep-link strings or URIs into in-app navigation and actions for the FragmentActivity it
 * is built with. The string overloads parse into a Uri and pass to handle(Uri, origin), which
 * branches first on scheme and then, for the custom "yesorno" scheme, on host, path segments and
 * query parameters. Work is handed to services reached through the YonServiceProvider, to activity
 * starters, or to the helper methods at the end for hashtags, messaging threads, purchases and
 * server actions. Each path returns an integer code: 99 for a null link or a URI missing a scheme
 * or host, 0 when nothing matched, and 1 or 2 from handled branches.
 */
package com.melleria.and.services

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.melleria.and.common.YonServiceProvider
import com.melleria.and.helpers.TrackingManager
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.melleria.and.io.SessionManager
import com.melleria.and.models.Contest
import com.melleria.and.ui.home.HomeActivity
import com.melleria.and.ui.home.UserChallengesActivity
import com.melleria.and.ui.home.UserListActivity
import com.melleria.and.ui.home.fragments.ProfileFragment
import com.melleria.and.ui.ranking.RankingActivity
import io.branch.referral.Branch
import rx.functions.Action0
import rx.functions.Action1

/**
 * Holds the activity used to start screens, show dialogs and build purchase names, and the
 * provider whose services do the work; no other state is kept between calls.
 */
class DeeplinkService(
    private val activity: FragmentActivity,
    private val provider: YonServiceProvider
) {

    fun handle(link: String?): Int {
        return link?.let {
            // The inner return exits handle itself, so the elvis fallback to 99 only applies when
            // link is null.
            return handle(Uri.parse(it),null)
        } ?: 99
    }

    fun handle(link: String?, origin: String?): Int {
        return link?.let {
            return handle(Uri.parse(it),origin)
        } ?: 99
    }

    fun handle(uri: Uri, origin: String?): Int {
        Log.d(TAG, "handle $uri from ${origin ?: "???"}")
        // Anything without both a scheme and a host, such as a bare path, returns 99 at the end of
        // the method.
        if (uri.scheme != null && uri.host != null) {
            if (uri.scheme == "http" || uri.scheme == "https") {
                // For this host the URL is not opened; the "deeplink" value from Branch's latest
                // referring params is handled as a new link instead, with no origin.
                if (uri.host == "melleria.test-app.link") {
                    val params = Branch.getInstance().latestReferringParams
                    if (params != null) {
                        val link = params.optString("deeplink")
                        // optString gives an empty string when the key is absent, so a missing
                        // value falls through to return 2 without navigating.
                        if (!TextUtils.isEmpty(link)) {
                            return handle(link)
                        }
                    }
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Every other http or https URL is handed to the system with ACTION_VIEW.
                    intent.data = Uri.parse(uri.toString())
                    activity.startActivity(intent)
                }
                return 2;
            }
            if (uri.scheme != null && uri.scheme == "yesorno") {
                val pathSegments = uri.getPathSegments()

                if (uri.host == "challenges") {
                    // A challenge link with no id segment returns 0 right away; an unrecognised
                    // sub-action falls through to the final return 0.
                    val id = pathSegments.getOrNull(0) ?: return 0

                    val subAction = pathSegments.getOrNull(1)
                    if (subAction == null) {
                        provider.actionService.displaySingleChallenge(id)
                        return 1
                    } else when (subAction) {
                        "share" -> {
                            val platform = uri.getQueryParameter("platform")
                            val reward = uri.getQueryParameter("reward")
                            provider.actionService.shareChallenge(id, platform, reward)
                            return 1
                        }
                        "bets" -> {
                            provider.actionService.displayYoners(id)
                            return 1
                        }
                        "comments" -> {
                            provider.actionService.displayChallengeThread(id)
                            return 1
                        }
                    }

                } else if (uri.host == "users") {
                    val id = pathSegments.getOrNull(0) ?: return 0

                    val subAction = pathSegments.getOrNull(1)
                    if (subAction == null) {
                        ProfileFragment.newInstance(id).show(activity.supportFragmentManager, "UserProfile")
                        return 2
                    } else when (subAction) {
                        "rankings" -> {
                            // The user is fetched asynchronously and the ranking screen opens in
                            // the callback, so 2 is returned before the screen appears.
                            provider.userService.details(id) { user ->
                                RankingActivity.start(activity, user)}
                            return 2
                        }
                        "feed" -> {
                            when (pathSegments.getOrNull(2)) {
                                "challenge" -> {
                                    UserChallengesActivity.start(activity, id, UserChallengesActivity.Type.CREATED_CHALLENGES)
                                    return 2
                                }
                                "story" -> {
                                    UserChallengesActivity.start(activity, id, UserChallengesActivity.Type.CREATED_STORIES)
                                    return 2
                                }
                                "bet" -> {
                                    UserChallengesActivity.start(activity, id, UserChallengesActivity.Type.PLAYED_CHALLENGES)
                                    return 2
                                }
                            }
                        }
                        "followers" -> {
                            // The boolean tells UserListActivity which list to show: true here for
                            // followers, false below for followings.
                            UserListActivity.start(activity, id, true)
                            return 2
                        }
                        "followings" -> {
                            UserListActivity.start(activity, id, false)
                            return 2
                        }
                    }
                } else if (uri.host == "contests" || uri.host == "contest") {
                    val id = pathSegments.getOrNull(0) ?: return 0
                    when (pathSegments.getOrNull(1)) {
                        "challenges" -> {
                            val name = uri.getQueryParameter("name")
                            val token = uri.getQueryParameter("token")
                            provider.actionService.displayContest(id, name, token)
                            return 1
                        }
                        "ranking" -> {
                            val name = uri.getQueryParameter("name") ?: ""
                            val screen = uri.getQueryParameter("screen")
                            val userId = SessionManager.getInstance().userId
                            // With no logged-in user nothing is shown, yet 2 is still returned.
                            if (userId != null) {
                                // When screen is "myContests" and the activity is HomeActivity,
                                // the contests tab is opened first, then the ranking is shown over
                                // it.
                                if (screen == "myContests") {
                                    if (activity is HomeActivity) {
                                        activity.goToContests()
                                    }
                                }
                                provider.userService.displayRanking(userId, id, name)
                            }
                            return 2
                        }
                        "share" -> {
                            val name = uri.getQueryParameter("name")
                            val token = uri.getQueryParameter("token")
                            provider.actionService.shareContest(Contest(id, name, token))
                            return 1
                        }
                    }
                } else if (uri.host == "lists") {
                    val id = pathSegments.getOrNull(0)
                    // A lists link without an id segment falls through to return 0.
                    if (id != null) {
                        provider.actionService.displayListOfChallenges(id)
                        return 1
                    }
                } else if (uri.host == "reviewapp") {
                    provider.actionService.reviewApp()
                    return 2
                } else if (uri.host == "rateapp" || uri.host == "appstore") {
                    val reward = uri.getQueryParameter("reward")
                    provider.actionService.openGooglePlayYesOrNo(reward)
                    return 2
                } else if (uri.host == "invite_users") {
                    provider.actionService.shareApp()
                    return 1
                } else if (uri.host == "create_challenge") {
                    val hashtag = uri.getQueryParameter("tag")
                    // A null or empty tag uses the overload that takes only the origin.
                    if (!TextUtils.isEmpty(hashtag)) {
                        provider.actionService.displayBetCreation(hashtag, origin)
                    } else {
                        provider.actionService.displayBetCreation(origin)
                    }

                    TrackingManager.instance.trackCreateChallengeBegin(true)
                    return 2
                } else if (uri.host == "badge") {
                    when (pathSegments.getOrNull(0)) {
                        "share" -> {
                            if (pathSegments.size >= 2) {
                                pathSegments.getOrNull(1)?.let {
                                    provider.actionService.shareBadge(it)
                                    return 1
                                }
                            }
                        }
                    }
                } else if (uri.host == "hashtag") {
                    // Always yields 0 from handleHashtag, whether or not a tag was present.
                    return handleHashtag(uri.getQueryParameter("tag"))
                } else if (uri.host == "messaging") {
                    when (pathSegments.getOrNull(0)) {
                        "threads" -> {
                            handleMessagingThreads(pathSegments.getOrNull(1),
                                    uri.getQueryParameter("title"),
                                    uri.getQueryParameter("color"))
                        }
                    }
                    // Messaging links return 0 even when a thread was displayed.
                    return 0
                } else if (uri.host == "home") {
                    // Returns 1 even when the activity is not HomeActivity and nothing changes.
                    if (activity is HomeActivity) {
                        activity.goToHome()
                    }
                    return 1
                } else if (uri.host == "myContest" || uri.host == "myContests") {
                    // Missing status or boostContestId become empty strings before being passed to
                    // goToContests.
                    val status = uri.getQueryParameter("status") ?: ""
                    val contestId = uri.getQueryParameter("boostContestId") ?: ""
                    if (activity is HomeActivity) {
                        activity.goToContests(status, contestId)
                    }
                    return 1
                }  else if (uri.host == "activities") {
                    when (uri.path) {
                        "/messages" -> {
                            provider.actionService.displayMessages(null)
                            return 1
                        }
                    }
                } else if (uri.host == "purchase") {
                    val sku = pathSegments.getOrNull(0)
                    // Every query parameter becomes a map entry from its name to its value.
                    val params = uri.queryParameterNames?.associateWith { uri.getQueryParameter(it) }
                    return handlePurchase(sku, params)
                } else if (uri.host == "action") {
                    val action = pathSegments.getOrNull(0)
                    val params = uri.queryParameterNames?.associateWith { uri.getQueryParameter(it) }
                    return handleAction(action, params)
                }


            }
            return 0
        }
        return 99
    }

    /**
     * Shows the feed only for a non-null tag and returns 0 in both cases.
     */
    fun handleHashtag(hashtag: String?): Int {
        if (hashtag != null) {
            provider.actionService.displayHashtagFeed(hashtag)
        }
        return 0
    }

    /**
     * A null title is replaced by an empty string; color is passed through unchanged.
     */
    fun handleMessagingThreads(threadId: String?, title: String?, color: String?): Int {
        if (threadId != null) {
            provider.actionService.displayThread(threadId, title ?: "", color)
        }
        return 0
    }

    fun handlePurchase(skuName: String?, params: Map<String, Any?>? = null): Int {
        if (skuName != null) {
            // The SKU is prefixed with the app's package name, for example "coins" becomes
            // "<packageName>.coins".
            val name = activity.application.packageName + "." + skuName
            // The params map is cast to non-null values and passed as is.
            provider.billingService.purchase(name, params as Map<String, Any>?)
            return 2
        }
        return 0
    }

    fun handleAction(action: String?, params: Map<String, Any?>? = null): Int {
        // Dashes in the action become path separators, so "jump-contest" posts to "jump/contest".
        val url = action?.replace("-", "/")
        if (action != null) {
            // Both callbacks are empty, so the request's outcome and any error are ignored, and 2
            // is returned as soon as it is subscribed.
            ApiManager.getYonService(activity)
                .postJumpContest(url, params)
                .compose(RetrofitRx.prepareCompletableForUi())
                .subscribe(Action0 { }, Action1<Throwable> { })
            return 2
        }
        return 0
    }

    fun onResume() {

    }

    fun onPause() {

    }

    companion object {
        /**
         * Tag used by the Log.d call in handle.
         */
        private val TAG = DeeplinkService::class.java.simpleName
    }


}
