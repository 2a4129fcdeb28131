/*
 * Pairs a contest with a challenge and the challenge's position within that contest, filled from
 * JSON by the SerializedName keys and passed between components as a Parcel.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ContestChallenge implements Parcelable {

    @SerializedName("contest")
    Contest contest;
    @SerializedName("challenge")
    Challenge challenge;
    @SerializedName("position_in_contest")
    int position_in_contest;

    public ContestChallenge() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Both nested objects are written with writeParcelable, which records their class name, so
        // the reading constructor can rebuild each one, or null, with its class loader in this
        // same order.
        parcel.writeParcelable(contest, flags);
        parcel.writeParcelable(challenge, flags);
        parcel.writeInt(position_in_contest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Contest getContest(){
        return contest;
    }

    protected ContestChallenge(android.os.Parcel in) {
        contest = in.readParcelable(Contest.class.getClassLoader());
        challenge = in.readParcelable(Challenge.class.getClassLoader());
        position_in_contest = in.readInt();
    }

    public static final Creator<ContestChallenge> CREATOR = new Creator<ContestChallenge>() {
        @Override
        public ContestChallenge createFromParcel(android.os.Parcel in) {
            return new ContestChallenge(in);
        }

        @Override
        public ContestChallenge[] newArray(int size) {
            return new ContestChallenge[size];
        }
    };

}
