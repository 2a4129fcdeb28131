/*
 * Shows a contest ranking in two pages, global and friends, each a RankingUserListFragment, with a
 * SelectorView and the ViewPager kept in step both ways. onCreate reads the contest id, the
 * required user and the optional ranking and preselection from the intent. While resumed, it
 * watches the user's contest points and tells both fragments to reload whenever the points change.
 * Tapping a user opens a profile dialog.
 */
package com.melleria.and.ui.ranking;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.Ranking;
import com.melleria.and.models.User;
import com.melleria.and.services.RankingService;
import com.melleria.and.ui.home.fragments.ProfileFragment;
import com.melleria.and.ui.home.views.SelectorView;
import com.melleria.and.ui.ranking.adapters.UserRankingAdapter;
import com.melleria.and.ui.ranking.fragments.RankingUserListFragment;

import rx.Subscription;

public class RankingListActivity extends YonBaseActivity
		implements SelectorView.Listener, UserRankingAdapter.UserClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Intent extra keys written by the start methods and read back in onCreate.
	 */
	public static final String SELECT_FRIENDS = "SELECT_FRIENDS";
	public static final String CONTEST_ID = "CONTEST_ID";
	public static final String USER = "USER";
	public static final String RANKING = "RANKING";

	private String mContestId;
	private User mUser;
	private RankingUserListFragment mGlobalFragment;
	private RankingUserListFragment mFriendsFragment;
	private ViewPager pager;
	private SelectorView mSelectorView;
	/**
	 * -1 means no points have arrived yet, so the first value is stored without a reload.
	 */
	private int mContestPoints = -1;
	private final RankingService mRankingService = new RankingService(this);
	private Subscription mUserSubscription;

	/**
	 * Reads ranking.getContestId, so ranking must be non-null here; the ranking also sets the
	 * toolbar title.
	 */
	public static void start(Context context, Ranking ranking, User user, boolean selectFriends) {
		Intent intent = new Intent(context, RankingListActivity.class);
		intent.putExtra(CONTEST_ID, ranking.getContestId());
		intent.putExtra(USER, user);
		intent.putExtra(SELECT_FRIENDS, selectFriends);
		intent.putExtra(RANKING, ranking);
		context.startActivity(intent);
	}

	/**
	 * Passes no ranking and no SELECT_FRIENDS, so onCreate uses the default title and the global
	 * page.
	 */
	public static void start(Context context, String contestId, User user) {
		Intent intent = new Intent(context, RankingListActivity.class);
		intent.putExtra(CONTEST_ID, contestId);
		intent.putExtra(USER, user);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ranking_lists);

		mContestId = getIntent().getStringExtra(CONTEST_ID);

		mUser = getIntent().getParcelableExtra(USER);
		if (mUser == null) {
			throw new IllegalStateException("No user given");
		}

		boolean showFriends = getIntent().getBooleanExtra(SELECT_FRIENDS, false);
		Ranking ranking = getIntent().getParcelableExtra(RANKING);
		// The ranking reaches the fragments only when the shown user is the session user;
		// otherwise they get null.
		Ranking currentRanking = SessionManager.getInstance().userIs(mUser.getId()) ? ranking : null;
		// Both fragments get the same contest and user; the boolean false or true picks the global
		// or friends list.
		mGlobalFragment = RankingUserListFragment.newInstance(mContestId, mUser.getId(), mUser.getId(), false, currentRanking);
		mFriendsFragment = RankingUserListFragment.newInstance(mContestId, mUser.getId(), mUser.getId(), true, currentRanking);

		Toolbar myToolbar = findViewById(R.id.toolbar);
		myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.coral));
		myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

		if (ranking == null) {
			myToolbar.setTitle(getString(R.string.ranking_ranking_title));
		} else {
			myToolbar.setTitle(ranking.getRankingName(this, showFriends));
		}

		setSupportActionBar(myToolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Tinted after setSupportActionBar, since the up icon only exists once home-as-up is
		// enabled.
		if (myToolbar.getNavigationIcon() != null) {
			myToolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
		}

		Window window = getWindow();
		// The status bar color only takes effect when the window draws system bar backgrounds and
		// is not translucent.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.coral));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		UserRankingPagerAdapter adapter = new UserRankingPagerAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.view_pager);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
		mSelectorView = findViewById(R.id.tab_layout);
		mSelectorView.setListener(this);

		mSelectorView.setShowOnlyFriends(showFriends);
		// The friends selector is enabled only when the shown user's id equals the session user's
		// id; a null id disables it.
		boolean enableMyselfFriendsSelector = mUser.getId() != null && mUser.getId().equals(SessionManager.getInstance().getUserId());
		mSelectorView.setMyFriendsEnabled(enableMyselfFriendsSelector);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subscribed in onResume and released in onPause, so point updates arrive only while the
		// screen is in front.
		mUserSubscription = mRankingService
				.observeRanking(mUser, mContestId)
				.subscribe(this::refreshPoints, e -> unknownError(e));
	}

	@Override
	protected void onPause() {
		super.onPause();
		RetrofitRx.releaseSubscription(mUserSubscription);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSelectorFilterChanged(boolean showOnlyFriends) {
		// Friends maps to page 1 and global to page 0; onPageSelected applies the reverse mapping.
		pager.setCurrentItem(showOnlyFriends ? 1 : 0);
	}

	/**
	 * Returns the two fragment instances made in onCreate; getCount of 2 matches the switch cases.
	 */
	final class UserRankingPagerAdapter extends FragmentPagerAdapter {

		UserRankingPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		@NonNull
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return mGlobalFragment;
				case 1:
					return mFriendsFragment;
			}

			throw new IllegalStateException("Wrong page position");
		}

		@NonNull
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.ranking_segment_global);
				case 1:
					return getString(R.string.ranking_following);
			}

			throw new IllegalStateException("Wrong page position");
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	public void onUserClick(User user) {
		// A null user is ignored, so no profile dialog opens.
		if (user != null) {
			ProfileFragment.newInstance(user).show(getSupportFragmentManager(), "UserProfile");
		}
	}

	/**
	 * Example: first emission 120 is stored; another 120 does nothing; 135 is stored and both
	 * lists reload.
	 */
	public void refreshPoints(int currentPoints) {
		if (mContestPoints == -1) {
			mContestPoints = currentPoints;
		} else {
			if (mContestPoints != currentPoints) {
				mContestPoints = currentPoints;
				refreshRankings();
			}
		}
	}

	public void refreshRankings() {
		// Posted to the UI thread because the fragments touch views; if already on it,
		// runOnUiThread runs at once.
		runOnUiThread(() -> {
			mGlobalFragment.refreshRankings();
			mFriendsFragment.refreshRankings();
		});
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the selector in step when the user swipes instead of tapping it.
		mSelectorView.setShowOnlyFriends(position == 1);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
