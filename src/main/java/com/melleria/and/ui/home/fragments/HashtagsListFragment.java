/*
 * Searches hashtags for a query and lists their tags, switching between a loader, a no-results
 * layout and a swipe-to-refresh list. setName is the entry point: it clears the adapter, resets
 * paging flags, shows the loader, releases any previous subscription and calls requestHashtags. A
 * response fills the adapter, marks that no more results exist because one response holds them
 * all, and notifies the results listener; completion or error then hides the loader and picks the
 * list or the empty layout by adapter count. The scroll listener and swipe refresh also call
 * requestHashtags, with mIsLoading and mNoMoreResults guarding the scroll path. setName needs
 * onViewCreated to have run, since mAdapter is built there.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.common.recycler.DividerDecorator;
import com.melleria.and.helpers.ErrorHelper;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.HashTag;
import com.melleria.and.models.ListAndTotal;
import com.melleria.and.ui.home.adapter.HashtagsAdapter;
import com.melleria.and.ui.ranking.utils.LoadingInterface;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class HashtagsListFragment extends BaseFragment implements LoadingInterface, HashtagsAdapter.HashTagClickListener {

    private View mNoResultsLayout;
    private View mLoader;
    private LinearLayoutManager mLayoutManager;
    private HashtagsAdapter mAdapter;
    private boolean mIsLoading = false;
    private boolean mNoMoreResults = false;
    private String mQuery;
    private ExploreFragment.OnResultsReceivedInterface mOnResultsReceivedListener;
    /**
     * The last page received; kept only so getTotal can report the server's total.
     */
    private ListAndTotal<HashTag> mCurrentPage;
    private Subscription mSubscription;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static Fragment newInstance() {
        return new HashtagsListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoader = view.findViewById(R.id.loader);
        mNoResultsLayout = view.findViewById(R.id.no_results_layout);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        String title = getString(R.string.explore_no_hashtag_message);
        // The subtitle passed here is empty; it is replaced with the empty-theme message and a
        // bigger text size further down.
        Utils.setNoResultsLabels(mNoResultsLayout, title, "");

        mLayoutManager = new LinearLayoutManager(getContext());
        mAdapter = new HashtagsAdapter(this, this);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerDecorator(
                ContextCompat.getColor(requireContext(), R.color.grey_lighter),
                getResources().getDimensionPixelSize(R.dimen.featured_user_divider)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Prefetches near the end: with 20 items, last visible position 18 is greater than
                // 17 and triggers a request, 17 does not. Because every response or error sets
                // mNoMoreResults, this mostly fires only between setName and the first answer, and
                // mIsLoading blocks it while that request is in flight.
                if (!mNoMoreResults && !mIsLoading
                        && mLayoutManager.findLastVisibleItemPosition() > mAdapter.getItemCount() - 3) {
                    requestHashtags();
                }
            }
        });

        TextView subtitleTextView = mNoResultsLayout.findViewById(R.id.subtitle);
        subtitleTextView.setText(R.string.explore_empty_theme_message);
        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.default_text_size_big));

        setUpRefreshLayout();
    }

    private void setUpRefreshLayout() {
        if (mSwipeRefreshLayout != null) {
            // Refresh reloads the current query from scratch; the adapter is cleared first because
            // addData appends.
            mSwipeRefreshLayout.setOnRefreshListener(() -> {
                mAdapter.clearData();
                setLoading(true);
                requestHashtags();
            });
        }
    }

    protected void setLoading(boolean loading) {
        if (loading) {
            // The refresh spinner is stopped and the whole refresh layout hidden so that only the
            // central loader shows.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mLoader.setVisibility(View.VISIBLE);
            mNoResultsLayout.setVisibility(View.GONE);
        } else {
            mLoader.setVisibility(View.GONE);
            // The choice is based on the adapter's data, so an empty query, a failed request or a
            // response with no hashtags all end on the no-results layout.
            if (mAdapter.getDataCount() == 0) {
                if (mNoResultsLayout != null) {
                    mNoResultsLayout.setVisibility(View.VISIBLE);
                }
                mSwipeRefreshLayout.setVisibility(View.GONE);
            } else {
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                if (mNoResultsLayout != null) {
                    mNoResultsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void requestHashtags() {
        // A null or empty query sends no request; it shows the empty state and sets mNoMoreResults
        // so scrolling does not try again.
        if(TextUtils.isEmpty(mQuery)) {
            mAdapter.clearData();
            mNoMoreResults = true;
            setLoading(false);
            return;
        }

        mSubscription = ApiManager.getYonService(requireContext()).getHashtags(mQuery)
                .compose(RetrofitRx.prepareForUi())
                .doOnSubscribe(() -> mIsLoading = true)
                .doOnTerminate(() -> mIsLoading = false)
                .subscribe(new Subscriber<ListAndTotal<HashTag>>() {
                    @Override
                    public void onCompleted() {
                        RetrofitRx.releaseSubscription(mSubscription);
                        setLoading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHelper.unknownError(requireContext(), e);
                        setLoading(false);
                        mNoMoreResults = true;
                        mAdapter.notifyDataSetChanged();

                        if(mOnResultsReceivedListener != null) {
                            mOnResultsReceivedListener.onResultsReceived();
                        }
                    }

                    @Override
                    public void onNext(ListAndTotal<HashTag> page) {
                        mCurrentPage = page;
                        // All results arrive in a single response
                        mNoMoreResults = true;
                        // Only the tag strings are handed to the adapter; the page object is kept
                        // separately for its total.
                        List<String> result = new ArrayList<>();
                        for(HashTag hashtag : page.data) {
                            result.add(hashtag.getTag());
                        }
                        mAdapter.addData(result);

                        if (mOnResultsReceivedListener != null) {
                            mOnResultsReceivedListener.onResultsReceived();
                        }
                    }
                });
    }

    public void setOnResultsReceivedListener(ExploreFragment.OnResultsReceivedInterface onResultsReceivedListener) {
        mOnResultsReceivedListener = onResultsReceivedListener;
    }

    /**
     * A request in flight while the screen is in the background still answers; it is released
     * only with the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RetrofitRx.releaseSubscription(mSubscription);
    }

    @Override
    public boolean isLoadingNextData() {
        return mIsLoading;
    }

    @Override
    public boolean isLoadingPreviousData() {
        return false;
    }

    public void setName(String query) {
        mQuery = query;

        // State is reset before the request so results from the new query do not mix with the old
        // list or its total.
        mAdapter.clearData();
        mCurrentPage = null;
        mNoMoreResults = false;

        setLoading(true);

        // Releases the previous query's subscription before starting a new one, so only the latest
        // query's request is tracked in mSubscription.
        RetrofitRx.releaseSubscription(mSubscription);
        requestHashtags();
    }

    public int getTotal() {
        // Reports the server-side total rather than the adapter count; it is 0 before any response
        // and right after setName.
        return mCurrentPage != null ? mCurrentPage.total : 0;
    }

    @Override
    public void onHashTagClicked(String hashTag) {
        // The keyboard from the search field is hidden before the hashtag feed is opened.
        Utils.hideKeyboard(requireActivity());
        getActionService().displayHashtagFeed(hashTag);
    }
}
