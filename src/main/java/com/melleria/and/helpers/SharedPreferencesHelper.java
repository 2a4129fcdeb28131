/*
 * Stores and reads small pieces of app state in the default SharedPreferences file through static
 * methods, one key per value. The values are device tokens, the last created Challenge as Gson
 * JSON, a points count, per-SKU purchase JSON, and several timestamps kept as epoch milliseconds.
 * Every write goes through apply(), so the in-memory preferences change at once and the disk write
 * happens in the background. Values are shared only through the preferences file; the class keeps
 * no state besides one reusable Gson instance.
 */
package com.melleria.and.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melleria.and.models.Challenge;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

/**
 * Helper to manage shared preferences access
 */
public final class SharedPreferencesHelper {
    private static final String TAG = "SharedPreferencesHelper";
    /**
     * These are the stored preference keys; renaming one makes values saved under the old name
     * unreachable.
     */
    private static final String LOCAL_DEVICE_TOKEN = "LOCAL_DEVICE_TOKEN";
    private static final String DISTANT_DEVICE_TOKEN = "DISTANT_DEVICE_TOKEN";
    private static final String KEY_PREFS_LAST_CREATED = "key_prefs_last_created";
    private static final String LAST_GLOBAL_POINTS = "LAST_GLOBAL_POINTS";
    private static final String PURCHASE_DATA = "PURCHASE_DATA";
    private static final String LAST_CONTACT_CHECK = "LAST_CONTACT_CHECK";
    private static final String INVITE_CONTACT_ACTIVITY = "INVITE_CONTACT_ACTIVITY";
    private static final String INVITE_CONTACT_BETTORS = "INVITE_CONTACT_BETTORS";
    private static final String LAST_DISPLAY_ENABLE_NOTIFICATION = "last_display_enable_notification";
    private static final String LOCALE = "LOCALE";
    /**
     * One Gson instance is reused by the Challenge setter and getter, so both use the same
     * serialization rules.
     */
    private static final Gson gson = new Gson();

    /**
     * Private, so the class is used only through its static methods.
     */
    private SharedPreferencesHelper() {
        // no-op constructor
    }

    /**
     * Wipes the whole default preferences file, including keys not defined in this class.
     */
    public static void clearAll(@NonNull Context context) {
        final SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        prefs.edit().clear().apply();
    }

