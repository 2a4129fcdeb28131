/*
 * Shows a scrolling list of hashtag strings, with one extra loader row at the end while the
 * LoadingInterface reports that the next page is loading. Pages are appended with addData or
 * dropped with clearData, and each change triggers a full refresh. Each bound row records its list
 * position as its view tag. The adapter itself is the click listener for every row: it reads that
 * tag back, looks up the hashtag and passes it to the HashTagClickListener.
 */
package com.melleria.and.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.helpers.HashtagHelper;
import com.melleria.and.ui.ranking.utils.LoadingInterface;

import java.util.ArrayList;
import java.util.List;

public class HashtagsAdapter extends RecyclerView.Adapter<HashtagsAdapter.ViewHolder> implements View.OnClickListener {

    public interface HashTagClickListener{
        void onHashTagClicked(final String hashtag);
    }

    /**
     * Adapter positions 0 to size-1 map straight onto this list; the loader row, when present,
     * sits at index size.
     */
    private final List<String> mHashtags =  new ArrayList<>();

    private final LoadingInterface mLoadingInterface;
    private final HashTagClickListener mListener;

    private static final int ITEM_TYPE_HASHTAG = 0;
    private static final int ITEM_TYPE_LOADER = 1;

    public HashtagsAdapter(final LoadingInterface mLoadingInterface, final HashTagClickListener listener) {
        this.mLoadingInterface = mLoadingInterface;
        this.mListener = listener;
    }

    /**
     * Appends rather than replaces, so successive pages build up; the full refresh rebinds visible
     * rows and so renews the position tags that onClick relies on.
     */
    public void addData(final List<String> results) {
        mHashtags.addAll(results);
        notifyDataSetChanged();
    }

    public void clearData() {
        mHashtags.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the loader gets the hashtag layout.
        if (viewType != ITEM_TYPE_LOADER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false);
            return new ViewHolder(view);
        }
        else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loader, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Loader rows are skipped here because they have no entry in mHashtags to read.
        if (getItemViewType(position) == ITEM_TYPE_HASHTAG) {
            holder.bind(mHashtags.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (mHashtags != null) {
            count += mHashtags.size();
        }

        // With 5 hashtags and a load in progress this returns 6, and position 5 is the loader row.
        return mLoadingInterface.isLoadingNextData() ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        // Because this asks getItemCount, only the last position can be the loader, and only while
        // loading is reported.
        if (mLoadingInterface.isLoadingNextData() && position == getItemCount() - 1) {
            return ITEM_TYPE_LOADER;
        }
        else {
            return ITEM_TYPE_HASHTAG;
        }
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        // the loader row is never bound, so it carries no position
        if (!(tag instanceof Integer)) {
            return;
        }
        final int position = (Integer) tag;

        // The tag is the position from the last bind, used directly as an index into the backing
        // list.
        final String hashtag = mHashtags.get(position);

        if (hashtag != null) {
            mListener.onHashTagClicked(hashtag);
        }
    }

    public int getDataCount() {
        return mHashtags.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final HashtagHelper mHashtagHelper;
        TextView mTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            // Every holder shares the adapter as its single click listener, which is why the
            // position has to travel on the view tag.
            itemView.setOnClickListener(HashtagsAdapter.this);
            mTextView = itemView.findViewById(R.id.textViewHashtag);
            mHashtagHelper = new HashtagHelper(itemView.getContext());
        }

        public void bind(String hashtag, int position) {
            itemView.setTag(position);
            mTextView.setText(mHashtagHelper.format(hashtag));
        }
    }
}
