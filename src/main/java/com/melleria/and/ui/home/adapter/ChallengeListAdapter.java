/*
 * Builds the explore screen's single scrolling list: a top header that hosts a featured-users
 * child fragment, one row per contest, a section header shown only when there are themes, then one
 * row per theme (ChallengeList). The owning fragment feeds data through setFeaturedUsers,
 * setContests and setThemes, and must call setContext and setFragmentActivity before rows are
 * bound or clicked. Each contest and theme row stores its position as a view tag, so the shared
 * onClick can map a tap back to its item. Unread counts (pastille) are summed per list into two
 * running totals, and their combined figure is reported to the listener whenever either changes.
 */
package com.melleria.and.ui.home.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.ChallengeList;
import com.melleria.and.models.Contest;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.fragments.FeaturedUserListFragment;
import com.melleria.and.ui.home.utils.PastilleListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class ChallengeListAdapter extends RecyclerView.Adapter<ChallengeListAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Tag used both to add the featured-users fragment and to look it up again in
     * HeaderTopViewHolder.bind.
     */
    public static final String TAG_FEATURED_USER_LIST_FRAGMENT = "FeaturedUserListFragment";
    /**
     * Rows run in this order: top header, contests, section header, challenges, as worked out in
     * getItemViewType.
     */
    private static final int ITEM_TYPE_HEADER_TOP = 0;
    private static final int ITEM_TYPE_CONTESTS = 1;
    private static final int ITEM_TYPE_HEADER = 2;
    private static final int ITEM_TYPE_CHALLENGES = 3;
    /**
     * Host whose child fragment manager holds the featured-users fragment.
     */
    private final Fragment mFragment;
    /**
     * Used for string resources in theme rows and, when it is a YonBaseActivity, to open a tapped
     * contest or theme.
     */
    private Context mContext;
    private YonBaseActivity mActivity;
    private PastilleListener mPastilleListener;
    /**
     * Running sums of the unread counts in mContests and mThemes; the setters recompute them and
     * onClick lowers them as items are opened.
     */
    private int contestsPastilles = 0;
    private int themesPastilles = 0;

    /**
     * These lists hold their own element references, copied by the setters, so later changes to a
     * caller's list do not reach the adapter.
     */
    private final List<User> mFeaturedUsers = new ArrayList<>();
    private final List<Contest> mContests = new ArrayList<>();
    private final List<ChallengeList> mThemes = new ArrayList<>();

    public ChallengeListAdapter(Fragment fragment) {
        mFragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ITEM_TYPE_HEADER_TOP: {
                View view = inflater.inflate(R.layout.item_explore_header_top, parent, false);

                // Each time a top header holder is created, a new featured-users fragment replaces
                // whatever the container held and is seeded with the current users.
                FeaturedUserListFragment featuredFragment = FeaturedUserListFragment.newInstance();
                featuredFragment.setUsers(mFeaturedUsers);

                // The fragment can only be found by tag once the commit has run, so runOnCommit
                // triggers a full rebind and HeaderTopViewHolder.bind can then reach it;
                // commitAllowingStateLoss does not throw if the host's state was already saved.
                mFragment.getChildFragmentManager().beginTransaction()
                        .replace(R.id.featured_users_container, featuredFragment, TAG_FEATURED_USER_LIST_FRAGMENT)
                        .runOnCommit(this::notifyDataSetChanged)
                        .commitAllowingStateLoss();
                return new HeaderTopViewHolder(view);
            }

            case ITEM_TYPE_CONTESTS: {
                View view = inflater.inflate(R.layout.item_contest, parent, false);
                return new ContestViewHolder(view);
            }

            case ITEM_TYPE_HEADER: {
                View view = inflater.inflate(R.layout.item_explore_header, parent, false);
                return new ViewHolder(view);
            }

            // Any unknown view type falls through to a theme row.
            case ITEM_TYPE_CHALLENGES:
            default: {
                View view = inflater.inflate(R.layout.item_challenge_list, parent, false);
                return new FeedsViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_HEADER_TOP:
            case ITEM_TYPE_HEADER: {
                // Header rows take no item; their bind reads adapter state directly.
                holder.bind(null, null, position);
                break;
            }

            case ITEM_TYPE_CONTESTS: {
                // Contests start right after the top header, so position 1 maps to index 0.
                holder.bind(null, mContests.get(position - 1), position);
                break;
            }

            case ITEM_TYPE_CHALLENGES: {
                // Example: with 3 contests, position 5 is the first theme, at index 5 - 1 - 3 - 1
                // = 0.
                holder.bind(mThemes.get(getChallengePositionInList(position)), null, position);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One top header, every contest and every theme, plus one section header only when there
        // are themes; 3 contests and 2 themes give 1 + 3 + 2 + 1 = 7 rows.
        int count = 1 + mContests.size() + mThemes.size();
        if (!mThemes.isEmpty())
            count += 1;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_TYPE_HEADER_TOP;
        }

        // Positions 1 through the contest count are contests.
        if (mContests.size() != 0 && position - 1 < mContests.size()) {
            return ITEM_TYPE_CONTESTS;
        }

        // The section header sits just before the themes: with 7 rows and 2 themes it is position
        // 7 - 2 - 1 = 4.
        if (position == getItemCount() - mThemes.size() - 1) {
            return ITEM_TYPE_HEADER;
        }

        return ITEM_TYPE_CHALLENGES;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Drops a contest row's pending picture request when the row scrolls away; the base
        // holder's clear does nothing.
        holder.clear();
    }

    @Override
    public void onClick(View v) {
        // The gift icon carries the same position tag as its contest row.
        if (v.getId() == R.id.gift) {
            int pos = (int) v.getTag();
            Contest contest = mContests.get(pos - 1);
            mActivity.getChallengeService().showContestHint(contest);
        } else {

            final int pos = (int) v.getTag();
            // Position 0 is the top header and is ignored.
            if (pos > 0) {

                if (pos - 1 < mContests.size()) {

                    final Contest contest = mContests.get(pos - 1);
                    if (contest != null) {

                        // Opening an item marks it read: its count leaves the running total, so a
                        // total of 5 with this contest at 2 drops to 3, and the listener gets the
                        // new combined sum.
                        this.contestsPastilles -= contest.pastille;

                        contest.pastille = 0;

                        if (mPastilleListener != null)
                            mPastilleListener.onPastilleUpdated(contestsPastilles + this.themesPastilles);

                        // Rebinding hides the row's read indicator and drops its bold name.
                        notifyItemChanged(pos);

                        if(mContext instanceof YonBaseActivity){
                            ((YonBaseActivity)mContext).getActionService().displayContest(contest);
                        }
                    }
                } else {

                    // Any position past the contests is taken as a theme; the section header row
                    // has no click listener, so it never reaches this branch.
                    final ChallengeList challengeList = mThemes.get(getChallengePositionInList(pos));
                    if (challengeList != null) {

                        this.themesPastilles -= challengeList.pastille;

                        challengeList.pastille = 0;

                        if (mPastilleListener != null)
                            mPastilleListener.onPastilleUpdated(contestsPastilles + themesPastilles);

                        notifyItemChanged(pos);

                        if(mContext instanceof YonBaseActivity)
                            ((YonBaseActivity)mContext).getActionService().displayChallengeList(challengeList);
                    }
                }
            }
        }
    }

    /**
     * Must be set before theme rows bind, since FeedsViewHolder.bind reads a string through it.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setPastilleListener(PastilleListener listener) {
        mPastilleListener = listener;
    }

    /**
     * Needed by gift clicks and by the avatar click in contest rows.
     */
    public void setFragmentActivity(YonBaseActivity activity) {
        mActivity = activity;
    }

    /**
     * Only refreshes the list; the top header's bind then hands these users to the featured
     * fragment.
     */
    public void setFeaturedUsers(final List<User> users) {
        mFeaturedUsers.clear();
        mFeaturedUsers.addAll(users);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contests and recounts their unread total from scratch, so earlier decrements
     * from onClick are discarded, then reports the combined total.
     */
    public void setContests(final List<Contest> contests) {
        mContests.clear();
        mContests.addAll(contests);
        notifyDataSetChanged();

        contestsPastilles = 0;
        for (Contest contest : contests)
            contestsPastilles += contest.pastille;

        if (mPastilleListener != null)
            mPastilleListener.onPastilleUpdated(contestsPastilles + themesPastilles);
    }

    /**
     * Works like setContests for themes; going from no themes to some also adds the section header
     * row.
     */
    public void setThemes(final List<ChallengeList> themes) {
        mThemes.clear();
        mThemes.addAll(themes);
        notifyDataSetChanged();

        themesPastilles = 0;
        for (ChallengeList cl : themes)
            themesPastilles += cl.pastille;

        if (mPastilleListener != null)
            mPastilleListener.onPastilleUpdated(contestsPastilles + themesPastilles);
    }

    /**
     * Maps an adapter position to a theme index by skipping the top header, the contests and the
     * section header.
     */
    private int getChallengePositionInList(int position) {
        return position - 1 - mContests.size() - 1;
    }

    /**
     * Used as is for the section header; subclasses override bind with whichever of the two items
     * their row uses, and override clear to drop pending work.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        void bind(final ChallengeList theme, final Contest contest, final int position) {

        }

        void clear() {

        }

    }

    /**
     * Contest row with the creator's avatar and name, an unread badge and a gift icon; it holds
     * the avatar URL request so a reused row can drop it.
     */
    private class ContestViewHolder extends ViewHolder {
        private final ImageView mImage;
        private final TextView mName;
        private final TextView mUsername;
        private final TextView mPeople;
        private final View mPeopleIcon;
        private final View mGift;
        private final AppCompatTextView mReadIndicator;

        private Subscription mUserPictureSubscription;

        ContestViewHolder(@NonNull View itemView) {
            super(itemView);

            // Row and gift clicks both go to the adapter's onClick, which tells them apart by view
            // id.
            itemView.setOnClickListener(ChallengeListAdapter.this);

            mImage = itemView.findViewById(R.id.image);
            mName = itemView.findViewById(R.id.name);

            mUsername = itemView.findViewById(R.id.username);

            mPeopleIcon = itemView.findViewById(R.id.people_icon);
            mPeople = itemView.findViewById(R.id.people_text);

            mGift = itemView.findViewById(R.id.gift);

            mReadIndicator = itemView.findViewById(R.id.item_contest_read_indicator);

            if (mGift != null)
                mGift.setOnClickListener(ChallengeListAdapter.this);
        }

        @Override
        void bind(final ChallengeList theme, final Contest contest, final int position) {
            // A reused holder may still be waiting on the previous contest's picture URL;
            // releasing it keeps a late result from landing on this row.
            RetrofitRx.releaseSubscription(mUserPictureSubscription);

            // The position tags let onClick find this contest again.
            itemView.setTag(position);
            mGift.setTag(position);

            User user = contest.getUser();
            mUsername.setText(user == null ? null : user.getUsername());
            // The follower count is filled in, but both the count and its icon are hidden.
            mPeople.setText(user == null ? "0" : Integer.toString(user.getMetadata().getFollowerCount()));
            mPeopleIcon.setVisibility(View.GONE);
            mPeople.setVisibility(View.GONE);

            if (user == null) {
                Picasso.get().load(R.drawable.ic_profile_default).centerCrop().fit().into(mImage);

            } else {
                // Get image url
                mUserPictureSubscription = user.getPictureUrl().compose(RetrofitRx.prepareSingleForUi()).subscribe(uri -> {

                    Picasso.get().load(uri).fit().centerCrop()
                            .placeholder(R.drawable.ic_profile_default).error(R.drawable.ic_profile_default).into(mImage);
                    // Released once the URL has been handed to Picasso, since the request is then
                    // done.
                    RetrofitRx.releaseSubscription(mUserPictureSubscription);

                }, e -> Picasso.get().load(R.drawable.ic_profile_default).centerCrop().fit().into(mImage));
            }

            // Tapping the avatar opens the creator's profile by the contest's userId rather than
            // through the user object.
            mImage.setOnClickListener(view -> mActivity.getUserService().displayProfile(contest.userId));

            // The badge shows the unread count and is hidden at zero.
            mReadIndicator.setVisibility(contest.pastille > 0 ? View.VISIBLE : View.GONE);
            mReadIndicator.setText(String.valueOf(contest.pastille));

            mName.setText(contest.name);
            // NORMAL drops the inherited style. The name is then bold only while there are unread
            // items.
            mName.setTypeface(Typeface.create(mName.getTypeface(), Typeface.NORMAL), contest.pastille > 0 ? Typeface.BOLD : Typeface.NORMAL);
        }

        @Override
        public void clear() {
            RetrofitRx.releaseSubscription(mUserPictureSubscription);
        }
    }

    /**
     * Theme row showing an icon, a name and an unread text built from the count.
     */
    private class FeedsViewHolder extends ViewHolder {
        private final ImageView mImage;
        private final TextView mUnread;
        private final TextView mName;
        private final AppCompatTextView mReadIndicator;

        FeedsViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(ChallengeListAdapter.this);
            mImage = itemView.findViewById(R.id.image);
            mUnread = itemView.findViewById(R.id.unread);
            mName = itemView.findViewById(R.id.name);
            mReadIndicator = itemView.findViewById(R.id.item_contest_read_indicator);
        }

        @Override
        void bind(final ChallengeList theme, final Contest contest, final int position) {
            itemView.setTag(position);

            // explore_new_bets is used as a format string that takes the unread count.
            String format = mContext.getString(R.string.explore_new_bets);

            String url = theme.icon;
            // With an empty icon URL no image is loaded, and the view keeps what it showed before.
            if (!TextUtils.isEmpty(url))
                Picasso.get().load(url).centerCrop().fit().into(mImage);

            mUnread.setText(String.format(format, theme.pastille));

            mReadIndicator.setVisibility(theme.pastille > 0 ? View.VISIBLE : View.GONE);
            mReadIndicator.setText(String.valueOf(theme.pastille));

            mName.setText(theme.name);
            // Theme names are bold whatever the count, unlike contest names.
            mName.setTypeface(mName.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Top header with a title and divider for the contests section, plus the container of the
     * featured-users fragment.
     */
    private class HeaderTopViewHolder extends ViewHolder {
        private final TextView mName;
        private final View mDivider;
        private final View mContainer;

        HeaderTopViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
            mDivider = itemView.findViewById(R.id.divider);

            mContainer = itemView.findViewById(R.id.featured_users_container);
            // Gift clicks here go to onClick, which reads a position tag from the view.
            View gift = itemView.findViewById(R.id.gift);
            if (gift != null)
                gift.setOnClickListener(ChallengeListAdapter.this);
        }

        @Override
        void bind(final ChallengeList theme, final Contest contest, final int position) {

            // With no contests the title and divider are hidden, though the title text is still
            // set.
            if (mContests == null || mContests.size() == 0) {
                mName.setText(R.string.challenge_explore_yonis);
                mDivider.setVisibility(View.GONE);
                mName.setVisibility(View.GONE);
            } else {
                mName.setText(R.string.explore_contests);
                mDivider.setVisibility(View.VISIBLE);
                mName.setVisibility(View.VISIBLE);
            }

            // The fragment exists only once the transaction from onCreateViewHolder has committed;
            // before that this step is skipped, and the commit's rebind runs it again.
            Fragment fragment = mFragment.getChildFragmentManager().findFragmentByTag(ChallengeListAdapter.TAG_FEATURED_USER_LIST_FRAGMENT);
            if (fragment instanceof FeaturedUserListFragment) {
                FeaturedUserListFragment featuredFragment = (FeaturedUserListFragment) fragment;
                featuredFragment.setUsers(mFeaturedUsers);
                // The container is hidden when the fragment reports no users.
                mContainer.setVisibility(featuredFragment.hasUsers() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
