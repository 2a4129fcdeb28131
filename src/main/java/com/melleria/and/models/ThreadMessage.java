/*
 * Holds one chat message, filled from the database through the no-argument constructor and passed
 * between components as a Parcelable. toMap rebuilds the database field layout, and equals
 * compares messages by id only.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.Utils;

import java.util.HashMap;
import java.util.Map;

public class ThreadMessage implements Parcelable {

    public static final Parcelable.Creator<ThreadMessage> CREATOR = new Parcelable.Creator<ThreadMessage>() {
        @Override
        public ThreadMessage createFromParcel(Parcel in) {
            return new ThreadMessage(in);
        }

        @Override
        public ThreadMessage[] newArray(int size) {
            return new ThreadMessage[size];
        }
    };
    /**
     * Starts at 0 because writeToParcel unboxes this value into writeLong, so it needs a value
     * even when no time was mapped.
     */
    private Long created = 0L;
    private String id;
    private boolean moderate = false;
    private String message;
    private String userId;

    public ThreadMessage() {
    }

    private ThreadMessage(Parcel in) {
        id = in.readString();
        // The read order is id, created, message, userId, moderate, which differs from the field
        // order; writeToParcel must write in exactly this sequence.
        created = in.readLong();
        message = in.readString();
        userId = in.readString();
        moderate = in.readByte() > 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getCreated() {
        return created;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Never returns null: a missing sender becomes "", so callers can compare it without a null
     * check.
     */
    public String getUserId() {
        return userId != null ? userId : "";
    }

    public boolean getModerate() {
        return moderate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = new HashMap<>();
        Utils.mapPutIfNotNull(objectMap, "id", id);
        Utils.mapPutIfNotNull(objectMap, "created", created);
        Utils.mapPutIfNotNull(objectMap, "message", message);
        Utils.mapPutIfNotNull(objectMap, "userId", userId);
        Utils.mapPutIfNotNull(objectMap, "moderate", moderate);

        return objectMap;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(created);
        dest.writeString(message);
        dest.writeString(userId);
        dest.writeByte(moderate ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ThreadMessage) {
            return getId().equals(((ThreadMessage) obj).getId());
        } else {
            return super.equals(obj);
        }
    }
}
