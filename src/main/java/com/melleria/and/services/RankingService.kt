/*
 * Tracks paging state for ranking lists and streams the signed-in user's live ranking for a
 * contest, keeping subscriptions so that onPause can release them.
 */
package com.melleria.and.services

import com.melleria.and.common.YonBaseActivity
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.melleria.and.io.SessionManager
import com.melleria.and.models.RankingList
import com.melleria.and.models.User
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription

class RankingService(private val activity: YonBaseActivity) {
    /**
     * Holds the cursor of a paged ranking list: load marks a request in flight, update stores the
     * next cursor, and reset starts over.
     */
    class PageInfo(
        var reverse: Boolean
    ) {
        var token: String? = null
        var noMoreData = false
        var loading = false

        fun reset() {
            this.token = null
            this.loading = false
            this.noMoreData = false
        }

        fun load() {
            this.loading = true
        }

        fun update(list: RankingList) {
            this.loading = false
            // An empty page ends paging: a list with 0 entries sets noMoreData, while a page of 20
            // leaves it false and stores searchAfter as the next token.
            this.noMoreData = (list.data.size == 0)
            this.token = list.searchAfter
        }
    }

    private var mSubscriptions: MutableList<Subscription> = ArrayList()

    fun onPause() {
        RetrofitRx.releaseAllSubscription(mSubscriptions)
    }

    fun observeRanking(user: User, contestId: String): Observable<Int> {
        // Only the signed-in user has a live ranking; for any other user the stream completes at
        // once without a value.
        return if (user.id != SessionManager.getInstance().userId) {
            Observable.empty()
        } else {
            // Each result reaches the UI thread 500 ms after the service emits it (the delay
            // comes first, as it delivers on a scheduler of its own).
            ApiManager.getYonFirebaseService().observeRanking(contestId)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .compose(RetrofitRx.prepareForUi())
        }
    }
}
