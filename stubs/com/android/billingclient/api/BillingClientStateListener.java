/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.BillingClientStateListener, told by
 * BillingClient.startConnection how the connection went (here: always BILLING_UNAVAILABLE).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
