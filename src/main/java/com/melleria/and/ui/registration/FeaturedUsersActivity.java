/*
 * Shows a list of featured users loaded from the API and lets the user follow them one at a time
 * or all at once, either as a sign-up step or from a screen with a back arrow. Single taps go into
 * mPendingRequest and are sent one by one: mInviteSubscription holds whichever follow request is
 * in flight, and each one that completes starts the next from the queue. Follow-all merges one
 * follow request per unfollowed user into that same field, so while it runs, taps are only queued.
 * refreshUI keeps the follow-all control disabled while anything is in flight or queued. onResume
 * reloads the list and resumes the queue, and onPause drops only the list request.
 */
package com.melleria.and.ui.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.common.recycler.DividerDecorator;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.LinkNetworkResponse;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.registration.adapter.FeaturedUsersAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class FeaturedUsersActivity extends YonBaseActivity implements View.OnClickListener {
	private static final String EXTRA_IS_SIGNUP = "EXTRA_IS_SIGNUP";

	private TextView mTitle;
	private TextView mSubTitle;
	private TextView mFollowBt;

	private SwipeRefreshLayout mSwipeRefresh;
	private ViewFlipper mViewFlipper;
	private RecyclerView mRecyclerView;

	private Subscription mSubscription;
	private Subscription mInviteSubscription;

	private FeaturedUsersAdapter mAdapter;

	private View mFollowAllContainer;

	private ArrayList<User> mPendingRequest;
	private TextView mNextButton;
	private boolean mIsSignUp;
	private boolean hasFollow = false;

	private View mFollowAllSpinner;
	private View mFollowAllButton;

	/**
	 * isSignUp picks the sign-up header texts, hides the toolbar and shows the next button.
	 */
	public static void start(Context context, boolean isSignUp) {
		Intent intent = new Intent(context, FeaturedUsersActivity.class);
		intent.putExtra(EXTRA_IS_SIGNUP, isSignUp);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_featured_users);

		mFollowAllSpinner = findViewById(R.id.follow_all_spinner);
		mFollowAllButton = findViewById(R.id.ic_add_all);

		mTitle = findViewById(R.id.header_title);
		mSubTitle = findViewById(R.id.header_subtitle);
		mFollowBt = findViewById(R.id.header_follow_bt);
		mSwipeRefresh = findViewById(R.id.toolbar_swipe);
		mRecyclerView = findViewById(R.id.recycler_view);
		mFollowAllContainer = findViewById(R.id.follow_all_button);
		mFollowAllContainer.setOnClickListener(this);
		mNextButton = findViewById(R.id.next_button);
		mNextButton.setOnClickListener(this);

		mViewFlipper = findViewById(R.id.view_flipper);

		// A missing extra counts as sign-up, so the next button shows and the toolbar hides.
		mIsSignUp = getIntent().getBooleanExtra(EXTRA_IS_SIGNUP, true);
		mNextButton.setVisibility(mIsSignUp ? View.VISIBLE : View.GONE);

		// Created empty here and not restored from savedInstanceState, so queued follows do not
		// survive the activity being recreated.
		mPendingRequest = new ArrayList<>();
		setUpToolbar();
		setUpRecyclerView();
		setUpRefreshLayout();
	}

	private void setUpToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);

		if (mIsSignUp) {
			toolbar.setVisibility(View.GONE);

			mTitle.setText(R.string.user_list_featured_users_signup);
			mSubTitle.setText(R.string.user_list_featured_users_details_signup);
			mFollowBt.setText(R.string.user_list_follow_all_signup);
		} else {
			mTitle.setText(R.string.user_list_featured_users);
			mSubTitle.setText(R.string.user_list_featured_users_details);
			mFollowBt.setText(R.string.user_list_follow_all);

			toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back));
			toolbar.setNavigationOnClickListener(v -> finish());
		}
	}

	private void setUpRecyclerView() {
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		int color = ContextCompat.getColor(this, R.color.grey_lighter);
		mRecyclerView.addItemDecoration(new DividerDecorator(color, getResources().getDimensionPixelSize(R.dimen.featured_user_divider)));

		mAdapter = new FeaturedUsersAdapter(this, null);
		// A null item from getItemAt is ignored, so such a tap does nothing.
		mAdapter.setOnItemClickListener((view, position) -> {
			User user = mAdapter.getItemAt(position);
			if (user != null) {
				FeaturedUsersActivity.this.onUserIsClicked(user);
			}
		});
		mRecyclerView.setAdapter(mAdapter);
	}

	private void setUpRefreshLayout() {
		// A pull to refresh reloads the whole list through getUsers, which also clears the
		// adapter's completed users.
		mSwipeRefresh.setOnRefreshListener(() -> getUsers());
	}

	private void onUserIsClicked(User user) {
		// Taps on users already followed do nothing; any other user is passed to the adapter's
		// addPendingUser first and then queued for sending.
		if (!user.isFollowed()) {
			mAdapter.addPendingUser(user);
			sendFriendRequest(user);
		}
	}

	private void onFollowAllClicked() {
		followAll();
	}

	private void followAll() {
		List<Observable<LinkNetworkResponse>> observables = new ArrayList<>();

		ArrayList<User> users = mAdapter.getNotFriendsUsers();

		// Only users from getNotFriendsUsers whose isFollowed is false get a request; if none
		// qualify, no spinner shows and nothing is sent.
		if (users != null && users.size() != 0) {
			for (User user : users) {
				if (!user.isFollowed()) {
					observables.add(createFollowObservable(user));
				}
			}
		}

		if (observables.isEmpty()) {
			return;
		}

		setLoading(true);

		// merge runs all follow requests together and toList waits for all of them, so the success
		// handler fires once, after every request succeeds; the first failure cancels the rest and
		// lands in the error handler, which reloads the list. The result is stored in
		// mInviteSubscription, so the single-tap queue only holds users while this runs.
		mInviteSubscription = Observable.merge(observables)
				.doOnEach(notification -> {
					hasFollow = true;
				}).toList()
				.compose(RetrofitRx.prepareForUi())
				.subscribe(responses -> {
					setLoading(false);
					mAdapter.addCompletedAllUsers();

					Toast.makeText(this, R.string.featured_users_follow_all_success, Toast.LENGTH_LONG).show();

					for (User user : users) {
						TrackingManager.getInstance().trackUserFollow(user.getId());
					}
				}, throwable -> {
					setLoading(false);
					refresh();
				});
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout while the spinner shows.
	 */
	private void setLoading(boolean loading) {
		if (loading) {
			mFollowAllSpinner.setVisibility(View.VISIBLE);
			mFollowAllButton.setVisibility(View.INVISIBLE);
		} else {
			mFollowAllButton.setVisibility(View.VISIBLE);
			mFollowAllSpinner.setVisibility(View.GONE);
		}
	}

	private void refresh() {
		getUsers();
	}

	private Observable<LinkNetworkResponse> createFollowObservable(User user) {
		return ApiManager.getYonService(this).follow(Collections.singletonList(user.getId())).compose(RetrofitRx.prepareForUi());
	}

	private void sendFriendRequest(final User user) {
		// New taps go to the head and the head is sent next, so the queue is last in, first out:
		// with B waiting and C tapped, it becomes [C, B] and C is sent first.
		mPendingRequest.add(0, user);

		// Sends at once only when no follow is in flight; otherwise the user waits in the queue.
		if (mInviteSubscription == null || mInviteSubscription.isUnsubscribed()) {
			sendPendingFriendRequest();
		}

		refreshUI();
	}

	private void sendPendingFriendRequest() {
		// Guard so that at most one queued follow is in flight; onResume and onCompleted call this
		// even when a request may already be running.
		if (mInviteSubscription != null && !mInviteSubscription.isUnsubscribed()) {
			return;
		}

		if (mPendingRequest.size() > 0) {
			// The user leaves the queue before its request starts, so it is never sent twice from
			// here.
			final User user = mPendingRequest.get(0);
			mPendingRequest.remove(0);

			inviteUser(user);
		}

		// Re-evaluates the follow-all control after each step, including when the queue was
		// already empty.
		refreshUI();
	}

	private void inviteUser(final User user) {
		mInviteSubscription = ApiManager.getYonService(this).follow(Collections.singletonList(user.getId()))
			.compose(RetrofitRx.prepareForUi())
			.subscribe(new Subscriber<LinkNetworkResponse>() {
			@Override
			public void onCompleted() {
				// Only a successful request moves the chain on; onError shows the error and leaves
				// the rest of the queue until the next tap or onResume.
				RetrofitRx.releaseSubscription(mInviteSubscription);
				sendPendingFriendRequest();
			}

			@Override
			public void onError(Throwable e) {
				unknownError(e);
			}

			@Override
			public void onNext(LinkNetworkResponse entity) {
				// Marks just this user completed in the adapter as soon as the server answers.
				mAdapter.addCompletedUser(user);
				refreshUI();
				hasFollow = true;

				TrackingManager.getInstance().trackUserFollow(user.getId());
			}
		});
	}

	private void getUsers() {
		// Each reply replaces the adapter's data, and clearCompletedUsers drops the marks set by
		// addCompletedUser or addCompletedAllUsers along with the old list.
		mSubscription = ApiManager.getYonService(this).getFeaturedUsers().compose(RetrofitRx.prepareForUi())
			.subscribe(new Subscriber<List<User>>() {
			@Override
			public void onCompleted() {
				RetrofitRx.releaseSubscription(mSubscription);
				mSwipeRefresh.setRefreshing(false);
			}

			@Override
			public void onError(Throwable e) {
				mSwipeRefresh.setRefreshing(false);
				unknownError(e);
			}

			@Override
			public void onNext(List<User> users) {
				mAdapter.clearCompletedUsers();
				mAdapter.setData(users);

				// Switches the flipper to its second child once data has arrived.
				mViewFlipper.setDisplayedChild(1);
				refreshUI();
			}
		});
	}

	private void refreshUI() {
		// && binds tighter than ||: the control is disabled when a follow is in flight or any user
		// is still queued, and otherwise enabled only while usersAreAllFriends is false.
		if (mInviteSubscription != null && !mInviteSubscription.isUnsubscribed() || mPendingRequest.size() > 0) {
			mFollowAllContainer.setEnabled(false);
		} else {
			mFollowAllContainer.setEnabled(!mAdapter.usersAreAllFriends());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the list, then sends any follows still queued.
		getUsers();
		sendPendingFriendRequest();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list request is dropped when the screen leaves the foreground. onResume restarts it.
		RetrofitRx.releaseSubscription(mSubscription);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A follow in flight goes on while the screen is in the background (its user has already
		// left the queue, so nothing would send it again); it is dropped only with the screen.
		RetrofitRx.releaseSubscription(mInviteSubscription);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.follow_all_button) {
			onFollowAllClicked();
		} else if (view.getId() == R.id.next_button) {
			// The next button, shown only in sign-up, opens HomeActivity with a fade and closes
			// this screen.
			HomeActivity.start(this);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			finish();
		}
	}
}
