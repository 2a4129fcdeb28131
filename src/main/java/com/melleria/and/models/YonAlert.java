/*
 * Describes an in-app alert, such as an overlay, popup or bubble, identified by id, named by one
 * of the string constants and carrying text, a link, an icon and a list of buttons. Alerts compare
 * by id alone, so lists and sets treat two alerts with one id as the same alert. customBubble
 * makes bubbles with fresh random ids. The Parcelable methods pass the whole alert, buttons and
 * viewed flag included, between Android components.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class YonAlert implements Parcelable {

    public static final String ND_SESSION_OVERLAY = "ND_SESSION_OVERLAY";
    public static final String FIRST_CHALLENGE_SHARING_OVERLAY = "FIRST_CHALLENGE_SHARING_OVERLAY";
    public static final String FIRST_CHALLENGE_HASHTAG_OVERLAY = "FIRST_CHALLENGE_HASHTAG_OVERLAY";
    public static final String FIRST_CHALLENGE_CREATED_OVERLAY = "FIRST_CHALLENGE_CREATED_OVERLAY";
    public static final String REPORTING_OVERLAY = "REPORTING_OVERLAY";
    public static final String FIRST_BET_OVERLAY = "FIRST_BET_OVERLAY";
    public static final String EXTERNAL_PROFILE_CHAT_OVERLAY = "EXTERNAL_PROFILE_CHAT_OVERLAY";
    public static final String PROFILE_RANKING_OVERLAY = "PROFILE_RANKING_OVERLAY";
    public static final String DESCRIPTION_OVERLAY = "DESCRIPTION_OVERLAY";
    public static final String PROFILE_SOCIAL_LINK_OVERLAY = "PROFILE_SOCIAL_LINK_OVERLAY";
    public static final String PROFILE_IMAGE_KO_OVERLAY = "PROFILE_IMAGE_KO_OVERLAY";
    public static final String FIRST_SEEN_CONTEST_CHALLENGE_OVERLAY = "FIRST_SEEN_CONTEST_CHALLENGE_OVERLAY";
    /**
     * Unlike the other names, its text does not match the constant's name; is compares against the
     * text "2ND_SESSION_OVERLAY".
     */
    public static final String SECOND_SESSION_OVERLAY = "2ND_SESSION_OVERLAY";
    public static final String ONBOARDING_OVERLAY = "ONBOARDING_OVERLAY";
    public static final String FIRST_YONS_PLAYED_OVERLAY = "FIRST_YONS_PLAYED_OVERLAY";
    public static final String BADGE_DESCRIPTION_LOCAL_POPUP = "BADGE_DESCRIPTION_LOCAL_POPUP";
    public static final String BOOST_RANKING_OVERLAY = "BOOST_RANKING_OVERLAY";
    public static final String CREATE_CHALLENGE_AFTER_X_BET_OVERLAY = "CREATE_CHALLENGE_AFTER_X_BET_OVERLAY";
    public static final String WELCOME_FEATURED_USER_OVERLAY = "WELCOME_FEATURED_USER_OVERLAY";
    public static final String WELCOME_SEARCH_USER_AND_TOPIC_OVERLAY = "WELCOME_SEARCH_USER_AND_TOPIC_OVERLAY";
    public static final String WELCOME_SWIPE_OVERLAY = "WELCOME_SWIPE_OVERLAY";
    public static final String WELCOME_YOU_HAVE_MESSAGES_OVERLAY = "WELCOME_YOU_HAVE_MESSAGES_OVERLAY";
    public static final String WELCOME_YESNO_OVERLAY = "WELCOME_YESNO_OVERLAY";
    public static final String BETS_PLAYED_PROFILE_OVERLAY = "BETS_PLAYED_PROFILE_OVERLAY";
    public static final String POWER_USER_EXPLAIN_OVERLAY = "POWER_USER_EXPLAIN_OVERLAY";
    public static final String STAR_USER_EXPLAIN_OVERLAY = "STAR_USER_EXPLAIN_OVERLAY";
    public static final String PROFILE_FOLLOWERS_OVERLAY = "PROFILE_FOLLOWERS_OVERLAY";
    public static final String POINTS_RANKING_OVERLAY = "POINTS_RANKING_OVERLAY";
    public static final String WELCOME_ACTIVITY_PANE_OVERLAY_20 = "WELCOME_ACTIVITY_PANE_OVERLAY_20";
    public static final String WELCOME_ACTIVITY_PANE_OVERLAY_21 = "WELCOME_ACTIVITY_PANE_OVERLAY_21";
    public static final String WELCOME_ACTIVITY_BETS_OVERLAY = "WELCOME_ACTIVITY_BETS_OVERLAY";

    /**
     * Values for the type field; customBubble sets BUBBLE_TYPE.
     */
    public static final String OVERLAY_TYPE = "OVERLAY";
    public static final String POPUP_TYPE = "POPUP";
    public static final String BUBBLE_TYPE = "BUBBLE";

    /**
     * Strings start empty rather than null, but a parcel written with a null field reads back as
     * null.
     */
    public String id = "";
    public String name = "";
    public String type = "";
    public String title = "";
    public String message = "";
    public String link = "";
    public String flag = "";
    public int icon;
    /**
     * Starts as an empty list from either constructor, so callers can add buttons without a null
     * check.
     */
    public List<Button> button;
    public boolean viewed = false;

    public YonAlert() {
        button = new ArrayList<>();
    }

    private YonAlert(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
        title = in.readString();
        message = in.readString();
        link = in.readString();
        flag = in.readString();
        icon = in.readInt();
        // readList fills an existing list, so it must be created first
        button = new ArrayList<>();
        in.readList(button, Button.class.getClassLoader());
        // A byte above zero reads as true.
        viewed = (in.readByte() > 0);
    }

    /**
     * Case-insensitive match of the given name against this alert's name; alertName must be
     * non-null, and a null name yields false.
     */
    public boolean is(String alertName) {
        return alertName.equalsIgnoreCase(name);
    }

    @Override
    public boolean equals(Object other) {
        boolean isEquals = false;
        // Uses getClass equality rather than instanceof, so a subclass instance is never equal to
        // a YonAlert; only the ids are compared, and the other alert's id must be non-null.
        if (other != null && other.getClass() == getClass()) {
            final YonAlert otherYonAlert = (YonAlert) other;
            isEquals = otherYonAlert.id != null && otherYonAlert.id.equals(this.id);
        }
        return isEquals;
    }

    /**
     * An alert with a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        // From the id, as equals is.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Serializable rather than Parcelable, so writeList stores each button as a serialized object
     * and readList restores it by the same means.
     */
    public static class Button implements Serializable {
        public String title;
        public String color;
        public String url;

        public Button() {
        }

        public Button(String title) {
            this.title = title;
        }

        public Button(String title, String color) {
            this.title = title;
            this.color = color;
        }

        public Button(String title, String color, String url) {
            this.title = title;
            this.color = color;
            this.url = url;
        }

        /**
         * Parcelable implementation
         */
        public void writeToParcel(Parcel dest, int flags) {
            // Writes title, color and url in the order the private Parcel constructor below reads
            // them.
            dest.writeString(title);
            dest.writeString(color);
            dest.writeString(url);
        }

        private Button(Parcel in) {
            title = in.readString();
            color = in.readString();
            url = in.readString();
        }
    }

    public static YonAlert customBubble(String label, String link) {
        YonAlert bubbleAlert = new YonAlert();
        // The id is a random UUID string plus "_BUBBLE", so two bubbles with the same label are
        // still unequal; name takes the same value so is(id) matches it.
        bubbleAlert.id = UUID.randomUUID().toString() + "_" + YonAlert.BUBBLE_TYPE;
        bubbleAlert.name = bubbleAlert.id;
        bubbleAlert.title = label;
        bubbleAlert.link = link;
        bubbleAlert.type = YonAlert.BUBBLE_TYPE;
        return bubbleAlert;
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<YonAlert> CREATOR = new Creator<YonAlert>() {
        @Override
        public YonAlert createFromParcel(Parcel in) {
            return new YonAlert(in);
        }
        @Override
        public YonAlert[] newArray(int size) {
            return new YonAlert[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: seven strings, the icon int, the button list,
        // then viewed as a 1/0 byte.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(link);
        dest.writeString(flag);
        dest.writeInt(icon);
        dest.writeList(button);
        dest.writeByte((byte) (viewed ? 1 : 0));
    }

}
