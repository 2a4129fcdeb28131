/*
 * Holds a user's ranking figures as four public ints, with a display helper, a map for writes and
 * a Parcelable form; with no explicit values every count is zero.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;
import com.google.firebase.firestore.Exclude;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UserRanking implements Parcelable {

    public int points;
    public int position;
    public int numberOfContests;
    public int numberOfParticipants;

    public UserRanking() {
    }

    // Firestore's @Exclude keeps this derived text out of the stored fields; position 3 gives
    // "#3", and an unset position gives "#0".
    @Exclude
    public String getPositionString() {
        return "#" + position;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        // Keys equal the field names; ints are boxed, so all four entries are passed, zeros
        // included.
        Utils.mapPutIfNotNull(result, "points", points);
        Utils.mapPutIfNotNull(result, "position", position);
        Utils.mapPutIfNotNull(result, "numberOfContests", numberOfContests);
        Utils.mapPutIfNotNull(result, "numberOfParticipants", numberOfParticipants);
        return result;
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<UserRanking> CREATOR = new Creator<UserRanking>() {
        @Override
        public UserRanking createFromParcel(Parcel in) {
            return new UserRanking(in);
        }

        @Override
        public UserRanking[] newArray(int size) {
            return new UserRanking[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Four ints in a fixed order that the Parcel constructor reads back in the same order.
        dest.writeInt(points);
        dest.writeInt(position);
        dest.writeInt(numberOfContests);
        dest.writeInt(numberOfParticipants);
    }

    private UserRanking(Parcel in) {
        points = in.readInt();
        position = in.readInt();
        numberOfContests = in.readInt();
        numberOfParticipants = in.readInt();
    }

}
