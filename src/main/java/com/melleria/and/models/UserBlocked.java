/*
 * Holds two blocking flags for a user, mapped from the database and passed between components as a
 * Parcelable. Both flags default to false when the document lacks them.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;
import com.google.firebase.database.PropertyName;

import java.util.HashMap;
import java.util.Map;

public class UserBlocked implements Parcelable {

    public static final Creator<UserBlocked> CREATOR = new Creator<UserBlocked>() {
        @Override
        public UserBlocked createFromParcel(Parcel in) {
            return new UserBlocked(in);
        }

        @Override
        public UserBlocked[] newArray(int size) {
            return new UserBlocked[size];
        }
    };
    /**
     * Primitive booleans cannot hold null, so an absent field reads as false.
     */
    @PropertyName("challengeAwaitingResponse")
    private boolean mChallengeAwaitingResponse;
    @PropertyName("muchResultChange")
    private boolean mMuchResultChange;

    public UserBlocked() {
        // Required default constructor for Firebase object mapping
    }

    @PropertyName("challengeAwaitingResponse")
    public boolean isChallengeAwaitingResponse() {
        return mChallengeAwaitingResponse;
    }

    @SuppressWarnings("unused")
    @PropertyName("muchResultChange")
    public boolean isMuchResultChange() {
        return mMuchResultChange;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = new HashMap<>();
        // The boxed flags are never null, so both are passed on even when false.
        Utils.mapPutIfNotNull(objectMap, "challengeAwaitingResponse", mChallengeAwaitingResponse);
        Utils.mapPutIfNotNull(objectMap, "muchResultChange", mMuchResultChange);

        return objectMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is stored as one byte, 1 or 0; the constructor reads them in the same order
        // and treats any positive byte as true.
        dest.writeByte(mChallengeAwaitingResponse ? (byte) 1 : (byte) 0);
        dest.writeByte(mMuchResultChange ? (byte) 1 : (byte) 0);
    }

    private UserBlocked(Parcel in) {
        mChallengeAwaitingResponse = in.readByte() > 0;
        mMuchResultChange = in.readByte() > 0;
    }
}
