/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.Purchase, with the members the app
 * reads. The stand-in BillingClient never reports a purchase, so nothing makes one.
 */
package com.android.billingclient.api;

public final class Purchase {
    private String sku;
    private String purchaseToken;
    private String originalJson;
    private int purchaseState;
    private AccountIdentifiers accountIdentifiers;

    private Purchase() {
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
