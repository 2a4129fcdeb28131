/*
 * Model for a challenge, mapped from data by Gson through @SerializedName or by Firestore, and
 * passed between Android components as a Parcelable. Each instance holds a generic Status and a
 * per-user PersonalizedStatus. The is* checks, getUXState and getStickerState all switch on
 * personalisedStatus alone. writeToParcel and the Parcel constructor must handle fields in the
 * same order because copy() clones through a parcel round trip. The copyWith* methods build on
 * copy() to return modified snapshots and leave this instance unchanged.
 */
package com.melleria.and.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.io.SessionManager;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * When Firestore maps a document onto this class, it ignores document fields that have no matching
 * property here.
 */
@IgnoreExtraProperties
public class Challenge extends OwnedEntity {

    /**
     * Besides Android's own unparceling, copy() calls this factory directly to rebuild the clone.
     */
    public static final Parcelable.Creator<Challenge> CREATOR = new Parcelable.Creator<Challenge>() {
        public Challenge createFromParcel(Parcel in) {
            return new Challenge(in);
        }

        public Challenge[] newArray(int size) {
            return new Challenge[size];
        }
    };

    //region Enum
    public enum Status {
        /**
         * parseStatus matches each key case-insensitively. UNKNOWN has an empty key, so it is
         * matched directly only by an empty string, and it is also the fallback for anything
         * unmatched.
         */
        DRAFT("DRAFT"),
        MODERATED("MODERATED"),
        PENDING("PENDING"),
        IN_PROGRESS("IN_PROGRESS"),
        AWAITING_RESPONSE("AWAITING_RESPONSE"),
        COMPLETED("COMPLETED"),
        CANCELLED("CANCELLED"),
        UNKNOWN(""),
        ;

        String key;
        Status(String key) {
            this.key = key;
        }

        /**
         * -1 is the marker writeToParcel writes for a null status. Any other value is used as an
         * index into values(), so the parcel encoding depends on the order of the constants.
         */
        static Status fromOrdinal(int i) {
            return i == -1 ? null : values()[i];
        }
    }

    /**
     * copyWithBet builds a name by appending "_BET" to the current constant's name. The
     * MODERATED_BET, IN_PROGRESS_BET and AWAITING_RESPONSE_BET names must therefore stay in step
     * with their base constants.
     */
    public enum PersonalizedStatus {
        MODERATED_MINE("MODERATED_MINE"),
        MODERATED_BET("MODERATED_BET"),
        MODERATED("MODERATED"),
        PENDING_MINE("PENDING_MINE"),
        PENDING("PENDING"),
        IN_PROGRESS_MINE("IN_PROGRESS_MINE"),
        IN_PROGRESS_BET("IN_PROGRESS_BET"),
        IN_PROGRESS("IN_PROGRESS"),
        CANCELLED_MINE("CANCELLED_MINE"),
        CANCELLED("CANCELLED"),
        AWAITING_RESPONSE_MINE("AWAITING_RESPONSE_MINE"),
        AWAITING_RESPONSE_BET("AWAITING_RESPONSE_BET"),
        AWAITING_RESPONSE("AWAITING_RESPONSE"),
        COMPLETED_MINE("COMPLETED_MINE"),
        COMPLETED_BET_WIN("COMPLETED_BET_WIN"),
        COMPLETED_BET_LOSS("COMPLETED_BET_LOSS"),
        COMPLETED("COMPLETED"),
        UNKNOWN(""),
        ;

        String key;
        PersonalizedStatus(String key) {
            this.key = key;
        }

        /**
         * Same -1 marker for null as Status.fromOrdinal, so the order of these constants also
         * defines the parcel value.
         */
        static PersonalizedStatus fromOrdinal(int i) {
            return i == -1 ? null : values()[i];
        }
    }

    public enum UXState {
        BET_VIEW_ENABLED,
        RESPONSE_VIEW_BET,
        RESPONSE_VIEW_RESULT,
        BET_VIEW_DISABLE
    }

    public enum StickerState {
        SHARE_RESULT,
        SHARE_BET,
        SHARE_DEFAULT,
        SHARE_UNAVAILABLE
    }

    @Exclude
    public static Status parseStatus(String input) {
        // A null input never matches, because equalsIgnoreCase(null) returns false. For example,
        // "in_progress" gives IN_PROGRESS, while null or "foo" fall through to UNKNOWN.
        for(int i = 0; i < Status.values().length; i++) {
            Status status = Status.values()[i];
            if(status.key.equalsIgnoreCase(input))
                return status;
        }
        return Status.UNKNOWN;
    }

