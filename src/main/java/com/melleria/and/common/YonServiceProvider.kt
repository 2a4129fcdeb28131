/*
 * Lists the services that a host exposes. PopupDialogFragment casts its activity to this type to
 * reach the deeplink service for button URLs.
 */
package com.melleria.and.common

import com.melleria.and.services.ActionService
import com.melleria.and.services.BillingService
import com.melleria.and.services.ChallengeService
import com.melleria.and.services.DeeplinkService
import com.melleria.and.services.FlutterService
import com.melleria.and.services.UserService

interface YonServiceProvider {

    val billingService: BillingService
    val userService: UserService
    val challengeService: ChallengeService

    val actionService: ActionService

    val deeplinkService: DeeplinkService

    val flutterService: FlutterService
}
