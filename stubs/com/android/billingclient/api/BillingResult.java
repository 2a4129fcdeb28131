/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.BillingResult: a response code
 * (BillingClient.BillingResponseCode). Only the stand-in BillingClient makes them.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
