/*
 * Carries the result of a phone sign-up step between Android components as a Parcelable. An
 * instance holds one of two things. The first is a verification id with its resend token, when a
 * code was sent and must be typed in. The second is a ready AuthCredential, when no code entry is
 * needed. hasCredential tells the caller which case it has, and createCredentialWithCode turns the
 * first case into a credential once the SMS code is known.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

public class SignupResponse implements Parcelable {

    public static final Parcelable.Creator<SignupResponse> CREATOR = new Parcelable.Creator<SignupResponse>() {
        @Override
        public SignupResponse createFromParcel(Parcel in) {
            return new SignupResponse(in);
        }

        @Override
        public SignupResponse[] newArray(int size) {
            return new SignupResponse[size];
        }
    };
    private final AuthCredential mCredential;
    private final PhoneAuthProvider.ForceResendingToken mResendToken;
    private final String mVerificationId;

    /**
     * This is the only constructor that assigns the fields; each public constructor passes null
     * for the fields that do not apply to its case.
     */
    private SignupResponse(String verificationId, PhoneAuthProvider.ForceResendingToken resendingToken, AuthCredential credential) {
        this.mVerificationId = verificationId;
        this.mResendToken = resendingToken;
        this.mCredential = credential;
    }

    public SignupResponse(String verificationId, PhoneAuthProvider.ForceResendingToken resendingToken) {
        this(verificationId, resendingToken, null);
    }

    public SignupResponse(AuthCredential credential) {
        this(null, null, credential);
    }

    public boolean hasCredential() {
        return mCredential != null;
    }

    public String getVerificationId() {
        return mVerificationId;
    }

    public PhoneAuthProvider.ForceResendingToken getResendToken() {
        return mResendToken;
    }

    public AuthCredential getCredential() {
        return mCredential;
    }

    /**
     * Returns null in the credential-only case, because there is no verification id to pair with
     * the code; otherwise Firebase builds a phone credential from the id and the typed code.
     */
    public AuthCredential createCredentialWithCode(String smsCode) {
        if (mVerificationId == null) {
            return null;
        }

        return PhoneAuthProvider.getCredential(mVerificationId, smsCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, token, then credential, the same order the Parcel constructor reads them;
        // null parcelables are written and read back as null.
        dest.writeString(mVerificationId);
        dest.writeParcelable(mResendToken, flags);
        dest.writeParcelable(mCredential, flags);
    }

    protected SignupResponse(Parcel in) {
        mVerificationId = in.readString();
        mResendToken = in.readParcelable(PhoneAuthProvider.ForceResendingToken.class.getClassLoader());
        mCredential = in.readParcelable(AuthCredential.class.getClassLoader());
    }
}
