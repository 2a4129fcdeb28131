/*
 * Adds an owning user to Entity; subclasses such as Contest build on it, so their parcels begin
 * with id, creation and then user.
 */
package com.melleria.and.models;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class OwnedEntity extends Entity {

    @SerializedName("user")
    public User user;

    public OwnedEntity() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Parcelable
     */
    protected OwnedEntity(Parcel in) {
        super(in);
        // readParcelable reads back the class name writeParcelable stored, or null if no user was
        // written, so user may be null after a round trip.
        user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Creator<OwnedEntity> CREATOR = new Creator<OwnedEntity>() {
        @Override
        public OwnedEntity createFromParcel(Parcel in) {
            return new OwnedEntity(in);
        }

        @Override
        public OwnedEntity[] newArray(int size) {
            return new OwnedEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(user, flags);
    }
}
