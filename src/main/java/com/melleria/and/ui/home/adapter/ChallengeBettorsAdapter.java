/*
 * Adapter for a list of bettors with a selector row at position 0 and, while LoadingInterface
 * reports loading, a loader row at the end. getItemCount adds one row for the selector when data
 * is set and one for the loader, and getItemViewType and getItemAt map positions back; for example
 * five users while loading give seven rows: selector at 0, users at 1 to 5 (data 0 to 4), loader
 * at 6. getView builds each row kind and onBindViewHolder fills it. A follow receiver, exposed
 * through getReceiver, updates the followed flag of a matching user and redraws.
 */
package com.melleria.and.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.common.recycler.BaseRecyclerListAdapter;
import com.melleria.and.common.recycler.BaseViewHolder;
import com.melleria.and.helpers.Utils;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.views.BettorView;
import com.melleria.and.ui.home.views.SelectorView;

public class ChallengeBettorsAdapter extends BaseRecyclerListAdapter<User, BaseViewHolder> {

    private static final int ITEM_TYPE_BET = 0;
    private static final int ITEM_TYPE_LOADER = 1;
    private static final int ITEM_TYPE_SELECTOR = 2;

    public interface LoadingInterface {
        boolean isLoadingData();
    }

    /**
     * Queried on every count and type lookup, so the loader row appears or disappears as soon as
     * its answer changes and the adapter is notified.
     */
    private final LoadingInterface mLoadingInterface;

    private final SelectorView.Listener mSelectorListener;

    private final boolean mDefaultFriends;
    /**
     * Applied to the selector on every bind; setSelectorColor replaces it and redraws.
     */
    private int mSelectorColor;

    public ChallengeBettorsAdapter(Context context, ChallengeBettorsAdapter.LoadingInterface loadingInterface, SelectorView.Listener selectorListener, boolean defaultFriends) {
        // Starts with no data; until mDataSet is set, no selector or bettor rows exist.
        super(context, null);

        mSelectorColor = ContextCompat.getColor(context, R.color.coral);
        mLoadingInterface = loadingInterface;
        mSelectorListener = selectorListener;
        mDefaultFriends = defaultFriends;
        // Stable ids come from getItemId below, which gives the selector and loader rows fixed
        // negative ids.
        setHasStableIds(true);
    }

    @Override
    protected void onBindViewHolder(BaseViewHolder holder, User data, int position, int type) {
        switch (type) {
            case ITEM_TYPE_BET:
                BettorView view = (BettorView)holder.itemView;
                view.setModel(getItemAt(position));
                break;
            case ITEM_TYPE_SELECTOR:
                // Listener, color and friends option are set on every bind, so a rebind after
                // setSelectorColor picks up the new color.
                SelectorView selectorView = holder.itemView.findViewById(R.id.selector_view);
                selectorView.setBackgroundColor(mSelectorColor);
                selectorView.setListener(mSelectorListener);
                selectorView.setMyFriendsEnabled(true);
                break;
        }
    }

    @Override
    public User getItemAt(int position) {
        // Position 0 is the selector row, so data items are shifted by one
        return mDataSet != null ? super.getItemAt(position - 1) : null;
    }

    @Override
    protected BaseViewHolder getViewHolderInstance(View view, int type) {
        return new BaseViewHolder(view);
    }

    @Override
    protected View getView(ViewGroup container, int type) {
        switch (type) {
            case ITEM_TYPE_BET:
                return new BettorView(container.getContext());
            case ITEM_TYPE_SELECTOR:
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.challenge_bettors_selector, container, false);
                SelectorView selectorView = layout.findViewById(R.id.selector_view);
                // The initial friends filter is applied only when the view is created, so
                // rebinding does not reset it.
                selectorView.setShowOnlyFriends(mDefaultFriends);
                return layout;
            default:
                // Only the loader type reaches the base class here.
                return super.getView(container, type);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The loader check comes first, so with no data and loading on, the single row at position
        // 0 is the loader, not the selector.
        if(mLoadingInterface.isLoadingData() && position == getItemCount() - 1) {
            return ITEM_TYPE_LOADER;
        }
        if(mDataSet != null && position == 0) {
            return ITEM_TYPE_SELECTOR;
        }
        return ITEM_TYPE_BET;
    }

    @Override
    public long getItemId(int position) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_BET:
                // Bettor ids are their positions, which are never negative, so they cannot clash
                // with the selector's -2 or the loader's -1.
                return position;
            case ITEM_TYPE_SELECTOR:
                return -2;
            case ITEM_TYPE_LOADER:
                return -1;
            default:
                return super.getItemId(position);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one for the selector row whenever data is present; with no data there is no
        // selector, so the count is zero or just the loader row.
        int size = mDataSet != null ? mDataSet.size() + 1 : 0;
        return mLoadingInterface.isLoadingData() ? size + 1: size;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId(int type) {
        return R.layout.item_loader;
    }

    /**
     * Stops at the first user whose id matches and redraws the whole list; nothing happens while
     * the data set is empty or unset.
     */
    private final Utils.OnUserFollowActionReceiver mReceiver = new Utils.OnUserFollowActionReceiver() {
        @Override
        public void onUserFollowActionReceived(String userId, boolean isFollowing) {
            if(mDataSet == null || mDataSet.size() == 0) {
                return;
            }

            for (User user : mDataSet) {
                if(user.getId().equals(userId)) {
                    user.setFollowed(isFollowing);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    /**
     * The caller registers and unregisters this same instance to receive follow changes.
     */
    public Utils.OnUserFollowActionReceiver getReceiver() {
        return mReceiver;
    }

    /**
     * A full refresh rebinds the selector row so it takes the new color.
     */
    public void setSelectorColor(int selectorColor) {
        mSelectorColor = selectorColor;
        notifyDataSetChanged();
    }
}
