/*
 * Shows a paged list of users as InviteUserView rows, with a loader row at the end while the
 * LoadingInterface reports that more data is loading. It also counts pages for the caller: each
 * addUsers call moves the next-page index on by one, and clearUsers resets it to zero. Tapping a
 * row opens a ProfileFragment dialog for that user. Follow state can change in two ways: for every
 * user through addCompletedAllUsers, or for one user through the receiver returned by getReceiver.
 * Both paths refresh the whole list.
 */
package com.melleria.and.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.helpers.Utils;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.fragments.ProfileFragment;
import com.melleria.and.ui.ranking.utils.LoadingInterface;
import com.melleria.and.ui.registration.views.InviteUserView;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> implements View.OnClickListener{

    private static final int FIRST_PAGE = 0;
    /**
     * Counts how many addUsers calls have happened since the last clear, so the caller can ask for
     * the next page by index.
     */
    private int mNextPage = FIRST_PAGE;

    private final FragmentActivity mContext;
    private final List<User> mUsers;

    private final LoadingInterface mLoadingInterface;

    private static final int ITEM_TYPE_USER = 0;
    private static final int ITEM_TYPE_LOADER = 1;

    public UserAdapter(final FragmentActivity activity, final LoadingInterface loadingInterface){
        mUsers = new ArrayList<>();
        mContext = activity;
        mLoadingInterface = loadingInterface;
    }

    /**
     * Returns the adapter's own list, so a caller that changes it also changes what the adapter
     * shows, without any notification.
     */
    public List<User> getUsers(){
        return mUsers;
    }

    public void addUsers(final List<User> results) {
        // Counts up even when the page is empty; for example, after clearUsers and two addUsers
        // calls, getNextPage returns 2.
        mNextPage++;
        mUsers.addAll(results);
        notifyDataSetChanged();

    }

    public void clearUsers() {
        mNextPage = FIRST_PAGE;
        mUsers.clear();
        notifyDataSetChanged();
    }

    @Override
    public UserAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != ITEM_TYPE_LOADER) {
            // User rows are built in code rather than inflated; bind's cast to InviteUserView
            // depends on every non-loader holder being created here.
            final InviteUserView view = new InviteUserView(parent.getContext());
            return new ViewHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loader, parent, false);

            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(UserAdapter.ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_TYPE_USER) { // it's an user.
            holder.bind(mUsers.get(position), position);
        }
    }

    public int getNextPage() {
        return mNextPage;
    }

    public int getDataCount() {
        return mUsers != null ? mUsers.size() : 0;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (mUsers != null) {
            count += mUsers.size();
        }
        // A null loading interface is treated as never loading, so no loader row is added.
        if (mLoadingInterface != null && mLoadingInterface.isLoadingNextData()) {
            count += 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The loader can only be the final position, and only while loading is reported; every
        // other position counts as a user.
        if (mLoadingInterface != null && mLoadingInterface.isLoadingNextData() && position == getItemCount() - 1) {
            return ITEM_TYPE_LOADER;
        }
        else {
            return ITEM_TYPE_USER;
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

        // The position comes from the tag set in bind, so it indexes mUsers directly.
        final User user = mUsers.get(position);

        // Opens the profile as a dialog on the activity's fragment manager, under the tag
        // "UserProfile".
        ProfileFragment.newInstance(user).show(mContext.getSupportFragmentManager(), "UserProfile");
    }

    /**
     * Adds to all the users in this adapter followed=true.
     */
    public void addCompletedAllUsers() {
        // Marks every loaded user as followed in place, then redraws all rows at once.
        if (mUsers != null) {
            for(final User user : mUsers) {
                user.setFollowed(true);
            }
        }
        notifyDataSetChanged();// force refresh to show changes.
    }

    private final Utils.OnUserFollowActionReceiver mReceiver =  new Utils.OnUserFollowActionReceiver() {
        @Override
        public void onUserFollowActionReceived(final String userId, final boolean followed) {
            // Updates only the first user whose id matches, refreshes, and stops; if no user
            // matches, nothing is redrawn.
            if(mUsers != null && mUsers.size() != 0) {
                for(final User user : mUsers) {
                    if (user.getId().equals(userId)) {
                        user.setFollowed(followed);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    };

    public Utils.OnUserFollowActionReceiver getReceiver(){
        return mReceiver;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(UserAdapter.this);
        }

        void bind(User user, int position) {
            // Stores the bind-time position so the shared onClick handler can find this row's
            // user.
            itemView.setTag(position);
            ((InviteUserView) itemView).setModel(user,null,false, false);
        }
    }
}
