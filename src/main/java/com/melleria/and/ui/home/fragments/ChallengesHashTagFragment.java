/*
 * Shows a fixed, non-paginated feed of challenges for one hashtag, with the formatted tag as the
 * toolbar title. newInstance stores the tag in the arguments. onCreate reads it back and sets the
 * toolbar and feed mode before any view exists. onViewCreated then sets the title. The base feed
 * calls requestItems, which fetches by tag alone and ignores both refresh and page.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melleria.and.R;
import com.melleria.and.helpers.HashtagHelper;
import com.melleria.and.io.ApiManager;
import com.melleria.and.models.Challenge;
import com.melleria.and.ui.feeds.fragments.ChallengesFeedFragment;
import com.melleria.and.ui.feeds.fragments.FeedFragment;

import java.util.List;

import rx.Observable;

public class ChallengesHashTagFragment extends ChallengesFeedFragment {

    private static final String EXTRA_HASHTAG = "EXTRA_HASHTAG";

    private String mHashtag;
    private HashtagHelper mHashtagHelper;

    public static Fragment newInstance(String hashtag) {
        Fragment fragment = new ChallengesHashTagFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_HASHTAG, hashtag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate because onViewCreated, which runs later, formats the title with it.
        mHashtagHelper = new HashtagHelper(getContext());
        if (getArguments() != null) {
            mHashtag = getArguments().getString(EXTRA_HASHTAG);
        }
        setToolbarEnabled(true);
        setFeedMode(FeedFragment.Mode.STATIC);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments mHashtag stays null, so the toolbar keeps its default title.
        if (mHashtag != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(mHashtagHelper.format(mHashtag));
        }
    }

    @Override
    protected Observable<List<Challenge>> requestItems(boolean refresh, int page) {
        // In STATIC mode the page number has no use. A null tag is passed to the service
        // unchanged.
        return ApiManager.getYonService(requireContext()).getHashtagFeed(mHashtag);
    }
}
