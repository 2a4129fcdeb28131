/*
 * Holds optional per-challenge values (a bet count, a reward amount and its message) that can be
 * turned into a map and passed between Android components as a Parcel. Each field starts null,
 * meaning not set, and the parcel code keeps that null through a round trip instead of putting a
 * default in its place.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;

import java.util.HashMap;
import java.util.Map;

public class ChallengeMetadata implements Parcelable {

    public Integer betCount = null;
    public Long personalisedReward = null;
    public String personalisedRewardMessage = null;

    public ChallengeMetadata() {
    }

    public ChallengeMetadata(Integer betCount, Long personalisedReward, String personalisedRewardMessage) {
        this.betCount = betCount;
        this.personalisedReward = personalisedReward;
        this.personalisedRewardMessage = personalisedRewardMessage;
    }

    /**
     * Keys do not all match field names: personalisedReward goes under reward and
     * personalisedRewardMessage under rewardMessage, so readers of the map must use those keys.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();

        Utils.mapPutIfNotNull(map, "betCount", betCount);
        Utils.mapPutIfNotNull(map, "reward", personalisedReward);
        Utils.mapPutIfNotNull(map, "rewardMessage", personalisedRewardMessage);

        return map;
    }

    /**
     * Parcelable
     */
    private ChallengeMetadata(Parcel in) {
        // Reads in the same order writeToParcel writes: count, reward, then string. A count or
        // reward that was never set comes back null.
        betCount = (Integer) in.readValue(Integer.class.getClassLoader());
        personalisedReward = (Long) in.readValue(Long.class.getClassLoader());
        personalisedRewardMessage =in.readString();
    }

    public static final Creator<ChallengeMetadata> CREATOR = new Creator<ChallengeMetadata>() {
        @Override
        public ChallengeMetadata createFromParcel(Parcel in) {
            return new ChallengeMetadata(in);
        }

        @Override
        public ChallengeMetadata[] newArray(int size) {
            return new ChallengeMetadata[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeValue tags each value with its type, which lets a null Integer or Long be written
        // and read back as null instead of forcing a default.
        parcel.writeValue( betCount );
        parcel.writeValue( personalisedReward );
        parcel.writeString( personalisedRewardMessage );
    }
}
