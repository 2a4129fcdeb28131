/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication, not served by
 * any registry): what signInWithCredential takes. The only kind is PhoneAuthCredential.
 */
package com.google.firebase.auth;

import android.os.Parcelable;

public abstract class AuthCredential implements Parcelable {

    AuthCredential() {
    }
}
