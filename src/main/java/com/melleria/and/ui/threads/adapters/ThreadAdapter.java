/*
 * Backs a RecyclerView of chat messages, stored in reverse of the order each batch arrives in, so
 * the last message passed in sits at position 0. Every row uses one layout. onBindViewHolder
 * compares each message with its neighbours and tells ViewHolder.bind whether the message at the
 * position before has the same user, which hides the avatar within a run from one sender. The
 * signed-in user's messages are mirrored right-to-left and tinted with one colour, and other
 * messages with a second colour that setSelectorColor can change. Long presses and avatar taps go
 * to the Listener.
 */
package com.melleria.and.ui.threads.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.helpers.DrawableHelper;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.ThreadMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class ThreadAdapter extends RecyclerView.Adapter<ThreadAdapter.ViewHolder> {

    public static final int ITEM_TYPE_ITEM = 0;
    public static final int ITEM_TYPE_LOADER = 1;
    public static final int ITEM_TYPE_SELECTOR = 2;

    private int mChallengeColor;
    private final Listener mListener;
    private final String mUserId;
    private final String mChallengeId;
    private final int mUserColor;

    private final List<ThreadMessage> mItems = new ArrayList<>();

    public ThreadAdapter(Context context, String challengeId, Listener listener) {
        mChallengeColor = ContextCompat.getColor(context, R.color.coral);
        mUserColor = ContextCompat.getColor(context, R.color.grey_light);
        mChallengeId = challengeId;
        // Read once here, so the sign-in in effect when the adapter is built decides which
        // messages count as the user's own.
        mUserId = SessionManager.getInstance().getUserId();
        mListener = listener;
    }

    public void clearItems() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Each item is inserted at index 0, which reverses the input: [a, b, c] is stored as [c, b,
     * a].
     */
    public void setItems(List<ThreadMessage> items) {
        mItems.clear();
        for (ThreadMessage item : items) {
            mItems.add(0, item);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<ThreadMessage> items) {
        for (ThreadMessage item : items) {
            mItems.add(0, item);
        }
        // The n new items take positions 0 to n-1. The old first item moves to position n and is
        // rebound because its previous neighbour changed, which can change whether its avatar
        // shows. For example, adding 2 items to 3 rebinds position 2.
        notifyItemRangeInserted(0, items.size());
        if (mItems.size() > items.size()) {
            notifyItemChanged(items.size());
        }
    }

    public void addItem(ThreadMessage newMessage) {
        mItems.add(0, newMessage);
        notifyItemInserted(0);
        // Same reason as in addItems: the old first row, now at position 1, has a new previous
        // neighbour.
        if (mItems.size() > 1) {
            notifyItemChanged(1);
        }
    }

    public void removeItem(ThreadMessage message) {
        int index = mItems.indexOf(message);
        if (index >= 0) {
            mItems.remove(index);
            notifyItemRemoved(index);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ThreadMessage message = mItems.get(position);
        String userId = message.getUserId();
        // At either end of the list the comparison is with an empty string, which matches no
        // non-empty user id. For items by [u1, u1, u2], position 1 gets nextSameUser false and
        // prevSameUser true, so its avatar is hidden.
        String nextUserId = (position < mItems.size() - 1) ? mItems.get(position + 1).getUserId() : "";
        String prevUserId = (position > 0) ? mItems.get(position - 1).getUserId() : "";
        holder.bind(message, nextUserId.equals(userId), prevUserId.equals(userId));
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (mItems != null) {
            count += mItems.size();
        }

        return count;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView mImageView;
        final TextView mTextView;
        private Subscription mPictureSub;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.user_image);
            mTextView = itemView.findViewById(R.id.message);
        }

        public void bind(ThreadMessage message, boolean nextSameUser, boolean prevSameUser) {
            // Set again on every bind, so the handler refers to the message this recycled row
            // shows now.
            itemView.setOnLongClickListener(v -> {
               mListener.onCommentClicked(message);
               return true;
            });

            mTextView.setText(message.getMessage());

            // Compared with the signed-in user id without regard to case. RTL mirrors the row, so
            // the user's own messages sit on the other side.
            if (message.getUserId().equalsIgnoreCase(mUserId)) {
                itemView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                DrawableHelper.setDrawableColor(mTextView.getBackground(), mUserColor);
            } else {
                itemView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                DrawableHelper.setDrawableColor(mTextView.getBackground(), mChallengeColor);
            }

            // A lookup or load still pending for the message this recycled row showed before is
            // dropped, so it cannot land here.
            RetrofitRx.releaseSubscription(mPictureSub);
            Picasso.get().cancelRequest(mImageView);
            // A row after one from the same user, or a row with no user id, gets the default
            // picture and no lookup.
            if (TextUtils.isEmpty(message.getUserId()) || prevSameUser) {
                mImageView.setImageResource(R.drawable.ic_profile_default);
            } else {
                // The subscription is kept so the next bind of this holder can release it. The
                // placeholder and the error image are the same default picture used when there is
                // no URL.
                mPictureSub = ApiManager.getYonFirebaseService().getUserPictureUrl(message.getUserId())
                        .compose(RetrofitRx.prepareSingleForUi())
                        .subscribe(url -> {
                            Picasso.get()
                                    .load(url)
                                    .placeholder(R.drawable.ic_profile_default)
                                    .error(R.drawable.ic_profile_default)
                                    .centerCrop()
                                    .fit()
                                    .into(mImageView);
                        }, error -> {
                            mImageView.setImageResource(R.drawable.ic_profile_default);
                        });
            }
            // INVISIBLE rather than GONE keeps the avatar's space, so messages in a run stay
            // aligned.
            mImageView.setVisibility(prevSameUser ? View.INVISIBLE : View.VISIBLE);
            mImageView.setOnClickListener(v -> mListener.onCommentPictureClicked(message.getUserId()));
        }
    }

    public interface Listener {
        void onCommentPictureClicked(String userId);
        void onCommentClicked(ThreadMessage message);
    }

    /**
     * Replaces the colour for other users' messages and rebinds every row so the new colour shows.
     */
    public void setSelectorColor(int color) {
        mChallengeColor = color;
        notifyDataSetChanged();
    }
}
