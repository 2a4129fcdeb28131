/*
 * Holds a point total and its motif string as read from Firestore, with toMap for writes and a
 * Parcelable form for passing between Android components.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;
import com.google.firebase.firestore.PropertyName;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class UserPointsGlobal implements Parcelable {

    @PropertyName("points") private int points;
    @PropertyName("motif") private String motif;

    public UserPointsGlobal() {
        // Needed by Firebase
    }

    public int getPoints() {
        return points;
    }

    public String getMotif() {
        return motif;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        // points is boxed to an Integer, so it is passed even when zero; motif may be null.
        Utils.mapPutIfNotNull(result, "points", points);
        Utils.mapPutIfNotNull(result, "motif", motif);
        return result;
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<UserPointsGlobal> CREATOR = new Creator<UserPointsGlobal>() {
        @Override
        public UserPointsGlobal createFromParcel(Parcel in) {
            return new UserPointsGlobal(in);
        }
        @Override
        public UserPointsGlobal[] newArray(int size) {
            return new UserPointsGlobal[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, int then string, must match the Parcel constructor below; swapping either
        // side misreads the data.
        dest.writeInt(points);
        dest.writeString(motif);
    }
    private UserPointsGlobal(Parcel in) {
        // Reads in the same order writeToParcel wrote: the int first, then the string.
        points = in.readInt();
        motif = in.readString();
    }

}
