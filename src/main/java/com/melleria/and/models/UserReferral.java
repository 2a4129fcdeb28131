/*
 * Records a referral as two strings, a user id and a branch id, read from Firebase, written back
 * with toMap and passed between Android components as a Parcelable.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;
import com.google.firebase.database.PropertyName;

import java.util.HashMap;
import java.util.Map;

public class UserReferral implements Parcelable {

    @PropertyName("userId")
    private String mUserId;
    @PropertyName("branchId")
    private String mBranchId;

    public UserReferral() {
        // Needed by Firebase
    }

    /**
     * Package-private, so only code in this package builds a referral from its two ids.
     */
    UserReferral(String userId, String branchId) {
        mUserId = userId;
        mBranchId = branchId;
    }

    @PropertyName("userId")
    public String getUserId() {
        return mUserId;
    }

    @PropertyName("branchId")
    public String getBranchId() {
        return mBranchId;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        Utils.mapPutIfNotNull(result, "userId", mUserId);
        Utils.mapPutIfNotNull(result, "branchId", mBranchId);
        return result;
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<UserReferral> CREATOR = new Creator<UserReferral>() {
        @Override
        public UserReferral createFromParcel(Parcel in) {
            return new UserReferral(in);
        }
        @Override
        public UserReferral[] newArray(int size) {
            return new UserReferral[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // User id first, branch id second; the Parcel constructor reads them in this same order.
        dest.writeString(mUserId);
        dest.writeString(mBranchId);
    }
    /**
     * Protected rather than private, so a subclass can also rebuild from a parcel.
     */
    protected UserReferral(Parcel in) {
        mUserId = in.readString();
        mBranchId = in.readString();
    }

}
