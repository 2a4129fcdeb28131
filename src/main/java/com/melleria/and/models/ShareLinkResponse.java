/*
 * Holds a share link and a map of messages read from JSON, passed between components as a Parcel.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ShareLinkResponse implements Parcelable {

    @SerializedName("link")
    private final String mLink;

    @SerializedName("message")
    private HashMap<String, String> message;

    public String getLink() {
        return mLink;
    }

    public String getMessage(String key) {
        // Returns null when key is absent from the map.
        return message.get(key);
    }


    /**
     * Parcelable
     */
    private ShareLinkResponse(final Parcel parcel) {
        mLink = parcel.readString();
        // A fresh map is created before readMap, which fills an existing map rather than
        // allocating one.
        message = new HashMap<>();
        parcel.readMap(message, String.class.getClassLoader());
    }

    public static final Parcelable.Creator<ShareLinkResponse> CREATOR = new Parcelable.Creator<ShareLinkResponse>() {

        @Override
        public ShareLinkResponse createFromParcel(final Parcel parcel) {
            return new ShareLinkResponse(parcel);
        }

        @Override
        public ShareLinkResponse[] newArray(final int size) {
            return new ShareLinkResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(mLink);
        parcel.writeMap(message);
    }

}
