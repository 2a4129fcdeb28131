/*
 * Carries the count of found friends from a JSON response, readable through getFoundFriends and
 * passed between components as a single int in a Parcel.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LinkNetworkResponse implements Parcelable {

    @SerializedName("found_friends")
    int found_friends;

    public LinkNetworkResponse(){
    }

    /**
     * Parcelable
     */
    protected LinkNetworkResponse(Parcel in) {
        // The count is a primitive int, so it stays 0 when the JSON has no found_friends key.
        found_friends = in.readInt();
    }

    public static final Creator<LinkNetworkResponse> CREATOR = new Creator<LinkNetworkResponse>() {
        @Override
        public LinkNetworkResponse createFromParcel(Parcel in) {
            return new LinkNetworkResponse(in);
        }

        @Override
        public LinkNetworkResponse[] newArray(int size) {
            return new LinkNetworkResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(found_friends);
    }

    /**
     * Accessor
     */
    public int getFoundFriends() {
        return found_friends;
    }
}
