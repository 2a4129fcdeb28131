/*
 * Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase Authentication, not served by
 * any registry). verifyPhoneNumber sends no SMS: it keeps a random 6-digit code for a new
 * verification id (see FirebaseAuth), logs it with android.util.Log at INFO, tag
 * "PhoneAuthProvider", message "Code for <number>: <code> (verification <id>)", and calls
 * onCodeSent on the main thread. getCredential pairs a verification id with a typed code.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.FirebaseException;
import com.google.firebase.standin.MainThread;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider sInstance = new PhoneAuthProvider();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return sInstance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        String[] verification = FirebaseAuth.startVerification(phoneNumber);
        Log.i(TAG, "Code for " + phoneNumber + ": " + verification[1] + " (verification " + verification[0] + ")");
        MainThread.post(() -> callbacks.onCodeSent(verification[0], new ForceResendingToken()));
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken implements Parcelable {

        ForceResendingToken() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<ForceResendingToken> CREATOR = new Creator<ForceResendingToken>() {
            @Override
            public ForceResendingToken createFromParcel(Parcel in) {
                return new ForceResendingToken();
            }

            @Override
            public ForceResendingToken[] newArray(int size) {
                return new ForceResendingToken[size];
            }
        };
    }
}
