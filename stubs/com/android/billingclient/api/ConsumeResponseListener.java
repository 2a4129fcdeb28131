/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.ConsumeResponseListener: the answer
 * to BillingClient.consumeAsync, with the purchase token (here: BILLING_UNAVAILABLE).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
