/*
 * Stand-in for com.google.firebase.auth.FirebaseUserMetadata (Firebase Authentication, not served
 * by any registry): when the account was created and last signed in (milliseconds); both are
 * equal right after the account's first sign-in.
 */
package com.google.firebase.auth;

public class FirebaseUserMetadata {

    private final long mCreationTimestamp;
    private final long mLastSignInTimestamp;

    FirebaseUserMetadata(long creationTimestamp, long lastSignInTimestamp) {
        mCreationTimestamp = creationTimestamp;
        mLastSignInTimestamp = lastSignInTimestamp;
    }

    public long getCreationTimestamp() {
        return mCreationTimestamp;
    }

    public long getLastSignInTimestamp() {
        return mLastSignInTimestamp;
    }
}
