/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, not served by any
 * registry): a plain sign-in service kept in memory for the process, with no FirebaseApp.
 * - PhoneAuthProvider.verifyPhoneNumber keeps a random 6-digit code per verification id and logs
 *   it (tag "PhoneAuthProvider"), as the SMS would bring it; signInWithCredential accepts only that
 *   code for that verification id, and fails with a FirebaseException otherwise.
 * - The account's uid follows from the phone number: the first 28 hex digits of the SHA-256 of the
 *   number's "+" and digits. Its first sign-in creates it (no display name yet), later ones find it.
 * - The signed-in user is process-wide; auth-state listeners and Task listeners run on the main
 *   thread, listeners once when added and then at each sign-in and sign-out.
 *
 * Helpers for the server stand-in and tests (not in Firebase's API):
 * - getUidForToken(token): the uid an ID token (FirebaseUser.getIdToken) was issued for, or null;
 * - setDisplayName(uid, name): sets an account's display name (as the server does once the
 *   account exists); the current user sees it at once;
 * - deleteUser(uid): deletes an account (its tokens stop working; the next sign-in with that
 *   number creates a new account);
 * - reset(): signs out and forgets every account, code and token.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.standin.MainThread;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private final Map<String, FirebaseUser> mAccounts = new HashMap<>();
    private final Map<String, String[]> mVerifications = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final List<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public String getUid() {
        FirebaseUser user = mCurrentUser;
        return user != null ? user.getUid() : null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        synchronized (this) {
            String[] verification = credential instanceof PhoneAuthCredential
                    ? mVerifications.get(((PhoneAuthCredential) credential).mVerificationId) : null;
            if (verification == null || !verification[1].equals(((PhoneAuthCredential) credential).mSmsCode)) {
                return Tasks.forException(new FirebaseException("The sms verification code used to create the phone auth credential is invalid."));
            }
            String uid = uidFor(verification[0]);
            long now = System.currentTimeMillis();
            user = mAccounts.get(uid);
            if (user == null) {
                user = new FirebaseUser(uid, now);
                mAccounts.put(uid, user);
            } else {
                user.signedIn(now);
            }
            mCurrentUser = user;
        }
        notifyListeners();
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        mCurrentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        MainThread.post(() -> {
            if (mListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            MainThread.post(() -> {
                if (mListeners.contains(listener)) {
                    listener.onAuthStateChanged(this);
                }
            });
        }
    }

    // --- stand-in helpers

    public static String getUidForToken(String token) {
        synchronized (sInstance) {
            String uid = sInstance.mTokens.get(token);
            return uid != null && sInstance.mAccounts.containsKey(uid) ? uid : null;
        }
    }

    public static void setDisplayName(String uid, String displayName) {
        synchronized (sInstance) {
            FirebaseUser user = sInstance.mAccounts.get(uid);
            if (user != null) {
                user.mDisplayName = displayName;
            }
        }
    }

    public static void deleteUser(String uid) {
        synchronized (sInstance) {
            sInstance.mAccounts.remove(uid);
        }
    }

    public static void reset() {
        synchronized (sInstance) {
            sInstance.mAccounts.clear();
            sInstance.mVerifications.clear();
            sInstance.mTokens.clear();
        }
        sInstance.signOut();
    }

    // --- used by PhoneAuthProvider and FirebaseUser

    /** Keeps a new code for the number; returns {verification id, code}. */
    static String[] startVerification(String phoneNumber) {
        String verificationId = UUID.randomUUID().toString();
        String code = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        synchronized (sInstance) {
            sInstance.mVerifications.put(verificationId, new String[]{phoneNumber, code});
        }
        return new String[]{verificationId, code};
    }

    static String newToken(String uid) {
        synchronized (sInstance) {
            String token = "standin." + uid + "." + UUID.randomUUID();
            sInstance.mTokens.put(token, uid);
            return token;
        }
    }

    static boolean exists(String uid) {
        synchronized (sInstance) {
            return sInstance.mAccounts.containsKey(uid);
        }
    }

    private static String uidFor(String phoneNumber) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(phoneNumber.replaceAll("[^+0-9]", "").getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (byte b : hash) {
                uid.append(String.format("%02x", b));
            }
            return uid.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
