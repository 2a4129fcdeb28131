/*
 * Holds a user's notification preferences: a daily reminder time kept as a time string, and six
 * on/off switches for contest, friend and badge events. Firebase fills the fields through the
 * no-argument constructor and the @PropertyName keys. The nested DailyTime enum converts between
 * the stored string and a fixed set of times, each tied to a resource id. toMap writes the same
 * keys for an update, and copy duplicates every field. The Parcelable methods carry the object
 * between Android components, writing and reading the fields in one shared order.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.R;
import com.melleria.and.helpers.Utils;
import com.google.firebase.database.PropertyName;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class UserNotification implements Parcelable {

    /**
     * Kept as the raw stored string rather than the enum, so a value outside DailyTime survives a
     * load, copy and parcel round trip, though getDailyTime reports it as null.
     */
    @PropertyName("daily_time") private String dailyTime;
    @PropertyName("contest_new_challenge") private boolean contestNewChallenge;
    @PropertyName("contest_ended") private boolean contestEnded;
    @PropertyName("contest_new_similar") private boolean contestNewSimilar;
    @PropertyName("friend_first_challenge") private boolean friendFirstChallenge;
    @PropertyName("badge_obtained") private boolean badgeObtained;
    @PropertyName("badge_almost_obtained") private boolean badgeAlmostObtained;

    public UserNotification() {
        // Needed by Firebase
    }

    @PropertyName("daily_time")
    public DailyTime getDailyTime() {
        // Looks up the stored string on each call; a null or unmatched value such as "09:00:00"
        // gives null, so callers must handle a missing time.
        return DailyTime.from(dailyTime);
    }

    @PropertyName("contest_new_challenge")
    public boolean isContestNewChallenge() {
        return this.contestNewChallenge;
    }

    @PropertyName("contest_ended")
    public boolean isContestEnded() {
        return this.contestEnded;
    }

    @PropertyName("contest_new_similar")
    public boolean isContestNewSimilar() {
        return this.contestNewSimilar;
    }

    @PropertyName("friend_first_challenge")
    public boolean isFriendFirstChallenge() {
        return this.friendFirstChallenge;
    }

    @PropertyName("badge_obtained")
    public boolean isBadgeObtained() {
        return this.badgeObtained;
    }

    @PropertyName("badge_almost_obtained")
    public boolean isBadgeAlmostObtained() {
        return this.badgeAlmostObtained;
    }

    public void setDailyTime(DailyTime dailyTime) {
        // Stores only the enum's string, so the argument must be non-null; AT_12 is saved as
        // "12:30:00".
        this.dailyTime = dailyTime.value;
    }

    public void setContestNewChallenge(boolean contestNewChallenge) {
        this.contestNewChallenge = contestNewChallenge;
    }

    public void setContestEnded(boolean contestEnded) {
        this.contestEnded = contestEnded;
    }

    public void setContestNewSimilar(boolean contestNewSimilar) {
        this.contestNewSimilar = contestNewSimilar;
    }

    public void setFriendFirstChallenge(boolean friendFirstChallenge) {
        this.friendFirstChallenge = friendFirstChallenge;
    }

    public void setBadgeObtained(boolean badgeObtained) {
        this.badgeObtained = badgeObtained;
    }

    public void setBadgeAlmostObtained(boolean badgeAlmostObtained) {
        this.badgeAlmostObtained = badgeAlmostObtained;
    }

    /**
     * Copies field by field; the only reference, dailyTime, is an immutable String, so changing
     * the copy through its setters leaves this object untouched.
     */
    public UserNotification copy() {
        UserNotification userNotification = new UserNotification();
        userNotification.dailyTime = this.dailyTime;
        userNotification.contestNewChallenge = this.contestNewChallenge;
        userNotification.contestEnded = this.contestEnded;
        userNotification.contestNewSimilar = this.contestNewSimilar;
        userNotification.friendFirstChallenge = this.friendFirstChallenge;
        userNotification.badgeObtained = this.badgeObtained;
        userNotification.badgeAlmostObtained = this.badgeAlmostObtained;
        return userNotification;
    }

    public Map<String, Object> toMap() {
        // Keys match the @PropertyName names, so the map can be written back to the same record;
        // each boolean is boxed and so is never null when passed.
        Map<String, Object> result = new HashMap<>();
        Utils.mapPutIfNotNull(result, "daily_time", dailyTime);
        Utils.mapPutIfNotNull(result, "contest_new_challenge", contestNewChallenge);
        Utils.mapPutIfNotNull(result, "contest_ended", contestEnded);
        Utils.mapPutIfNotNull(result, "contest_new_similar", contestNewSimilar);
        Utils.mapPutIfNotNull(result, "friend_first_challenge", friendFirstChallenge);
        Utils.mapPutIfNotNull(result, "badge_obtained", badgeObtained);
        Utils.mapPutIfNotNull(result, "badge_almost_obtained", badgeAlmostObtained);
        return result;
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<UserNotification> CREATOR = new Creator<UserNotification>() {
        @Override
        public UserNotification createFromParcel(Parcel in) {
            return new UserNotification(in);
        }
        @Override
        public UserNotification[] newArray(int size) {
            return new UserNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor exactly: one string, then six bytes, each 1
        // for true and 0 for false.
        dest.writeString(dailyTime);
        dest.writeByte((byte) (contestNewChallenge ? 1 : 0));
        dest.writeByte((byte) (contestEnded ? 1 : 0));
        dest.writeByte((byte) (contestNewSimilar ? 1 : 0));
        dest.writeByte((byte) (friendFirstChallenge ? 1 : 0));
        dest.writeByte((byte) (badgeObtained ? 1 : 0));
        dest.writeByte((byte) (badgeAlmostObtained ? 1 : 0));
    }

    private UserNotification(Parcel in) {
        dailyTime = in.readString();
        // Any byte above zero reads as true, matching the 1/0 written by writeToParcel.
        contestNewChallenge = (in.readByte() > 0);
        contestEnded = (in.readByte() > 0);
        contestNewSimilar = (in.readByte() > 0);
        friendFirstChallenge = (in.readByte() > 0);
        badgeObtained = (in.readByte() > 0);
        badgeAlmostObtained = (in.readByte() > 0);
    }

    /*
     * Enums
     */
    public enum DailyTime {
        /**
         * Each constant pairs the exact stored string with a view id; from compares strings
         * exactly, so "12:30" or "12:30:00 " match nothing.
         */
        AT_08("08:00:00", R.id.daily8),
        AT_12("12:30:00", R.id.daily12),
        AT_18("18:30:00", R.id.daily18),
        AT_20("20:00:00", R.id.daily20);

        private final String value;
        private final int labelId;

        DailyTime(String value, int labelId) {
            this.value = value;
            this.labelId = labelId;
        }

        public String getValue() {
            return value;
        }

        public int getLabelId() { return labelId; }

        /**
         * Scans the four constants in declaration order and returns the first whose string equals
         * the input; null input skips the scan and returns null.
         */
        public static DailyTime from(String value) {
            if (value != null) {
                for (DailyTime dailyTime : DailyTime.values()) {
                    if (dailyTime.value.equals(value)) {
                        return dailyTime;
                    }
                }
            }
            return null;
        }
    }

    /*
     * Deserializers
     */
    public static class DailyTimeDeserializer implements JsonDeserializer<DailyTime> {
        @Override
        public DailyTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Lets Gson read the stored time string into the enum through DailyTime.from, so an
            // unknown string yields null rather than a parse failure.
            return DailyTime.from(json.getAsString());
        }
    }

}
