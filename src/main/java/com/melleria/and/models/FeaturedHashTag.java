/*
 * Describes a hashtag featured between a start and an end time, with a position, and converts it
 * to a HashTag. Its date getters read UTC timestamp strings through one formatter shared by all
 * instances.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.IgnoreExtraProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@IgnoreExtraProperties
public class FeaturedHashTag implements Parcelable {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    static {
        // The literal Z marks UTC, which the pattern alone does not read.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public String start_date;
    public String end_date;
    public String hashtag;
    public int position;

    public FeaturedHashTag() {
    }

    public HashTag toHashTag() {
        // The new HashTag has only its tag set; id and creation stay null.
        return new HashTag(hashtag);
    }

    public Date getStartDate() {
        // A missing or unparsable start yields the epoch, and a missing or unparsable end yields
        // Long.MAX_VALUE, leaving that side of the window unbounded in comparisons.
        if (start_date == null) {
            return new Date(0);
        }
        try {
            return DATE_FORMAT.parse(start_date);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    public Date getEndDate() {
        if (end_date == null) {
            return new Date(Long.MAX_VALUE);
        }
        try {
            return DATE_FORMAT.parse(end_date);
        } catch (ParseException e) {
            return new Date(Long.MAX_VALUE);
        }
    }

    @Override
    public String toString() {
        // For example a hashtag of cats gives #cats.
        return "#" + hashtag;
    }

    /**
     * Parcelable
     */
    private FeaturedHashTag(Parcel in) {
        // Only hashtag crosses a parcel; start_date, end_date and position come back null, null
        // and 0.
        hashtag = in.readString();
    }

    public static final Creator<FeaturedHashTag> CREATOR = new Creator<FeaturedHashTag>() {
        @Override
        public FeaturedHashTag createFromParcel(Parcel in) {
            return new FeaturedHashTag(in);
        }

        @Override
        public FeaturedHashTag[] newArray(int size) {
            return new FeaturedHashTag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hashtag);
    }
}