    @Exclude
    public static PersonalizedStatus parsePersonalizedStatus(String input) {
        for(int i = 0; i < PersonalizedStatus.values().length; i++) {
            PersonalizedStatus pstatus = PersonalizedStatus.values()[i];
            if(pstatus.key.equalsIgnoreCase(input))
                return pstatus;
        }

        // Unlike parseStatus, an unmatched input gives null rather than UNKNOWN. Only an empty
        // string reaches UNKNOWN, through its empty key.
        return null;
    }
    //endregion

    //region Properties
    private static class ResultMessage {
        /**
         * Gson fills these four strings from a nested object. The parcel flattens them one by one
         * and follows them with a presence flag.
         */
        String message;
        String result;
        String color;
        String background;
    }

    @SerializedName("created")
    private Date created;

    @SerializedName("title")
    private String title;

    /**
     * getTrackingType compares this value with SettingsHelper's default bet price to tell
     * "expensive" from "classic".
     */
    @SerializedName("bet_price")
    private int bet_price;

    @SerializedName("color")
    private String color;

    @SerializedName("start_date")
    private Date start_date;

    @SerializedName("end_date")
    private Date end_date;

    @SerializedName("hashtag")
    private String hashtag;

    @SerializedName("userId")
    private String userId;

    @SerializedName("is_choice")
    private boolean is_choice;

    private final transient @Exclude SimpleDateFormat simpleFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    @SerializedName("bets_count")
    private int bets_count;

    /**
     * This and ratio_false are read as fractions: computePercentYes and computePercentNo multiply
     * them by 100.
     */
    @SerializedName("ratio_true")
    private float ratio_true;

    @SerializedName("ratio_false")
    private float ratio_false;

    @SerializedName("contestId")
    private String contestId;

    @SerializedName("contest")
    private ChallengeContest contest;

    /**
     * May be null after mapping. getStatus reports null as UNKNOWN, and the parcel stores it as
     * -1.
     */
    @SerializedName("status")
    private Status status;

    @SerializedName("special")
    private boolean special;

    @SerializedName("gain")
    private long gain;

    @SerializedName("token")
    private String token;

    @SerializedName("personalisedReward")
    private long personalisedReward;

    @SerializedName("personalisedRewardMessage")
    private String personalisedRewardMessage;

    /**
     * This is the only input to isMine, isBet, isAnswered, getUXState and getStickerState. Each of
     * them treats null as the disabled or unavailable case.
     */
    @SerializedName("personalisedStatus")
    private PersonalizedStatus personalisedStatus;

    @SerializedName("personalisedStatusMessage")
    private String personalisedStatusMessage;

    @SerializedName("personalisedResultMessage")
    private ResultMessage personalisedResultMessage;

    @SerializedName("following_betters_ids")
    private List<User> following_betters_ids;

    @SerializedName("your_bet")
    private boolean your_bet;

    @SerializedName("result")
    private boolean result;

    @SerializedName("moderate")
    private boolean moderate;

    @SerializedName("activities")
    private List<YonAlert> activities;

    @SerializedName("messaging")
    private Messaging messaging;
    //endregion

    public Challenge() {
        super();
    }

    protected Challenge(Parcel in) {
        // Every read below must follow exactly the order in which writeToParcel writes. Changing
        // one side without the other shifts every later field.
        super(in);

        this.created = (Date) in.readSerializable();
        this.title = in.readString();
        this.bet_price = in.readInt();
        this.color = in.readString();
        this.start_date = (Date) in.readSerializable();
        this.end_date = (Date) in.readSerializable();
        this.hashtag = in.readString();
        this.userId = in.readString();
        // Booleans travel as a single byte, 1 for true and 0 for false.
        this.is_choice = in.readByte() > 0;
        this.bets_count = in.readInt();
        this.ratio_true = in.readFloat();
        this.ratio_false = in.readFloat();
        this.contestId = in.readString();
        this.contest = in.readParcelable(Contest.class.getClassLoader());
        // -1 turns back into a null status through fromOrdinal.
        this.status = Status.fromOrdinal(in.readInt());
        this.special = in.readByte() > 0;
        this.gain = in.readLong();
        this.ratio_true = in.readFloat();
        this.ratio_false = in.readFloat();
        this.token = in.readString();
        this.personalisedReward = in.readLong();
        this.personalisedRewardMessage = in.readString();
        this.personalisedStatus = PersonalizedStatus.fromOrdinal(in.readInt());
        this.personalisedStatusMessage = in.readString();
        // Rebuilt from the four strings, then dropped when the flag after them says there was
        // none, so hasPersonalisedResult survives a parcel round trip.
        this.personalisedResultMessage = new ResultMessage();
        this.personalisedResultMessage.message = in.readString();
        this.personalisedResultMessage.result = in.readString();
        this.personalisedResultMessage.color = in.readString();
        this.personalisedResultMessage.background = in.readString();
        if (in.readByte() == 0) this.personalisedResultMessage = null;
        // The lists are rebuilt with each element type's CREATOR, mirroring writeTypedList on the
        // writing side.
        this.following_betters_ids = in.createTypedArrayList(User.CREATOR);
        this.your_bet = in.readByte() > 0;
        this.result = in.readByte() > 0;
        this.moderate = in.readByte() > 0;
        this.activities = in.createTypedArrayList(YonAlert.CREATOR);
        this.messaging = in.readParcelable(Messaging.class.getClassLoader());
    }

