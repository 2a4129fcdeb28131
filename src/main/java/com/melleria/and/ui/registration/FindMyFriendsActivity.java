/*
 * Shows users found among the device contacts and lets the user follow all of them, either as a
 * sign-up step or from elsewhere with the users already supplied. When the intent carries users,
 * they are listed at once; otherwise AddressBookView asks for the contacts permission through
 * requestContactsPermission and reports matches back via onContactFriendsRetrieved. A denied
 * permission, an empty result and a successful follow-all each lead to HomeActivity and finish
 * this screen. Follow-all sends one request per unfollowed user in parallel, and
 * mFollowAllSubscription is released in onDestroy.
 */
package com.melleria.and.ui.registration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.common.recycler.DividerDecorator;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.LinkNetworkResponse;
import com.melleria.and.models.User;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.home.adapter.UserAdapter;
import com.melleria.and.ui.registration.views.AddressBookView;
import com.melleria.and.ui.registration.views.RowFindMyFriendsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscription;

public class FindMyFriendsActivity extends YonBaseActivity implements AddressBookView.RequestContactListener,
		View.OnClickListener, RowFindMyFriendsView.OnCompletedListener {
	/**
	 * Request code that ties requestContactsPermission to its answer in
	 * onRequestPermissionsResult.
	 */
	public static final int PERMISSION_REQUEST_CONTACT = 0;

	private static final String EXTRA_IS_SIGNUP = "EXTRA_IS_SIGNUP";
	private static final String EXTRA_USERS = "EXTRA_USERS";

	private AddressBookView mAddressBookButton;
	private TextView mTitle;
	private TextView mSubTitle;

	private TextView mNextButton;
	private View mButtonContainer;

	private RecyclerView mRecyclerView;
	private UserAdapter mAdapter;
	private boolean mContactsGranted;
	private View mFollowAllContainer;

	private Subscription mFollowAllSubscription;
	private View mFollowAllSpinner;
	private View mFollowAllButton;

	private boolean mIsSignUp;

	public static void start(Context context) {
		Intent intent = new Intent(context, FindMyFriendsActivity.class);
		intent.putExtra(EXTRA_IS_SIGNUP, true);
		context.startActivity(intent);
	}

	/**
	 * Entry point outside sign-up; a null list adds no extra, so the screen falls back to the
	 * address book flow.
	 */
	public static void start(Context context, List<User> users) {
		Intent intent = new Intent(context, FindMyFriendsActivity.class);
		intent.putExtra(EXTRA_IS_SIGNUP, false);

		if (users != null) {
			intent.putParcelableArrayListExtra(EXTRA_USERS, new ArrayList<>(users));
		}

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_my_friends);

		int color = ContextCompat.getColor(this, R.color.grey_lighter);
		// Unlike the featured users screen, a missing flag here counts as not sign-up.
		mIsSignUp = getIntent().getBooleanExtra(EXTRA_IS_SIGNUP, false);
		ArrayList<User> users = getIntent().getParcelableArrayListExtra(EXTRA_USERS);

		// RecyclerView
		mRecyclerView = findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.addItemDecoration(new DividerDecorator(color, getResources().getDimensionPixelSize(R.dimen.featured_user_divider)));
		mAdapter = new UserAdapter(this, null);
		mRecyclerView.setAdapter(mAdapter);

		mFollowAllSpinner = findViewById(R.id.follow_all_spinner);
		mFollowAllButton = findViewById(R.id.ic_add_all);

		mFollowAllContainer = findViewById(R.id.follow_all_button);
		mFollowAllContainer.setOnClickListener(this);

		mTitle = findViewById(R.id.header_title);
		mSubTitle = findViewById(R.id.header_subtitle);

		// Button
		mButtonContainer = findViewById(R.id.button_container);
		mAddressBookButton = findViewById(R.id.address_book_button);

		mNextButton = findViewById(R.id.next_button);
		mNextButton.setOnClickListener(this);

		// Supplied users skip the address book entirely; its listeners are wired only when there
		// is nothing to show yet.
		if (users != null) {
			onContactFriendsRetrieved(users);
		} else {
			mAddressBookButton.setRequestContactListener(this);
			mAddressBookButton.setOnCompleteListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		RetrofitRx.releaseSubscription(mFollowAllSubscription);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CONTACT) {
			// Whether the contacts permission was granted
			mContactsGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			mAddressBookButton.onRequestPermissionsResult(mContactsGranted);

			// Denial ends the screen whether or not this is sign-up, recording the contact-check
			// date first.
			if (!mContactsGranted) {
				skipContactsSignUp();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void requestContactsPermission() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);
	}

	@Override
	public void onContactFriendsRetrieved(List<User> users) {
		// No matches go straight to HomeActivity without recording the contact-check date, unlike
		// a denied permission.
		if (users == null || users.isEmpty()) {
			goToNextActivity();
		} else {
			mTitle.setText(R.string.find_my_friends_found);
			mSubTitle.setText(R.string.find_my_friends_found_desc);
			mFollowAllContainer.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.VISIBLE);
			mButtonContainer.setVisibility(View.GONE);

			// Clearing first makes a second delivery replace the list instead of appending to it.
			mAdapter.clearUsers();
			mAdapter.addUsers(users);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next_button) {
			if (mIsSignUp) {
				// mContactsGranted is set only by a permission answer, so a sign-up user who never
				// granted it takes the skip path, which records the date.
				if (mContactsGranted) {
					goToNextActivity();
				} else {
					skipContactsSignUp();
				}
			} else {
				// Outside sign-up the next button just closes the screen, as back would.
				onBackPressed();
			}
		} else if (v.getId() == R.id.follow_all_button) {
			requestFollowAll();
		}
	}

	private void setLoading(boolean loading) {
		if (loading) {
			mFollowAllSpinner.setVisibility(View.VISIBLE);
			mFollowAllButton.setVisibility(View.INVISIBLE);
		} else {
			mFollowAllButton.setVisibility(View.VISIBLE);
			mFollowAllSpinner.setVisibility(View.GONE);
		}
	}

	private void skipContactsSignUp() {
		// No address permission granted
		SharedPreferencesHelper.setLastContactCheck(this, new Date());
		HomeActivity.start(this);
		finish();
	}

	private void goToNextActivity() {
		HomeActivity.start(this);
		finish();
	}

	private Observable<LinkNetworkResponse> createFollowObservable(User user) {
		return ApiManager.getYonService(this).follow(Collections.singletonList(user.getId())).compose(RetrofitRx.prepareForUi());
	}

	private void requestFollowAll() {
		List<Observable<LinkNetworkResponse>> observables = new ArrayList<>();
		// followed keeps only the users that got a request, so tracking skips users who were
		// already followed.
		List<User> followed = new ArrayList<>();

		List<User> users = mAdapter.getUsers();

		if (users == null || users.size() == 0) {
			return;
		}

		for (User user : users) {
			if (!user.isFollowed()) {
				observables.add(createFollowObservable(user));
				followed.add(user);
			}
		}

		if (observables.isEmpty()) {
			return;
		}

		setLoading(true);

		// toList emits once every follow request succeeds; then all rows are marked completed,
		// each follow is tracked and the user goes on to HomeActivity. Any failure cancels the
		// remaining requests and only hides the spinner, leaving the list as it was with no
		// reload.
		mFollowAllSubscription = Observable.merge(observables).toList()
			.compose(RetrofitRx.prepareForUi())
				.subscribe(responses -> {
					setLoading(false);
					mAdapter.addCompletedAllUsers();

					for (User user : followed) {
						TrackingManager.getInstance().trackUserFollow(user.getId());
					}

					goToNextActivity();
				}, throwable -> {
					setLoading(false);
				});
	}

	@Override
	public void onCompleted(View view) {
	}
}
