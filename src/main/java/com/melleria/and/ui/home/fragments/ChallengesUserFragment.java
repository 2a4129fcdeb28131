/*
 * Shows a paginated feed for one user: the challenges or stories they created, or the challenges
 * they played. Each public factory fixes a Type and passes the user id and title through the
 * arguments. onCreate restores all three and sets the toolbar title. requestItems then maps the
 * Type to a feed kind string sent with the user id, refresh flag and page. An end-of-feed view
 * offers a link to challenge creation.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melleria.and.R;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.services.YonService;
import com.melleria.and.models.Challenge;
import com.melleria.and.ui.feeds.fragments.ChallengesFeedFragment;
import com.melleria.and.ui.feeds.fragments.FeedFragment;
import com.melleria.and.ui.home.views.EndOfFeedDefaultView;

import java.util.Collections;
import java.util.List;

import rx.Observable;

public class ChallengesUserFragment extends ChallengesFeedFragment {

    private static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    private static final String EXTRA_TYPE = "EXTRA_TYPE";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * Picks which user feed is requested. Each value maps to one kind string in requestItems.
     */
    private enum Type {
        CREATED_CHALLENGES,
        CREATED_STORIES,
        PLAYED_CHALLENGES
    }

    private String mUserId;
    private Type mType;
    private String mTitle;

    public static Fragment newCreatedChallengesInstance(String userId, String title) {
        return newInstance(userId, Type.CREATED_CHALLENGES, title);
    }

    public static Fragment newCreatedStoriesInstance(String userId, String title) {
        return newInstance(userId, Type.CREATED_STORIES, title);
    }

    public static Fragment newPlayedChallengesInstance(String userId, String title) {
        return newInstance(userId, Type.PLAYED_CHALLENGES, title);
    }

    /**
     * The enum is stored with putSerializable because Bundle has no enum setter, and it is cast
     * back in onCreate.
     */
    private static Fragment newInstance(String userId, Type type, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_USER_ID, userId);
        bundle.putSerializable(EXTRA_TYPE, type);
        bundle.putString(EXTRA_TITLE, title);
        Fragment fragment = new ChallengesUserFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserId = getArguments().getString(EXTRA_USER_ID);
            // Yields null when the argument is absent.
            mType = (Type) getArguments().getSerializable(EXTRA_TYPE);
            mTitle = getArguments().getString(EXTRA_TITLE);
        }
        setToolbarEnabled(true);
        // The title is set in onCreate, before the view exists, so the base class must apply it
        // later.
        setToolbarTitle(mTitle);
        setFeedMode(FeedFragment.Mode.PAGINATED);
    }

    @Override
    public View instanciateEndOfFeedView(ViewGroup container) {
        EndOfFeedDefaultView view = new EndOfFeedDefaultView(container.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Opens challenge creation through the deeplink service, then pops this screen.
        view.setListener(() -> {
            getDeeplinkService().handle("yesorno://create_challenge");
            requireActivity().onBackPressed();
        });
        // Only title and message are set, so the button keeps the view's default text.
        view.setTitleText(getString(R.string.endoffeed_user_title));
        view.setMessageText(getString(R.string.endoffeed_user_message));
        return view;
    }

    @Override
    protected Observable<List<Challenge>> requestItems(boolean refresh, int page) {
        YonService service = ApiManager.getYonService(requireContext());
        // mType must be set, because a switch on a null enum throws NullPointerException. The
        // mapping is CREATED_CHALLENGES → "challenge", CREATED_STORIES → "story",
        // PLAYED_CHALLENGES → "bet".
        switch (mType) {
            case CREATED_CHALLENGES:
                return service.getUserFeed(mUserId, "challenge", refresh, page);
            case CREATED_STORIES:
                return service.getUserFeed(mUserId, "story", refresh, page);
            case PLAYED_CHALLENGES:
                return service.getUserFeed(mUserId, "bet", refresh, page);
            default:
                // Completes without emitting any list, not with one empty list.
                return Observable.from(Collections.emptyList());
        }
    }
}
