package com.melleria.and.ui.ranking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.models.Contest;
import com.melleria.and.models.Ranking;
import com.melleria.and.models.User;
import com.melleria.and.ui.ranking.adapters.RankingAdapter;
import com.melleria.and.ui.ranking.fragments.RankingsFragment;

/**
 * A user's rankings, one row per contest. A row opens that contest's ranking list, global or
 * friends.
 */
public class RankingActivity extends YonBaseActivity implements RankingAdapter.Listener {

	private static final String USER = "USER";

	private User mUser;
	private RankingsFragment mRankingsFragment;

	public static void start(Context context, User user) {
		Intent intent = new Intent(context, RankingActivity.class);
		intent.putExtra(USER, user);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		mUser = getIntent().getParcelableExtra(USER);
		mRankingsFragment = RankingsFragment.Companion.newInstance(mUser);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, mRankingsFragment)
				.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragment's view exists from onStart on, and the fragment drops its request on pause,
		// so the rankings are loaded again on every resume.
		mRankingsFragment.refresh();
	}

	@Override
	public void onShareContestRequested(Ranking ranking) {
		// A ranking carries no contest token: its contest id stands for it in the share info request.
		getActionService().shareContest(new Contest(ranking.getContestId(), ranking.getName(), ranking.getContestId()));
	}

	@Override
	public void onLoadRankingRequested(Ranking ranking, boolean isFromFollowedUsers) {
		RankingListActivity.start(this, ranking, mUser, isFromFollowedUsers);
	}
}
