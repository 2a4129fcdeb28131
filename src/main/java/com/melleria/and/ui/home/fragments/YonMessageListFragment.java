/*
 * Shows the activity messages of one YonMessage.Type, read from the fragment arguments, by
 * subscribing to a Firebase service observable chosen from the adapter's type. requestData
 * subscribes on every resume and on swipe-to-refresh, and the subscription is released on pause,
 * so updates arrive only while the fragment is resumed. Each list the observable emits replaces
 * the adapter data, and setLoading switches between the loader, the list and the empty layout.
 * Clicks go to the deep link handler when a link is present, otherwise to a chat thread for the
 * CHAT type.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.common.recycler.DividerDecorator;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.services.YonFirebaseService;
import com.melleria.and.models.YonMessage;
import com.melleria.and.ui.home.adapter.YonMessageAdapter;

import java.util.List;

import rx.Observable;
import rx.Subscription;

public class YonMessageListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, YonMessageAdapter.OnActivityClickListener {

    /**
     * Argument keys written by newInstance and read in onCreate and onViewCreated.
     */
    private static final String EXTRA_TYPE = "EXTRA_TYPE";
    private static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";
    private RecyclerView mRecyclerView;
    private YonMessageAdapter mAdapter;
    private View mLoader;
    private Subscription mSubscription;
    private View mNoResultsLayout;
    private YonMessage.Type mType;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static Fragment newInstance(YonMessage.Type type) {
        // Without an item id, the adapter receives a null inboxId.
        return newInstance(type, null);
    }

    public static Fragment newInstance(YonMessage.Type type, String itemId) {
        YonMessageListFragment fragment = new YonMessageListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_TYPE, type);
        bundle.putString(EXTRA_ITEM_ID, itemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments, mType stays null and the generic empty message is used.
            mType = (YonMessage.Type) bundle.getSerializable(EXTRA_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recycler);
        mLoader = view.findViewById(R.id.loader);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mNoResultsLayout = view.findViewById(R.id.no_results_layout);
        // PLAYS and CHAT have their own empty messages; every other type, including null, gets the
        // generic one.
        if (mType == YonMessage.Type.PLAYS) {
            Utils.setNoResultsLabels(mNoResultsLayout, 0, R.string.activity_empty_yonis_list_message);
        } else if (mType == YonMessage.Type.CHAT) {
            Utils.setNoResultsLabels(mNoResultsLayout, 0, R.string.activity_empty_chats_list_message);
        } else {
            Utils.setNoResultsLabels(mNoResultsLayout, 0, R.string.activity_empty_list_message);
        }
        mRecyclerView.setLayoutManager(createLayoutManager());
        String inboxId = getArguments() != null ? getArguments().getString(EXTRA_ITEM_ID) : null;
        mAdapter = new YonMessageAdapter(getActivity(), mType, this, inboxId);
        mRecyclerView.setAdapter(mAdapter);
        addDivider();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resubscribes on every resume because onPause releases the subscription.
        requestData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates while the fragment is paused.
        RetrofitRx.releaseSubscription(mSubscription);
    }


    @Override
    public void onActivityClicked(YonMessage message, String source, String link) {
        // A non-empty link takes priority; the chat thread opens only when there is no link and
        // the type is CHAT.
        if (! TextUtils.isEmpty(link)) {
            getYonBaseActivity().getDeeplinkService().handle(link, source);
        } else if (mType == YonMessage.Type.CHAT) {
            getActionService().showThread(message.id, message.title, null);
        }
    }

    @Override
    public void onProfileClicked(String userId) {
        getUserService().displayProfile(userId);
    }

    @Override
    public void onRefresh() {
        // A pull restarts the subscription, which swaps the pull spinner for the full-screen
        // loader.
        requestData();
    }

    private void addDivider() {
        mRecyclerView.addItemDecoration(new DividerDecorator(ContextCompat.getColor(requireContext(), R.color.grey_lighter), getResources().getDimensionPixelSize(R.dimen.featured_user_divider)));
    }

    private LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            // The swipe layout is hidden during loading, and the not-loading branch shows it again
            // and stops its spinner.
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mLoader.setVisibility(View.VISIBLE);
            mNoResultsLayout.setVisibility(View.GONE);
        } else {
            mLoader.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            if (mAdapter.getDataCount() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mNoResultsLayout.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mNoResultsLayout.setVisibility(View.GONE);
            }
        }
    }

    private Observable<List<YonMessage>> observerActivities() {
        YonFirebaseService yonFirebaseService = ApiManager.getYonFirebaseService();
        // The stream is chosen by the adapter's type; any type other than PLAYS, NEWS or CHAT uses
        // the general messages stream.
        switch (mAdapter.getType()) {
            case PLAYS:
                return yonFirebaseService.observeUserPlaysActivities();
            case NEWS:
                return yonFirebaseService.observeUserNewsActivities();
            case CHAT:
                return yonFirebaseService.observeUserChatsActivities();
            default:
                return yonFirebaseService.observeUserMessagesActivities();
        }
    }

    private void requestData() {
        setLoading(true);
        // The previous stream is released first so that two subscriptions never write to the
        // adapter.
        RetrofitRx.releaseSubscription(mSubscription);
        mSubscription = observerActivities()
                .compose(RetrofitRx.prepareForUi())
                .subscribe(notifications -> {
                    // Every emission replaces the whole data set and then hides the loader,
                    // showing the list or the empty layout depending on the new count.
                    mAdapter.setData(notifications);
                    setLoading(false);
                }, error -> {
                    // The error goes to the base fragment's unknownError, and the loader is
                    // removed so the existing data or the empty layout shows again.
                    unknownError(error);
                    setLoading(false);
                });
    }

}
