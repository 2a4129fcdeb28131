/*
 * Holds one immutable phone region and carries it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle its three fields in the same order.
 */
package com.melleria.and.ui.registration.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone region: its ISO code (e.g. "FR"), its display name and its calling code (e.g. 33).
 */
public class Country implements Parcelable
{

    private final String countryCode;
    private final String countryName;
    private final int    callingCode;

    public Country(final String countryCode, final String countryName, final int callingCode)
    {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.callingCode = callingCode;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the code string, the name string,
     * then the int. Reordering either side alone swaps the two strings or misreads the int.
     */
    protected Country(final Parcel in)
    {
        countryCode = in.readString();
        countryName = in.readString();
        callingCode = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(countryCode);
        dest.writeString(countryName);
        dest.writeInt(callingCode);
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android's Parcel machinery finds this field by its required name CREATOR and uses it to
     * rebuild a single Country or an array of them.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>()
    {
        @Override
        public Country createFromParcel(final Parcel in)
        {
            return new Country(in);
        }

        @Override
        public Country[] newArray(final int size)
        {
            return new Country[size];
        }
    };

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getCountryName()
    {
        return countryName;
    }

    /**
     * The calling code as shown to the user, e.g. "+33".
     */
    public String getPhoneCode()
    {
        // The number is not padded, so a callingCode of 1 gives "+1".
        return "+" + callingCode;
    }
}
