/*
 * Wraps the chat actions of one thread for a screen: watching new messages, sending, reporting,
 * reading, leaving and toggling live mode. Each action starts an Rx request prepared for the UI
 * thread and keeps its Subscription in one of four fields, which onPause releases. Most errors go
 * to ErrorHelper, which shows an unknown error on the activity.
 */
package com.melleria.and.services

import com.melleria.and.common.YonBaseActivity
import com.melleria.and.common.fragments.PopupDialogFragment
import com.melleria.and.helpers.DialogHelper
import com.melleria.and.helpers.ErrorHelper
import com.melleria.and.helpers.SettingsHelper
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.melleria.and.io.SessionManager
import com.melleria.and.models.ThreadMessage
import com.melleria.and.models.YonAlert
import rx.Completable
import rx.Subscription

class ThreadService(private val activity: YonBaseActivity, private val threadId: String) {
    private var mReportSubscription: Subscription? = null
    private var mSendSubscription: Subscription? = null
    private var mCommentsSubscription: Subscription? = null
    private var mLiveSubscription: Subscription? = null

    fun onResume() {
    }

    fun onPause() {
        RetrofitRx.releaseSubscription(mCommentsSubscription)
        RetrofitRx.releaseSubscription(mReportSubscription)
        RetrofitRx.releaseSubscription(mSendSubscription)
        RetrofitRx.releaseSubscription(mLiveSubscription)
    }

    fun toggleLiveThread(toggleLive: Boolean) {
        // Failures and completion are both ignored, so the caller gets no signal either way.
        mLiveSubscription = ApiManager.getYonFirebaseService().toggleLiveThread(threadId, toggleLive)
                .compose(RetrofitRx.prepareCompletableForUi())
                .subscribe(
                        {},
                        {}
                )
    }

    fun observeMessages(onNew: (List<ThreadMessage>) -> Unit) {
        // The previous listener is released first, so a repeated call leaves one stream delivering
        // to the newest onNew.
        RetrofitRx.releaseSubscription(mCommentsSubscription)

        mCommentsSubscription = ApiManager.getYonFirebaseService().observeThreadNewMessagesById(threadId)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(
                        { newMessages -> onNew(newMessages) },
                        { error -> ErrorHelper.unknownError(activity, error) }
                )
    }

    fun sendMessage(message: String, onSuccess: () -> Unit) {
        // onSuccess runs only once the message is stored; a failed send is shown as an error.
        mSendSubscription = ApiManager.getYonFirebaseService().sendMessageToThread(threadId, message)
                .compose(RetrofitRx.prepareCompletableForUi())
                .subscribe(
                        { onSuccess() },
                        { error -> ErrorHelper.unknownError(activity, error) }
                )
    }

    fun reportMessage(message: ThreadMessage, onSuccess: () -> Unit) {
        // The popup content comes from the settings entry with this key; only the button at index
        // 0 confirms, and any other button does nothing here.
        val yonActivity = SettingsHelper.getInstance().getActivity("COMMENT_REPORT_POPUP")
        val builder = PopupDialogFragment.Builder(yonActivity)
        builder.listener = (object : PopupDialogFragment.ClickListener {
            override fun onButtonClick(alert: YonAlert, index: Int, value: String?) {
                if (index == 0) {
                    doReportMessage(message, onSuccess)
                }
            }
        })
        DialogHelper.showPopup(activity, builder)
    }

    private fun doReportMessage(message: ThreadMessage, onSuccess: () -> Unit) {
        val userId = SessionManager.getInstance().userId
        // The report is sent with an empty reason string.
        mReportSubscription = ApiManager.getYonFirebaseService().reportMessageOnThread(threadId, message.id, "")
                .compose(RetrofitRx.prepareCompletableForUi())
                .subscribe(
                        { if (!message.userId.equals(userId, true)) onSuccess() },
                        { error -> ErrorHelper.unknownError(activity, error) }
                )
    }

    /**
     * This threadId parameter shadows the one given to the constructor, and it is the one used.
     */
    fun quitThread(threadId: String, onSuccess: () -> Unit) {
        mSendSubscription = ApiManager.getYonService(activity).exitThread(threadId)
                .compose(RetrofitRx.prepareCompletableForUi())
                .onErrorComplete()
                .subscribe(
                        { onSuccess() },
                        { error -> ErrorHelper.unknownError(activity, error) }
                )
    }

    fun readThread(threadId: String) {
        // Reads the thread before marking it, so a null or already read thread costs no second
        // request.
        mSendSubscription = ApiManager.getYonFirebaseService().findThreadById(threadId)
            .flatMapCompletable {
                // Only notify the server when the thread is still unread
                if (it != null && !it.read) {
                    ApiManager.getYonService(activity).postActivitiesChatRead(threadId)
                } else {
                    Completable.complete()
                }
            }
            .compose(RetrofitRx.prepareForUi())
            .subscribe(
                {},
                { error -> ErrorHelper.unknownError(activity, error) }
            )
    }

    /**
     * Sends the same exit request as quitThread with the same error handling; it makes no separate
     * block call.
     */
    fun blockThread(threadId: String, onSuccess: () -> Unit) {
        mSendSubscription = ApiManager.getYonService(activity).exitThread(threadId)
                .compose(RetrofitRx.prepareCompletableForUi())
                .onErrorComplete()
                .subscribe(
                        { onSuccess() },
                        { error -> ErrorHelper.unknownError(activity, error) }
                )
    }
}
