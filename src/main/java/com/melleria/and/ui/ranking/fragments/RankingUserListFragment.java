/*
 * Shows a contest ranking as a scrolling list of users that opens centred on the boundary between
 * the rows before and after the user's position, then grows in both directions. refreshRankings
 * fetches the first earlier page and the first later page together, fills the adapter with both,
 * and hands the boundary index to centerToUser. After that, scroll events call
 * checkAndLoadSiblings, which asks getRankings for further pages using the prevInfo and nextInfo
 * cursors. mLoading blocks paging while the full-screen loader is up. Once centred, the first
 * fully visible row becomes the anchor that popup and overlay alerts need before they may appear.
 */
package com.melleria.and.ui.ranking.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.common.recycler.DividerDecorator;
import com.melleria.and.helpers.SharingActivity;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.Ranking;
import com.melleria.and.models.RankingList;
import com.melleria.and.models.YonAlert;
import com.melleria.and.services.RankingService;
import com.melleria.and.ui.home.views.MoreFriendsPlaceholderView;
import com.melleria.and.ui.ranking.RankingListActivity;
import com.melleria.and.ui.ranking.adapters.UserRankingAdapter;
import com.melleria.and.ui.registration.InviteFriendsActivity;

import rx.Observable;
import rx.Subscription;

public class RankingUserListFragment extends BaseFragment implements View.OnClickListener, MoreFriendsPlaceholderView.Listener {
    /**
     * Distance in rows from either end of the list at which the next page for that end is
     * requested; with 50 rows, a last visible position of 41 (above 40) asks for a later page.
     */
    private static final int LOAD_MORE_OFFSET = 10;
    private static final String CONTEST_ID = "CONTEST_ID";
    private static final String RANKING = "RANKING";
    private static final String USER_ID = "USER_ID";
    private static final String HIGHLIGHT_USER_ID = "HIGHLIGHT_USER_ID";
    private static final String FRIENDS_ONLY = "FRIENDS_ONLY";

    private UserRankingAdapter mAdapter;

    private LinearLayoutManager mLinearManager;
    private RecyclerView mRecyclerView;
    private View mLoaderLayout;
    private View mContentLayout;
    private View mEmptyPlaceholder;
    private MoreFriendsPlaceholderView mEmptyFriendsPlaceholder;
    private View mShareBt;

    private String mContestId;
    private String mUserId;
    private String mHighlightUserId;
    private Ranking mRanking;
    private boolean mIsGeneralRanking = false;
    private boolean mFriendsOnly;
    private boolean mLoading = false;

    /**
     * prevInfo pages toward the top and nextInfo toward the bottom; each keeps the token,
     * in-flight flag and no-more-data flag for its own direction.
     */
    private final RankingService.PageInfo prevInfo = new RankingService.PageInfo(true);
    private final RankingService.PageInfo nextInfo = new RankingService.PageInfo(false);

    private RankingService rankingService;
    private View mFirstItem;
    private Subscription mSubscription;
    /**
     * Stays true until centerToUser finds an anchor row, and is set back on every refresh so
     * alerts wait for the new list.
     */
    private boolean mLockOverlays = true;


    public static RankingUserListFragment newInstance(String contestId,
                                                      String userId,
                                                      String highlightUserId,
                                                      boolean friendsOnly,
                                                      Ranking ranking) {
        Bundle b = new Bundle();
        b.putString(CONTEST_ID, contestId);
        b.putString(USER_ID, userId);
        b.putString(HIGHLIGHT_USER_ID, highlightUserId);
        b.putBoolean(FRIENDS_ONLY, friendsOnly);
        b.putParcelable(RANKING, ranking);
        RankingUserListFragment f = new RankingUserListFragment();
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking_user_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mContestId = args.getString(CONTEST_ID);
            mUserId = args.getString(USER_ID);
            mHighlightUserId = args.getString(HIGHLIGHT_USER_ID);
            mFriendsOnly = args.getBoolean(FRIENDS_ONLY, false);
            // No user id means the general ranking, which uses the plain empty placeholder instead
            // of the invite-friends one.
            mIsGeneralRanking = mUserId == null;
            mRanking = args.getParcelable(RANKING);
        }

        mEmptyPlaceholder = view.findViewById(R.id.empty_placeholder);
        mEmptyFriendsPlaceholder = view.findViewById(R.id.no_results_layout);
        mEmptyFriendsPlaceholder.setListener(this);
        mEmptyFriendsPlaceholder.setContentText(R.string.more_friends_placeholder_ranking_content_text);

        mLoaderLayout = view.findViewById(R.id.loader_layout);
        mContentLayout = view.findViewById(R.id.content_layout);


        mShareBt = view.findViewById(R.id.share_bt);
        mShareBt.setOnClickListener(this);
        // Shown only when a Ranking was passed; after the first load it also needs at least one
        // row.
        mShareBt.setVisibility(mRanking == null ? View.GONE : View.VISIBLE);

