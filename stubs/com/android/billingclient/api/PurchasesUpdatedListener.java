/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.PurchasesUpdatedListener. The
 * stand-in BillingClient never calls it: no purchase is ever made.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
