/*
 * Describes a contest owned by a user: start and end dates kept as dd-MM-yyyy strings, a name, a
 * description, a position, a total, a pastille count, a user id and a token. It extends
 * OwnedEntity, so its parcel begins with the id, creation time and user written by the parent
 * chain, followed by this class's own fields in a fixed order that the reading constructor must
 * mirror.
 */
package com.melleria.and.models;

import android.os.Parcel;

import com.google.firebase.firestore.Exclude;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Contest extends OwnedEntity {

    public String start_date = "";
    public String end_date = "";
    public String name;
    public String description;
    public int position;
    public int total;
    public int pastille;
    public String userId;
    public String token;

    public Contest() {
    }

    protected Contest(Parcel in) {
        super(in);
        start_date = in.readString();
        end_date = in.readString();
        name = in.readString();
        description = in.readString();
        position = in.readInt();
        total = in.readInt();
        pastille = in.readInt();
        userId = in.readString();
        token = in.readString();
    }

    /**
     * Excluded from Firestore mapping and marked transient so serializers skip it; it parses with
     * the device's default locale and time zone.
     */
    @Exclude
    private final transient SimpleDateFormat simpleFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    public Contest(String id, String name, String token) {
        this.id = id;
        this.name = name;
        this.token = token;
    }

    /**
     * Returns null when start_date is null or not in dd-MM-yyyy form, since every parse exception
     * is caught.
     */
    public Date getStartDateSimple() {
        try {
            return simpleFormat.parse(start_date);
        } catch (Exception e) {
            return null;
        }
    }

    public Date getEndDateSimple() {
        try {
            return simpleFormat.parse(end_date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes every occurrence of that one character from name; a null name throws.
     */
    public String getNameWithoutEmoticon(){
        return name.replace("\ud83c\udfc6","");
    }

    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contest contest = (Contest) o;

        // Two contests are equal when they share an id, or both ids are null; all other fields are
        // ignored.
        return getId() != null ? getId().equals(contest.getId()) : contest.getId() == null;
    }

    public static final Creator<Contest> CREATOR = new Creator<Contest>() {
        @Override
        public Contest createFromParcel(Parcel in) {
            return new Contest(in);
        }

        @Override
        public Contest[] newArray(int size) {
            return new Contest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(start_date);
        dest.writeString(end_date);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(position);
        dest.writeInt(total);
        dest.writeInt(pastille);
        dest.writeString(userId);
        dest.writeString(token);
    }
}
