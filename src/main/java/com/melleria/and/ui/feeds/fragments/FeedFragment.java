/*
 * Runs a vertically paged feed on a ViewPager2 backed by a FeedPagerAdapter, acting as the
 * adapter's Manager while subclasses supply item views and requestItems. A refresh shows the
 * loading page and requests page 0; results are posted to the main Handler, stored in the adapter,
 * and reported through onItemDisplayed for the visible page. Reaching the loading page reports a
 * null item, which requests the next page when more are expected. Removing an item first scrolls
 * to the following page and deletes the item only once the scroll settles, then jumps to the same
 * content without animation. The feed mode and both swipe flags may be set before the view exists
 * and are applied in onViewCreated.
 */
package com.melleria.and.ui.feeds.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.helpers.ErrorHelper;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.feeds.adapters.FeedPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscription;

public abstract class FeedFragment<T, V extends View> extends BaseFragment implements FeedPagerAdapter.Manager<T, V> {

    private static final String TAG = "FeedFragment";

    /**
     * Created in the constructor, so it exists before any view and outlives re-creation of the
     * view.
     */
    final private FeedPagerAdapter<T, V> mAdapter;
    private ViewPager2 mViewPager;
    private SwipeRefreshLayout mSwipeRefresh;
    private Subscription mSubscription;
    private Handler mHandler;
    /**
     * Pager position seen at the last idle scroll state; onItemDisplayed is only reported when the
     * settled page differs from it.
     */
    private int lastPosition;
    private Mode mFeedMode = Mode.STATIC;
    private Boolean mSwipeRefreshEnabled;
    /**
     * The chained assignment starts both flags as true.
     */
    private Boolean mSwipeItemsEnabled = mSwipeRefreshEnabled = true;
    /**
     * Items waiting to be removed until the pager's scroll settles; also stops the same item from
     * being queued twice.
     */
    private final List<T> deletableItems = new ArrayList<>();

    public FeedFragment() {
        Log.d(TAG, getClass().getSimpleName() + " created");
        mAdapter = new FeedPagerAdapter<>(this);
    }

    /**
     * STATIC has no pagination, no trailing end page and no refresh; ENDED adds a trailing end
     * page; PAGINATED loads pages on demand, shows a trailing loading or end page, and allows
     * refresh.
     */
    public enum Mode {STATIC, ENDED, PAGINATED}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandler = new Handler();
        mViewPager = view.findViewById(R.id.view_pager);
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mViewPager.setAdapter(mAdapter);
        mViewPager.registerOnPageChangeCallback(pageChangeCallback);
        mViewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Keeps three pages on each side of the current one laid out, so their views stay bound
        // and the adapter can return them from getView.
        mViewPager.setOffscreenPageLimit(3);
        mSwipeRefresh.setOnRefreshListener(this::refreshData);
        // Pull-to-refresh only starts when the pager is on its first page and cannot scroll
        // further up.
        mSwipeRefresh.setOnChildScrollUpCallback((parent, child) -> mViewPager.canScrollVertically(-1) || mViewPager.getScrollY() > 0 || mViewPager.getCurrentItem() > 0);
        // Applies the values that were stored before the view existed.
        setFeedMode(mFeedMode);
        setSwipeRefreshEnabled(mSwipeRefreshEnabled);
        setSwipeItemsEnabled(mSwipeItemsEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty adapter triggers a new load; otherwise the current page is reported again once
        // the posted message runs, so subclasses can select it again.
        if (refreshOnResume()) {
            refreshData();
        } else {
            int position = mViewPager.getCurrentItem();
            mHandler.post(() -> onItemDisplayed(mAdapter.getItemAt(position), position));
        }
    }

    @Override
    public void onPause() {
        // The pending request's subscription is handed to RetrofitRx.releaseSubscription; onResume
        // later either reloads or reports the current page again.
        RetrofitRx.releaseSubscription(mSubscription);
        super.onPause();
    }

    public final void refresh() {
        refreshData();
    }

    @Override
    public View instanciateLoadingView(ViewGroup parent) {
        return LayoutInflater.from(requireContext()).inflate(R.layout.view_loader, parent, false);
    }

    // FeedFragment methods ______________________________________________

    protected boolean refreshOnResume() {
        return mAdapter.isDataEmpty();
    }

    protected FeedPagerAdapter<T, V> getAdapter() {
        return mAdapter;
    }

    protected ViewPager2 getPager() {
        return mViewPager;
    }

    protected abstract Observable<List<T>> requestItems(boolean refresh, int page);

    protected List<T> transformReceivedItems(List<T> items) {
        return items;
    }

    protected void setFeedMode(Mode mode) {
        mFeedMode = mode;
        if (mAdapter != null) {
            // Each call clears the adapter's view map and rebinds; PAGINATED sets both flags,
            // ENDED only endable, and STATIC neither.
            mAdapter.setPaginable(mFeedMode == Mode.PAGINATED);
            mAdapter.setEndable(mFeedMode != Mode.STATIC);
        }
        if (mSwipeRefresh != null)
            setSwipeRefreshEnabled(mSwipeRefreshEnabled);
        if (mViewPager != null)
            setSwipeItemsEnabled(mSwipeItemsEnabled);
    }

    void setSwipeRefreshEnabled(Boolean enable) {
        mSwipeRefreshEnabled = enable;
        // Refresh is enabled only in PAGINATED mode and only while the caller's flag allows it;
        // the flag is stored either way, so a later mode change can still use it.
        boolean feedEnabled = mFeedMode != Mode.STATIC && mFeedMode != Mode.ENDED && mSwipeRefreshEnabled;
        if (mSwipeRefresh != null)
            mSwipeRefresh.setEnabled(feedEnabled);
    }

