/*
 * Feeds a ListView of hashtag suggestions. The list starts with either a header row or, when a
 * custom hashtag is given, that hashtag followed by an explanation row, and the published hashtags
 * come after. setHashTagList splits the incoming list, and setIsSearching shrinks the list to its
 * fixed rows. getItemViewType, getCount and getItem share the same position arithmetic, so a
 * change to one must be matched in the other two.
 */
package com.melleria.and.ui.bet_creation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.helpers.HashtagHelper;
import com.melleria.and.models.HashTag;

import java.util.ArrayList;
import java.util.List;

public class HashTagsListAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;   // The first item is 'about the hashtag'
    private static final int TYPE_HASHTAG = 1;  // All items are the published hashtags (with a custom hashtag, the first item is that hashtag)
    private static final int TYPE_INTERNAL = 2; // With a custom hashtag only - the second view explains that hashtag
    /**
     * Three view types keep separate recycle pools, so a convertView passed to getView always
     * comes from a row of the same type.
     */
    private static final int TYPE_MAX_COUNT = TYPE_INTERNAL + 1;

    private final Context mContext;
    private final LayoutInflater mInflater;

    private final ArrayList<HashTag> mData = new ArrayList<>();
    private HashTag mCustomHashTag;

    private boolean mIsSearching;

    public HashTagsListAdapter(Context context) {
        super();

        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HashTag getCustomHashTag() {
        return mCustomHashTag;
    }

    public HashTag[] getHashTagList() {
        return mData.toArray(new HashTag[0]);
    }

    public void setHashTagList(List<HashTag> data, boolean isIncludingCustom) {
        this.mData.clear();
        // With isIncludingCustom, data [A, B, C] gives custom A and published [B, C]; without it
        // all three are published, and an empty list leaves no custom hashtag.
        this.mCustomHashTag = isIncludingCustom && data.size() > 0 ? data.get(0) : null;
        if (data.size() > (isIncludingCustom ? 1 : 0)) {
            this.mData.addAll(data.subList(isIncludingCustom ? 1 : 0, data.size()));

        }
        notifyDataSetChanged();
    }

    public boolean isSearching() {
        return mIsSearching;
    }

    public void setIsSearching(boolean isSearching) {
        this.mIsSearching = isSearching;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // With a custom hashtag there is no header row: row 0 is the custom hashtag and row 1 the
        // explanation.
        if (mCustomHashTag != null) {
            return position == 1 ? TYPE_INTERNAL : TYPE_HASHTAG;
        }

        return position == 0 ? TYPE_HEADER : TYPE_HASHTAG;
    }

    @Override
    public int getCount() {
        // Searching with a custom hashtag gives 2 rows (that hashtag and its explanation); without
        // one, only the header row.
        if (mIsSearching) {
            // When searching, only the header and the internal view (if required) are visible
            return (mCustomHashTag != null ? 1 : 0) + 1;

        } else if (!mData.isEmpty()) {
            // All hashtags + header + possible internal
            return (mCustomHashTag != null ? 1 : 0) + 1 + mData.size();
        }

        return mCustomHashTag != null ? 1 : 0;   // With a custom hashtag only - may show only that hashtag
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == TYPE_HASHTAG) {
            if (position == 0 && mCustomHashTag != null) {
                return mCustomHashTag;
            }
            // Published hashtags start after two fixed rows with a custom hashtag (row 2 is
            // mData[0]) and after one without (row 1 is mData[0]).
            return mData.get(mCustomHashTag != null ? position - 2 : position - 1);
        }

        // Header and explanation rows carry no item.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int currentType = getItemViewType(position);
        if (currentType == TYPE_HEADER) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_header_hashtags, parent, false);
            }
            updateHeaderView(convertView);
        }
        if (currentType == TYPE_INTERNAL) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_internal_hashtags, parent, false);
            }
            // The explanation row is filled by the same title-setting code as the header, so its
            // layout needs a view with the title id too.
            updateHeaderView(convertView);
        }
        if (currentType == TYPE_HASHTAG) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_hashtags, parent, false);
            }
            updateHashTagView(position, convertView);
        }

        return convertView;
    }

    private void updateHeaderView(View view) {
        TextView title = view.findViewById(R.id.title);
        // The title text depends only on whether a custom hashtag is set, not on the row type.
        if (mCustomHashTag != null) {
            title.setText(R.string.create_bet_hashtag_info_like);
        } else {
            title.setText(R.string.create_bet_hashtag_info);
        }
    }

    private void updateHashTagView(int position, View view) {
        ImageView typeImage = view.findViewById(R.id.type_image);
        TextView hashTagText = view.findViewById(R.id.hashtag_text);
        TextView hintText = view.findViewById(R.id.hint_text);

        // A new helper is built each time a row is bound.
        HashtagHelper hashtagHelper = new HashtagHelper(mContext);
        HashTag hashTag = (HashTag) getItem(position);

        boolean isStory = hashtagHelper.isStory(hashTag);

        // The type icon is hidden on every row whenever a custom hashtag is present, published
        // rows included.
        typeImage.setVisibility(mCustomHashTag != null ? View.GONE : View.VISIBLE);
        typeImage.setImageResource(isStory ? R.drawable.ic_create_bet_story : R.drawable.ic_create_bet_star);
        typeImage.setColorFilter(ContextCompat.getColor(mContext, isStory ? R.color.coral : R.color.badge_star_grey));

        hashTagText.setText(hashtagHelper.format(hashTag));

        // The hint appears only for hashtags that are new and not stories.
        hintText.setVisibility(!isStory && hashTag.isNew() ? View.VISIBLE : View.GONE);
    }
}
