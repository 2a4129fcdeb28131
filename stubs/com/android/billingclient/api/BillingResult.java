/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.BillingResult: a response code
 * (BillingClient.BillingResponseCode) and a debug message. Only the stand-in BillingClient makes them.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
