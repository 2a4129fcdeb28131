/*
 * A hashtag entity whose tag is read from JSON under tag and carried through parcels after the
 * Entity fields.
 */
package com.melleria.and.models;

import android.os.Parcel;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.gson.annotations.SerializedName;

@IgnoreExtraProperties
public class HashTag extends Entity {

    @SerializedName("tag")
    private String tag;

    public HashTag() {
    }

    public HashTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        // Never returns null; a tag that was never set reads as the empty string.
        return tag == null ? "" : tag;
    }

    /**
     * Parcelable
     */
    protected HashTag(Parcel in) {
        super(in);
        tag = in.readString();
    }

    public static final Creator<HashTag> CREATOR = new Creator<HashTag>() {
        @Override
        public HashTag createFromParcel(Parcel in) {
            return new HashTag(in);
        }

        @Override
        public HashTag[] newArray(int size) {
            return new HashTag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first, matching the constructor that calls super(in) before reading
        // tag.
        super.writeToParcel(dest, flags);
        dest.writeString(tag);
    }
}
