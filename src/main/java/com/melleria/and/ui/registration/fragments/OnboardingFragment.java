/*
 * Drives the sign-up onboarding feed: challenges from the onboarding endpoint, each shown as a
 * ChallengeOnboardingView, followed by a MoreChallengeOnbordingView at the end. Marking interest
 * posts it to the server and, on success, follows the same path as ignoring, which counts the
 * challenge and removes it from the feed. When the end view asks to start, the count is tracked
 * and the home screen replaces this activity. Only overlay alerts named ONBOARDING_OVERLAY are
 * accepted, and only while the current item view has its button container.
 */
package com.melleria.and.ui.registration.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melleria.and.R;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.feeds.fragments.FeedFragment;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.registration.views.ChallengeOnboardingView;
import com.melleria.and.ui.registration.views.MoreChallengeOnbordingView;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscription;

public class OnboardingFragment extends FeedFragment<Challenge, ChallengeOnboardingView> implements ChallengeOnboardingView.Listener, MoreChallengeOnbordingView.MoreChallengeClickListener {

    private static final String TAG = "OnboardingFragment";
    /**
     * Holds the last loaded list so bindItemView can show each item's position out of the total;
     * starting empty means binding before a load yields index -1 of 0.
     */
    private List<Challenge> challenges = Collections.emptyList();
    private View currentChallengeView = null;
    /**
     * Counts challenges removed from the feed, whether by interest or ignore; reported when
     * onboarding is completed.
     */
    private int bettedChallenges = 0;
    private Subscription interestSubscription;

    public static Fragment newInstance() {
        return new OnboardingFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_challenges;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFeedMode(Mode.ENDED);
    }

    @Override
    public boolean canProcessPopupAlert(YonAlert alert) {
        return false;
    }

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        // The overlay is accepted only when the displayed item view contains its button container.
        return currentChallengeView != null && currentChallengeView.findViewById(R.id.container_buttons) != null && alert.name.equals("ONBOARDING_OVERLAY");
    }

    @Override
    public View instanciateEndOfFeedView(ViewGroup parent) {
        MoreChallengeOnbordingView view = new MoreChallengeOnbordingView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setListener(this);
        return view;
    }

    @Override
    public ChallengeOnboardingView instanciateItemView(ViewGroup parent) {
        ChallengeOnboardingView view = (ChallengeOnboardingView) LayoutInflater.from(requireContext()).inflate(R.layout.view_pager_challenge_onboarding_item, parent, false);
        view.setChallengeListener(this);
        return view;
    }

    @Override
    public void bindItemView(ChallengeOnboardingView view, Challenge item) {
        view.setModel(item);
        view.setPosition(challenges.indexOf(item), challenges.size());
    }

    @Override
    protected Observable<List<Challenge>> requestItems(boolean isLoadingMore, int page) {
        // isLoadingMore and page are ignored; every call fetches the whole onboarding feed and
        // keeps it for position display.
        return ApiManager.getYonService(requireContext()).getOnboardingFeed().doOnNext(c -> challenges = c);
    }

    @Override
    protected void onItemDisplayed(Challenge item, int pos) {
        super.onItemDisplayed(item, pos);
        // Stored so canProcessOverlayAlert can look inside the current item view; it is set even
        // when item is null.
        currentChallengeView = getAdapter().getView(item);
        if ( item != null ) {
            Log.d(TAG, "Onboarding challenge displayed : " + item.getId());
            processAlerts(item.getActivities());
        }
    }

    @Override
    public void onChallengeInsterested(Challenge challenge) {
        requestInterested(challenge);
    }

    @Override
    public void onChallengeIgnored(Challenge challenge) {
        bettedChallenges++;
        removeItem(challenge);
    }

    @Override
    public void onStartRequested() {
        TrackingManager.getInstance().trackSignupOnboardingComplete(bettedChallenges);
        // The activity is finished after starting home so Back does not return to onboarding, and
        // the fade replaces the default transition.
        HomeActivity.start(requireContext());
        requireActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        requireActivity().finish();
    }

    @Override
    public void onDestroyView() {
        // The answer of an interest still in flight would need the view it no longer has.
        RetrofitRx.releaseSubscription(interestSubscription);
        super.onDestroyView();
    }

    private void requestInterested(Challenge challenge) {

        // The view stays disabled while the request runs; only the error path enables it again.
        requireView().setEnabled(false);

        // The subscription is kept so onDestroyView can release it.
        interestSubscription = ApiManager.getYonService(requireContext()).postOnboardingInterest(challenge.getId(), challenge.getToken())
                .compose(RetrofitRx.prepareForUi())
                .subscribe(list -> onChallengeIgnored(challenge), e -> {
                    requireView().setEnabled(true);
                    unknownError(e);
                } );
    }
}
