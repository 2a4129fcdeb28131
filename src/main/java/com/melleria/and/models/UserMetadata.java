/*
 * Holds a user's activity and follow counts, mapped from the database and passed between
 * components as a Parcelable. The counts are primitive ints, so a missing field reads as 0 and
 * toMap always receives all five values. getInteractionsCount derives a combined figure, which
 * @Exclude keeps out of database mapping.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.HashMap;
import java.util.Map;

public class UserMetadata implements Parcelable {

    public static final Creator<UserMetadata> CREATOR = new Creator<UserMetadata>() {
        @Override
        public UserMetadata createFromParcel(Parcel in) {
            return new UserMetadata(in);
        }

        @Override
        public UserMetadata[] newArray(int size) {
            return new UserMetadata[size];
        }
    };
    @PropertyName("betCount")
    private int mBetCount;
    @PropertyName("challengeCount")
    private int mChallengeCount;
    @PropertyName("followerCount")
    private int mFollowerCount;
    @PropertyName("followingCount")
    private int mFollowingCount;
    @PropertyName("storyCount")
    private int mStoryCount;

    public UserMetadata() {
        // Required default constructor for Firebase object mapping
    }

    @SuppressWarnings("unused")
    @PropertyName("betCount")
    public int getBetCount() {
        return mBetCount;
    }

    @PropertyName("challengeCount")
    public int getChallengeCount() {
        return mChallengeCount;
    }

    @PropertyName("followerCount")
    public int getFollowerCount() {
        return mFollowerCount;
    }

    @SuppressWarnings("unused")
    @PropertyName("followingCount")
    public int getFollowingCount() {
        return mFollowingCount;
    }

    @SuppressWarnings("unused")
    @PropertyName("storyCount")
    public int getStoryCount() {
        return mStoryCount;
    }

    @SuppressWarnings("unused")
    @Exclude
    public int getInteractionsCount() {
        // Sums only the activity counts and leaves follower figures out; for example, 2 stories, 3
        // challenges and 5 bets give 10.
        return mStoryCount + mChallengeCount + mBetCount;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = new HashMap<>();
        Utils.mapPutIfNotNull(objectMap, "betCount", mBetCount);
        Utils.mapPutIfNotNull(objectMap, "challengeCount", mChallengeCount);
        Utils.mapPutIfNotNull(objectMap, "followerCount", mFollowerCount);
        Utils.mapPutIfNotNull(objectMap, "followingCount", mFollowingCount);
        Utils.mapPutIfNotNull(objectMap, "storyCount", mStoryCount);

        return objectMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes five ints in the order bet, challenge, follower, following, story; the Parcel
        // constructor must read them in the same order, or counts land in the wrong fields.
        dest.writeInt(mBetCount);
        dest.writeInt(mChallengeCount);
        dest.writeInt(mFollowerCount);
        dest.writeInt(mFollowingCount);
        dest.writeInt(mStoryCount);
    }

    private UserMetadata(Parcel in) {
        mBetCount = in.readInt();
        mChallengeCount = in.readInt();
        mFollowerCount = in.readInt();
        mFollowingCount = in.readInt();
        mStoryCount = in.readInt();
    }
}
