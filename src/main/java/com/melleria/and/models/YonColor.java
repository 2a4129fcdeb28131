/*
 * A named color read by Gson from the "name", "color" and "extended" keys, turned into an Android
 * color int on demand and passed between components through a Parcel. The toColorInt overloads
 * parse the stored string, and the float one also swaps in a new alpha byte. writeToParcel and the
 * private Parcel constructor must keep the same field order.
 */
package com.melleria.and.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class YonColor implements Parcelable {

    @SerializedName("name")
    private final String name;
    @SerializedName("color")
    private final String color;
    @SerializedName("extended")
    private final boolean extended;

    public YonColor(String name, String color, boolean extended) {
        this.name = name;
        this.color = color;
        this.extended = extended;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public boolean isExtended() {
        return extended;
    }

    /**
     * Falls back to opaque black when Color.parseColor rejects the string with
     * IllegalArgumentException, so callers always get a drawable value.
     */
    public int toColorInt() {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException ex) {
            return Color.BLACK;
        }
    }

    public int toColorInt(float alpha) {
        int color = toColorInt();
        // Alpha outside [0, 1) leaves the parsed alpha untouched, so 1 keeps it.
        if (alpha >= 0 && alpha < 1) {
            int value = Math.round(alpha * 0xFF);
            // Keeps the RGB bits and puts the scaled alpha into the top byte. For example, 0.5
            // rounds to 128 (0x80), so 0xFF336699 becomes 0x80336699.
            color = (color & 0x00FFFFFF) + ((value & 0xFF) * 0x1000000);
        }
        return color;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(color);
        dest.writeInt(extended ? 1 : 0);
    }

    private YonColor(Parcel in) {
        name = in.readString();
        color = in.readString();
        // Mirrors the 1/0 int written in writeToParcel.
        extended = in.readInt() > 0;
    }

    public static final Creator<YonColor> CREATOR = new Creator<YonColor>() {
        @Override
        public YonColor createFromParcel(Parcel in) {
            return new YonColor(in);
        }

        @Override
        public YonColor[] newArray(int size) {
            return new YonColor[size];
        }
    };
}
