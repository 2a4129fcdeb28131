/*
 * Holds a list of Country entries plus the index to select by default, and makes the pair
 * Parcelable so it can travel inside a Bundle or Intent. writeToParcel writes the list and then
 * the int, and the Parcel constructor reads them back in that same order, so the two methods must
 * be changed together.
 */
package com.melleria.and.ui.registration.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Countries implements Parcelable
{

    private final ArrayList<Country> countries;
    private final int                defaultSelectedIndex;

    public Countries(final ArrayList<Country> countries, final int defaultSelectedIndex)
    {
        this.countries = countries;
        this.defaultSelectedIndex = defaultSelectedIndex;
    }

    /**
     * Reading order mirrors writeToParcel: the list first, then the index. readList appends into
     * an existing list, which is why a new ArrayList is created first and filled in place.
     */
    protected Countries(final Parcel in)
    {
        countries = new ArrayList<>();
        in.readList(this.countries, Country.class.getClassLoader());
        defaultSelectedIndex = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeList(countries);
        dest.writeInt(defaultSelectedIndex);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<Countries> CREATOR = new Creator<Countries>()
    {
        @Override
        public Countries createFromParcel(final Parcel in)
        {
            return new Countries(in);
        }

        @Override
        public Countries[] newArray(final int size)
        {
            return new Countries[size];
        }
    };

    public ArrayList<Country> getCountries()
    {
        return countries;
    }

    public int getDefaultSelectedIndex()
    {
        return defaultSelectedIndex;
    }
}
