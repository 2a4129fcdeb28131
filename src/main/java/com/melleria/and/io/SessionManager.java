package com.melleria.and.io;

import android.content.Context;
import android.util.Log;

import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;

import rx.Completable;
import rx.Observable;
import rx.Subscription;
import rx.subjects.ReplaySubject;

/**
 * Process-wide holder of the session token, the FCM device token and the latest user. Signed-in
 * state comes from FirebaseAuth's uid, not from the loaded user.
 */
public final class SessionManager {

    private final static String TAG = "SessionManager";

    private Subscription mUserSubscription;
    private ReplaySubject<User> mUserSubject;
    private String mSessionToken = null;
    private String mDeviceToken = null;

    private static SessionManager sInstance;

    public static SessionManager getInstance() {
        if (sInstance == null) sInstance = new SessionManager();
        return sInstance;
    }

    private SessionManager() {
        // A replay size of 1 keeps only the newest user, so late subscribers get the current one
        // at once.
        mUserSubject = ReplaySubject.createWithSize(1);
    }

    /**
     * Asynchronous. The token is stored locally before the server call, and the distant copy is
     * stored only when the PATCH succeeds. Errors are dropped.
     */
    public void sendDeviceToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> {
            mDeviceToken = result.getToken();
            Log.d(TAG, "current device token received");

            SharedPreferencesHelper.setLocalDeviceToken(context, mDeviceToken);

            Log.i(TAG, "sendDeviceToken");
            ApiManager.getYonService(context).patchUserFcm(mDeviceToken).compose(RetrofitRx.prepareCompletableForUi())
                    .subscribe(() -> SharedPreferencesHelper.setDistantDeviceToken(context,
                            mDeviceToken), throwable -> {/*Unused*/});

        });
    }

    /**
     * Keeps at most one live Firestore user subscription. Nothing happens while one is active; one
     * that ended on an error is made again by the next call.
     */
    private void startUserUpdate() {
        Log.d(TAG, "startUserUpdate");

        if (mUserSubscription != null && !mUserSubscription.isUnsubscribed()) {
            Log.w(TAG, "startUserUpdate: mUserSubscription");
            return;
        }

        mUserSubscription = ApiManager.getYonFirebaseService().observeUser().compose(RetrofitRx.prepareForUi()).subscribe(user -> {
            Log.d(TAG, "startUserUpdate: user " + (user != null ? user.getId() : "-") + " updated !");
            Log.v(TAG, "user: " + (user != null ? user.toMap() : null));
            mUserSubject.onNext(user);
        }, throwable -> {/* The next ensureUserReceived subscribes again */});
    }

    public Observable<User> observeUser() {
        return mUserSubject.asObservable();
    }

    /**
     * Completes at once when signed out. Otherwise it waits for the first user value, which is
     * immediate if one was already replayed.
     */
    public Completable ensureUserReceived() {
        //No need to get the user if we are not logged in
        if (getCurrentUserId() == null) {
            Log.i(TAG, "ensureUserReceived: user not connected");
            return Completable.complete();
        }

        //Start listening to user
        startUserUpdate();

        //Wait for the user to be loaded
        return mUserSubject.asObservable().first().toCompletable();
    }

    /**
     * Never returns null. An empty User stands in until one is loaded.
     */
    public User getUser() {
        return mUserSubject.getValue() != null ? mUserSubject.getValue() : new User();
    }

    public String getCurrentUserId() {
        return FirebaseAuth.getInstance().getUid();
    }

    public boolean isAuthenticated() {
        return getCurrentUserId() != null;
    }

    /**
     * A fresh subject means ensureUserReceived after the next sign-in waits for the new user
     * instead of replaying the old one. Subscribers of the old subject receive nothing further.
     */
    public void logOut() {
        //Stop listening to user document changes
        RetrofitRx.releaseSubscription(mUserSubscription);
        //Create a new subject for when we login again
        mUserSubject = ReplaySubject.createWithSize(1);
        //The next user's requests get a token of their own
        mSessionToken = null;
    }

    public String getUserId() {
        User userResponse = mUserSubject.getValue();
        return userResponse != null ? userResponse.getId() : null;
    }

    /**
     * Check if the logged userId corresponds to the provided userId.
     * When no user is loaded, matches only a null userId.
     *
     * @param userId to check
     */
    public boolean userIs(String userId) {
        User userResponse = mUserSubject.getValue();

        if (userResponse != null && userResponse.getId() != null) {
            return userResponse.getId().equals(userId);
        } else {
            return (userId == null);
        }
    }

    public String getAndroidToken() { return mDeviceToken; }

    public String getSessionToken() {
        return mSessionToken;
    }

    /**
     * Blocks until Firebase answers. Task listeners run on the main thread, so calling this from
     * the main thread would never wake. Returns the token, "" on failure, or null when signed out
     * or interrupted.
     */
    public String refreshSessionToken() {
        Log.i(TAG, "refreshSessionToken: refreshing token...");
        //Get firebase session token
        String currentUserId;
        //Wait for refresh token (blocking until its refreshed)
        try {
            synchronized (this) {
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                currentUserId = FirebaseAuth.getInstance().getUid();
                if (currentUserId != null && firebaseUser != null) {
                    // true forces a fresh token from the server instead of a cached one.
                    firebaseUser.getIdToken(true).addOnSuccessListener(result -> {
                        synchronized (this) {
                            mSessionToken = result.getToken();
                            this.notifyAll();
                        }
                    }).addOnFailureListener(exception -> {
                        Log.w(TAG, "refreshSessionToken: " + exception.getMessage());
                        synchronized (this) {
                            mSessionToken = "";
                            this.notifyAll();
                        }
                    });
                    // wait releases the monitor so a listener can take it, set the token and
                    // notifyAll. Holding the lock around the request makes concurrent refreshes
                    // run one at a time.
                    this.wait();
                } else {
                    mSessionToken = null;
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "refreshSessionToken: InterruptedException");
            mSessionToken = null;
        }

        return mSessionToken;
    }

}
