/*
 * Holds a messaging thread id that can be turned into a map or passed as a Parcel.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;

import java.util.HashMap;
import java.util.Map;

public class Messaging implements Parcelable {

    /**
     * Starts as the empty string rather than null, so toMap hands Utils.mapPutIfNotNull a non-null
     * value unless threadId is later set to null.
     */
    public String threadId = "";

    public Messaging() {
    }

    /* Parcelable */

    private Messaging(Parcel in) {
        // writeString and readString keep a null threadId as null.
        threadId = in.readString();
    }

    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();

        Utils.mapPutIfNotNull(map, "threadId", threadId);

        return map;
    }

    public static final Creator<Messaging> CREATOR = new Creator<Messaging>() {
        @Override
        public Messaging createFromParcel(Parcel in) {
            return new Messaging(in);
        }

        @Override
        public Messaging[] newArray(int size) {
            return new Messaging[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(threadId);
    }
}
