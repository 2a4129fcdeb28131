/*
 * Holds a user's four achievement badges, mapped from the database by their property names and
 * passed between components as a Parcelable. The stored Badge objects keep level and progress. The
 * getters hand out badges rebuilt by SettingsHelper, while toMap and the Parcel use the stored
 * objects directly, so changes to a returned badge never reach them.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.helpers.Utils;
import com.google.firebase.database.PropertyName;

import java.util.HashMap;
import java.util.Map;

public class UserBadges implements Parcelable {

    public static final Creator<UserBadges> CREATOR = new Creator<UserBadges>() {
        @Override
        public UserBadges createFromParcel(Parcel in) {
            return new UserBadges(in);
        }

        @Override
        public UserBadges[] newArray(int size) {
            return new UserBadges[size];
        }
    };
    /**
     * Each badge field stays null when the database has no such badge. That null passes unchanged
     * through the getters, toMap and the Parcel, so callers must check each badge before using it.
     */
    @PropertyName("celebrite")
    private Badge mCelebrite;
    @PropertyName("succes")
    private Badge mSucces;
    @PropertyName("topPlayer")
    private Badge mTopPlayer;
    @PropertyName("visionnaire")
    private Badge mVisionnaire;

    public UserBadges() {
        // Required default constructor for Firebase object mapping
    }

    /**
     * Returns a new badge that SettingsHelper builds from the stored level and progress, not the
     * stored object itself, or null when the user has no such badge. The other three getters work
     * the same way.
     */
    @PropertyName("celebrite")
    public Badge getCelebrite() {
        return mCelebrite == null ? null : SettingsHelper.getInstance().generateBadge("celebrite", mCelebrite.getLevel(), mCelebrite.getProgress());
    }

    @PropertyName("succes")
    public Badge getSucces() {
        return mSucces == null ? null : SettingsHelper.getInstance().generateBadge("succes", mSucces.getLevel(), mSucces.getProgress());
    }

    @PropertyName("topPlayer")
    public Badge getTopPlayer() {
        return mTopPlayer == null ? null : SettingsHelper.getInstance().generateBadge("topPlayer", mTopPlayer.getLevel(), mTopPlayer.getProgress());
    }

    @PropertyName("visionnaire")
    public Badge getVisionnaire() {
        return mVisionnaire == null ? null : SettingsHelper.getInstance().generateBadge("visionnaire", mVisionnaire.getLevel(), mVisionnaire.getProgress());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = new HashMap<>();
        // The keys match the @PropertyName values, so the map follows the database layout.
        Utils.mapPutIfNotNull(objectMap, "celebrite", mCelebrite == null ? null : mCelebrite.toMap());
        Utils.mapPutIfNotNull(objectMap, "succes", mSucces == null ? null : mSucces.toMap());
        Utils.mapPutIfNotNull(objectMap, "topPlayer", mTopPlayer == null ? null : mTopPlayer.toMap());
        Utils.mapPutIfNotNull(objectMap, "visionnaire", mVisionnaire == null ? null : mVisionnaire.toMap());

        return objectMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes four parcelables in the fixed order celebrite, succes, topPlayer, visionnaire;
        // the private constructor reads them back in the same order, and a null badge is written
        // and restored as null.
        dest.writeParcelable(mCelebrite, flags);
        dest.writeParcelable(mSucces, flags);
        dest.writeParcelable(mTopPlayer, flags);
        dest.writeParcelable(mVisionnaire, flags);
    }

    private UserBadges(Parcel in) {
        // Every read passes Badge's class loader, which readParcelable needs to find and
        // instantiate the concrete class.
        mCelebrite = in.readParcelable(Badge.class.getClassLoader());
        mSucces = in.readParcelable(Badge.class.getClassLoader());
        mTopPlayer = in.readParcelable(Badge.class.getClassLoader());
        mVisionnaire = in.readParcelable(Badge.class.getClassLoader());
    }
}
