/*
 * Shows the users who bet on one challenge, loaded page by page from the API, either all bettors
 * or friends only. onResume, pull-to-refresh and filter changes reset to page 0 and reload.
 * Scrolling near the end requests the next page. mIsLoadingData and mNoMoreResults keep the scroll
 * listener from firing duplicate or pointless requests. Only one API subscription is held, in
 * mSubscription. It is released before each new request and on detach. A bottom invite banner
 * appears outside friends mode when more than a day has passed since it was last dismissed or
 * used, a time stored in shared preferences.
 */
package com.melleria.and.ui.home.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.common.recycler.DividerDecorator;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.helpers.SharingActivity;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.adapter.ChallengeBettorsAdapter;
import com.melleria.and.ui.home.views.MoreFriendsPlaceholderView;
import com.melleria.and.ui.home.views.SelectorView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class ChallengeBettorsFragment extends BaseFragment
    implements ChallengeBettorsAdapter.LoadingInterface, SelectorView.Listener,
    MoreFriendsPlaceholderView.Listener, View.OnClickListener {

    private static final String BUNDLE_CHALLENGE = "BUNDLE_CHALLENGE";
    private static final String BUNDLE_DEFAULT_FRIENDS = "BUNDLE_DEFAULT_FRIENDS";
    /**
     * Thirty seconds in milliseconds, used only by autoRefresh.
     */
    private static final long AUTO_REFRESH_TIMER = 30000;
    /**
     * With 20 items loaded, the next page is requested once the last visible position exceeds 17,
     * that is 18 or 19.
     */
    private static final int LOAD_MORE_OFFSET = 3;
    private static final int FIRST_PAGE = 0;

    private ChallengeBettorsAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLinearManager;
    private RecyclerView mRecyclerView;
    private AppBarLayout mAppBarLayout;
    private TextView mChallengeQuestion;
    private Subscription mSubscription;
    /**
     * Set when a page comes back empty or a request fails, and cleared only by refresh, so paging
     * stops until the list is reloaded.
     */
    private boolean mNoMoreResults = false;
    private boolean mIsLoadingData = false;
    /**
     * The page most recently applied to the adapter by onNext.
     */
    private int mCurrentPage = FIRST_PAGE;
    private Challenge mChallenge;
    private boolean mShowMyFriendsOnly;
    private View mBottomMessage;
    private MoreFriendsPlaceholderView mEmptyFriendsPlaceholder;

    /**
     * Matched in onActivityResult to recognise the banner's share flow.
     */
    private static final int SHARE_REQUEST_CODE = 947;

    public static Fragment newInstance(Challenge challenge, boolean showMyFriendsOnly) {
        Fragment fragment = new ChallengeBettorsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_CHALLENGE, challenge);
        bundle.putBoolean(BUNDLE_DEFAULT_FRIENDS, showMyFriendsOnly);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenge_bettors, container, false);
    }

    /**
     * Recolours only views that already have a background drawable; a null view or a view with no
     * background is left unchanged.
     */
    private void setLevel(View view, @ColorInt int color) {
        if (view != null && view.getBackground() != null) {
            view.setBackgroundColor(color);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mChallenge stays null without arguments, and the lines below dereference it, so the
        // fragment must be created through newInstance.
        if (getArguments() != null) {
            mChallenge = getArguments().getParcelable(BUNDLE_CHALLENGE);
            mShowMyFriendsOnly = getArguments().getBoolean(BUNDLE_DEFAULT_FRIENDS, false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.setPaddingStatusBar(getContext(), view);
        }

        mRefreshLayout = view.findViewById(R.id.challenge_bettors_refresh_layout);
        mRecyclerView = view.findViewById(R.id.challenge_bettors_rv);
        mAppBarLayout = view.findViewById(R.id.app_bar_layout);
        mChallengeQuestion = view.findViewById(R.id.subtitle);

        mEmptyFriendsPlaceholder = view.findViewById(R.id.empty_friends_placeholder);
        mEmptyFriendsPlaceholder.setListener(this);

        // Tints the fragment's root view with the challenge colour.
        setLevel(getView(), mChallenge.getYonColor().toColorInt());

        // setUpRecyclerView creates mAdapter, so it must run before setUpToolbar and
        // registerUserFollowAction, which both use the adapter.
        setUpRefreshLayout();
        setUpRecyclerView(mShowMyFriendsOnly);

        Toolbar toolbar = view.findViewById(R.id.contest_toolbar);
        setUpToolbar(toolbar);

        bindModel();

        // The adapter's receiver is unregistered in onDestroy.
        Utils.registerUserFollowAction(getContext(), mAdapter.getReceiver());

        mBottomMessage = view.findViewById(R.id.bottom_message);
        mBottomMessage.setBackgroundColor(mChallenge.getYonColor().toColorInt());

        mBottomMessage.setOnClickListener(this);
        view.findViewById(R.id.close_message).setOnClickListener(this);

        // mBottomMessage must already be assigned, because refreshBannerVisibility dereferences
        // it.
        refreshBannerVisibility();
    }

    private void refreshBannerVisibility() {
        if (mShowMyFriendsOnly) {
            mBottomMessage.setVisibility(View.GONE);
        } else {
            Date lastInviteClick = SharedPreferencesHelper.getInviteContactBettors(requireContext());

            // With DAY_IN_MILLIS at 86,400,000, a last click 25 hours ago shows the banner and one
            // 2 hours ago keeps it hidden.
            if (new Date().getTime() - lastInviteClick.getTime() > DateUtils.DAY_IN_MILLIS) {
                mBottomMessage.setVisibility(View.VISIBLE);
            } else {
                mBottomMessage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_message:
                onInviteFriendsFromBottomBannerRequested();
                break;

            case R.id.close_message:
                // keep last update date and if it's been more than 1 day ask again to share

                SharedPreferencesHelper.setInviteContactBettors(requireContext(), new Date());
                // Slides the banner down by its own measured height, then hides it when the
                // animation ends.
                if (mBottomMessage != null) {
                    mBottomMessage.animate()
                        .translationYBy(mBottomMessage.getMeasuredHeight())
                        .withEndAction(() -> mBottomMessage.setVisibility(View.GONE))
                        .start();
                }
                break;
        }
    }

    private void onInviteFriendsFromBottomBannerRequested() {
        FragmentActivity activity = requireActivity();
        // Started for a result so the banner is hidden and the date stored only when sharing
        // returns RESULT_OK.
        new SharingActivity.Builder(activity)
            .appSms()
            .startActivityForResult(activity, SHARE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled share leaves both the banner and the stored date unchanged.
        if (requestCode == SHARE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mBottomMessage.setVisibility(View.GONE);
            // keep last update date
            SharedPreferencesHelper.setInviteContactBettors(requireContext(), new Date());
        }
    }

    private void setUpToolbar(Toolbar toolbar) {
        int color = mChallenge.getYonColor().toColorInt();

        setLevel(mAppBarLayout, color);
        mAdapter.setSelectorColor(color);
        mEmptyFriendsPlaceholder.setColor(color);

        toolbar.setNavigationIcon(ContextCompat.getDrawable(toolbar.getContext(), R.drawable.ic_toolbar_back));
        // Back navigation is delegated to the activity.
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        // The toolbar layout must contain a view with that id, or textView is null.
        TextView textView = toolbar.findViewById(R.id.title);
        textView.setText(R.string.bet_bettors_list_title);
    }

    private void setUpRecyclerView(boolean showMyFriendsOnly) {
        mLinearManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinearManager);
        mRecyclerView.addItemDecoration(new DividerDecorator(
            ContextCompat.getColor(requireContext(), R.color.grey_lighter),
            getResources().getDimensionPixelSize(R.dimen.featured_user_divider),
            true
        ));
        mAdapter = new ChallengeBettorsAdapter(getContext(), this, this, showMyFriendsOnly);
        // Tapping a row shows the user's profile as a child dialog, skipped when the row has no
        // user or newInstance returns null.
        mAdapter.setOnItemClickListener((view, position) -> {
            User user = mAdapter.getItemAt(position);
            if (user != null) {
                ProfileFragment fragment = ProfileFragment.newInstance(user);
                if (fragment != null) {
                    fragment.show(getChildFragmentManager(), "UserProfile");
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // onScrolled runs on every scroll step, and these flags stop repeated requests
                // while one is in flight or after the last page.
                if (!mNoMoreResults && !mIsLoadingData) {
                    if (mLinearManager.findLastVisibleItemPosition() > mAdapter.getItemCount() - LOAD_MORE_OFFSET) {
                        requestBetters(mCurrentPage + 1);
                    }
                }
            }
        });
    }

    private void bindModel() {
        mChallengeQuestion.setText(mChallenge.getTitle());
    }

    private void setUpRefreshLayout() {
        mRefreshLayout.setOnRefreshListener(() -> refresh());
    }

    private void requestBetters(final int page) {
        // The previous subscription is handed to releaseSubscription before being replaced, and
        // the loading flag is raised before the call so the scroll listener holds off.
        RetrofitRx.releaseSubscription(mSubscription);
        mIsLoadingData = true;

        mSubscription = ApiManager.getYonService(requireActivity())
            .getBetters(mChallenge.getId(), mShowMyFriendsOnly, page)
            .compose(RetrofitRx.prepareForUi())
            .subscribe(new Subscriber<List<User>>() {
                @Override
                public void onCompleted() {
                    // Completion stops the refresh spinner and clears the loading flag.
                    RetrofitRx.releaseSubscription(mSubscription);
                    mRefreshLayout.setRefreshing(false);
                    mIsLoadingData = false;
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    RetrofitRx.releaseSubscription(mSubscription);
                    mRefreshLayout.setRefreshing(false);
                    mIsLoadingData = false;
                    // A failed request is treated as the end of the list.
                    mNoMoreResults = true;
                }

                @Override
                public void onNext(List<User> users) {
                    // A null response is handled like an empty page, which also marks the end of
                    // results.
                    if (users == null) {
                        users = Collections.emptyList();
                    }

                    if (users.size() == 0) {
                        mNoMoreResults = true;
                    }

                    // Negative pages clamp to 0. Page 0 replaces the adapter data and any later
                    // page appends to it.
                    mCurrentPage = Math.max(page, FIRST_PAGE);

                    if (mCurrentPage == FIRST_PAGE) {
                        mAdapter.setData(users);
                    } else {
                        mAdapter.addData(users);
                    }

                    // The loading flag is cleared here as well as in onCompleted, so scrolling can
                    // request the next page as soon as data arrives.
                    mIsLoadingData = false;
                    refreshPlaceholders();
                }
            });
    }

    /**
     * The empty-friends placeholder is visible only when the adapter has no items, and the banner
     * is re-evaluated each time.
     */
    private void refreshPlaceholders() {
        boolean hasItems = mAdapter.hasItems();
        mEmptyFriendsPlaceholder.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        refreshBannerVisibility();
    }

    /**
     * Does nothing while on page 0. Otherwise the 30-second timer plus the 30-second delay reloads
     * the current page about a minute after subscribing.
     */
    private void autoRefresh() {
        if (mCurrentPage == FIRST_PAGE) {
            return;
        }

        Observable<Long> timer = Observable.timer(AUTO_REFRESH_TIMER, TimeUnit.MILLISECONDS);
        mSubscription = timer.delay(AUTO_REFRESH_TIMER, TimeUnit.MILLISECONDS)
            .compose(RetrofitRx.prepareForUi())
            .subscribe(new Subscriber<Long>() {
                @Override
                public void onCompleted() {
                    if (mCurrentPage == FIRST_PAGE) {
                        return;
                    }
                    requestBetters(mCurrentPage);
                }

                @Override
                public void onError(Throwable e) {
                    Log.d("debug", "lol");
                }

                @Override
                public void onNext(Long aLong) {
                    Log.d("debug", "lol");
                }
            });
    }

    private void refresh() {
        // Resetting both the page and the end flag lets scroll paging resume after a previous
        // empty page or error.
        mCurrentPage = FIRST_PAGE;
        mNoMoreResults = false;

        requestBetters(mCurrentPage);
    }

    @Override
    public void onDestroy() {
        // mAdapter is null if the view was never created.
        if (mAdapter != null) {
            Utils.unregisterReceiver(getContext(), mAdapter.getReceiver());
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        RetrofitRx.releaseSubscription(mSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including a return from a profile dialog, reloads the list from page 0.
        refresh();
    }

    @Override
    public boolean isLoadingData() {
        // Exposes the current loading flag to the adapter through LoadingInterface.
        return mIsLoadingData;
    }

    @Override
    public void onSelectorFilterChanged(boolean showMyFriendsOnly) {
        // The new flag changes the API query and, through refreshPlaceholders, also hides or shows
        // the banner.
        mShowMyFriendsOnly = showMyFriendsOnly;
        refresh();
    }

    @Override
    public void onInviteFriendsRequested() {
        // Shares the challenge itself and is not started for a result, so the banner state is
        // untouched.
        new SharingActivity.Builder(requireActivity())
            .challengeSms(mChallenge)
            .startActivity();
    }
}
