/*
 * Formats hashtag text for display and recognises the special story tag. The story tag's name
 * comes from a localized string resource, so matching follows the device language.
 */
package com.melleria.and.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melleria.and.R;
import com.melleria.and.models.HashTag;

public class HashtagHelper {

    private final Context mContext;

    public HashtagHelper(Context context) {
        this.mContext = context;
    }

    public HashTag story() {
        String storyName = mContext.getString(R.string.global_story);
        return new HashTag(storyName);
    }

    public String format(String hashtag) {
        String storyName = mContext.getString(R.string.global_story);
        // Null or empty input yields #notopic. A story tag, matched ignoring case, becomes # plus
        // the resource spelling and a fixed suffix character. Anything else, for example Music,
        // becomes #Music.
        if (TextUtils.isEmpty(hashtag)) {
            return "#notopic";
        }

        if (isStory(hashtag)) {
            return "#" + storyName + "\uD83D\uDC4B";
        }

        return "#" + hashtag;
    }

    public String format(HashTag hashTag) {
        return format(hashTag != null ? hashTag.getTag() : null);
    }

    public boolean isStory(String hashtag) {
        // The comparison ignores case, and a null argument returns false.
        return mContext.getString(R.string.global_story).equalsIgnoreCase(hashtag);
    }

    public boolean isStory(HashTag hashtag) {
        return isStory(hashtag != null ? hashtag.getTag() : null);
    }
}
