/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication, not served by any
 * registry): an account of the sign-in stand-in (see FirebaseAuth). Its display name is set by the
 * server stand-in through FirebaseAuth.setDisplayName(uid, name). Task listeners run on the main
 * thread.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseUser {

    private final String mUid;
    private final long mCreationTimestamp;
    private volatile long mLastSignInTimestamp;
    volatile String mDisplayName;
    private String mToken;

    FirebaseUser(String uid, long creationTimestamp) {
        mUid = uid;
        mCreationTimestamp = creationTimestamp;
        mLastSignInTimestamp = creationTimestamp;
    }

    void signedIn(long timestamp) {
        mLastSignInTimestamp = timestamp;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(mCreationTimestamp, mLastSignInTimestamp);
    }

    /** A token that FirebaseAuth.getUidForToken maps back to this uid; a new one when forced. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!FirebaseAuth.exists(mUid)) {
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        synchronized (this) {
            if (forceRefresh || mToken == null) {
                mToken = FirebaseAuth.newToken(mUid);
            }
            return Tasks.forResult(new GetTokenResult(mToken));
        }
    }

    public Task<Void> reload() {
        if (!FirebaseAuth.exists(mUid)) {
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }
}
