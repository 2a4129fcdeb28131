/*
 * Stand-in for com.google.firebase.auth.PhoneAuthCredential (Firebase Authentication, not served
 * by any registry): a verification id with the code typed for it (see PhoneAuthProvider).
 */
package com.google.firebase.auth;

import android.os.Parcel;

public class PhoneAuthCredential extends AuthCredential {

    /**
     * Only the verification id and typed code are kept; unlike Firebase's class, this stub has no
     * getSmsCode().
     */
    final String mVerificationId;
    final String mSmsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        mVerificationId = verificationId;
        mSmsCode = smsCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVerificationId);
        dest.writeString(mSmsCode);
    }

    public static final Creator<PhoneAuthCredential> CREATOR = new Creator<PhoneAuthCredential>() {
        @Override
        public PhoneAuthCredential createFromParcel(Parcel in) {
            return new PhoneAuthCredential(in.readString(), in.readString());
        }

        @Override
        public PhoneAuthCredential[] newArray(int size) {
            return new PhoneAuthCredential[size];
        }
    };
}
