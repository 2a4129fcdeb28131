/*
 * Shows the paginated challenge feed of a single contest, reusing ChallengesFeedFragment with a
 * toolbar. The toolbar title is the contest name, the feed ends with a contest-specific
 * end-of-feed view, and pages are fetched from the contest feed endpoint by contest id.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melleria.and.R;
import com.melleria.and.io.ApiManager;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.Contest;
import com.melleria.and.ui.feeds.fragments.ChallengesFeedFragment;
import com.melleria.and.ui.feeds.fragments.FeedFragment;
import com.melleria.and.ui.home.views.EndOfFeedContestView;

import java.util.List;

import rx.Observable;

public class ChallengesContestFragment extends ChallengesFeedFragment {

    private static final String BUNDLE_CONTEST = "BUNDLE_CONTEST";
    private Contest mContest;

    public static Fragment newInstance(Contest contest) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_CONTEST, contest);

        Fragment fragment = new ChallengesContestFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // mContest stays null without arguments, and the toolbar title and requestItems
            // dereference it, so newInstance must be used.
            mContest = getArguments().getParcelable(BUNDLE_CONTEST);
        }

        // Toolbar and paginated mode are set in onCreate, before the view exists.
        setToolbarEnabled(true);
        setFeedMode(FeedFragment.Mode.PAGINATED);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.contest_toolbar);
        toolbar.setTitle(mContest.name);
    }

    @Override
    public View instanciateEndOfFeedView(ViewGroup parent) {
        // The end-of-feed view fills its parent and gets this fragment as its service provider
        // along with the contest.
        EndOfFeedContestView endOfFeedContestView = new EndOfFeedContestView(parent.getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        endOfFeedContestView.setLayoutParams(layoutParams);
        endOfFeedContestView.setServiceProvider(this);
        endOfFeedContestView.setContest(mContest);
        return endOfFeedContestView;
    }

    @Override
    protected Observable<List<Challenge>> requestItems(boolean refresh, int page) {
        // The refresh flag is ignored, and only the contest id and page index are sent.
        return ApiManager.getYonService(requireContext())
            .getContestFeed(mContest.getId(), page);
    }
}
