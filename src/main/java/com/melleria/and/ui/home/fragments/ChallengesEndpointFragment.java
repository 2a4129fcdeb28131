/*
 * Shows a paginated challenge feed chosen by Type: one of five named global feeds, or a CUSTOM
 * list whose url comes from a ChallengeList. Each request sends the refresh flag, the page and the
 * ids of the challenges already loaded, so the server receives what the client holds. The
 * end-of-feed view sends the user to challenge creation through the deep-link service and closes
 * this screen.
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
import com.melleria.and.io.services.YonService;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.ChallengeList;
import com.melleria.and.models.Entity;
import com.melleria.and.ui.feeds.fragments.ChallengesFeedFragment;
import com.melleria.and.ui.feeds.fragments.FeedFragment;
import com.melleria.and.ui.home.views.EndOfFeedDefaultView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rx.Observable;

public class ChallengesEndpointFragment extends ChallengesFeedFragment {

    private static final String TITLE_EXTRA = "TITLE_EXTRA";
    private static final String TYPE_EXTRA = "TYPE_EXTRA";
    private static final String CHALLENGE_LIST_EXTRA = "CHALLENGE_LIST_EXTRA";

    /**
     * Defaults apply only without arguments; the title default also survives when TITLE_EXTRA is
     * absent, because getString falls back to it.
     */
    private String title = "###";
    private Type type = Type.POPULAR;

    private ChallengeList challengeList;

    public static Fragment newInstance(String title, Type type) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_EXTRA, title);
        bundle.putSerializable(TYPE_EXTRA, type);

        Fragment fragment = new ChallengesEndpointFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public static Fragment newInstance(ChallengeList list) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_EXTRA, list.name);
        bundle.putSerializable(TYPE_EXTRA, Type.CUSTOM);
        bundle.putParcelable(CHALLENGE_LIST_EXTRA, list);

        Fragment fragment = new ChallengesEndpointFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            title = getArguments().getString(TITLE_EXTRA, title);
            // getSerializable returns null when TYPE_EXTRA is missing, and the switch in
            // requestItems cannot take a null type, so arguments must carry it.
            type = (Type) getArguments().getSerializable(TYPE_EXTRA);
            // Null for the title-and-type factory, which stores no list.
            challengeList = getArguments().getParcelable(CHALLENGE_LIST_EXTRA);
        }

        setToolbarEnabled(true);
        setFeedMode(FeedFragment.Mode.PAGINATED);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.contest_toolbar);
        toolbar.setTitle(title);
    }

    @Override
    public View instanciateEndOfFeedView(ViewGroup parent) {
        EndOfFeedDefaultView view = new EndOfFeedDefaultView(parent.getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        // Hands the create-challenge deep link to the deep-link service, then pops this screen.
        view.setListener(() -> {
            getDeeplinkService().handle("yesorno://create_challenge");
            requireActivity().onBackPressed();
        });
        view.setTitleText(getString(R.string.endoffeed_user_title));
        view.setMessageText(getString(R.string.endoffeed_user_message));

        return view;
    }

    @Override
    protected Observable<List<Challenge>> requestItems(boolean refresh, int page) {
        // Sends refresh, page and the ids of challenges already in the
        // adapter. For example, loaded ids a and b give challengeIds [a, b]. On refresh the id
        // list is empty.
        Map<String, Object> params = Stream.of(new Object[][]{
            {"refresh", refresh},
            {"page", page},
            {"challengeIds", refresh ? Collections.emptyList() : getAdapter().getData().stream().map(Entity::getId).collect(Collectors.toList())}
        }).collect(Collectors.toMap(
            data -> (String) data[0],
            data -> data[1]
        ));

        YonService service = ApiManager.getYonService(requireContext());

        // Each named type uses getGlobalFeed with its own feed name. CUSTOM prefixes "/app" to the
        // list url, so "/challenges/feed/home" becomes "/app/challenges/feed/home".
        switch (type) {
            case HOME: return service.getGlobalFeed("home", params);
            case POPULAR: return service.getGlobalFeed("popular", params);
            case ENDING: return service.getGlobalFeed("ending", params);
            case RECENT: return service.getGlobalFeed("recent", params);
            case STORY: return service.getGlobalFeed("story", params);
            case CUSTOM: {
                if (challengeList != null) {
                    return service.getCustomFeed("/app" + challengeList.url, params);
                }
            }
        }

        // Reached only for CUSTOM without a list; the empty observable completes without emitting
        // any challenges.
        return Observable.from(Collections.emptyList());
    }

    /**
     * Maps a CUSTOM list whose url matches one of the five built-in feed paths back to that named
     * type; any other url, and every non-custom type, returns type unchanged.
     */
    private Type realType() {
        if (type == Type.CUSTOM) {
            switch (challengeList.url) {
                case "/challenges/feed/home": return Type.HOME;
                case "/challenges/feed/popular": return Type.POPULAR;
                case "/challenges/feed/ending": return Type.ENDING;
                case "/challenges/feed/recent": return Type.RECENT;
                case "/challenges/feed/story": return Type.STORY;
            }
        }

        return type;
    }

    /**
     * The first five values name server feeds, and CUSTOM takes its endpoint from a ChallengeList
     * url.
     */
    public enum Type {
        HOME,
        POPULAR,
        ENDING,
        RECENT,
        STORY,
        CUSTOM
    }
}
