/*
 * Models a user account made of nested sections that are mapped from the database by property name
 * and parcelled in a fixed order. Most section getters create an empty section on first access, so
 * callers rarely see null. toMap writes back only the sections that exist. Runtime-only state
 * (picture URI, raw data map, followed and bet flags) travels through the Parcel but not through
 * toMap. copy and withDescription rely on a Parcel round trip to produce an independent instance.
 */
package com.melleria.and.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.R;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import rx.Single;

@SuppressWarnings("unused")
@IgnoreExtraProperties
public class User extends Entity {

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    @SerializedName("badges")
    @PropertyName("badges")
    private UserBadges mBadges;
    @SerializedName("blocked")
    @PropertyName("blocked")
    private UserBlocked mBlocked;
    @SerializedName("metadata")
    @PropertyName("metadata")
    private UserMetadata mMetadata;
    @SerializedName("messaging")
    @PropertyName("messaging")
    private Messaging mMessaging;
    @SerializedName("notification")
    @PropertyName("notification")
    private UserNotification mNotification;
    @SerializedName("points")
    @PropertyName("points")
    private UserPoints mPoints;
    @SerializedName("profile")
    @PropertyName("profile")
    private UserProfile mProfile;
    @SerializedName("ranking")
    @PropertyName("ranking")
    private UserRanking mRanking;
    @SerializedName("referral")
    @PropertyName("referral")
    private UserReferral mReferral;
    @SerializedName("settings")
    @PropertyName("settings")
    private UserSettings mSettings;
    /**
     * These runtime-only fields are excluded from Firestore mapping and marked transient. They are
     * still written to the Parcel, so copy() keeps them, as it keeps the followed and bet flags.
     */
    @Exclude
    private transient Uri mPictureUri;
    @Exclude
    private transient Map mRawData;
    /**
     * These two flags carry Gson names only and have no database property name.
     */
    @SerializedName("followed")
    private boolean mFollowed;
    @SerializedName("bet")
    private boolean mBet;

    public User() {
        // Required default constructor for Firebase object mapping
    }

    /**
     * Looks up a picture URL by user id through the API service; the instance method
     * getPictureUrl() below caches what this returns.
     */
    public static Single<Uri> getPictureUrl(String userId) {
        return ApiManager.getYonFirebaseService().getUserPictureUrl(userId);
    }

    public static User lorem() {
        User user = new User();
        user.mProfile = new UserProfile();
        user.mProfile.username = "John_Doe";
        user.mProfile.power = true;
        user.mProfile.star = true;
        return user;
    }

    public static String getYONUserId() {
        return "user_46294";
    }

    /**
     * Writes this user into a pooled Parcel and rewinds to position 0 so reading starts at the
     * first field. It then rebuilds a new User through CREATOR. Nested sections are recreated from
     * the parcel, so changing the copy leaves this user untouched. The parcel is recycled after
     * use and must not be touched afterwards.
     */
    public User copy() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        User copy = User.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Changes only the copy; getProfile creates an empty profile on the copy when it had none.
     */
    public User withDescription(String description) {
        User copy = copy();
        copy.getProfile().description = description;
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first, matching super(in) in the Parcel constructor, and every
        // write below must keep the order of the reads there.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mBadges, flags);
        dest.writeParcelable(mBlocked, flags);
        dest.writeParcelable(mMetadata, flags);
        dest.writeParcelable(mMessaging, flags);
        dest.writeParcelable(mNotification, flags);
        dest.writeParcelable(mPoints, flags);
        dest.writeParcelable(mProfile, flags);
        dest.writeParcelable(mRanking, flags);
        dest.writeParcelable(mReferral, flags);
        dest.writeParcelable(mSettings, flags);
        dest.writeParcelable(mPictureUri, flags);
        // writeMap pairs with readHashMap below, so the raw data comes back as a HashMap.
        dest.writeMap(mRawData);
        dest.writeByte((byte) (mFollowed ? 1 : 0));
        dest.writeByte((byte) (mBet ? 1 : 0));
    }

    protected User(Parcel in) {
        super(in);
        mBadges = in.readParcelable(UserBadges.class.getClassLoader());
        mBlocked = in.readParcelable(UserBlocked.class.getClassLoader());
        mMetadata = in.readParcelable(UserMetadata.class.getClassLoader());
        mMessaging = in.readParcelable(Messaging.class.getClassLoader());
        mNotification = in.readParcelable(UserNotification.class.getClassLoader());
        mPoints = in.readParcelable(UserPoints.class.getClassLoader());
        mProfile = in.readParcelable(UserProfile.class.getClassLoader());
        mRanking = in.readParcelable(UserRanking.class.getClassLoader());
        mReferral = in.readParcelable(UserReferral.class.getClassLoader());
        mSettings = in.readParcelable(UserSettings.class.getClassLoader());
        mPictureUri = in.readParcelable(Uri.class.getClassLoader());
        mRawData = in.readHashMap(Map.class.getClassLoader());
        mFollowed = in.readByte() > 0;
        mBet = in.readByte() > 0;
    }

