/*
 * A message model with public mutable fields, filled directly or rebuilt from a Parcel, with
 * nested Challenge and Button payloads. The created string is turned into a Date or timestamp by
 * DateHelper. writeToParcel writes the fields in a fixed order, and the private Parcel constructor
 * reads them back in exactly that order. Challenge travels by Java serialization, and the two
 * lists go through Parcel.writeList.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.DateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YonMessage implements Parcelable {

    public enum Type {
        PLAYS, NEWS, CHAT, MESSAGES
    }

    public YonMessage() {
    }

    public String id;

    public String name;

    public String created;

    public String title;

    public String message;

    public String flag;

    public String icon;

    public String link;

    public String updated;

    public Challenge challenge;

    public List<String> usersId;

    public boolean read;

    /**
     * Returns the current time when no created value is set; otherwise parsing is left to
     * DateHelper.
     */
    public Date getCreatedDate() {
        if (created == null) {
            return new Date();
        }
        return DateHelper.getInstance().getDate(created);
    }

    /**
     * Unlike getCreatedDate, passes created to DateHelper without a null check, so a missing value
     * is handled however DateHelper handles it.
     */
    public long getCreatedTimestamp() {
        return DateHelper.getInstance().getTimestamp(created);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(created);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(flag);
        dest.writeString(link);
        dest.writeString(icon);
        // Java serialization writes the whole Challenge object graph, including its user field.
        dest.writeSerializable(challenge);
        dest.writeList(button);
        dest.writeList(usersId);
        dest.writeString(updated);
        // The boolean is packed into one byte, and the constructor reads it back as "greater than
        // zero".
        dest.writeByte((byte) (read ? 1 : 0));
    }

    public List<Button> button;

    private YonMessage(Parcel in) {
        id = in.readString();
        name = in.readString();
        created = in.readString();
        title = in.readString();
        message = in.readString();
        flag = in.readString();
        link = in.readString();
        icon = in.readString();
        challenge = (Challenge) in.readSerializable();
        // readList appends into the list it is given, so fresh lists are created first. A null
        // list written on the other side comes back as an empty list, not null.
        button = new ArrayList<>();
        in.readList(button, Button.class.getClassLoader());
        usersId = new ArrayList<>();
        in.readList(usersId, String.class.getClassLoader());
        updated = in.readString();
        read = in.readByte() > 0;
    }

    public static final Creator<YonMessage> CREATOR = new Creator<YonMessage>() {
        @Override
        public YonMessage createFromParcel(Parcel source) {
            return new YonMessage(source);
        }

        @Override
        public YonMessage[] newArray(int size) {
            return new YonMessage[size];
        }
    };

    /**
     * Carried inside YonMessage by Java serialization. Its own writeToParcel and Parcel
     * constructor must agree on the order hashtag, title, end_date, user, bets_count.
     */
    public static class Challenge implements Serializable {
        public int bets_count;
        public User user;
        public String hashtag;
        public String title;
        public String end_date;

        public Challenge() {
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(hashtag);
            out.writeString(title);
            out.writeString(end_date);
            out.writeParcelable(user, flags);
            out.writeInt(bets_count);
        }

        private Challenge(Parcel in) {
            hashtag = in.readString();
            title = in.readString();
            end_date = in.readString();
            user = in.readParcelable(User.class.getClassLoader());
            bets_count = in.readInt();
        }

    }

    /**
     * Its Parcel format writes title, url, color, which differs from the declaration order, and
     * the Parcel constructor reads the same sequence.
     */
    public static class Button implements Serializable {

        public Button() {
        }

        public String title;
        public String color;
        public String url;

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(title);
            out.writeString(url);
            out.writeString(color);
        }

        private Button(Parcel in) {
            title = in.readString();
            url = in.readString();
            color = in.readString();
        }
    }
}
