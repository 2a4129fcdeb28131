/*
 * Shows one chat thread as a bottom-anchored message list with a text box for sending, backed by a
 * ThreadService bound lazily to the thread id. newInstance writes the id, title and optional color
 * into the arguments bundle, and onViewCreated turns them into a ThreadInfo, which must happen
 * before the service is first touched. onResume turns on live mode, marks the thread read, tints
 * the views with the thread color and reloads the messages; onPause turns live mode off and
 * removes the layout listener. The options menu and confirmation popups offer profile, challenge,
 * block and quit actions, depending on the thread type.
 */
package com.melleria.and.ui.threads.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.melleria.and.R
import com.melleria.and.common.BaseFragment
import com.melleria.and.common.fragments.PopupDialogFragment
import com.melleria.and.helpers.DialogHelper
import com.melleria.and.helpers.EditTextHelper
import com.melleria.and.helpers.SettingsHelper
import com.melleria.and.helpers.Utils
import com.melleria.and.models.ThreadInfo
import com.melleria.and.models.ThreadMessage
import com.melleria.and.models.YonAlert
import com.melleria.and.services.ThreadService
import com.melleria.and.ui.home.HomeActivity
import com.melleria.and.ui.home.views.MoreFriendsPlaceholderView
import com.melleria.and.ui.home.views.SelectorView
import com.melleria.and.ui.threads.adapters.ThreadAdapter
import kotlinx.android.synthetic.main.fragment_thread.*

