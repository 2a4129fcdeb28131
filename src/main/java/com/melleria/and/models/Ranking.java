/*
 * Describes a user's standing in a ranking, either the global one or one tied to a hashtag
 * contest, with positions and totals among followed users and among everyone. It builds a display
 * title from string resources and parcels its fields after those of Entity.
 */
package com.melleria.and.models;

import android.content.Context;
import android.os.Parcel;

import com.melleria.and.R;
import com.google.gson.annotations.SerializedName;

public class Ranking extends Entity {

    public static final String HASHTAG = "#";
    public static final String GLOBAL = "global";

    @SerializedName("contestId")
    private String contestId;
    @SerializedName("following_position")
    private int following_position;
    @SerializedName("following_total")
    private int following_total;

    @SerializedName("global_position")
    private int global_position;
    @SerializedName("global_total")
    private int global_total;
    @SerializedName("name")
    private String name;

    public Ranking() {
    }

    public String getContestId() {
        return contestId;
    }
    public int getFollowingPosition() {
        return following_position;
    }
    public int getFollowingTotal() {
        return following_total;
    }
    public int getGlobalPosition() {
        return global_position;
    }
    public int getGlobalTotal() {
        return global_total;
    }
    public String getName() {
        return name;
    }
    public boolean isGlobal() {
        // Compares from the constant, so a null contestId gives false rather than throwing.
        return GLOBAL.equals(contestId);
    }

    /**
     * For the global ranking the title depends only on isFollowings; any other ranking formats
     * ranking_title_with_hastag with # plus name, so a name of foot gives #foot and a null name
     * gives #null.
     */
    public String getRankingName(Context context, boolean isFollowings) {
        if (isGlobal()) {
            return isFollowings ? context.getString(R.string.ranking_followings_title) : context.getString(R.string.ranking_general);
        } else {
            return context.getString(R.string.ranking_title_with_hastag, HASHTAG + name);
        }
    }

    /**
     * Parcelable
     */
    private Ranking(Parcel in) {
        // Reads the Entity fields first, then this class's fields in the same order writeToParcel
        // writes them.
        super(in);
        contestId = in.readString();
        following_position = in.readInt();
        following_total = in.readInt();
        global_position = in.readInt();
        global_total = in.readInt();
        name = in.readString();
    }

    public static final Creator<Ranking> CREATOR = new Creator<Ranking>() {
        @Override
        public Ranking createFromParcel(Parcel in) {
            return new Ranking(in);
        }

        @Override
        public Ranking[] newArray(int size) {
            return new Ranking[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(contestId);
        dest.writeInt(following_position);
        dest.writeInt(following_total);
        dest.writeInt(global_position);
        dest.writeInt(global_total);
        dest.writeString(name);
    }

}
