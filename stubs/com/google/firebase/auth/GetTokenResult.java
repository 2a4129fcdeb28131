/*
 * Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Authentication, not served by
 * any registry): an ID token; FirebaseAuth.getUidForToken(token) tells whose it is.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
