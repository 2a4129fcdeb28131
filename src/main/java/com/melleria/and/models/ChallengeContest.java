/*
 * Parcelable pairing a Contest with an int position, added on top of whatever Entity parcels
 * itself. writeToParcel and the Parcel constructor handle the superclass part first, then contest,
 * then position. The two must keep that same order.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChallengeContest extends Entity {

    public static final Parcelable.Creator<ChallengeContest> CREATOR = new Parcelable.Creator<ChallengeContest>() {
        public ChallengeContest createFromParcel(Parcel in) {
            return new ChallengeContest(in);
        }

        public ChallengeContest[] newArray(int size) {
            return new ChallengeContest[size];
        }
    };

    @SerializedName("contest")
    public Contest contest;

    @SerializedName("position")
    public int position;

    public ChallengeContest() {
        super();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.contest, flags);
        dest.writeInt(this.position);
    }

    protected ChallengeContest(Parcel in) {
        super(in);
        // Reads back in the order written: first the Contest parcelable, then the position int.
        this.contest = in.readParcelable(Contest.class.getClassLoader());
        this.position = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