    void setSwipeItemsEnabled(Boolean enable) {
        mSwipeItemsEnabled = enable;
        if (mViewPager != null)
            mViewPager.setUserInputEnabled(mSwipeItemsEnabled);
    }

    // Item display ______________________________________________________

    protected void onItemDisplayed(T item, int index) {
        // A null item means the trailing slot is showing. With more pages expected it is the
        // loading view, so the next page is requested; with none it is the end view and nothing
        // happens.
        if (item == null && mAdapter.hasMorePages()) {
            addPage();
        } else if (item != null) {
            preloadSiblings();
        }
    }

    // Data Loading ___________________________________________________

    private void refreshData() {
        // Empties the data and expects more pages, so the pager shows only the loading view until
        // page 0 arrives.
        mAdapter.setLoading();
        requestFeed(true, mAdapter.getFirstPage());
    }

    private void addPage() {
        requestFeed(false, mAdapter.getNextPage());
    }

    protected void removeItem(T item) {
        int index = mAdapter.getIndexOf(item);
        if (index >= 0 && !deletableItems.contains(item)) {
            deletableItems.add(item);
            // Scrolls on to the next page with animation; the item is deleted once the scroll is
            // idle. Example: removing index 2 moves the pager to 3, and the deletion then shifts
            // that page back to index 2.
            mViewPager.setCurrentItem(index + 1, true);
        }
    }

    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the idle state is handled, so each gesture is processed once, when it settles.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                int position = mViewPager.getCurrentItem();
                // only report the displayed item when the scroll ends on another page
                boolean lastPositionChanged = (lastPosition != position);
                if (deletableItems.size() > 0) {
                    for (T item : deletableItems) {
                        // Each item actually removed sat before the page the pager moved to, so
                        // the position drops by one for each removal.
                        if (mAdapter.removeItem(item))
                            position--;
                    }
                    lastPosition = position;
                    deletableItems.clear();
                    int newPosition = position;
                    // Posted to the pager's message queue, so the data change and the jump run
                    // after this callback returns.
                    mViewPager.post(() -> {
                        mAdapter.notifyDataSetChanged();
                        // We change page without animation because views were removed
                        mViewPager.setCurrentItem(newPosition, false);
                        if (lastPositionChanged) {
                            // Posted again so the item is reported only after the pager has
                            // applied the new position.
                            mViewPager.post(() -> {
                                final int currentPosition = mViewPager.getCurrentItem();
                                onItemDisplayed(mAdapter.getItemAt(currentPosition), currentPosition);
                            });
                        }
                    });
                } else if (lastPositionChanged) {
                    // As this method is called with scroll end, even if the page has not changed, not filtering the scroll end with the page cause the callback to be call a lot of time for the same page
                    mViewPager.post(() -> {
                        final int currentPosition = mViewPager.getCurrentItem();
                        onItemDisplayed(mAdapter.getItemAt(currentPosition), currentPosition);
                    });
                }
                lastPosition = position;
            }
        }
    };

    /**
     * Every adapter update runs on the main Handler, one message after the request callback.
     */
    private void setData(List<T> data, int page) {
        mHandler.post(() -> {
            if (page == mAdapter.getFirstPage()) {
                // Static and ended feeds expect no further pages and keep the received items
                // unchanged; paginated feeds pass page 0 through transformReceivedItems.
                if (mFeedMode == Mode.STATIC || mFeedMode == Mode.ENDED) {
                    // All items will be displayed, just keep them untransformed
                    mAdapter.setUniqueData(data);
                } else {
                    mAdapter.setData(transformReceivedItems(data));
                }
                mHandler.post(() -> onItemDisplayed(data.size() > 0 ? data.get(0) : null, mViewPager.getCurrentItem()));
            } else if (!mAdapter.isPaginable()) {
                mAdapter.setData(data);
                mHandler.post(() -> {
                    lastPosition = 0;
                    mViewPager.setCurrentItem(lastPosition, false);
                    onItemDisplayed(data.size() > 0 ? data.get(0) : null, mViewPager.getCurrentItem());
                });
            } else {
                // Appends the page; the first new item takes the index of the old loading slot, so
                // the current position now shows it. Example: with 10 items the loading page is at
                // 10, and after adding 5 items index 10 holds the first new one. An empty page
                // ends pagination and turns that slot into the end view.
                mAdapter.addData(data);
                mHandler.post(() -> {
                    lastPosition = 0;
                    onItemDisplayed(data.size() > 0 ? data.get(0) : null, mViewPager.getCurrentItem());
                });
            }
        });
    }

    private void requestFeed(boolean refresh, int page) {
        // Any previous request is released first, so a refresh replaces an in-flight page request.
        RetrofitRx.releaseSubscription(mSubscription);

        mSubscription = requestItems(refresh, page)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(items -> {
                    setData(items, page);
                    mSwipeRefresh.setRefreshing(false);
                }, error -> {
                    // A failed request counts as an empty page: on page 0 the feed becomes empty
                    // with no more pages, and on a later paginated page pagination ends.
                    setData(Collections.emptyList(), page);
                    mSwipeRefresh.setRefreshing(false);
                    ErrorHelper.unknownError(requireContext(), error);
                });
    }

    private void preloadSiblings() {
    }


    // alerts _________________________________________________________

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        // In ChallengesFeedFragment, see ChallengesFeedFragment.canProcessOverlayAlert
        return false;
    }

    @Override
    public boolean canProcessPopupAlert(YonAlert alert) {
        // Popup alerts are always allowed here
        return true;
    }
}
