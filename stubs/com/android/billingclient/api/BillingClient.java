/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.BillingClient (Maven Central's 4.x
 * dropped the 3.x API the app uses: Purchase.getSku, SkuDetails queries). It answers as a device without a store:
 * startConnection reports BILLING_UNAVAILABLE to onBillingSetupFinished, querySkuDetailsAsync
 * answers BILLING_UNAVAILABLE with a null list, consumeAsync answers BILLING_UNAVAILABLE with the token,
 * launchBillingFlow returns BILLING_UNAVAILABLE, and the PurchasesUpdatedListener is never called: nothing is ever
 * bought. Listeners are called on the main thread, after the call returns, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    private static final BillingResult UNAVAILABLE = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(UNAVAILABLE));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(UNAVAILABLE, null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return UNAVAILABLE;
    }

    public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
        mainHandler.post(() -> listener.onConsumeResponse(UNAVAILABLE, consumeParams.purchaseToken));
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /** The listener of purchase updates; this stand-in never has any to report. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