    /**
     * Creates and stores an empty section on first access, so this never returns null, and from
     * then on toMap includes that section. The other section getters work the same way, except
     * getReferral.
     */
    public UserBadges getBadges() {
        if (mBadges == null) {
            mBadges = new UserBadges();
        }

        return mBadges;
    }

    public UserBlocked getBlocked() {
        if (mBlocked == null) {
            mBlocked = new UserBlocked();
        }

        return mBlocked;
    }

    public UserMetadata getMetadata() {
        if (mMetadata == null) {
            mMetadata = new UserMetadata();
        }

        return mMetadata;
    }

    public Messaging getMessaging() {
        if (mMessaging == null) {
            mMessaging = new Messaging();
        }

        return mMessaging;
    }

    public UserNotification getNotification() {
        if (mNotification == null) {
            mNotification = new UserNotification();
        }

        return mNotification;
    }

    public UserPoints getPoints() {
        if (mPoints == null) {
            mPoints = new UserPoints();
        }

        return mPoints;
    }

    public UserProfile getProfile() {
        if (mProfile == null) {
            mProfile = new UserProfile();
        }

        return mProfile;
    }

    public UserRanking getRanking() {
        if (mRanking == null) {
            mRanking = new UserRanking();
        }

        return mRanking;
    }

    /**
     * Unlike the other section getters, this one creates no default and may return null.
     */
    public UserReferral getReferral() {
        return mReferral;
    }

    public UserSettings getSettings() {
        if (mSettings == null) {
            mSettings = new UserSettings();
        }

        return mSettings;
    }

    @Exclude
    public String getUsername() {
        // Reads mProfile directly rather than through getProfile, so it never creates an empty
        // profile. It returns null when there is none; the overloads below return a given fallback
        // or the localized anonymous string instead.
        return mProfile != null ? mProfile.getUsername() : null;
    }

    @Exclude
    public String getUsername(String anonymous) {
        return mProfile != null ? mProfile.getUsername() : anonymous;
    }

    @Exclude
    public String getUsername(Context context) {
        return getUsername(context.getString(R.string.global_anonymous));
    }

    @Exclude
    public boolean isFollowed() {
        return mFollowed;
    }

    @Exclude
    public void setFollowed(boolean mFollowed) {
        this.mFollowed = mFollowed;
    }

    @Exclude
    public boolean getBet() {
        return mBet;
    }

    @Exclude
    public Single<Uri> getPictureUrl() {
        // Returns the cached URI when there is one. Otherwise it fetches by this user's id and
        // stores the delivered value in mPictureUri, so a later call answers with Single.just. The
        // fetch only runs when the returned Single is subscribed.
        return mPictureUri != null ? Single.just(mPictureUri)
                : getPictureUrl(id)
                .doOnEach(notification -> mPictureUri = notification.getValue());
    }

    @Exclude
    public void injectRaw(Map data) {
        this.mRawData = data;
    }

    @Exclude
    public Map getRawMetadata() {
        // Returns the "metadata" entry of the injected raw data when that entry is a Map. It
        // returns null when no raw data was injected or the entry is missing or of another type.
        // The two getters below follow the same rule for "points" and "profile".
        Object rawMetadata = null;
        if (mRawData != null) {
            rawMetadata = mRawData.get("metadata");
        }

        if (rawMetadata instanceof Map) {
            return (Map) rawMetadata;
        }

        return null;
    }

    @Exclude
    public Map getRawPoints() {
        Object rawPoints = null;
        if (mRawData != null) {
            rawPoints = mRawData.get("points");
        }

        if (rawPoints instanceof Map) {
            return (Map) rawPoints;
        }

        return null;
    }

    @Exclude
    public Map getRawProfile() {
        Object rawProfile = null;
        if (mRawData != null) {
            rawProfile = mRawData.get("profile");
        }

        if (rawProfile instanceof Map) {
            return (Map) rawProfile;
        }

        return null;
    }

    @Exclude
    public Map getRawPointsAndProfile() {
        // The result always has both keys, each possibly null, e.g. {points=null, profile={...}}
        // when only the profile entry is a Map.
        HashMap<String, Object> rawPointsAndProfile = new HashMap<>();
        rawPointsAndProfile.put("points", getRawPoints());
        rawPointsAndProfile.put("profile", getRawProfile());
        return rawPointsAndProfile;
    }

    /**
     * Reads the fields directly, not through the getters, so sections never accessed are passed as
     * null rather than as empty maps. Picture, raw data, followed and bet are never included.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = new HashMap<>();
        Utils.mapPutIfNotNull(objectMap, "badges", mBadges != null ? mBadges.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "blocked", mBlocked != null ? mBlocked.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "metadata", mMetadata != null ? mMetadata.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "messaging", mMessaging != null ? mMessaging.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "notification", mNotification != null ? mNotification.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "points", mPoints != null ? mPoints.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "profile", mProfile != null ? mProfile.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "ranking", mRanking != null ? mRanking.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "referral", mReferral != null ? mReferral.toMap() : null);
        Utils.mapPutIfNotNull(objectMap, "settings", mSettings != null ? mSettings.toMap() : null);

        return objectMap;
    }
}
