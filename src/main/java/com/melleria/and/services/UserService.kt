/*
 * Runs user-related requests and navigation for one host FragmentActivity: loading user details,
 * following or unfollowing, fetching an avatar URL, and opening the profile and ranking screens.
 * Each request passes its call through a RetrofitRx UI transformer, sends a result to the caller's
 * callback and any error to ErrorHelper, then records its Subscription in a shared list. onPause
 * hands every recorded subscription to RetrofitRx for release, while onResume does nothing.
 */
package com.melleria.and.services

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.melleria.and.R
import com.melleria.and.common.YonServiceProvider
import com.melleria.and.helpers.ErrorHelper
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.melleria.and.models.User
import com.melleria.and.ui.home.fragments.ProfileFragment
import com.melleria.and.ui.ranking.RankingFlutterActivity
import com.melleria.and.helpers.TrackingManager
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.android.FlutterFragmentActivity
import rx.Subscription

class UserService(private val activity: FragmentActivity, private val provider: YonServiceProvider) {

    /**
     * Shared by all four request methods; it grows with each call and is handed to RetrofitRx on
     * pause.
     */
    private val subscriptions = ArrayList<Subscription>()

    fun onResume() {
    }

    fun onPause() {
        RetrofitRx.releaseAllSubscription(subscriptions)
    }

    private fun unknownError(t: Throwable) = ErrorHelper.unknownError(activity, t)

    fun details(userId: String, onSuccess: (user: User) -> Unit) {
        val subscription = ApiManager.getYonService(activity).getUserDetails(userId)
                .compose(RetrofitRx.prepareForUi())
                .subscribe({
                    onSuccess(it)
                },
                {
                    unknownError(it)
                })
        // Kept so that onPause can release this request along with the others.
        subscriptions.add(subscription)
    }

    fun follow(userId: String, onSuccess: () -> Unit) {
        val subscription = ApiManager.getYonService(activity).follow(listOf(userId))
                .compose(RetrofitRx.prepareForUi())
                .subscribe({
                    // Tracking runs only on success and before the caller's callback; unfollow has
                    // no matching tracking call.
                    TrackingManager.instance.trackUserFollow(userId)
                    onSuccess()
                }, {
                    unknownError(it)
                })
        subscriptions.add(subscription)
    }

    fun unfollow(userId: String, onSuccess: () -> Unit) {
        val subscription = ApiManager.getYonService(activity).unfollow(listOf(userId))
                .compose(RetrofitRx.prepareForUi())
                .subscribe({
                    onSuccess()
                }, {
                    unknownError(it)
                })
        subscriptions.add(subscription)
    }

    fun displayProfile(userId: String) {
        val supportFragmentManager = activity.supportFragmentManager
        // The dialog is shown under the fragment manager tag "profile".
        ProfileFragment.newInstance(userId).show(supportFragmentManager, "profile")
    }

    fun displayRanking(userId: String) {
        val name = activity.getString(R.string.ranking_general)
        // The default ranking uses contest id "global" with the localized general-ranking name as
        // its title.
        displayRanking(userId, "global", name)
    }

    fun displayRanking(userId: String, contestId: String, contestName: String) {
        // A new Flutter engine is built for each launch, and the route carries the values as query
        // parameters: user 42 with the defaults gives "/rankings?user=42&contest=global&name="
        // followed by that localized title.
        val intent = FlutterFragmentActivity
                .NewEngineIntentBuilder(RankingFlutterActivity::class.java)
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                .initialRoute("/rankings?user=$userId&contest=$contestId&name=$contestName").build(activity)
        activity.startActivity(intent)
        // The fade pair replaces the default transition and is set right after startActivity so
        // that it applies to this launch.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    fun avatarUri(userId: String, onSuccess: (uri: Uri) -> Unit) {
        // Unlike the other requests, this one calls the Firebase service without the activity, and
        // it goes through the Single variant of the UI transformer.
        val subscription = ApiManager.getYonFirebaseService().getUserPictureUrl(userId)
                .compose(RetrofitRx.prepareSingleForUi())
                .subscribe({ onSuccess(it) },
                {
                    unknownError(it)
                })
        subscriptions.add(subscription)
    }
}
