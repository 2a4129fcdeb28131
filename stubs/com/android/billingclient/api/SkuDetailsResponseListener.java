/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.SkuDetailsResponseListener: the
 * answer to BillingClient.querySkuDetailsAsync (here: BILLING_UNAVAILABLE and a null list).
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
