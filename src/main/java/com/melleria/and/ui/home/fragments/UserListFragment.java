/*
 * Shows a paged list of users matching a search query, fetched page by page from the API service
 * and shown through UserAdapter. setName starts a new search: it stores the query, clears the
 * adapter and calls requestUsers. Later pages come from scrolling near the end, from refresh, or
 * from swipe-to-refresh. mIsLoading, mNoMoreResults and mSubscription are shared by the scroll
 * listener, the refresh paths and the request callbacks, so that only one request runs and paging
 * stops at the end. The adapter's receiver is registered when the view is created and unregistered
 * in onDestroy.
 */
package com.melleria.and.ui.home.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleria.and.R;
import com.melleria.and.common.recycler.DividerDecorator;
import com.melleria.and.helpers.ErrorHelper;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.ListAndTotal;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.adapter.UserAdapter;
import com.melleria.and.ui.ranking.utils.LoadingInterface;

import java.util.Collections;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class UserListFragment extends Fragment implements LoadingInterface {

    private RecyclerView mRecyclerView;
    private View mLoader;
    private View mNoResultsLayout;
    private UserAdapter mAdapter;
    private Subscription mSubscription;
    /**
     * True from the start of requestUsers until onCompleted or onError; it blocks scroll paging
     * and is reported through isLoadingNextData.
     */
    private boolean mIsLoading = false;
    private String mQuery;
    /**
     * The most recent page received, read only for its total; it is set back to null when the
     * query is empty.
     */
    private ListAndTotal<User> mCurrentPage = null;
    private ExploreFragment.OnResultsReceivedInterface mOnResultsReceivedListener;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set by an empty or null page or by an error; it stops scroll paging until setName or
     * swipe-to-refresh clears it.
     */
    private boolean mNoMoreResults = false;


    public static Fragment newInstance() {
        return new UserListFragment();

    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // Pairs with the registration at the end of onViewCreated.
            Utils.unregisterReceiver(getContext(), mAdapter.getReceiver());
        }
        // A request in flight while the screen is in the background still answers; it is released
        // only here.
        RetrofitRx.releaseSubscription(mSubscription);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recycler);
        mLoader = view.findViewById(R.id.loader);
        mNoResultsLayout = view.findViewById(R.id.no_results_layout);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        Utils.setNoResultsLabels(mNoResultsLayout, getString(R.string.user_list_empty_message), "");

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new UserAdapter(getActivity(), this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerDecorator(ContextCompat.getColor(requireContext(), R.color.grey_lighter), getResources().getDimensionPixelSize(R.dimen.featured_user_divider)));
        ((TextView) mNoResultsLayout.findViewById(R.id.subtitle)).setText(R.string.explore_empty_yoner_message);
        setUpRecyclerView();
        setUpRefreshLayout();
        Utils.registerUserFollowAction(getContext(), mAdapter.getReceiver());
    }


    private void setUpRecyclerView() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 20 items in the adapter, a request fires once the last visible position
                // passes 17, that is at 18 or 19. Posting moves requestUsers, which calls
                // notifyDataSetChanged, out of the scroll callback.
                if (!mNoMoreResults && !mIsLoading && mLayoutManager.findLastVisibleItemPosition() > mAdapter.getItemCount() - 3) {
                    mRecyclerView.post(() -> requestUsers());
                }
            }
        });
    }

    private void setUpRefreshLayout() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(() -> {
                // Clearing the list and the end flag makes loading start over from the adapter's
                // state after clearUsers, behind the full-screen loader.
                mAdapter.clearUsers();
                mNoMoreResults = false;
                setLoading(true);
                requestUsers();
            });
        }
    }

    protected void setLoading(boolean isLoading) {
        if (isLoading) {
            // The swipe spinner is stopped and hidden because the full-screen loader takes its
            // place.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mLoader.setVisibility(View.VISIBLE);
            mNoResultsLayout.setVisibility(View.GONE);
        } else {
            mLoader.setVisibility(View.GONE);
            // After loading, an empty adapter shows the no-results layout in place of the list.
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

    @Override
    public boolean isLoadingNextData() {
        return mIsLoading;
    }

    @Override
    public boolean isLoadingPreviousData() {
        // Paging only moves forward, so a previous page is never loaded.
        return false;
    }

    /**
     * Fetches the adapter's next page for the current query, without clearing the list or
     * mNoMoreResults.
     */
    public void refresh() {
        requestUsers();
    }

    public void setName(String name) {
        mQuery = name;
        mAdapter.clearUsers();
        mNoMoreResults = false;
        setLoading(true);
        RetrofitRx.releaseSubscription(mSubscription);
        requestUsers();
    }

    public int getTotal() {
        // Stays 0 until a page arrives, and again after an empty query.
        return mCurrentPage != null ? mCurrentPage.total : 0;
    }

    public void setOnResultsReceivedListener(ExploreFragment.OnResultsReceivedInterface listener) {
        mOnResultsReceivedListener = listener;
    }


    protected Observable<ListAndTotal<User>> observableRequestUsers(Context context) {
        // Observable.from on an empty list emits nothing and completes. onNext is skipped, and
        // onCompleted hides the loader with an empty adapter, so the no-results layout appears.
        if (TextUtils.isEmpty(mQuery)) {
            mCurrentPage = null;
            return Observable.from(Collections.emptyList());
        } else {
            // The page to fetch comes from the adapter.
            return ApiManager.getYonService(context).getUsers(mQuery, mAdapter.getNextPage());
        }
    }


    private void requestUsers() {
        // A fragment with no context returns before any state is changed.
        if (getContext() == null) return;
        mIsLoading = true;
        // The adapter holds this fragment as its LoadingInterface, so rebinding lets it read the
        // new mIsLoading.
        mAdapter.notifyDataSetChanged();
        // Any earlier request is dropped so that only one response can reach the adapter.
        RetrofitRx.releaseSubscription(mSubscription);
        mSubscription = observableRequestUsers(getContext())
                .compose(RetrofitRx.prepareForUi())
                .subscribe(new Subscriber<ListAndTotal<User>>() {
                    @Override
                    public void onCompleted() {
                        setLoading(false);
                        mIsLoading = false;
                        if (mOnResultsReceivedListener != null) {
                            mOnResultsReceivedListener.onResultsReceived();
                        }
                        RetrofitRx.releaseSubscription(mSubscription);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error, paging is marked as ended so scrolling does not retry in a
                        // loop; swipe-to-refresh or setName resets it.
                        ErrorHelper.unknownError(requireContext(), e);
                        setLoading(false);
                        mIsLoading = false;
                        mNoMoreResults = true;
                        mAdapter.notifyDataSetChanged();
                        if (mOnResultsReceivedListener != null) {
                            mOnResultsReceivedListener.onResultsReceived();
                        }
                        RetrofitRx.releaseSubscription(mSubscription);
                    }

                    @Override
                    public void onNext(ListAndTotal<User> users) {
                        // A page whose data list is null does not end paging; only a null page or
                        // an empty list does.
                        if (users == null || (users.data != null && users.data.size() == 0))
                            mNoMoreResults = true;
                        mCurrentPage = users;
                        mAdapter.addUsers(users != null ? users.data : Collections.emptyList());
                    }

                });
    }

}
