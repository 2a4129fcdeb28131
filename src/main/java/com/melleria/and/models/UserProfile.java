/*
 * Holds a user's public profile as plain public fields that Firebase fills through the no-argument
 * constructor. toMap builds the update map from six of the fields. The Parcelable methods carry
 * all seven, description included, between Android components in one fixed order.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melleria.and.helpers.Utils;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UserProfile implements Parcelable {

    public String username;
    public String firstname;
    public String locale;
    public boolean extendedcolors;
    public boolean power;
    public boolean star;
    public String description;

    public UserProfile() {
        // Needed by Firebase
    }

    // Sets only the username; every other string stays null and every flag false.
    public UserProfile(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstname() {
        return firstname;
    }

    @Deprecated
    public String getLocale() {
        return locale;
    }

    public boolean hasMood() {
        // True when description has at least one character; null or "" gives false, while a lone
        // space gives true.
        return !TextUtils.isEmpty(description);
    }

    public String getDescription() {
        return description;
    }

    public boolean isExtendedcolors() {
        return extendedcolors;
    }

    public boolean isPower() {
        return power;
    }

    public boolean isStar() {
        return star;
    }

    public Map<String, Object> toMap() {
        // "description" is not included
        Map<String, Object> result = new HashMap<>();
        Utils.mapPutIfNotNull(result, "username", username);
        Utils.mapPutIfNotNull(result, "firstname", firstname);
        Utils.mapPutIfNotNull(result, "locale", locale);
        // Booleans are boxed, so these three keys are passed with false as well as true.
        Utils.mapPutIfNotNull(result, "extendedcolors", extendedcolors);
        Utils.mapPutIfNotNull(result, "power", power);
        Utils.mapPutIfNotNull(result, "star", star);
        return result;
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }
        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: three strings, three flag bytes, then
        // description last.
        dest.writeString(username);
        dest.writeString(firstname);
        dest.writeString(locale);
        dest.writeByte((byte) (extendedcolors ? 1 : 0));
        dest.writeByte((byte) (power ? 1 : 0));
        dest.writeByte((byte) (star ? 1 : 0));
        // description is parcelled even though toMap leaves it out, so it survives passing between
        // components.
        dest.writeString(description);
    }
    private UserProfile(Parcel in) {
        username = in.readString();
        firstname = in.readString();
        locale = in.readString();
        // A byte above zero reads as true, matching the 1/0 written above.
        extendedcolors = (in.readByte() > 0);
        power = (in.readByte() > 0);
        star = (in.readByte() > 0);
        description = in.readString();
    }

}
