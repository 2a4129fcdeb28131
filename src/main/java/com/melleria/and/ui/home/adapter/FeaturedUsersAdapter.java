/*
 * Shows a horizontal row of users: a tap follows a user not yet followed and opens the profile of
 * one already followed. Pending follow requests are kept per user in mSubscriptions; while one is
 * pending the row hides both its add and check marks. The request's subscriber clears that entry
 * and rebinds the row when the request finishes or fails. The receiver returned by getReceiver
 * lets follow changes made elsewhere update the matching user here.
 */
package com.melleria.and.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.LinkNetworkResponse;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.fragments.ProfileFragment;
import com.melleria.and.ui.ranking.utils.LoadingInterface;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class FeaturedUsersAdapter extends RecyclerView.Adapter<FeaturedUsersAdapter.ViewHolder> implements View.OnClickListener {

    private static final int ITEM_TYPE_USER = 0;
    private static final int ITEM_TYPE_LOADER = 1;

    private final FragmentActivity mFragmentActivity;
    /**
     * Fallback name for users without a username.
     */
    private final String mAnonymous;
    /**
     * Asked by getItemViewType whether more data is loading.
     */
    private final LoadingInterface mLoadingInterface;
    private final List<User> mUsers;
    /**
     * Follow requests in flight, keyed by user; the presence of a key is what hides a row's follow
     * marks.
     */
    private final HashMap<User, Subscription> mSubscriptions = new HashMap<>();

    private final Utils.OnUserFollowActionReceiver mReceiver = new Utils.OnUserFollowActionReceiver() {
        @Override
        public void onUserFollowActionReceived(String id, boolean state) {
            if (mUsers == null || mUsers.size() == 0)
                return;

            // Only the first user with a matching id is updated, and then the whole list is
            // refreshed.
            for (User user : mUsers) {
                if (!user.getId().equals(id))
                    continue;

                user.setFollowed(state);
                notifyDataSetChanged();
                return;
            }
        }
    };

    public FeaturedUsersAdapter(FragmentActivity context, LoadingInterface loadingInterface) {
        mAnonymous = context.getString(R.string.global_anonymous);
        mFragmentActivity = context;
        mUsers = new ArrayList<>();
        mLoadingInterface = loadingInterface;
    }

    public Utils.OnUserFollowActionReceiver getReceiver() {
        return mReceiver;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it send no change
     * notifications.
     */
    public List<User> getUsers() {
        return mUsers;
    }

    public void setUsers(final List<User> users) {
        mUsers.clear();
        mUsers.addAll(users);
        notifyDataSetChanged();
    }

    public void clearUsers() {
        mUsers.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        switch (viewType) {
            case ITEM_TYPE_USER:
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_horizontal, parent, false);
                return new ViewHolder(view);

            case ITEM_TYPE_LOADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loader, parent, false);
                return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Loader rows are left unbound, so they carry no tag.
        if (getItemViewType(position) == ITEM_TYPE_USER)
            holder.bind(mUsers.get(position), position);
    }

    @Override
    public int getItemCount() {
        // No extra row is added for the loader; see getItemViewType.
        int count = 0;
        if (mUsers != null) {
            count += mUsers.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // While loading, the last position, which holds a user, is shown as the loader instead;
        // with no users there is no position to show it.
        if (mLoadingInterface != null && mLoadingInterface.isLoadingNextData() &&
                position == getItemCount() - 1) {

            return ITEM_TYPE_LOADER;
        }
        return ITEM_TYPE_USER;
    }

    @Override
    public void onClick(View view) {
        // The position comes from the tag set in bind. The loader row is never bound, so it has
        // no tag and its clicks are ignored.
        if (view.getTag() == null) return;
        int position = (int) view.getTag();
        User user = mUsers.get(position);
        // A user not yet followed is followed through the API, and the subscription is stored so
        // the row shows no marks until the reply.
        if (!user.isFollowed()) {
            mSubscriptions.put(user, ApiManager.getYonService(mFragmentActivity).follow(Collections.singletonList(user.getId()))
                    .compose(RetrofitRx.prepareForUi())
                    .subscribe(new InviteUserSubscriber(user, position)));
        } else {
            // Open user profile
            ProfileFragment.newInstance(user).show(mFragmentActivity.getSupportFragmentManager(), "UserProfile");
            // Tracks the user's id through trackUserFollow, the same call made after a successful
            // follow.
            TrackingManager.getInstance().trackUserFollow(user.getId());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final ImageView mImage;
        private final View mAddIndicator;
        private final View mCheckIndicator;
        private Subscription mUserPictureSub;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(FeaturedUsersAdapter.this);
            mName = itemView.findViewById(R.id.name);
            mImage = itemView.findViewById(R.id.image);
            mAddIndicator = itemView.findViewById(R.id.add_indicator);
            mCheckIndicator = itemView.findViewById(R.id.check_indicator);
        }

        void bind(final User user, final int position) {
            // Drops a picture request still pending for the user this holder showed before.
            RetrofitRx.releaseSubscription(mUserPictureSub);

            itemView.setTag(position);
            mName.setText(user.getUsername(mAnonymous));

            // A neutral background hides the previous user's picture until the new URL arrives.
            mImage.setImageResource(R.drawable.bg_gray);
            mUserPictureSub = ApiManager.getYonFirebaseService().getUserPictureUrl(user.getId())
                    .compose(RetrofitRx.prepareSingleForUi())
                    .subscribe(uri -> {
                        Picasso.get().load(uri).fit().centerCrop()
                                .placeholder(R.drawable.ic_profile_default)
                                .error(R.drawable.ic_profile_default)
                                .into(mImage);
                        RetrofitRx.releaseSubscription(mUserPictureSub);

                    }, e -> mImage.setImageResource(R.drawable.ic_profile_default));

            if (mSubscriptions.containsKey(user)) {
                mAddIndicator.setVisibility(View.GONE);
                mCheckIndicator.setVisibility(View.GONE);
            } else {
                // Followed users show the check mark, others the add mark.
                mAddIndicator.setVisibility(user.isFollowed() ? View.GONE : View.VISIBLE);
                mCheckIndicator.setVisibility(user.isFollowed() ? View.VISIBLE : View.GONE);
            }
        }

        public void clear() {
            RetrofitRx.releaseSubscription(mUserPictureSub);
        }
    }

    /**
     * Receives the reply to one follow request and keeps the user and row position it was made
     * for.
     */
    private class InviteUserSubscriber extends Subscriber<LinkNetworkResponse> {
        private final User mUser;
        private final int mPosition;

        InviteUserSubscriber(User user, int position) {
            mUser = user;
            mPosition = position;
        }

        @Override
        public void onNext(LinkNetworkResponse response) {
            // The user is marked followed only on a reply; onError leaves the flag as it was.
            mUser.setFollowed(true);
            TrackingManager.getInstance().trackUserFollow(mUser.getId());
        }

        @Override
        public void onCompleted() {
            // Both end paths remove the pending entry and release its subscription, then rebind
            // the stored position so the row's follow marks return.
            Subscription subscription = mSubscriptions.get(mUser);
            if (subscription != null) {
                mSubscriptions.remove(mUser);
                RetrofitRx.releaseSubscription(subscription);
            }
            notifyItemChanged(mPosition);
        }

        @Override
        public void onError(Throwable e) {
            Subscription subscription = mSubscriptions.get(mUser);
            if (subscription != null) {
                mSubscriptions.remove(mUser);
                RetrofitRx.releaseSubscription(subscription);
            }
            notifyItemChanged(mPosition);
        }
    }
}
