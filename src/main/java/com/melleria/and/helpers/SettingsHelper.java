/*
 * Keeps an in-memory copy of app settings read from a Firebase Realtime Database: colors, in-app
 * alerts, story placeholders, badges, featured hashtags, challenge defaults and an Android version
 * number. One lazily created instance is shared. sync attaches one value listener per database
 * path, and each listener rebuilds its field whenever that node changes. Until the first data
 * arrives, getters return empty collections, zero or null. Localized nodes are read under a
 * language code taken from a string resource, so the device language selects the content.
 */
package com.melleria.and.helpers;

import android.content.Context;

import com.melleria.and.R;
import com.melleria.and.models.Badge;
import com.melleria.and.models.FeaturedHashTag;
import com.melleria.and.models.HashTag;
import com.melleria.and.models.YonAlert;
import com.melleria.and.models.YonColor;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsHelper {

    /**
     * Title and color text of one story placeholder; each is null when the node lacks that child.
     */
    public static class StoryPlaceholder {
        public final String title;
        public final String color;

        StoryPlaceholder(String title, String color) {
            this.title = title;
            this.color = color;
        }
    }

    // --- HELPER

    private static SettingsHelper sSettingsHelper;
    /**
     * Created on first use; the constructor is private, so this is the only way to get an
     * instance.
     */
    public static SettingsHelper getInstance() {
        if(sSettingsHelper == null)
            sSettingsHelper = new SettingsHelper();
        return sSettingsHelper;
    }
    private SettingsHelper() { }

    // --- VALUES

    private List<YonColor>                  colors = Collections.emptyList();
    private List<YonAlert>             activities = Collections.emptyList();
    private List<StoryPlaceholder>   placeholders = Collections.emptyList();
    /**
     * Badge templates keyed by database key. A key may map to null when its value could not be
     * read.
     */
    private Map<String, Badge>              badges = Collections.emptyMap();
    private List<FeaturedHashTag> featuredHashtags = Collections.emptyList();

    /**
     * These stay at 0 or null until the challenge config node first loads. After that, missing
     * children fall back to 50 and 240.
     */
    private int defaultBetPrice;
    private int defaultDuration;
    private YonColor defaultColor;

    private int androidVersion;

    public void sync(Context context, DatabaseReference databaseReference) {

        // The context is used only to read this language code. Six of the seven references are
        // marked keepSynced so their data stays in the local cache; the version node is not.
        String locale = context.getString(R.string.language_code);

        DatabaseReference        colorsRef = databaseReference.child("config").child("colors");
        DatabaseReference    activitiesRef = databaseReference.child("component").child("inAppPopup").child(locale);
        DatabaseReference  placeholdersRef = databaseReference.child("component").child("storiesPaceholders").child(locale);
        DatabaseReference      configRef   = databaseReference.child("config").child("challenge");
        DatabaseReference featuredHashtagRef   = databaseReference.child("component").child("featuredhashtag").child(locale);
        DatabaseReference badgesRef        = databaseReference.child("component").child("badges").child(locale);
        DatabaseReference versionRef      = databaseReference.child("config").child("version");

        colorsRef.keepSynced(true);
        colorsRef.addValueEventListener(colorsEventListener);

        activitiesRef.keepSynced(true);
        activitiesRef.addValueEventListener(activitiesEventListener);

        placeholdersRef.keepSynced(true);
        placeholdersRef.addValueEventListener(placeholdersEventListener);

        configRef.keepSynced(true);
        configRef.addValueEventListener(defaultsEventListener);

        featuredHashtagRef.keepSynced(true);
        featuredHashtagRef.addValueEventListener(featuredhashtagEventListener);

        badgesRef.keepSynced(true);
        badgesRef.addValueEventListener(badgesEventListener);

        versionRef.addValueEventListener(versionEventListener);
    }

    /**
     * Listeners assign a new list on each update, so a list taken earlier keeps its old contents.
     */
    public List<YonColor> getColors() {
        return colors;
    }

    /**
     * Matches names ignoring case and falls back to defaultColor. defaultColor is null before any
     * colors or config have loaded.
     */
    public YonColor getColor(String name) {
        for(YonColor color : colors) {
            if(color.getName().equalsIgnoreCase(name)) {
                return color;
            }
        }
        return defaultColor;
    }

    /**
     * key must not be null, since equals is called on it. Returns null when no alert has that
     * name; the name is the alert's database key.
     */
    public YonAlert getActivity(String key) {
        for(YonAlert activity : activities) {
            if(key.equals(activity.name)) {
                return activity;
            }
        }
        return null;
    }

    public List<StoryPlaceholder> getPlaceholders() {
        return placeholders;
    }

    /**
     * Returns what copy produces from the stored template, or null for an unknown key or an entry
     * stored as null.
     */
    public Badge generateBadge(String key) {
        Badge badge = badges.get(key);
        return badge != null ? badge.copy() : null;
    }

    public Badge generateBadge(String key, int level, double value) {
        Badge badge = badges.get(key);
        return badge != null ? badge.copyWithValues(level, value) : null;
    }

    public int getDefaultBetPrice() {
        return defaultBetPrice;
    }

    public YonColor getDefaultColor() {
        return defaultColor;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public int getAndroidVersion() {
        return androidVersion;
    }

    /**
     * Builds a fresh list on each call with the tags whose window strictly contains the current
     * time, both ends excluded. The list keeps the position order set by the listener.
     */
    public List<HashTag> getFeaturedHashTags() {
        ArrayList<HashTag> fhs = new ArrayList<>();
        Date now = new Date();
        for(FeaturedHashTag fh : featuredHashtags) {
            if(fh.getStartDate().before(now) && fh.getEndDate().after(now)) {
                fhs.add(fh.toHashTag());
            }
        }
        return fhs;
    }

    // --- LISTENERS

    private final ValueEventListener colorsEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Basic colors come first with the flag false, then extended ones with true. Index 0
            // is therefore the first basic color when any exist.
            colors = new ArrayList<>();
            for(DataSnapshot snap : snapshot.child("basic").getChildren()) {
                String codeRGBA = snap.getValue(String.class);
                colors.add(new YonColor(snap.getKey(), codeRGBA, false));
            }
            for(DataSnapshot snap : snapshot.child("extend").getChildren()) {
                String codeRGBA = snap.getValue(String.class);
                colors.add(new YonColor(snap.getKey(), codeRGBA, true));
            }
            // Only fills an empty default; a default already set, by config or by an earlier load,
            // is kept.
            if(defaultColor == null && colors.size() > 0) {
                defaultColor = colors.get(0);
            }
        }

        // Here and in the other listeners, cancellation is ignored and the last loaded values
        // stay.
        @Override
        public void onCancelled(DatabaseError error) { }
    };

    private final ValueEventListener activitiesEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            activities = new ArrayList<>();
            for(DataSnapshot snap : snapshot.getChildren()) {
                // Entries that map to null are skipped. The database key becomes the alert's name,
                // which getActivity matches on.
                YonAlert popup = snap.getValue(YonAlert.class);
                if(popup != null) {
                    popup.name = snap.getKey();
                    activities.add(popup);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) { }
    };

    private final ValueEventListener placeholdersEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            placeholders = new ArrayList<>();
            for(DataSnapshot snap : snapshot.getChildren()) {
                String title = snap.child("title").getValue(String.class);
                String color = snap.child("color").getValue(String.class);
                placeholders.add(new StoryPlaceholder(title, color));
            }
        }

        @Override
        public void onCancelled(DatabaseError error) { }
    };

    private final ValueEventListener defaultsEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Integer betPrice = snapshot.child("default_bet_price").getValue(Integer.class);
            String color = snapshot.child("default_color").getValue(String.class);
            Integer duration = snapshot.child("default_duration").getValue(Integer.class);

            defaultBetPrice = betPrice != null ? betPrice : 50;
            // getColor resolves the name against the colors loaded so far. A name not found there
            // leaves the previous defaultColor in place.
            defaultColor = color != null ? getColor(color) : defaultColor;
            defaultDuration = duration != null ? duration : 240;
        }

        @Override
        public void onCancelled(DatabaseError error) { }
    };

    private final ValueEventListener featuredhashtagEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            featuredHashtags = new ArrayList<>();
            for(DataSnapshot snap : snapshot.getChildren()) {
                FeaturedHashTag featuredHashTag = snap.getValue(FeaturedHashTag.class);
                featuredHashtags.add(featuredHashTag);
            }
            // Sorted ascending by position, so getFeaturedHashTags returns matches in that order.
            Collections.sort(featuredHashtags, (a, b) -> Integer.compare(a.position, b.position));
        }

        @Override
        public void onCancelled(DatabaseError error) { }
    };

    private final ValueEventListener badgesEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Reset badges
            badges = new HashMap<>();

            for(DataSnapshot badgeSnap : snapshot.getChildren()) {

                String key = badgeSnap.getKey();
                Badge badge = badgeSnap.getValue(Badge.class);

                // Fill badges
                badges.put(key, badge != null ? badge.copyWithId(key) : null);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) { }
    };

    private final ValueEventListener versionEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Integer version = snapshot.child("android").getValue(Integer.class);
            // Defaults to 1 when the android child is missing.
            androidVersion = version != null ? version : 1;
        }

        @Override
        public void onCancelled(DatabaseError error) { }
    };
}