    /**
     * A null registrationId removes the key instead of storing null, so a later read falls back to
     * its default.
     */
    public static void setLocalDeviceToken(@NonNull Context context, @Nullable String registrationId) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        if (registrationId != null) {
            prefs.edit().putString(LOCAL_DEVICE_TOKEN, registrationId).apply();
        } else {
            prefs.edit().remove(LOCAL_DEVICE_TOKEN).apply();
        }
    }

    public static void setDistantDeviceToken(@NonNull Context context, @Nullable String registrationId) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        if (registrationId != null) {
            prefs.edit().putString(DISTANT_DEVICE_TOKEN, registrationId).apply();
        } else {
            prefs.edit().remove(DISTANT_DEVICE_TOKEN).apply();
        }
    }

    /**
     * Both tokens default to the empty string, so two missing tokens compare equal and return
     * true, while one missing and one set returns false.
     */
    public static boolean isLocalDeviceTokenEqualToDistant(@NonNull Context context) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        String localTok = prefs.getString(LOCAL_DEVICE_TOKEN, "");
        return localTok.equals(prefs.getString(DISTANT_DEVICE_TOKEN, ""));
    }

    /**
     * Saves the challenge as its Gson JSON string; null deletes the entry so getLastCreated
     * returns null.
     */
    public static void setLastCreated(@NonNull Context context, @Nullable Challenge challenge) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        if (challenge != null) {
            final String challengeToJson = gson.toJson(challenge);
            prefs.edit().putString(KEY_PREFS_LAST_CREATED, challengeToJson).apply();
        } else {
            prefs.edit().remove(KEY_PREFS_LAST_CREATED).apply();
        }
    }

    public static Challenge getLastCreated(@NonNull Context context) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        final String str = prefs.getString(KEY_PREFS_LAST_CREATED, null);
        if (str != null) {
            // Any parse failure, such as stored JSON that no longer fits the Challenge class, is
            // logged and treated as no saved challenge.
            try {
                return gson.fromJson(str, Challenge.class);
            } catch (Exception e) {
                Log.e(TAG, "getLastCreated " + e.toString());
                return null;
            }
        }
        return null;
    }

    public static void setLastGlobalPoints(@NonNull Context context, int points) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        prefs.edit().putInt(LAST_GLOBAL_POINTS, points).apply();
    }

    /**
     * Returns 0 when no points were ever saved.
     */
    public static int getLastGlobalPoints(@NonNull Context context) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(LAST_GLOBAL_POINTS, 0);
    }

    public static void setPurchaseData(@NonNull Context context, @NonNull String sku, @NonNull JsonObject purchase) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // Each SKU gets its own key: sku "gold" is stored under "PURCHASE_DATA_gold", so purchases
        // of different SKUs don't overwrite each other.
        prefs.edit().putString(PURCHASE_DATA + "_" + sku, purchase.toString()).apply();
    }

    @Nullable
    public static JsonObject getPurchaseData(@NonNull Context context, @NonNull String sku) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // Reading consumes the entry: the key is removed right after it is read, so a second call
        // for the same SKU returns null.
        final String content = prefs.getString(PURCHASE_DATA + "_" + sku, null);
        prefs.edit().remove(PURCHASE_DATA + "_" + sku).apply();
        // The stored string must parse to a JSON object; anything else makes JsonParser or
        // getAsJsonObject throw, after the key has already been removed.
        return content != null ? JsonParser.parseString(content).getAsJsonObject() : null;
    }

    public static void setLastContactCheck(@NonNull Context context, @Nullable Date date) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // A null date is stored as 0, which getLastContactCheck turns back into the epoch Date(0),
        // the same value returned when nothing was saved.
        editor.putLong(LAST_CONTACT_CHECK, date != null ? date.getTime() : 0L);
        editor.apply();
    }

    public static Date getLastContactCheck(@NonNull Context context) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        // Never returns null; an unset or cleared value yields Date(0).
        return new Date(prefs.getLong(LAST_CONTACT_CHECK, 0));
    }

    public static void setInviteContactActivity(@NonNull Context context, @Nullable Date date) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Same encoding as setLastContactCheck: null becomes 0 and reads back as Date(0).
        editor.putLong(INVITE_CONTACT_ACTIVITY, date != null ? date.getTime() : 0L);
        editor.apply();
    }

    public static Date getInviteContactActivity(@NonNull Context context) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        return new Date(prefs.getLong(INVITE_CONTACT_ACTIVITY, 0));
    }

    public static void setInviteContactBettors(@NonNull Context context, @Nullable Date date) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(INVITE_CONTACT_BETTORS, date != null ? date.getTime() : 0L);
        editor.apply();
    }

    /**
     * Date(0) when unset or set to null.
     */
    public static Date getInviteContactBettors(@NonNull Context context) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        return new Date(prefs.getLong(INVITE_CONTACT_BETTORS, 0));
    }

    public static Date getLastDisplayEnabledNotificationDialog(@NonNull Context context) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        // Date(0) until the setter below has run once.
        return new Date(prefs.getLong(LAST_DISPLAY_ENABLE_NOTIFICATION, 0));
    }

    /**
     * Unlike the other date setters, the date may not be null, because getTime is called on it
     * directly.
     */
    public static void setLastDisplayEnabledNotificationDialog(@NonNull Context context, @NonNull Date date) {
        SharedPreferences prefs = getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_DISPLAY_ENABLE_NOTIFICATION, date.getTime());
        editor.apply();
    }
}
