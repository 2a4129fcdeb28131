/*
 * A screen with a back-navigating toolbar that shows the list of chat messages. onCreateView
 * inflates the layout, then onViewCreated applies status bar padding, sets the back icon and
 * action, and nests a chat-type message list fragment inside its own container.
 */
package com.melleria.and.ui.threads.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.melleria.and.R
import com.melleria.and.common.BaseFragment
import com.melleria.and.helpers.Utils
import com.melleria.and.models.YonMessage
import com.melleria.and.ui.home.fragments.YonMessageListFragment

class ThreadsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_threads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Utils.setPaddingStatusBar(context, view)

        requireView().findViewById<Toolbar>(R.id.toolbar).let {
            it.navigationIcon = ContextCompat.getDrawable(it.context,R.drawable.ic_toolbar_back)
            it.setNavigationOnClickListener {
                // The toolbar's back arrow does the same as the activity's back handling.
                requireActivity().onBackPressed()
            }
        }

        // Load the chat message list
        val threadsListFragment = YonMessageListFragment.newInstance(YonMessage.Type.CHAT)
        // Added to this fragment's own manager, so the list goes with it.
        childFragmentManager.beginTransaction().let {
            // Runs on every view creation with no saved-state check, so after recreation a new
            // list fragment replaces whichever one was restored.
            it.replace(R.id.threads_fragment_container, threadsListFragment)
            it.commit()
        }
    }

    companion object {

        /**
         * Sets no arguments bundle, since the screen needs no input.
         */
        fun newInstance(): ThreadsFragment {
            return ThreadsFragment()
        }
    }
}
