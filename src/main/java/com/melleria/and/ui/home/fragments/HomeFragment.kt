/*
 * Home screen fragment with two buttons, activities and threads, whose taps go to a Listener set
 * by the host. Each button carries a count badge. The counts are kept in fields, so a count set
 * while the view is absent is shown again in onResume. The fragment also points two overlay alerts
 * at the activities button and hands every other alert to the base class.
 */
package com.melleria.and.ui.home.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.melleria.and.R
import com.melleria.and.helpers.Utils
import com.melleria.and.models.YonAlert

class HomeFragment : ChallengesHomeFragment() {

    interface Listener {
        fun onActivitiesSelected()
        fun onThreadsSelected()
    }

    private var mActivitiesCount: Int = 0
    private var mThreadsCount: Int = 0

    private var mListener: Listener? = null

    override val layoutId: Int
        get() = R.layout.fragment_home

    /**
     * The flags are set in the constructor, so they are in place before any lifecycle callback of
     * the base class runs.
     */
    init {
        setStatusEnabled(false)
        setToolbarEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utils.setPaddingStatusBar(context, view)
        requireView().findViewById<ImageButton>(R.id.activities_button)
            .setOnClickListener { onActivitiesSelected() }
        requireView().findViewById<ImageButton>(R.id.threads_button)
            .setOnClickListener { onThreadsSelected() }

        // Alerts are processed only once the view exists, because canProcessOverlayAlert calls
        // requireView, which throws without one.
        processAlerts()
    }

    /**
     * A recreated view also gets the last counts back here.
     */
    override fun onResume() {
        super.onResume()
        setActivitiesIndicator(mActivitiesCount)
        setThreadsIndicator(mThreadsCount)
    }

    /**
     * Passing null clears the listener, and taps then do nothing because the forwarding methods
     * use a safe call.
     */
    fun setListener(listener: Listener?) {
        mListener = listener
    }

    /**
     * Without a created view (another tab is shown) only the count is kept, and onResume shows it.
     * A count of zero or less hides the badge.
     */
    fun setActivitiesIndicator(count: Int) {
        mActivitiesCount = count

        view?.findViewById<AppCompatTextView?>(R.id.activities_indicator)?.visibility =
            if (count > 0) View.VISIBLE else View.GONE
        // The text is set even when the badge is hidden, so a count of 0 leaves "0" on a gone
        // badge.
        view?.findViewById<AppCompatTextView?>(R.id.activities_indicator)?.text = count.toString()
    }

    /**
     * This works like setActivitiesIndicator, but for the threads badge and mThreadsCount.
     */
    fun setThreadsIndicator(count: Int) {
        mThreadsCount = count
        view?.findViewById<AppCompatTextView?>(R.id.threads_indicator)?.visibility =
            if (count > 0) View.VISIBLE else View.GONE
        view?.findViewById<AppCompatTextView?>(R.id.threads_indicator)?.text = count.toString()
    }

    private fun onActivitiesSelected() {
        mListener?.onActivitiesSelected()
    }

    private fun onThreadsSelected() {
        mListener?.onThreadsSelected()
    }

    /**
     * For either handled alert name, this configures an overlay that circles the activities button
     * and returns true. The null check skips layouts without that button. Any other alert, or a
     * missing button, falls through to the base class.
     */
    override fun canProcessOverlayAlert(alert: YonAlert): Boolean = when {
        alert.name == "WELCOME_ACTIVITY_BETS_OVERLAY" && requireView().findViewById<ImageButton?>(R.id.activities_button) != null -> {
            alertManager.getOverlayBuilder(alert)
                .setTarget(requireView().findViewById<ImageButton>(R.id.activities_button))
                .withCircleShape()
            true
        }

        alert.name == "FIRST_BET_OVERLAY" && requireView().findViewById<ImageButton?>(R.id.activities_button) != null -> {
            alertManager.getOverlayBuilder(alert)
                .setTarget(requireView().findViewById<ImageButton>(R.id.activities_button))
                .withCircleShape()
            true
        }

        else -> super.canProcessOverlayAlert(alert)
    }

    /**
     * newInstance takes no arguments, so the fragment carries no bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance() = HomeFragment()
    }
}