    public Challenge(String id, String title, String color) {
        // Only id, title and color are set. status and personalisedStatus stay null, so getUXState
        // reports BET_VIEW_DISABLE and getStickerState reports SHARE_UNAVAILABLE.
        this.id = id;
        this.title = title;
        this.color = color;
    }

    public static Challenge lorem(String color) {
        // Builds placeholder content whose userId is SessionManager's current user id. Its window
        // runs from ten seconds ago to ten seconds ahead, and personalisedStatus is left null.
        Challenge c = new Challenge();
        c.userId = SessionManager.getInstance().getUserId();
        c.user = User.lorem();
        c.start_date = new Date(System.currentTimeMillis() - 10000);
        c.end_date = new Date(System.currentTimeMillis() + 10000);
        c.hashtag = "HashTag";
        c.title = "Lorem ipsum dolor sit amet, consectetur adipiscing elit";
        c.personalisedReward = 9999;
        c.personalisedRewardMessage = "Lorem ipsum dolor";
        c.bets_count = 999;
        c.color = color;
        return c;
    }

    //region Getters
    public Date getCreated() {
        return created;
    }

    public String getTitle() {
        return title;
    }

    public int getBetPrice() {
        return bet_price;
    }

    public String getColor() {
        return color;
    }

    public YonColor getYonColor() {
        // The stored color string is resolved to a YonColor through SettingsHelper.
        return SettingsHelper.getInstance().getColor(color);
    }

    public Date getStartDate() {
        return start_date;
    }

    public String getStartDateSimple() {
        // Formats with the shared dd-MM-yyyy pattern. Unlike getStartTimestamp it has no null
        // check, so start_date must be set before calling.
        return simpleFormat.format(start_date);
    }

    public long getStartTimestamp() {
        // A missing date becomes 0, so callers always get a number to compare.
        return start_date != null ? start_date.getTime() : 0;
    }

    public Date getEndDate() {
        return end_date;
    }

    public String getEndDateSimple() {
        // Same pattern and the same requirement as getStartDateSimple, applied to end_date.
        return simpleFormat.format(end_date);
    }

