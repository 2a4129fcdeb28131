/*
 * Holds one badge as parsed from JSON, with its colour, level and fractional progress, and turns
 * it into the matching progress drawable, a string-keyed map or a Parcel. The three copy methods
 * build fresh instances field by field: one resets level and progress, one swaps the id, and one
 * replaces level and progress. Parcelling writes and reads seven fields in a fixed order.
 */
package com.melleria.and.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.helpers.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Badge implements Parcelable {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("color")
    private String color;

    @SerializedName("level")
    private int level;

    @SerializedName("progress")
    private double progress;

    @SerializedName("icon_url")
    private String icon_url;

    public Badge() {
    }

    public String getId() {return id;}
    public int getLevel() {return level;}
    public String getDescription() {return description;}
    public String getColor() {return color;}
    public String getName() {return name;}
    public double getProgress() {return progress;}
    public String getIcon_url() {return icon_url;}

    /**
     * color must not be null, since a switch on a null String throws NullPointerException;
     * unrecognised values such as "blue" fall back to the purple drawable, the same as "purple".
     */
    public Drawable getProgressDrawable(Context context){
        switch (color) {
            case "green": return ContextCompat.getDrawable(context, R.drawable.ranking_progress_horizontal_green);
            case "orange": return ContextCompat.getDrawable(context, R.drawable.ranking_progress_horizontal_orange);
            case "red": return ContextCompat.getDrawable(context, R.drawable.ranking_progress_horizontal_red);
            case "purple": return ContextCompat.getDrawable(context, R.drawable.ranking_progress_horizontal_purple);
            default: return ContextCompat.getDrawable(context, R.drawable.ranking_progress_horizontal_purple);
        }
    }

    /**
     * Keeps identity and appearance but zeroes level and progress, e.g. a level 3 badge at 0.5
     * copies as level 0 at 0.0.
     */
    public Badge copy() {
        Badge copy = new Badge();
        copy.id = this.id;
        copy.name = this.name;
        copy.description = this.description;
        copy.icon_url = this.icon_url;
        copy.color = this.color;
        copy.level = 0;
        copy.progress = 0.0;

        return copy;
    }

    /**
     * Copies every field, level and progress included, under newId; the source badge keeps its own
     * id.
     */
    public Badge copyWithId(String newId) {
        Badge copy = new Badge();
        copy.id = newId;
        copy.name = this.name;
        copy.description = this.description;
        copy.icon_url = this.icon_url;
        copy.color = this.color;
        copy.level = this.level;
        copy.progress = this.progress;

        return copy;
    }

    /**
     * Same as copy, but with the given level and progress instead of zero.
     */
    public Badge copyWithValues(int level, double progress) {
        Badge copy = new Badge();
        copy.id = this.id;
        copy.name = this.name;
        copy.description = this.description;
        copy.icon_url = this.icon_url;
        copy.color = this.color;
        copy.level = level;
        copy.progress = progress;

        return copy;
    }

    /**
     * Keys match the JSON field names; level and progress are autoboxed to Integer and Double
     * before being passed.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> tmp = new HashMap<>();
        Utils.mapPutIfNotNull(tmp, "id", this.id);
        Utils.mapPutIfNotNull(tmp, "name", this.name);
        Utils.mapPutIfNotNull(tmp, "description", this.description);
        Utils.mapPutIfNotNull(tmp, "color", this.color);
        Utils.mapPutIfNotNull(tmp, "level", this.level);
        Utils.mapPutIfNotNull(tmp, "progress", this.progress);
        Utils.mapPutIfNotNull(tmp, "icon_url", this.icon_url);
        return tmp;
    }

    /**
     * The read order must mirror writeToParcel: id, name, description, color, level, progress,
     * icon_url.
     */
    private Badge(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        color = in.readString();
        level = in.readInt();
        progress = in.readDouble();
        icon_url = in.readString();
    }

    /**
     * Both Creator methods only delegate, so all decoding lives in the private constructor.
     */
    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(color);
        dest.writeInt(level);
        dest.writeDouble(progress);
        dest.writeString(icon_url);
    }
}
