/*
 * Wraps a list of in-app transaction items received from JSON and reports whether they are
 * processed.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InAppTransaction implements Parcelable {

    @SerializedName("transactions")
    ArrayList<InAppTransactionItem> transactions;

    public InAppTransaction(){}

    public boolean isProcessed() {
        // Only the first item is consulted; a null or empty list counts as processed.
        if (this.transactions != null && this.transactions.size() > 0) {
            return this.transactions.get(0).isProcessed();
        }

        return true;
    }

    /**
     * Parcelable
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList records a null list as -1, which createTypedArrayList turns back into
        // null, so the list's nullness survives a parcel round trip.
        dest.writeTypedList(transactions);
    }

    protected InAppTransaction(Parcel in) {
        transactions = in.createTypedArrayList(InAppTransactionItem.CREATOR);
    }

    public static final Creator<InAppTransaction> CREATOR = new Creator<InAppTransaction>() {
        @Override
        public InAppTransaction createFromParcel(Parcel in) {
            return new InAppTransaction(in);
        }

        @Override
        public InAppTransaction[] newArray(int size) {
            return new InAppTransaction[size];
        }
    };
}
