/*
 * Holds six per-section counters that can be summed, turned into a map or passed as a Parcel.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;

import java.util.HashMap;
import java.util.Map;

public class Pastilles implements Parcelable {

    public int plays;
    public int news;
    public int chats;
    public int messages;
    public int explore;
    public int contests;

    public Pastilles() {
    }

    public int getExploreTotal() {
        return explore;
    }

    public int getContestsTotal() {
        return contests;
    }

    /**
     * Only plays, news and messages count; chats, explore and contests are left out, so plays 2,
     * news 1, messages 3 and chats 5 give 6.
     */
    public int getActivityTotal() {
        return plays + news + messages;
    }

    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();

        // Each int is boxed to an Integer, so none of the values handed to the helper is ever
        // null.
        Utils.mapPutIfNotNull(map, "plays", plays);
        Utils.mapPutIfNotNull(map, "news", news);
        Utils.mapPutIfNotNull(map, "chats", chats);
        Utils.mapPutIfNotNull(map, "messages", messages);
        Utils.mapPutIfNotNull(map, "explore", explore);
        Utils.mapPutIfNotNull(map, "contests", contests);

        return map;
    }

    /**
     * Parcelable
     */
    private Pastilles(Parcel in) {
        // Reads the six ints in the same order writeToParcel writes them; swapping any two would
        // silently move counts between fields.
        plays = in.readInt();
        news = in.readInt();
        chats = in.readInt();
        messages = in.readInt();
        explore = in.readInt();
        contests = in.readInt();
    }

    public static final Creator<Pastilles> CREATOR = new Creator<Pastilles>() {
        @Override
        public Pastilles createFromParcel(Parcel in) {
            return new Pastilles(in);
        }

        @Override
        public Pastilles[] newArray(int size) {
            return new Pastilles[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(plays);
        parcel.writeInt(news);
        parcel.writeInt(chats);
        parcel.writeInt(messages);

        parcel.writeInt(explore);
        parcel.writeInt(contests);
    }
}
