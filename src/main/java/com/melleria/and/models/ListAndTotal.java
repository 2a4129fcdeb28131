/*
 * Pairs a list of parcelable items with a total count, both carried through a Parcel.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ListAndTotal<T extends Parcelable> implements Parcelable {
    public List<T> data;
    public int total;

    /**
     * Parcelable
     */
    private ListAndTotal(Parcel in) {
        // The app's class loader, which finds the item classes (the platform list's does not).
        data = (List<T>) in.readValue(ListAndTotal.class.getClassLoader());
        total = in.readInt();
    }

    public static final Parcelable.Creator<ListAndTotal> CREATOR = new Parcelable.Creator<ListAndTotal>() {
        public ListAndTotal createFromParcel(Parcel in) {
            return new ListAndTotal(in);
        }

        public ListAndTotal[] newArray(int size) {
            return new ListAndTotal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the list and each of its items with their types, so the reader gets back
        // a list whose items are rebuilt by class name; a null list stays null.
        dest.writeValue(data);
        dest.writeInt(total);
    }
}
