/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.SkuDetails, the details of a product
 * that BillingFlowParams.Builder.setSkuDetails takes. The stand-in BillingClient finds no products, so nothing
 * makes one.
 */
package com.android.billingclient.api;

public final class SkuDetails {
    private SkuDetails() {
    }
}
