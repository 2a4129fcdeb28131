/*
 * Wraps a user's global points record for Firebase, for map-based writes and for passing between
 * Android components as a Parcelable; the nested UserPointsGlobal does the per-field work.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;
import com.google.firebase.firestore.PropertyName;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class UserPoints implements Parcelable {

    @PropertyName("global") private UserPointsGlobal global;

    public UserPoints() {
        // Needed by Firebase
    }

    public UserPointsGlobal getGlobal() {
        // Never returns null: a missing record yields a fresh empty UserPointsGlobal, which is not
        // stored, so each such call gives a new instance.
        return global == null ? new UserPointsGlobal() : global;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        // Nests the global record's own map under "global", or passes null when there is none.
        Utils.mapPutIfNotNull(result, "global", (global != null ? global.toMap() : null));
        return result;
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<UserPoints> CREATOR = new Creator<UserPoints>() {
        @Override
        public UserPoints createFromParcel(Parcel in) {
            return new UserPoints(in);
        }
        @Override
        public UserPoints[] newArray(int size) {
            return new UserPoints[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel writes a null marker for a missing global, and readParcelable in the constructor
        // then gives back null.
        dest.writeParcelable(global, flags);
    }
    private UserPoints(Parcel in) {
        global = in.readParcelable(UserPointsGlobal.class.getClassLoader());
    }

}
