/*
 * Shows a list of users to follow, one InviteUserView per row, and tracks two sets of user ids
 * alongside each User's followed flag: ids with a pending follow and ids marked completed. Callers
 * move ids from pending to completed with addCompletedUser or addCompletedAllUsers, and each of
 * those calls notifyDataSetChanged so binding reruns. Binding turns the sets into the row's state
 * and drops an id once its User reports being followed. isEnabled, getNotFriendsUsers and
 * usersAreAllFriends read the same three sources to decide which users still need action.
 */
package com.melleria.and.ui.registration.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melleria.and.R;
import com.melleria.and.common.BaseAppCompatActivity;
import com.melleria.and.common.recycler.BaseRecyclerListAdapter;
import com.melleria.and.common.recycler.BaseViewHolder;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.fragments.ProfileFragment;
import com.melleria.and.ui.registration.views.InviteUserView;

import java.util.ArrayList;
import java.util.HashSet;

public class FeaturedUsersAdapter extends BaseRecyclerListAdapter<User, BaseViewHolder> {

    /**
     * Ids of users whose follow was requested but not yet confirmed; the HashSet ignores
     * duplicates.
     */
    private final HashSet<String> mPendingUser = new HashSet<>();
    private final HashSet<String> mCompletedUser = new HashSet<>();
    private boolean mInviteAllMode;

    public FeaturedUsersAdapter(Context context, ArrayList<User> users) {
        super(context, users);
    }

    @Override
    protected View getView(ViewGroup parent, int viewType) {
        return new InviteUserView(parent.getContext());
    }

    @Override
    protected int getLayoutId(int viewType) {
        // No layout id is needed because getView builds the row in code.
        return 0;
    }

    @Override
    protected void onBindViewHolder(BaseViewHolder holder, final User user, int position, int viewType) {
        boolean pending = mPendingUser.contains(user.getId());
        boolean completedOnboarding = mCompletedUser.contains(user.getId());
        // Once the User reports being followed, its pending id is dropped and the local flag
        // cleared, so this bind already shows it as not pending. A completed id is dropped the
        // same way, but completedOnboarding keeps its value for this bind.
        if ( user.isFollowed() && pending ) {
            mPendingUser.remove(user.getId());
            pending = false;
        } else if ( user.isFollowed() && completedOnboarding ) {
            mCompletedUser.remove(user.getId());
        }
        boolean completed;
        // In invite-all mode a completed user is shown as done; otherwise only a pending id marks
        // the row as done.
        if ( mInviteAllMode && completedOnboarding ) {
            completed = true;
        } else {
            completed = pending;
        }
        ((InviteUserView) holder.itemView).setModel(user, null, completed, completedOnboarding);

        // Tapping the avatar shows the user's profile as a dialog; mContext must be a
        // BaseAppCompatActivity or the cast throws.
        holder.itemView.findViewById(R.id.user_image).setOnClickListener(v -> {
            ProfileFragment fragment = ProfileFragment.newInstance(user);
            if ( fragment != null ) {
                fragment.show(((BaseAppCompatActivity) mContext).getSupportFragmentManager(), "UserProfile");
            }
        });
    }

    @Override
    protected BaseViewHolder getViewHolderInstance(View view, int viewType) {
        return new BaseViewHolder(view);
    }

    public void addPendingUser(User user) {
        // Notifies only when the id is new, avoiding a needless rebind.
        if ( !mPendingUser.contains(user.getId())) {
            mPendingUser.add(user.getId());
            notifyDataSetChanged();
        }
    }

    /**
     * Notifies once after the whole batch, even if no id was new.
     */
    public void addPendingUser(ArrayList<User> users) {
        for(User user : users) {
            mPendingUser.add(user.getId());
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        User us = getItemAt(position);
        // A row is tappable only while its user is not followed, not completed and not pending,
        // and never in invite-all mode.
        return !us.isFollowed() && !mCompletedUser.contains(us.getId()) && !mPendingUser.contains(us.getId()) && !mInviteAllMode;
    }

    public void addCompletedAllUsers() {
        if ( mPendingUser != null ) {
            // Every pending id becomes completed, then every user in the data set, pending or not,
            // is flagged as followed.
            mCompletedUser.addAll(mPendingUser);
            mPendingUser.clear();
            if ( mDataSet != null ) {
                for(User user : mDataSet) {
                    user.setFollowed(true);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void addCompletedUser(User user) {
        mPendingUser.remove(user.getId());
        mCompletedUser.add(user.getId());
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that some rows may be disabled, so isEnabled is asked per row.
        return false;
    }

    /**
     * Returns null, not an empty list, when there is no data set.
     */
    public ArrayList<User> getNotFriendsUsers() {
        if ( mDataSet != null ) {
            ArrayList<User> nonFriendsUsers = new ArrayList<>();
            for (User user : mDataSet) {
                if ( !user.isFollowed() && !mCompletedUser.contains(user.getId()) && !mPendingUser.contains(user.getId()) ) {
                    nonFriendsUsers.add(user);
                }
            }
            return nonFriendsUsers;
        }
        return null;
    }

    /**
     * Unlike getNotFriendsUsers, pending users count as not yet friends here; with no data set the
     * answer is true.
     */
    public boolean usersAreAllFriends() {
        if ( mDataSet != null ) {
            for (User user : mDataSet) {
                if ( !user.isFollowed() && !mCompletedUser.contains(user.getId()) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * No notifyDataSetChanged here, so rows keep their completed look until the next rebind.
     */
    public void clearCompletedUsers() {
        mCompletedUser.clear();
    }
}
