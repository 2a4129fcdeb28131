/*
 * Describes a message thread for list display and passes it between components as a Parcelable.
 * The from factories set title, color and read state, then split the semicolon-separated thread id
 * to set type and dataId. dataId is the id of the other user in the thread or the id of the
 * challenge. Parsing a user thread reads the current user id from SessionManager, so the session
 * must hold that id before from is called.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.io.SessionManager;

public class ThreadInfo implements Parcelable {

    public static final String TYPE_CHALLENGE = "challenge";
    public static final String TYPE_USER = "user";

    public static final Parcelable.Creator<ThreadInfo> CREATOR = new Parcelable.Creator<ThreadInfo>() {
        public ThreadInfo createFromParcel(Parcel in) {
            return new ThreadInfo(in);
        }

        public ThreadInfo[] newArray(int size) {
            return new ThreadInfo[size];
        }
    };
    public String id;
    public String type;
    public String title;
    public String color;
    public String dataId;
    public boolean read;

    private ThreadInfo() {
    }

    public static ThreadInfo from(YonMessage yonMessage) {
        return from(yonMessage.id, yonMessage.title, "orange", yonMessage.read);
    }

    /**
     * Threads built through this overload are always marked as read.
     */
    public static ThreadInfo from(String id, String title, String color) {
        return from(id, title, color, true);
    }

    public static ThreadInfo from(String id, String title, String color, boolean read) {
        ThreadInfo threadInfo = new ThreadInfo();
        threadInfo.id = id;
        threadInfo.title = title;
        // A null color falls back to "orange", the same color the YonMessage overload always
        // passes.
        threadInfo.color = color != null ? color : "orange";
        threadInfo.read = read;

        // Thread ids look like "user;<id1>;<id2>" or "challenge;<challengeId>"
        String[] idSplit = id.split(";");
        String type = idSplit[0];
        // With the session user "a" (case ignored), "user;a;b" gives dataId "b" and "user;b;a"
        // gives "b" as well, while "user;a" gives "". "challenge;c1" gives "c1" and a bare
        // "challenge" gives "". Any other prefix leaves type and dataId null.
        switch (type) {
            case ThreadInfo.TYPE_USER:
                threadInfo.type = ThreadInfo.TYPE_USER;
                if (idSplit.length > 2) {
                    String myId = SessionManager.getInstance().getUserId();
                    threadInfo.dataId = idSplit[1].equalsIgnoreCase(myId) ? idSplit[2] : idSplit[1];
                } else {
                    threadInfo.dataId = "";
                }
                break;
            case ThreadInfo.TYPE_CHALLENGE:
                threadInfo.type = ThreadInfo.TYPE_CHALLENGE;
                threadInfo.dataId = idSplit.length > 1 ? idSplit[1] : "";
                break;
        }

        return threadInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(color);
        dest.writeString(dataId);
        // read is stored as one byte, 1 or 0, and the constructor below reads every field back in
        // this same order.
        dest.writeByte(read ? (byte) 1 : (byte) 0);
    }

    private ThreadInfo(Parcel in) {
        id = in.readString();
        type = in.readString();
        title = in.readString();
        color = in.readString();
        dataId = in.readString();
        read = in.readByte() > 0;
    }
}
