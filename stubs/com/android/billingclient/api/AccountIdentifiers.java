/*
 * Stand-in for Google Play Billing Library 3's com.android.billingclient.api.AccountIdentifiers, the account ids a
 * Purchase carries (see Purchase: none is ever made here).
 */
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private String obfuscatedAccountId;

    private AccountIdentifiers() {
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
