/*
 * Holds two flags for one in-app transaction, whether it is new and whether it has been processed,
 * read from JSON and passed as a Parcel.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InAppTransactionItem implements Parcelable {

    @SerializedName("is_new")
    boolean is_new;
    @SerializedName("processed")
    boolean processed;

    public boolean isNew() {
        return this.is_new;
    }

    public boolean isProcessed() {
        return this.processed;
    }

    /**
     * Parcelable
     */
    protected InAppTransactionItem(Parcel in) {
        // Booleans travel as single bytes: true is written as 1 and false as 0, and any nonzero
        // byte reads back as true; the read order must match the write order.
        is_new = in.readByte() != 0;
        processed = in.readByte() != 0;
    }

    public static final Creator<InAppTransactionItem> CREATOR = new Creator<InAppTransactionItem>() {
        @Override
        public InAppTransactionItem createFromParcel(Parcel in) {
            return new InAppTransactionItem(in);
        }

        @Override
        public InAppTransactionItem[] newArray(int size) {
            return new InAppTransactionItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (is_new ? 1 : 0));
        dest.writeByte((byte) (processed ? 1 : 0));
    }
}