        // The content layout is the RecyclerView itself, so setLoading hides and shows the list
        // directly.
        mRecyclerView = (RecyclerView) mContentLayout;
        mRecyclerView.setHasFixedSize(true);
        mLinearManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLinearManager);
        mRecyclerView.addItemDecoration(new DividerDecorator(
                ContextCompat.getColor(view.getContext(), R.color.grey_lighter),
                getResources().getDimensionPixelSize(R.dimen.featured_user_divider)
        ));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Every scroll, including the programmatic ones in centerToUser, re-checks both
                // ends; the guards in checkAndLoadSiblings keep it to one request per direction.
                checkAndLoadSiblings();
            }
        });

        mAdapter = new UserRankingAdapter(
                mHighlightUserId,
                mContestId,
                (RankingListActivity) getYonBaseActivity()
        );
        mRecyclerView.setAdapter(mAdapter);

        refreshRankings();
        Utils.registerUserFollowAction(getContext(), mAdapter.getReceiver());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new service is made on each resume; onPause depends on it, which holds because
        // onResume always runs before onPause.
        rankingService = new RankingService(getYonBaseActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        rankingService.onPause();
    }

    @Override
    public void onDestroy() {
        // A page still on its way goes on while the screen is in the background (nothing would
        // request it again, its loader row would stay); it is dropped only with the fragment.
        RetrofitRx.releaseSubscription(mSubscription);
        if (mAdapter != null) {
            Utils.unregisterReceiver(getContext(), mAdapter.getReceiver());
        }
        super.onDestroy();
    }

    /**
     * A direction is skipped while the full loader shows, while that direction has a request in
     * flight, or once it reported no more data. Its flag is set before posting the request so a
     * second scroll event cannot queue a duplicate.
     */
    private void checkAndLoadSiblings() {
        if (!mLoading &&
                !nextInfo.getLoading() &&
                !nextInfo.getNoMoreData() &&
                mLinearManager.findLastVisibleItemPosition() > mAdapter.getItemCount() - LOAD_MORE_OFFSET) {
            nextInfo.setLoading(true);
            requireActivity().runOnUiThread(() -> getRankings(nextInfo));
        }
        if (!mLoading &&
                !prevInfo.getLoading() &&
                !prevInfo.getNoMoreData() &&
                mLinearManager.findFirstVisibleItemPosition() < LOAD_MORE_OFFSET) {
            prevInfo.setLoading(true);
            requireActivity().runOnUiThread(() -> getRankings(prevInfo));
        }
    }

    /**
     * When rows exist both placeholders are hidden; otherwise a user ranking shows the
     * invite-friends placeholder and the general ranking shows the plain one.
     */
    private void refreshPlaceholders() {
        boolean hasUsers = mAdapter.hasUsers();
        if (!mIsGeneralRanking) {
            mEmptyFriendsPlaceholder.setVisibility(hasUsers ? View.GONE : View.VISIBLE);
            mEmptyPlaceholder.setVisibility(View.GONE);
        } else {
            mEmptyPlaceholder.setVisibility(hasUsers ? View.GONE : View.VISIBLE);
            mEmptyFriendsPlaceholder.setVisibility(View.GONE);
        }
    }

    // Scrolls so that the item at the given position ends up near the middle of the list
    private void centerToUser(int position) {
        mRecyclerView.scrollToPosition(position);
        // Posted so the layout has applied scrollToPosition before rows are looked up and
        // measured.
        mRecyclerView.post(() -> {
            int index = mLinearManager.findFirstCompletelyVisibleItemPosition();

            if (index != RecyclerView.NO_POSITION) {
                mFirstItem = mLinearManager.findViewByPosition(index);
                if (mFirstItem != null) {
                    // Alerts unlock and are processed half a second later only when an anchor row
                    // was found; the loader is cleared either way.
                    mLockOverlays = false;
                    // Moves down by half the first full row, then up by half the list height,
                    // which puts the target area near mid-screen; a 1000 px list moves up 500 px.
                    mRecyclerView.scrollBy(0, mFirstItem.getMeasuredHeight() / 2);
                    mRecyclerView.postDelayed(this::processAlerts, 500);
                }
            }
            mRecyclerView.scrollBy(0, -mRecyclerView.getMeasuredHeight() / 2);
            setLoading(false);
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the list laid out at full size while loading, which
     * centerToUser relies on when it measures rows.
     */
    private void setLoading(boolean loading) {
        mLoading = loading;
        if (mLoading) {
            mLoaderLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.INVISIBLE);
        } else {
            mLoaderLayout.setVisibility(View.INVISIBLE);
            mContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both cursors and the adapter, then requests both directions from the start (null
     * token) in parallel; zip waits for both answers. A failing side turns into an empty
     * RankingList so the other side still shows.
     */
    public void refreshRankings() {
        mLockOverlays = true;
        mFirstItem = null;
        prevInfo.reset();
        nextInfo.reset();
        mAdapter.clear();
        setLoading(true);

        Observable.zip(
                ApiManager.getYonService(requireContext())
                        .getRankingUsers(mUserId, mContestId, mFriendsOnly, null, true)
                        .onErrorReturn(e -> new RankingList()),
                ApiManager.getYonService(requireContext())
                        .getRankingUsers(mUserId, mContestId, mFriendsOnly, null, false)
                        .onErrorReturn(e -> new RankingList()),
                (rankingListPrev, rankingListNext) -> {
                    return new Pair<>(rankingListPrev, rankingListNext);
                })
                .compose(RetrofitRx.prepareForUi())
                .subscribe(rankings -> {
                    // Cursors are updated before rows are added, so the next scroll request uses
                    // the returned tokens.
                    prevInfo.update(rankings.first);
                    nextInfo.update(rankings.second);
                    // Earlier rows go in first so they stand above the later ones.
                    mAdapter.addNextRankings(rankings.first.data);
                    mAdapter.addNextRankings(rankings.second.data);
                    refreshPlaceholders();
                    mShareBt.setVisibility(mRanking != null && mAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                    // The count of earlier rows is the index of the first later row: with 20
                    // earlier rows, position 20 is the one scrolled to the middle.
                    centerToUser(rankings.first.data.size());
                });
    }

    /**
     * Fetches one page for the given direction from its stored token. The full loader is shown
     * only when the list is empty; otherwise a loader row appears at that end.
     */
    private void getRankings(RankingService.PageInfo pageInfo) {
        if (mAdapter.getItemCount() == 0) {
            setLoading(true);
        }
        pageInfo.setLoading(true);
        if (pageInfo.getReverse()) {
            mAdapter.setLoadingTop();
        } else {
            mAdapter.setLoadingBottom();
        }
        // Both directions may be loading at once: a new page does not release the other one.
        mSubscription = ApiManager.getYonService(requireContext())
                .getRankingUsers(
                        mUserId,
                        mContestId,
                        mFriendsOnly,
                        pageInfo.getToken(),
                        pageInfo.getReverse()
                )
                .compose(RetrofitRx.prepareForUi())
                .onErrorReturn(e -> new RankingList())
                .subscribe(rankings -> {
                    pageInfo.update(rankings);
                    if (pageInfo.getReverse()) {
                        // Earlier pages are inserted at the top and later pages appended at the
                        // bottom.
                        mAdapter.addPreviousRankings(rankings.data);
                    } else {
                        mAdapter.addNextRankings(rankings.data);
                    }
                    refreshPlaceholders();
                });
    }

    @Override
    public void onClick(View v) {
        // The share button is the only view registered with this listener.
        if (v.getId() == R.id.share_bt) {
            onShareRankingRequested();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Needs mRanking, which the button's visibility ensures; the shared position is the following
     * rank for friends-only lists and the global rank otherwise.
     */
    private void onShareRankingRequested() {
        new SharingActivity.Builder(requireActivity())
                .rankingSocial(
                        mRanking.getContestId(),
                        mRanking.getRankingName(requireContext(), mFriendsOnly),
                        mFriendsOnly ? mRanking.getFollowingPosition() : mRanking.getGlobalPosition()
                ).startActivity();
    }

    @Override
    public void onInviteFriendsRequested() {
        InviteFriendsActivity.startInviting(requireContext());
    }

    @Override
    public boolean canProcessPopupAlert(YonAlert alert) {
        // Popups wait until centring has found the anchor row.
        return !mLockOverlays && mFirstItem != null && super.canProcessPopupAlert(alert);
    }

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        // Each of the two known overlays points at a view inside the anchor row, as a circle or as
        // an oval padded by twice the default padding. If that view is missing or the name
        // differs, the base class decides.
        if (!mLockOverlays && mFirstItem != null && alert.name.equals("BOOST_RANKING_OVERLAY")) {
            View target = mFirstItem.findViewById(R.id.view_flipper);
            if (target != null) {
                getAlertManager()
                        .getOverlayBuilder(alert)
                        .setTarget(target)
                        .withCircleShape();
                return true;
            }
        }
        if (!mLockOverlays && mFirstItem != null && alert.name.equals("POINTS_RANKING_OVERLAY")) {
            View target = mFirstItem.findViewById(R.id.overlay_stats);
            if (target != null) {
                int padding = (int) getResources().getDimension(R.dimen.default_padding);
                getAlertManager()
                        .getOverlayBuilder(alert)
                        .setTarget(target)
                        .withOvalShape()
                        .setShapePadding(2 * padding);
                return true;
            }
        }
        return super.canProcessOverlayAlert(alert);
    }
}
