/*
 * Shows a paginated feed of the challenges in one list, identified by the id given to newInstance.
 * onCreate reads the id from the arguments and turns on the toolbar and paginated mode. The base
 * feed then calls requestItems with each page number, which goes to the theme feed with the id.
 * The refresh flag is not sent.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melleria.and.io.ApiManager;
import com.melleria.and.models.Challenge;
import com.melleria.and.ui.feeds.fragments.ChallengesFeedFragment;
import com.melleria.and.ui.feeds.fragments.FeedFragment;

import java.util.List;

import rx.Observable;

public class ChallengesListFragment extends ChallengesFeedFragment {

    private final static String BUNDLE_LIST_ID = "BUNDLE_LIST_ID";
    private String mListId;

    public static Fragment newInstance(String listId) {
        Fragment fragment = new ChallengesListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_LIST_ID, listId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mListId stays null and reaches getThemeFeed as null.
            mListId = getArguments().getString(BUNDLE_LIST_ID);
        }
        setToolbarEnabled(true);
        setFeedMode(FeedFragment.Mode.PAGINATED);
    }

    @Override
    protected Observable<List<Challenge>> requestItems(boolean refresh, int page) {
        return ApiManager.getYonService(requireContext()).getThemeFeed(mListId, page);
    }
}
