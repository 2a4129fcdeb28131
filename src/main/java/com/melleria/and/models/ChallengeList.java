/*
 * Plain Parcelable record holding three strings (name, icon, url) and two ints (pastille,
 * position) in public, mutable fields. Values are written and read in one fixed order, strings
 * first. The private Parcel constructor is reachable only through CREATOR.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ChallengeList implements Parcelable {

    public static final Parcelable.Creator<ChallengeList> CREATOR = new Parcelable.Creator<ChallengeList>() {
        public ChallengeList createFromParcel(Parcel in) {
            return new ChallengeList(in);
        }

        public ChallengeList[] newArray(int size) {
            return new ChallengeList[size];
        }
    };

    public String name;
    public String icon;
    public String url;
    public int pastille;
    public int position;

    public ChallengeList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.url);
        dest.writeInt(this.pastille);
        dest.writeInt(this.position);
    }

    /**
     * Must match writeToParcel field for field, because a mismatch would shift every later read.
     */
    private ChallengeList(Parcel in) {
        this.name = in.readString();
        this.icon = in.readString();
        this.url = in.readString();
        this.pastille = in.readInt();
        this.position = in.readInt();
    }
}
