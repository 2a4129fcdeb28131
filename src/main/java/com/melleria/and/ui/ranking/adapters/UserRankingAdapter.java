/*
 * Lists the users of a ranking and pages in both directions: addPreviousRankings prepends users
 * and addNextRankings appends them. setLoadingTop and setLoadingBottom add an optional loader row
 * at either end. Adapter positions are list indexes shifted by one while the top loader shows.
 * Each add, loader change or clear sends a matching fine-grained notification so the RecyclerView
 * updates rows in place. When new users arrive while a loader shows, the loader's row is reused as
 * a changed row for one of them. Tapping a user row sends its bound User to the listener, and the
 * follow receiver updates a listed user's followed flag.
 */
package com.melleria.and.ui.ranking.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.helpers.Utils;
import com.melleria.and.models.User;
import com.melleria.and.ui.registration.views.UserRankingView;

import java.util.ArrayList;
import java.util.List;

public class UserRankingAdapter extends RecyclerView.Adapter<UserRankingAdapter.ViewHolder> {

    public interface UserClickListener {
        void onUserClick(User user);
    }
    private final String mUserId;
    private final String mContestId;
    private final UserClickListener mListener;
    /**
     * Only users are stored here; loader rows exist only through the two flags, which getItemCount
     * and getItemViewType add in.
     */
    private final List<User> mRankings = new ArrayList<>();
    private boolean mLoadingTop = false;
    private boolean mLoadingBottom = false;

    private static final int ITEM_TYPE_USER = 0;
    private static final int ITEM_TYPE_LOADER = 1;
    /**
     * Sets the followed flag on the first listed user whose id matches and redraws all rows; with
     * no match nothing changes.
     */
    private final Utils.OnUserFollowActionReceiver mReceiver = new Utils.OnUserFollowActionReceiver() {
        @Override
        public void onUserFollowActionReceived(String userId, boolean following) {
            if (mRankings.size() == 0) return;

            for (User user : mRankings) {
                if (user.getId().equals(userId)) {
                    user.setFollowed(following);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    public UserRankingAdapter(String userId, String contestId, UserClickListener listener) {
        mUserId = userId;
        mContestId = contestId;
        mListener = listener;
    }

    public void clear() {
        mRankings.clear();
        mLoadingTop = false;
        mLoadingBottom = false;
        notifyDataSetChanged();
    }

    public void addNextRankings(List<User> rankings) {

        if (rankings != null && rankings.size() > 0) {
            // This is the first new user's adapter position, counted past the top loader when it
            // shows. For example, with 5 users, no top loader and a bottom loader at row 5, adding
            // 3 users turns row 5 into the first new user and inserts rows 6 and 7.
            int initialPosition = mRankings.size() + (mLoadingTop ? 1 : 0);
            mRankings.addAll(rankings);
            if (mLoadingBottom) {
                mLoadingBottom = false;
                notifyItemChanged(initialPosition);
                notifyItemRangeInserted(initialPosition + 1, rankings.size() - 1);
            } else {
                notifyItemRangeInserted(initialPosition, rankings.size());
            }
        } else if (mLoadingBottom) {
            mLoadingBottom = false;
            // Read after clearing the flag, so the count is the loader's index.
            notifyItemRangeRemoved(getItemCount(), 1);
        }
    }

    public void addPreviousRankings(List<User> rankings) {
        if (rankings != null && rankings.size() > 0) {
            mRankings.addAll(0, rankings);
            // The loader's slot at 0 ends up as the last new user. For example, adding 3 users
            // changes row 0 and inserts 2 rows before it, so the changed row ends up at 2.
            if (mLoadingTop) {
                mLoadingTop = false;
                notifyItemChanged(0);
                notifyItemRangeInserted(0, rankings.size() - 1);
            } else {
                notifyItemRangeInserted(0, rankings.size());
            }
        } else if (mLoadingTop) {
            mLoadingTop = false;
            notifyItemRangeRemoved(0, 1);
        }
    }

    /**
     * The guard makes repeated calls add only one loader row; it becomes row 0 and shifts every
     * user down one position.
     */
    public void setLoadingTop() {
        if (!mLoadingTop) {
            mLoadingTop = true;
            notifyItemRangeInserted(0, 1);
        }
    }

    public void setLoadingBottom() {
        if (!mLoadingBottom) {
            mLoadingBottom = true;
            // After the flag is set, the count includes the loader, so the last index is the
            // loader's position.
            int position = getItemCount() - 1; // 0 based
            notifyItemRangeInserted(position, 1);
        }
    }

    @Override
    public UserRankingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != ITEM_TYPE_LOADER) {
            UserRankingView view = new UserRankingView(parent.getContext());
            // Coins are shown while yon and followers are hidden; the contest id is passed on
            // unless it is "global" in any letter case.
            view.setHideCoins(false);
            view.setHideYon(true);
            view.setHideFollowers(true);
            if (!"global".equalsIgnoreCase(mContestId)) {
                view.setContestId(mContestId);
            }

            return new ViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loader, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserRankingAdapter.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case ITEM_TYPE_LOADER:
                holder.itemView.setVisibility(View.VISIBLE);
                break;

            default:
                holder.bind(getItemAt(position), mUserId);
                break;
        }
    }

    private User getItemAt(int position) {
        // Removes the top loader's offset; for example, with the top loader shown, row 1 maps to
        // mRankings.get(0). A bottom loader needs no offset because it follows every user.
        position -= (mLoadingTop ? 1 : 0);
        return mRankings.get(position);
    }

    @Override
    public int getItemCount() {
        return mRankings.size() + (mLoadingTop ? 1 : 0) + (mLoadingBottom ? 1 : 0);
    }

    public boolean hasUsers() {
        return !mRankings.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        // The bottom loader is always the last row, so its index is recomputed from the current
        // count.
        if (mLoadingTop && position == 0) {
            return ITEM_TYPE_LOADER;
        } else if (mLoadingBottom && position == getItemCount() - 1) {
            return ITEM_TYPE_LOADER;
        } else {
            return ITEM_TYPE_USER;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private User mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable and reports the User last bound to this holder.
            itemView.setOnClickListener(this);
        }

        public void bind(User item, String userId) {
            mItem = item;
            UserRankingView view = (UserRankingView) itemView;
            view.setModel(item, userId);
        }

        @Override
        public void onClick(View v) {
            mListener.onUserClick(mItem);
        }
    }

    public Utils.OnUserFollowActionReceiver getReceiver() {
        return mReceiver;
    }
}
