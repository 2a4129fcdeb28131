/*
 * Base model giving an id and a creation date, with parcel support that subclasses extend by
 * calling super first.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.firestore.Exclude;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Entity implements Parcelable {

    @SerializedName("id")
    public String id;
    @SerializedName("creation")
    public Date creation;

    public Entity() {
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    @Exclude
    public Date getCreation() {
        return creation;
    }

    @Exclude
    public long getCreationTimestamp() {
        // Falls back to the current time when creation is null, so the result is never missing.
        return (creation == null ? new Date() : creation).getTime();
    }

    @Exclude
    public boolean isNew() {
        // True when id is null or empty, meaning no id has been assigned yet.
        return TextUtils.isEmpty(id);
    }

    /**
     * Parcelable
     */
    protected Entity(Parcel in) {
        id = in.readString();
        long creationInLong = in.readLong();
        creation = (creationInLong == -1 ? null : new Date(creationInLong));
    }

    public static final Creator<Entity> CREATOR = new Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel in) {
            return new Entity(in);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // A null creation is written as -1 and read back as null, so a date of exactly -1 ms would
        // also return as null.
        dest.writeLong(creation != null ? creation.getTime() : -1);
    }
}
