package com.melleria.and.common

import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.melleria.and.helpers.ErrorHelper
import com.melleria.and.helpers.YonAlertManager
import com.melleria.and.models.YonAlert
import com.melleria.and.services.ActionService
import com.melleria.and.services.BillingService
import com.melleria.and.services.ChallengeService
import com.melleria.and.services.DeeplinkService
import com.melleria.and.services.FlutterService
import com.melleria.and.services.UserService

/**
 * Holds no services of its own: every service and the alert manager come from the hosting
 * YonBaseActivity, so they throw IllegalStateException while the fragment is detached or hosted by
 * anything else. The fragment takes alerts only while resumed.
 */
abstract class BaseFragment : Fragment(), YonServiceProvider, YonAlertManager.Listener {

    /**
     * Layout inflated by the subclasses that read it (Java: getLayoutId()). 0 when unused.
     */
    protected open val layoutId: Int
        get() = 0

    protected val yonBaseActivity: YonBaseActivity
        get() = activity as? YonBaseActivity
            ?: throw IllegalStateException("${activity?.javaClass?.simpleName} should be YonBaseActivity")

    protected val alertManager: YonAlertManager
        get() = yonBaseActivity.alertManager

    override val actionService: ActionService
        get() = yonBaseActivity.actionService

    override val billingService: BillingService
        get() = yonBaseActivity.billingService

    override val deeplinkService: DeeplinkService
        get() = yonBaseActivity.deeplinkService

    override val flutterService: FlutterService
        get() = yonBaseActivity.flutterService

    override val challengeService: ChallengeService
        get() = yonBaseActivity.challengeService

    override val userService: UserService
        get() = yonBaseActivity.userService

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so only a visible fragment is asked about alerts.
        alertManager.addActivityListener(this)
    }

    override fun onPause() {
        super.onPause()
        alertManager.removeActivityListener(this)
    }

    protected fun processAlerts() {
        alertManager.processAlerts()
    }

    protected fun processAlerts(alerts: List<YonAlert>?) {
        // A null list is treated as an empty one.
        alertManager.processAlerts(alerts ?: emptyList())
    }

    protected fun unknownError(e: Throwable?) {
        ErrorHelper.unknownError(requireContext(), e)
    }

    /**
     * Returns true when the fragment consumed the back press.
     */
    open fun onFragmentBackPressed(): Boolean = false

    override fun canProcessOverlayAlert(alert: YonAlert): Boolean {
        // Same rule as the activity: only alerts with a null or empty name go to the overlay.
        return TextUtils.isEmpty(alert.name)
    }

    override fun canProcessBubbleAlert(alert: YonAlert): Boolean = true

    override fun canProcessPopupAlert(alert: YonAlert): Boolean = true
}