    public long getEndTimestamp() {
        return end_date != null ? end_date.getTime() : 0;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isChoice() {
        return is_choice;
    }

    public int getBetsCount() {
        return bets_count;
    }

    public String getContestId() {
        return contestId;
    }

    public ChallengeContest getContest() {
        return contest;
    }

    public Status getStatus() {
        // Only this getter maps null to UNKNOWN. The derived checks further down read the field
        // directly.
        return status == null ? Status.UNKNOWN : status;
    }

    public boolean isSpecial() {
        return special;
    }

    public long getGain() {
        return gain;
    }

    public float getRatioTrue() {
        return ratio_true;
    }

    public float getRatioFalse() {
        return ratio_false;
    }

    public String getToken() {
        return token;
    }

    public long getPersonalisedReward() {
        return personalisedReward;
    }

    public String getPersonalisedRewardMessage() {
        return personalisedRewardMessage;
    }

    public PersonalizedStatus getPersonalisedStatus() {
        return personalisedStatus == null ? PersonalizedStatus.UNKNOWN : personalisedStatus;
    }

    public String getPersonalisedStatusMessage() {
        return personalisedStatusMessage;
    }

    /**
     * True only when a result object was mapped. The flag written after its four strings keeps
     * this answer intact across copy().
     */
    public boolean hasPersonalisedResult() {
        return personalisedResultMessage != null;
    }

    public String getPersonalisedResultMessage() {
        // This getter and the three after it return null when no result object exists, instead of
        // throwing.
        return personalisedResultMessage != null ? personalisedResultMessage.message : null;
    }

    public String getPersonalisedResultResult() {
        return personalisedResultMessage != null ? personalisedResultMessage.result : null;
    }

    public String getPersonalisedResultColor() {
        return personalisedResultMessage != null ? personalisedResultMessage.color : null;
    }

    public String getPersonalisedResultBackground() {
        return personalisedResultMessage != null ? personalisedResultMessage.background : null;
    }

    public List<User> getFollowingBettersIds() {
        // A missing list becomes Collections.emptyList(), which cannot be modified.
        return following_betters_ids == null ? Collections.emptyList() : following_betters_ids;
    }

    public boolean getResult() {
        return result;
    }

    public boolean getModerate() {
        return moderate;
    }

    public boolean getBet() {
        return your_bet;
    }

    public boolean hasActivities() {
        // True only when the list exists and holds at least one alert.
        return activities != null && activities.size() > 0;
    }

    public List<YonAlert> getActivities() {
        return activities == null ? Collections.emptyList() : activities;
    }

    public Messaging getMessaging() {
        // When messaging is null, a new empty Messaging is returned on each call and is not stored
        // in the field.
        return messaging == null ? new Messaging() : messaging;
    }

    /**
     * True for MODERATED, PENDING, COMPLETED, CANCELLED_MINE, CANCELLED, AWAITING_RESPONSE,
     * IN_PROGRESS_MINE, UNKNOWN and null; every other status allows answering.
     */
    public boolean isAnswerDisabled() {
        if(personalisedStatus != null) {
            switch (personalisedStatus) {
                case MODERATED:
                case PENDING:
                case COMPLETED:
                case CANCELLED_MINE:
                case CANCELLED:
                case AWAITING_RESPONSE:
                case IN_PROGRESS_MINE:
                case UNKNOWN:
                    return true;
            }
        }

        return personalisedStatus == null;
    }

    /**
     * True for exactly the six _MINE constants. Any other status, and null, give false.
     */
    public boolean isMine() {
        if(personalisedStatus != null) {
            switch (personalisedStatus) {
                case MODERATED_MINE:
                case PENDING_MINE:
                case COMPLETED_MINE:
                case CANCELLED_MINE:
                case IN_PROGRESS_MINE:
                case AWAITING_RESPONSE_MINE:
                    return true;
            }
        }

        return false;
    }

    /**
     * True for exactly the five bet variants: MODERATED_BET, IN_PROGRESS_BET,
     * AWAITING_RESPONSE_BET, COMPLETED_BET_WIN and COMPLETED_BET_LOSS.
     */
    public boolean isBet() {
        if(personalisedStatus != null) {
            switch (personalisedStatus) {
                case MODERATED_BET:
                case COMPLETED_BET_LOSS:
                case COMPLETED_BET_WIN:
                case IN_PROGRESS_BET:
                case AWAITING_RESPONSE_BET:
                    return true;
            }
        }

        return false;
    }

    /**
     * Matches the same five constants as isBet.
     */
    public boolean isResult() {
        if(personalisedStatus != null) {
            switch (personalisedStatus) {
                case MODERATED_BET:
                case COMPLETED_BET_LOSS:
                case COMPLETED_BET_WIN:
                case IN_PROGRESS_BET:
                case AWAITING_RESPONSE_BET:
                    return true;
            }
        }

        return false;
    }

    /**
     * True for the four completed variants, for example COMPLETED_BET_LOSS, whether or not the
     * user bet.
     */
    public boolean isAnswered() {
        if(personalisedStatus != null) {
            switch (personalisedStatus) {
                case COMPLETED:
                case COMPLETED_MINE:
                case COMPLETED_BET_LOSS:
                case COMPLETED_BET_WIN:
                    return true;
            }
        }

        return false;
    }

    /**
     * The switch covers all 18 constants, so the final return is reached only for null. For
     * example, IN_PROGRESS gives BET_VIEW_ENABLED, IN_PROGRESS_BET gives RESPONSE_VIEW_BET and
     * COMPLETED_MINE gives RESPONSE_VIEW_RESULT.
     */
    public UXState getUXState() {
        if(personalisedStatus != null) {
            switch (personalisedStatus) {
                case MODERATED:
                case MODERATED_MINE:
                case PENDING_MINE:
                case PENDING:
                case CANCELLED_MINE:
                case CANCELLED:
                case AWAITING_RESPONSE:
                case COMPLETED:
                case IN_PROGRESS_MINE:
                case UNKNOWN:
                    return UXState.BET_VIEW_DISABLE;
                case AWAITING_RESPONSE_MINE:
                case IN_PROGRESS:
                    return UXState.BET_VIEW_ENABLED;
                case AWAITING_RESPONSE_BET:
                case MODERATED_BET:
                case IN_PROGRESS_BET:
                case COMPLETED_BET_LOSS:
                case COMPLETED_BET_WIN:
                    return UXState.RESPONSE_VIEW_BET;
                case COMPLETED_MINE:
                    return UXState.RESPONSE_VIEW_RESULT;
            }
        }

        return UXState.BET_VIEW_DISABLE;
    }

    /**
     * The MODERATED, PENDING and CANCELLED families, UNKNOWN and null are not listed, so all of
     * them fall through to SHARE_UNAVAILABLE.
     */
    public StickerState getStickerState() {
        if(personalisedStatus != null) {
            switch (personalisedStatus) {
                case AWAITING_RESPONSE_BET:
                case IN_PROGRESS_BET:
                    return StickerState.SHARE_BET;
                case COMPLETED:
                case COMPLETED_MINE:
                case COMPLETED_BET_WIN:
                case COMPLETED_BET_LOSS:
                    return StickerState.SHARE_RESULT;
                case AWAITING_RESPONSE:
                case AWAITING_RESPONSE_MINE:
                case IN_PROGRESS_MINE:
                case IN_PROGRESS:
                    return StickerState.SHARE_DEFAULT;
            }
        }

        return StickerState.SHARE_UNAVAILABLE;
    }

    public String getTrackingType() {
        // The checks run in priority order: contest, then special, then price. For example, with
        // no contest, not special and a price of 200 against a default of 100, the result is
        // "expensive". A price equal to the default gives "classic".
        return this.getContestId() != null ? "contest" : this.isSpecial() ? "special" : this.getBetPrice() > SettingsHelper.getInstance().getDefaultBetPrice() ? "expensive" : "classic";
    }
    //endregion

    public int computePercentYes() {
        // With no bets the result is 0, whatever the ratio. Otherwise a ratio_true of 0.456 gives
        // Math.round(45.6), which is 46.
        if(bets_count == 0)
            return 0;
        return Math.round(ratio_true * 100f);
    }

    public int computePercentNo() {
        // Same rule as computePercentYes, applied to ratio_false.
        if(bets_count == 0)
            return 0;
        return Math.round(ratio_false * 100f);
    }

    public void set(Challenge another) {
        // Copies only status, result, your_bet and bets_count. personalisedStatus is not copied,
        // so every derived UI state stays as it was.
        this.status = another.status;
        this.result = another.result;
        this.your_bet = another.your_bet;
        this.bets_count = another.bets_count;
    }

    public Challenge copy() {
        // Makes a deep clone by writing this object into a pooled Parcel and reading it back
        // through CREATOR.
        Parcel parcel = Parcel.obtain();
        this.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first field written.
        parcel.setDataPosition(0);
        Challenge obj = CREATOR.createFromParcel(parcel);
        // Returns the parcel to the pool. It must not be touched after this call.
        parcel.recycle();
        return obj;
    }

    //region Copy
    public Challenge copyWithBet(boolean isTrue) {
        Challenge challenge = copy();
        challenge.your_bet = isTrue;
        // valueOf throws IllegalArgumentException unless the current status is MODERATED,
        // IN_PROGRESS or AWAITING_RESPONSE; for example, PENDING becomes "PENDING_BET", which does
        // not exist. A null personalisedStatus throws NullPointerException.
        challenge.personalisedStatus = PersonalizedStatus.valueOf(personalisedStatus.name() + "_BET");
        return challenge;
    }

    public Challenge copyWithResult(boolean isTrue) {
        Challenge challenge = copy();
        // Marks the copy as completed by its owner, whatever its previous status.
        challenge.result = isTrue;
        challenge.status = Status.COMPLETED;
        challenge.personalisedStatus = PersonalizedStatus.COMPLETED_MINE;
        return challenge;
    }

    public Challenge copyWithAwaiting() {
        Challenge challenge = copy();
        challenge.status = Status.AWAITING_RESPONSE;
        // isMine and isBet are checked on the copy before its personalisedStatus is overwritten,
        // so they still see the original status. Anything that is neither mine nor a bet becomes
        // plain AWAITING_RESPONSE.
        if(challenge.isMine())
            challenge.personalisedStatus = PersonalizedStatus.AWAITING_RESPONSE_MINE;
        else {
            if(challenge.isBet())
                challenge.personalisedStatus = PersonalizedStatus.AWAITING_RESPONSE_BET;
            else
                challenge.personalisedStatus = PersonalizedStatus.AWAITING_RESPONSE;
        }
        return challenge;
    }

    public Challenge copyWithTestStatus(Status status, PersonalizedStatus pstatus) {
        Challenge challenge = copy();
        challenge.your_bet = false;
        challenge.result = false;
        // With 3 bets the ratios count, so computePercentYes returns 100 and computePercentNo
        // returns 200 for this copy.
        challenge.bets_count = 3;
        challenge.ratio_true = 1.00f;
        challenge.ratio_false = 2.00f;
        challenge.status = status;
        challenge.personalisedStatus = pstatus;
        challenge.personalisedStatusMessage = "status message";
        return challenge;
    }
    //endregion

    public Map<String, String> getLinkUrlParameters() {
        // Builds the key/value map that getLinkUrlParameters returns. username falls back to an
        // empty string when user is null.
        HashMap<String, String> p = new HashMap<>();
        p.put("userId", userId);
        p.put("username", user != null ? user.getUsername() : "");
        p.put("challendId", id);
        // A new formatter is made per call and set to UTC, so the literal 'Z' matches the zone
        // printed. start_date must be non-null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        p.put("start_date", format.format(start_date));
        p.put("hashtag", hashtag);
        p.put("title", title);
        return p;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Challenge challenge = (Challenge) o;

        // Equality depends on the id alone. Two challenges without ids are equal, and the getClass
        // check means a subclass instance never equals a Challenge.
        return getId() != null ? getId().equals(challenge.getId()) : challenge.getId() == null;
    }

    @Override
    public int hashCode() {
        // Uses the same id-only rule as equals, with 0 for a null id.
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields are written first because the Parcel constructor calls super(in)
        // before anything else.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.created);
        dest.writeString(this.title);
        dest.writeInt(this.bet_price);
        dest.writeString(this.color);
        dest.writeSerializable(this.start_date);
        dest.writeSerializable(this.end_date);
        dest.writeString(this.hashtag);
        dest.writeString(this.userId);
        dest.writeByte(this.is_choice ? (byte) 1 : (byte) 0);
        dest.writeInt(this.bets_count);
        dest.writeFloat(this.ratio_true);
        dest.writeFloat(this.ratio_false);
        dest.writeString(this.contestId);
        dest.writeParcelable(this.contest, flags);
        // A null status is stored as -1, the marker that fromOrdinal turns back into null.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeByte(this.special ? (byte) 1 : (byte) 0);
        dest.writeLong(this.gain);
        dest.writeFloat(this.ratio_true);
        dest.writeFloat(this.ratio_false);
        dest.writeString(this.token);
        dest.writeLong(this.personalisedReward);
        dest.writeString(this.personalisedRewardMessage);
        dest.writeInt(this.personalisedStatus != null ? this.personalisedStatus.ordinal() : -1);
        dest.writeString(this.personalisedStatusMessage);
        // When no result object exists, these four slots are still written as nulls, so the field
        // count never changes and the flag below decides presence.
        dest.writeString(this.personalisedResultMessage != null ? this.personalisedResultMessage.message : null);
        dest.writeString(this.personalisedResultMessage != null ? this.personalisedResultMessage.result : null);
        dest.writeString(this.personalisedResultMessage != null ? this.personalisedResultMessage.color : null);
        dest.writeString(this.personalisedResultMessage != null ? this.personalisedResultMessage.background : null);
        // This presence flag is read after the four strings and decides whether the rebuilt
        // ResultMessage is kept.
        dest.writeByte(this.personalisedResultMessage != null ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.following_betters_ids);
        dest.writeByte(this.your_bet ? (byte) 1 : (byte) 0);
        dest.writeByte(this.result ? (byte) 1 : (byte) 0);
        dest.writeByte(this.moderate ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.activities);
        dest.writeParcelable(this.messaging, flags);
    }
}
