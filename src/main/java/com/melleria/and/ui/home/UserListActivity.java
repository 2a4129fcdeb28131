/*
 * Shows a paged list of the followers or followings of one user, chosen by the IS_FOLLOWERS extra.
 * onCreate reads the extras, sets up the toolbar, empty-state view and RecyclerView, asks for page
 * 0 and registers the adapter's follow receiver. Scrolling near the end asks for the next page,
 * while mIsLoadingData keeps a single request in flight and mNoMoreResults stops paging after an
 * empty page or an error. setLoading then switches between the list and the empty view.
 * requestUsers and setTitle are protected so a subclass can change the data source and the title.
 */
package com.melleria.and.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.common.recycler.DividerDecorator;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.adapter.UserAdapter;

import java.util.List;

import rx.Observable;
import rx.Subscription;

public class UserListActivity extends YonBaseActivity {

    /**
     * A page is requested when the last visible position is greater than itemCount minus this
     * value; with 20 items the threshold is 17, so seeing position 18 or 19 triggers it.
     */
    public static final int LOAD_MORE_OFFSET = 3;
    public static final String USER_ID = "UserId";
    public static final String IS_FOLLOWERS = "isFollowers";

    private View mLoaderLayout;
    private View mContentLayout;
    private View mNoResultsLayout;
    private String mUserId;
    /**
     * Set after an empty or null page or an error and never cleared in this class, so paging stops
     * for the rest of the screen's life.
     */
    private boolean mNoMoreResults = false;
    private boolean mIsFollowers = false;
    /**
     * True from the moment a request starts until its success or error handler runs; the scroll
     * listener checks it to avoid duplicate requests.
     */
    protected boolean mIsLoadingData = false;
    protected UserAdapter mAdapter;
    protected Subscription mSubscription;
    /**
     * Last page that arrived successfully; the next scroll asks for this value plus one.
     */
    private int mCurrentPage;
    private LinearLayoutManager mLinearManager;

    public static void start(Context context, String userId, boolean isFollowers) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra(USER_ID, userId);
        intent.putExtra(IS_FOLLOWERS, isFollowers);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getIntent().getStringExtra(USER_ID);
        mIsFollowers = getIntent().getBooleanExtra(IS_FOLLOWERS, false);

        setContentView(R.layout.activity_ranking_user_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setTitle(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoaderLayout = findViewById(R.id.loader_layout);
        mContentLayout = findViewById(R.id.content_layout);
        mNoResultsLayout = findViewById(R.id.no_results_layout);

        // The empty-state texts depend on the list kind; only the followings list gets an invite
        // button link.
        Utils.setNoResultsLabels(mNoResultsLayout, mIsFollowers ? R.string.profile_no_followers_title : R.string.profile_no_followings_title, mIsFollowers ? R.string.profile_no_followers_message : R.string.profile_no_followings_message);
        Utils.setNoResultsButton(this, mNoResultsLayout, mIsFollowers ? null : "yesorno://invite_users");

        // content_layout is cast directly, so the layout must declare it as a RecyclerView.
        RecyclerView recyclerView = (RecyclerView)mContentLayout;
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLinearManager = new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecorator(ContextCompat.getColor(this, R.color.grey_lighter), getResources().getDimensionPixelSize(R.dimen.featured_user_divider)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll event, so both flags must be checked first to keep a single
                // page request at a time.
                if (!mNoMoreResults && !mIsLoadingData
                        && mLinearManager.findLastVisibleItemPosition() > mAdapter.getItemCount() - LOAD_MORE_OFFSET) {
                    getUsers(mCurrentPage + 1);
                }
            }
        });

        mAdapter = new UserAdapter(this, null);
        recyclerView.setAdapter(mAdapter);

        // Pages start at 0.
        getUsers(0);
        // Paired with the unregister call in onDestroy, which uses the same receiver object.
        Utils.registerUserFollowAction(this, mAdapter.getReceiver());
    }

    protected void setTitle(Toolbar toolbar) {
        toolbar.setTitle(mIsFollowers ? R.string.profile_followers_and : R.string.profile_following_and);
    }

    @Override
    protected void onDestroy() {
        // onDestroy can run without the adapter having been created, hence the null check.
        if(mAdapter != null) {
            Utils.unregisterReceiver(this, mAdapter.getReceiver());
        }
        // A page asked for before the screen went to the background still comes; the pending
        // request is released only here.
        RetrofitRx.releaseSubscription(mSubscription);
        super.onDestroy();
    }

    /**
     * Only the false branch is used in this class; it picks the empty view when the adapter holds
     * no data and the list otherwise.
     */
    private void setLoading(boolean loading) {
        if(loading) {
            mLoaderLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
            mNoResultsLayout.setVisibility(View.GONE);
        } else {
            mLoaderLayout.setVisibility(View.GONE);

            if(mAdapter.getDataCount() == 0) {
                mNoResultsLayout.setVisibility(View.VISIBLE);
                mContentLayout.setVisibility(View.GONE);
            } else {
                mNoResultsLayout.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, then the call still falls through to super, whose value
        // is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The page number is passed unchanged to either endpoint, chosen by mIsFollowers.
     */
    protected Observable<List<User>> requestUsers(int page) {
        return mIsFollowers ? ApiManager.getYonService(this).getFollowers(mUserId, page) : ApiManager.getYonService(this).getFollowings(mUserId, page);
    }

    private void getUsers(int page) {
        // The flag is set before subscribing so scroll events during the request do not start
        // another one.
        mIsLoadingData = true;
        mAdapter.notifyDataSetChanged();
        // Holds only the latest request; each new page overwrites it, and onDestroy releases
        // whatever it holds then.
        mSubscription = requestUsers(page)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(result -> {
                    // Recorded only on success, so the page number advances only after its data
                    // arrives.
                    mCurrentPage = page;
                    // An empty or null page marks the end of the list; the result is still handed
                    // to the adapter afterwards.
                    if(result == null || result.size() == 0) {
                        mNoMoreResults = true;
                    }
                    mIsLoadingData = false;
                    mAdapter.addUsers(result);
                    setLoading(false);
                }, error -> {
                    // After reporting the error, paging stops, the loading flag clears and the
                    // view settles on list or empty state.
                    unknownError(error);
                    mNoMoreResults = true;
                    mIsLoadingData = false;
                    mAdapter.notifyDataSetChanged();
                    setLoading(false);
                });

    }
}