/**
 * A simple [Fragment] subclass.
 * Use the [ThreadFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ThreadFragment : BaseFragment(), SelectorView.Listener, ThreadAdapter.Listener {

    private var mShareListener: MoreFriendsPlaceholderView.Listener? = null
    private lateinit var mThread: ThreadInfo
    // Built on first access, which reads mThread.id, so touching it before onViewCreated has set
    // mThread throws UninitializedPropertyAccessException; onResume is the first caller.
    private val threadService: ThreadService by lazy {
        ThreadService(yonBaseActivity, mThread.id)
    }
    private var mAdapter: ThreadAdapter? = null
    private var mLinearManager: LinearLayoutManager? = null
    // Only stored and compared in onSelectorFilterChanged, so that a repeated filter value does
    // not trigger a reload.
    private var mShowOnlyfriends: Boolean = false
    // Keeps the exact instance added in onResume so that onPause can remove that same listener.
    private var mLayoutChangeListener: View.OnLayoutChangeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the thread actions do not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_thread, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing id or title becomes an empty string, while the color stays nullable.
        val id = arguments?.getString(EXTRA_THREAD_ID).orEmpty()
        val title = arguments?.getString(EXTRA_TITLE).orEmpty()
        val color = arguments?.getString(EXTRA_COLOR)
        mThread = ThreadInfo.from(id, title, color)

        Utils.setPaddingStatusBar(context, view)

        toolbar.apply {
            setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ic_toolbar_back))
            setTitle(mThread.title)
        }

        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        (yonBaseActivity).setSupportActionBar(toolbar)

        swipe_refresh.setOnRefreshListener {
            refresh()
        }

        share_placeholder.setListener(mShareListener)

        mLinearManager = LinearLayoutManager(context)
        // Position 0 is laid out at the bottom edge, so scrollToPosition(0) in sendMessage and
        // refresh brings the bottom of the list into view.
        mLinearManager?.reverseLayout = true
        mAdapter = ThreadAdapter(context, mThread.id, this)

        recycler_view.layoutManager = mLinearManager
        recycler_view.adapter = mAdapter

        message.imeOptions = EditorInfo.IME_ACTION_DONE
        // Only the DONE action sends and returns true; any other action returns false, so the
        // default editor handling still runs.
        message.setOnEditorActionListener { _, actionId, _ ->
            val handled = actionId == EditorInfo.IME_ACTION_DONE
            if (handled) sendMessage()
            handled
        }
        message.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Whitespace-only text still enables the button, but sendMessage trims it and
                // sends nothing.
                send_button.isEnabled = !TextUtils.isEmpty(s)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        send_button.setOnClickListener {
            sendMessage()
        }
        // Starts disabled because the watcher only fires on a later text change.
        send_button.isEnabled = false

    }

    override fun onResume() {
        super.onResume()

        // Live mode is turned on and the thread is marked read on every resume; onPause turns live
        // mode off in the reverse order.
        threadService.onResume()
        threadService.toggleLiveThread(true)
        threadService.readThread(mThread.id)

        val color = SettingsHelper.getInstance().getColor(mThread.color).toColorInt()

        toolbar.setBackgroundColor(color)
        mAdapter?.setSelectorColor(color)
        EditTextHelper.setCursorColor(message, color)
        empty_placeholder.setTextColor(color)
        share_placeholder.setColor(color)

        // A ColorStateList picks the first state set that matches, so the disabled entry must come
        // before the empty set, which matches every state.
        val colorStates = arrayOf(
            intArrayOf(-android.R.attr.state_enabled), // disabled
            intArrayOf() // enabled
        )
        val colors = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.grey_light),
            color
        )
        send_button.imageTintList = ColorStateList(colorStates, colors)

        requireView().setBackgroundColor(color)

        // Each resume clears the adapter and observes the messages again.
        refresh()

        // The listener is added only when the host is HomeActivity, because it adjusts that
        // activity's bottom-bar padding; a new instance is made on each resume.
        if (requireActivity() is HomeActivity) {
            recycler_view.addOnLayoutChangeListener(
                HackOnLayoutChangeListener(
                    requireActivity() as HomeActivity
                ).also { mLayoutChangeListener = it }
            )
        }
    }

    override fun onPause() {
        super.onPause()
        threadService.toggleLiveThread(false)
        threadService.onPause()
        if (requireActivity() is HomeActivity) {
            // Padding is restored to true on pause, because the listener only sets it back to true
            // when the list grows past its first recorded bottom.
            recycler_view.removeOnLayoutChangeListener(mLayoutChangeListener)
            (requireActivity() as HomeActivity).setBottomBarPadding(true)
        }
        Utils.hideKeyboard(requireActivity())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only the "challenge" and "user" types inflate the menu, so a thread of any other type
        // shows no thread actions; each type hides the two items that belong to the other type.
        if (mThread.type == "challenge") {
            inflater.inflate(R.menu.thread, menu)
            menu.findItem(R.id.view_profile)
                .isVisible = false
            menu.findItem(R.id.block_user).isVisible = false
        } else if (mThread.type == "user") {
            inflater.inflate(R.menu.thread, menu)
            menu.findItem(R.id.view_challenge).isVisible = false
            menu.findItem(R.id.quit_thread).isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.view_profile -> {
                actionViewProfile()
                true
            }
            R.id.view_challenge -> {
                actionViewChallenge()
                true
            }
            R.id.block_user -> {
                actionBlockUser()
                true
            }
            R.id.quit_thread -> {
                actionQuitThread()
                true
            }
            android.R.id.home -> {
                yonBaseActivity.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun actionViewChallenge() {
        actionService.displaySingleChallenge(mThread.dataId)
    }

    private fun actionViewProfile() {
        userService.displayProfile(mThread.dataId)
    }

    private fun actionBlockUser() {
        // In the popup, button index 0 confirms the action; the fragment goes back only after the
        // service reports that the block has finished.
        val alert = SettingsHelper.getInstance().getActivity("CHAT_EXIT_THREAD_USER_POPUP")
        DialogHelper.showPopup(
            activity, PopupDialogFragment.Builder(alert).apply {
                listener = (object : PopupDialogFragment.ClickListener {
                    override fun onButtonClick(alert: YonAlert, index: Int, input: String?) {
                        if (index == 0) {
                            threadService.blockThread(mThread.id) {
                                yonBaseActivity.onBackPressed()
                            }
                        }
                    }
                })
            }
        )
    }

    private fun actionQuitThread() {
        // Same flow as blocking: index 0 confirms, and going back happens in the quitThread
        // callback.
        val alert = SettingsHelper.getInstance().getActivity("CHAT_EXIT_THREAD_CHALLENGE_POPUP")
        DialogHelper.showPopup(
            activity, PopupDialogFragment.Builder(alert).apply {
                listener = (object : PopupDialogFragment.ClickListener {
                    override fun onButtonClick(alert: YonAlert, index: Int, input: String?) {
                        if (index == 0) {
                            threadService.quitThread(mThread.id) {
                                yonBaseActivity.onBackPressed()
                            }
                        }
                    }
                })
            }
        )
    }

    private fun sendMessage() {
        // The text is trimmed, so blank input is ignored and the button keeps its current state.
        val text = message.text.toString().trim()
        if (!TextUtils.isEmpty(text)) {
            // Disabled while sending; clearing the text in the callback makes the watcher keep it
            // disabled.
            send_button.isEnabled = false
            threadService.sendMessage(text) {
                message.setText(null)
                // Posted so that the scroll runs after the list has laid out the new item.
                recycler_view.post { mLinearManager?.scrollToPosition(0) }
            }
        }
    }

    private fun refresh() {
        // Cleared first so that the observed messages do not pile up on top of the previous load.
        mAdapter?.clearItems()

        threadService.observeMessages { messages ->
            swipe_refresh.isRefreshing = false
            // Keep track of the top scrolled position
            val scrollPosition = mLinearManager?.findFirstCompletelyVisibleItemPosition()

            // The position is read before adding. If the item at position 0 (the bottom one) was
            // fully visible, the list follows the new messages; otherwise the user's scroll place
            // is kept.
            mAdapter?.addItems(messages)

            // check if the scrolled position was at 0 --> scroll to top
            if (scrollPosition == 0) recycler_view.post { mLinearManager?.scrollToPosition(0) }
        }
    }

    override fun onSelectorFilterChanged(showOnlyFriends: Boolean) {
        // A change hides the share placeholder and reloads the messages.
        if (mShowOnlyfriends == showOnlyFriends) return
        mShowOnlyfriends = showOnlyFriends
        share_placeholder.visibility = View.GONE
        refresh()
    }

    override fun onCommentClicked(message: ThreadMessage) {
        // The message is removed from the list only after the service calls back from the report.
        threadService.reportMessage(message) {
            mAdapter?.removeItem(message)
        }
    }

    override fun onCommentPictureClicked(userId: String) {
        yonBaseActivity.userService.displayProfile(userId)
    }

    // Watches the list's bottom edge and toggles HomeActivity's bottom-bar padding off when the
    // list has shrunk below its first measured bottom, and back on when it grows past that bottom.
    private class HackOnLayoutChangeListener(private val mActivity: HomeActivity) :
        View.OnLayoutChangeListener {

        private var maxLayoutBottom = 0
        private var minLayoutBottom = 0

        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // The first call records v.bottom as both the maximum and the minimum; the maximum
            // never changes after that.
            if (maxLayoutBottom <= 0) {
                maxLayoutBottom = v.bottom
                minLayoutBottom = maxLayoutBottom
            }
            if (minLayoutBottom > bottom) minLayoutBottom = bottom
            // Example: the first bottom is 1800. A layout at 1000 sets the minimum to 1000, and
            // since 1000 < 1800 the padding is turned off. A later bottom of 1800 changes nothing,
            // while 1900 turns the padding back on.
            if (bottom == minLayoutBottom && minLayoutBottom < maxLayoutBottom) {
                mActivity.setBottomBarPadding(false)
            }
            if (bottom > maxLayoutBottom) {
                mActivity.setBottomBarPadding(true)
            }
        }

    }

    companion object {
        private const val EXTRA_THREAD_ID = "EXTRA_THREAD_ID"
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_COLOR = "EXTRA_COLOR"

        /**
         * Use this factory method to create a new instance of this fragment using the provided
         * parameters.
         *
         * @param threadId Thread id
         * @param title Thread title
         * @param color (optional) Theme color
         * @return A new instance of fragment ThreadFragment.
         */
        fun newInstance(
            threadId: String,
            title: String,
            color: String? = null
        ) = ThreadFragment().apply {
            // These keys are read back in onViewCreated; a null color is stored as null and read
            // back as null.
            arguments = Bundle().apply {
                putString(EXTRA_THREAD_ID, threadId)
                putString(EXTRA_TITLE, title)
                putString(EXTRA_COLOR, color)
            }
        }
    }
}
