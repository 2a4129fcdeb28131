/*
 * Drives the home feed: a paginated challenge list that puts the user's last created challenge
 * first, refreshes on resume once results are over five minutes old, and holds back onboarding
 * alerts until the first challenge has shown its bounce hint. requestItems records when each
 * request was built, and refreshOnResume compares against that time. transformReceivedItems takes
 * the saved last-created challenge once and prepends it. onItemDisplayed and onChallengeBounced
 * set bounced and call processAlerts, which asks canProcessOverlayAlert and canProcessPopupAlert.
 * Those two return false until bounced is set, and toggleProcessActivities can turn them off from
 * outside.
 */
package com.melleria.and.ui.home.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melleria.and.R;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.io.ApiManager;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.Entity;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.feeds.fragments.ChallengesFeedFragment;
import com.melleria.and.ui.feeds.fragments.FeedFragment;
import com.melleria.and.ui.home.views.EndOfFeedDefaultView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rx.Observable;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class ChallengesHomeFragment extends ChallengesFeedFragment {

    /**
     * 300_000 ms = 300 s = 5 minutes. It is compared with the time elapsed since the last request
     * was built.
     */
    private final static long REFRESH_TIME = 300_000; // 5 minutes
    private View mSwipeAnchor;
    private Animation mWiggle;
    /**
     * False until the bounce hint has played or been skipped. While it is false, every alert is
     * refused.
     */
    private boolean bounced = false;
    /**
     * Starting at 0 makes the elapsed time on the first refreshOnResume far larger than
     * REFRESH_TIME, so a refresh is always requested then.
     */
    private long mTimestamp = 0;
    /**
     * Set only through toggleProcessActivities. While false, both alert checks refuse everything.
     */
    private boolean mProcessActivities = true;

    public static ChallengesHomeFragment newInstance() {
        return new ChallengesHomeFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The anchor and wiggle animation are kept for the welcome swipe overlay listener in
        // canProcessOverlayAlert.
        mSwipeAnchor = view.findViewById(R.id.welcome_swipe_anchor);
        mWiggle = AnimationUtils.loadAnimation(getContext(), R.anim.wiggle_y);
        setFeedMode(FeedFragment.Mode.PAGINATED);
    }

    @Override
    public View instanciateEndOfFeedView(ViewGroup container) {
        EndOfFeedDefaultView view = new EndOfFeedDefaultView(container.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The end-of-feed button opens challenge creation through the deeplink service, then pops
        // this screen.
        view.setListener(() -> {
            getDeeplinkService().handle("yesorno://create_challenge");
            requireActivity().onBackPressed();
        });
        view.setTitleText(getString(R.string.endoffeed_home_title));
        view.setMessageText(getString(R.string.endoffeed_home_message));
        view.setButtonText(getString(R.string.endoffeed_home_create));
        return view;
    }

    @Override
    protected Observable<List<Challenge>> requestItems(boolean refresh, int page) {
        // The time is taken when the request is built, not when results arrive.
        mTimestamp = System.currentTimeMillis();
        // Builds {"refresh": refresh, "challengeIds": ids}. On refresh the id list is empty.
        // Otherwise it holds the ids already in the adapter, e.g. loaded a and b give {"refresh":
        // false, "challengeIds": [a, b]}. The page number is not sent.
        Map<String, Object> params = Stream.of(new Object[][]{
                {"refresh", refresh},
                {"challengeIds", refresh ? Collections.emptyList() : getAdapter().getData().stream().map(Entity::getId).collect(Collectors.toList())}
        }).collect(Collectors.toMap(data -> (String) data[0], data -> data[1]));
        return ApiManager.getYonService(requireContext()).getGlobalFeed("home", params);
    }

    @Override
    protected List<Challenge> transformReceivedItems(List<Challenge> data) {
        // The saved challenge is cleared as soon as it is read, so a later call does not prepend
        // it twice.
        Challenge challenge = SharedPreferencesHelper.getLastCreated(requireContext());
        if (challenge != null) {
            SharedPreferencesHelper.setLastCreated(requireContext(), null);
            // Adds to a copy so the list passed in is left unchanged.
            List<Challenge> newData = new ArrayList<>(data);
            newData.add(0, challenge);
            return newData;
        } else {
            return data;
        }
    }

    @Override
    protected boolean refreshOnResume() {
        // Example: a request built at t and a resume at t + 6 min gives 360_000 > 300_000, so the
        // feed refreshes.
        if ((System.currentTimeMillis() - mTimestamp) > REFRESH_TIME) {
            return true;
        } else {
            Challenge challenge = SharedPreferencesHelper.getLastCreated(requireContext());
            // Inside the window, an empty feed with nothing saved still refreshes so the screen is
            // not blank.
            if (getAdapter().isDataEmpty() && challenge == null) {
                return true;
            } else if (challenge != null) {
                // A saved challenge needs no network call. The pager jumps to the first item and
                // the challenge is prepended to the current data.
                getPager().setCurrentItem(0, false);
                // Posting defers the data swap to a later pass of this thread's looper, after the
                // page change.
                new Handler().post(() -> getAdapter().setData(transformReceivedItems(getAdapter().getData())));
                return false;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onChallengeBounced() {
        super.onChallengeBounced();
        // Also reached after the bounce hint finishes. Any activities on the current challenge are
        // passed on for alerts.
        bounced = true;
        if (getCurrentChallenge() != null) {
            processAlerts(getCurrentChallenge().getActivities());
        } else {
            processAlerts();
        }
    }

    @Override
    protected void onItemDisplayed(Challenge challenge, int position) {
        super.onItemDisplayed(challenge, position);
        // A challenge with a live view gets the bounce hint and is tracked, but bounced stays
        // false until onChallengeBounced. With no challenge or view, or once bounced, alerts run
        // at once.
        if (!bounced && challenge != null && getCurrentChallengeView() != null) {
            getCurrentChallengeView().bounceShareSlideLayout();
            TrackingManager.getInstance().trackChallengeBounce(challenge);
        } else {
            bounced = true;
            processAlerts();
        }
    }


    /**
     * Alert
     */

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        // Only the welcome swipe overlay is handled here, and only with items in the feed. It is
        // drawn as a circle on mSwipeAnchor, and true means it was set up. Other names go to the
        // base class.
        if (mProcessActivities && bounced) {
            if (!getAdapter().isDataEmpty() && alert.name.equals("WELCOME_SWIPE_OVERLAY")) {
                getAlertManager()
                        .getOverlayBuilder(alert)
                        .setTarget(mSwipeAnchor)
                        .withCircleShape()
                        .setListener(new IShowcaseListener() {
                            @Override
                            public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {
                                // Wiggles the anchor and fades it in from fully transparent.
                                mSwipeAnchor.startAnimation(mWiggle);
                                mSwipeAnchor.setAlpha(0f);
                                mSwipeAnchor.setVisibility(View.VISIBLE);
                                // View.animate() returns the same animator each time. Clearing its
                                // listener keeps the dismiss listener from hiding the anchor when
                                // this fade-in ends.
                                mSwipeAnchor.animate().alpha(1.0f).setListener(null);
                            }

                            @Override
                            public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                                // Fades the anchor out and only then removes it from layout.
                                mSwipeAnchor.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mSwipeAnchor.setVisibility(View.GONE);
                                    }
                                });

                            }
                        });
                return true;
            } else {
                return super.canProcessOverlayAlert(alert);
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean canProcessPopupAlert(YonAlert alert) {
        // Popups share the overlay gate and also need at least one challenge loaded.
        return mProcessActivities && bounced && !getAdapter().isDataEmpty();
    }

    /**
     * Lets the host pause or resume alert handling without changing bounced.
     */
    public void toggleProcessActivities(boolean enabled) {
        mProcessActivities = enabled;
    }
}
