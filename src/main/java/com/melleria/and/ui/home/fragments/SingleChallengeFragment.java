/*
 * Shows a single challenge by reusing the challenge feed: requestItems fetches the one challenge
 * and wraps it in a one-element list, and the feed is set to static mode. The challenge id comes
 * from the arguments and is required; onCreate throws if it is missing. The one-argument factory
 * always enables the toolbar, while the two-argument one lets the caller choose.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melleria.and.io.ApiManager;
import com.melleria.and.models.Challenge;
import com.melleria.and.ui.feeds.fragments.ChallengesFeedFragment;
import com.melleria.and.ui.feeds.fragments.FeedFragment;

import java.util.Collections;
import java.util.List;

import rx.Observable;

public class SingleChallengeFragment extends ChallengesFeedFragment {

    private static final String CHALLENGE_ID = "CHALLENGE_ID";
    private final static String TOOLBAR_ENABLED = "TOOLBAR_ENABLED";

    private String mChallengeId;

    public static Fragment newInstance(String challengeId) {
        SingleChallengeFragment fragment = new SingleChallengeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CHALLENGE_ID, challengeId);
        bundle.putBoolean(TOOLBAR_ENABLED, true);

        fragment.setArguments(bundle);
        return fragment;
    }

    public static  Fragment newInstance(String challengeId, boolean enableToolbar) {

        SingleChallengeFragment fragment = new SingleChallengeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CHALLENGE_ID, challengeId);
        bundle.putBoolean(TOOLBAR_ENABLED, enableToolbar);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when arguments are absent, though in that case the id is also null and
        // the check below throws.
        boolean toolbarEnabled = false;

        if (getArguments() != null){
            mChallengeId = getArguments().getString(CHALLENGE_ID);
            toolbarEnabled = getArguments().getBoolean(TOOLBAR_ENABLED, false);
        }

        // Fails in onCreate instead of later, when requestItems would send a request with a null
        // id.
        if (mChallengeId == null){
            throw new IllegalArgumentException("ChallengeId is not optional");
        }

        setFeedMode(FeedFragment.Mode.STATIC);
        setToolbarEnabled(toolbarEnabled);
    }

    @Override
    protected Observable<List<Challenge>> requestItems(boolean isRefresh, int page) {
        return ApiManager.getYonService(requireContext()).getChallenge(mChallengeId)
                .map(Collections::singletonList);
    }

}
