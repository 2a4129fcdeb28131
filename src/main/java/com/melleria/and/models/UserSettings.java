/*
 * Holds a user's settings record, a single token string under the key "tokenFCMAndroid", for
 * Firestore reads, map-based writes and Parcelable transfer.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;
import com.google.firebase.firestore.PropertyName;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class UserSettings implements Parcelable {

    @PropertyName("tokenFCMAndroid") private String tokenFCMAndroid;

    public UserSettings() {
        // Needed by Firebase
    }

    /**
     * Package-private: code in this package builds the record straight from a token.
     */
    UserSettings(String tokenFcm) {
        tokenFCMAndroid = tokenFcm;
    }

    public String getTokenFcm() {
        return tokenFCMAndroid;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        // The key matches the field's @PropertyName, so the map writes to the same stored
        // property.
        Utils.mapPutIfNotNull(result, "tokenFCMAndroid", tokenFCMAndroid);
        return result;
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<UserSettings> CREATOR = new Creator<UserSettings>() {
        @Override
        public UserSettings createFromParcel(Parcel in) {
            return new UserSettings(in);
        }
        @Override
        public UserSettings[] newArray(int size) {
            return new UserSettings[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lone string written here is the one the Parcel constructor reads back.
        dest.writeString(tokenFCMAndroid);
    }
    private UserSettings(Parcel in) {
        tokenFCMAndroid = in.readString();
    }

}
