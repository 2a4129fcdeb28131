/*
 * Drives in-app purchases in step with the activity lifecycle: a BillingManager exists only
 * between onResume and onPause, and calls made while it is null are skipped. purchase() looks up
 * the SKU, saves the caller's params in shared preferences under a new account id and starts the
 * purchase flow with that id. When purchases come back, onPurchasesUpdated matches each completed
 * one to its saved params by that id, sends params and receipt to the server, and consumes the
 * purchase once the server reports it processed. Purchases with no saved params are consumed
 * without being sent.
 */
package com.melleria.and.services

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.melleria.and.helpers.BillingManager
import com.melleria.and.helpers.ErrorHelper
import com.melleria.and.helpers.SharedPreferencesHelper
import com.melleria.and.helpers.TrackingManager
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import rx.Observable

class BillingService(private val activity: FragmentActivity) : BillingManager.BillingUpdatesListener {
    private var billingManager: BillingManager? = null

    /**
     * Each resume builds a new BillingManager, with this service as its listener.
     */
    fun onResume() {
        billingManager = BillingManager(activity, this)
    }

    fun onPause() {
        billingManager?.destroy()
        billingManager = null
    }

    fun purchase(skuName: String, params: Map<String, Any>? = null) {
        Log.i(TAG, "purchase of $skuName")
        billingManager?.querySkuDetailsAsync(
            BillingClient.SkuType.INAPP, listOf(skuName)
        ) { result, skuList ->
            if (skuList.isNotEmpty()) {
                // The timestamp doubles as the obfuscated account id the params are stored under
                val accountId = System.currentTimeMillis().toString()
                SharedPreferencesHelper.setPurchaseData(
                    activity,
                    accountId,
                    JsonParser.parseString(Gson().toJson(params)).asJsonObject
                )
                activity.let {
                    billingManager?.initiatePurchaseFlow(skuList[0], accountId)
                }
            } else {
                Log.e(TAG, "skuList is empty")
            }
        }
    }

    override fun onBillingClientSetupFinished() {
        Log.d(TAG, "onBillingClientSetupFinished")
    }

    override fun onConsumeFinished(token: String, billingResult: BillingResult) {
        Log.d(TAG, "onConsumeFinished")

    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        Log.d(TAG, "onPurchasesUpdated")
        // Only PURCHASED entries are handled here; purchases in any other state are ignored.
        Observable.from(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }).forEach { purchase ->
            val receiptData = JsonParser.parseString(purchase.originalJson).asJsonObject
            val accountId = purchase.accountIdentifiers?.obfuscatedAccountId ?: ""
            val params = SharedPreferencesHelper.getPurchaseData(activity, accountId)
            if (params != null) {
                val body = JsonObject().apply {
                    addProperty("platform_type", "android")
                    add("params", params)
                    add("receipt_data", receiptData)
                }
                Log.d(TAG, "send purchase to server...\n$body")
                ApiManager.getYonService(activity).processReceipt(body).compose(RetrofitRx.prepareForUi())
                    .subscribe({ transaction ->
                        if (transaction.isProcessed) {
                            TrackingManager.instance.trackPurchasesProcess(purchase.sku)
                            Log.d(TAG, "start consuming processed transaction...")
                            billingManager?.consumeAsync(purchase.purchaseToken)
                        }
                    }) { e -> ErrorHelper.unknownError(activity, e) }
            } else {
                // With no stored params there is nothing to send, so the purchase is consumed
                // directly.
                billingManager?.consumeAsync(purchase.purchaseToken)
            }
        }
    }

    companion object {
        const val TAG = "BillingService"
    }

}
