/*
 * Specializes the feed for challenges: it supplies challenge item views and an end view whose
 * action shares the app, and keeps one current ChallengeView resumed while pausing the previous
 * one. Each time a page settles, onItemDisplayed selects that challenge, retrying once after 100
 * ms if its view is not bound yet, passes its activities to processAlerts, and reports a first
 * view to tracking and the server. mScrolling is raised by paging gestures, bets and removals and
 * cleared when a page is displayed; while it is set, popup alerts are refused and overlay alerts
 * fall back to the base rule. The layout and item padding depend on flags that have to be set
 * before the view is created.
 */
package com.melleria.and.ui.feeds.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.melleria.and.R;
import com.melleria.and.helpers.SharingActivity;
import com.melleria.and.helpers.StickerHelper;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.feeds.ChallengeView;
import com.melleria.and.ui.home.views.EndOfFeedDefaultView;

import okhttp3.ResponseBody;
import rx.Observable;

public abstract class ChallengesFeedFragment extends FeedFragment<Challenge, ChallengeView> implements ChallengeView.Companion.ChallengeViewListener {

    private static final String TAG = "ChallengesFeedFragment";

    /**
     * Read when each item view is created and when the toolbar is set up, so a change only affects
     * views created afterwards.
     */
    private boolean mStatusEnabled = true;
    /**
     * Chooses the layout in getLayoutId, so it has to be set before onCreateView.
     */
    private boolean mToolbarEnabled = false;
    private String mToolbarTitle = "";
    /**
     * True from a scroll gesture, bet or removal until the next onItemDisplayed; while true, popup
     * alerts and the current view's overlay check are blocked.
     */
    private boolean mScrolling = false;
    /**
     * Kept across onPause, which only drops the view, so onResume can find and resume the same
     * challenge's view again.
     */
    private Challenge currentChallenge = null;
    private ChallengeView currentChallengeView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view.findViewById(R.id.toolbar));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in addition to the base feed's callback, so that paging gestures also set
        // mScrolling.
        getPager().registerOnPageChangeCallback(pageChangeCallback);
        // Runs after super.onResume, which may only have posted onItemDisplayed; this resumes the
        // view of the challenge kept from before the pause.
        selectCurrentChallengeView(currentChallenge);
        if (currentChallenge != null && currentChallengeView == null) {
            // The page is already selected but no View for it, we post the process to the main Thread after the adapter is filled with views
            requireView().postDelayed(() -> selectCurrentChallengeView(currentChallenge), 100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentChallengeView != null) {
            // Pauses the running challenge while the fragment is not visible; currentChallenge
            // stays set for onResume.
            currentChallengeView.onChallengePause();
            currentChallengeView = null;
        }
    }

    @Override
    public ChallengeView instanciateItemView(ViewGroup parent) {
        // The root of this item layout must be a ChallengeView for the cast to succeed.
        ChallengeView view = (ChallengeView) LayoutInflater.from(requireContext()).inflate(R.layout.view_pager_challenge_item2, parent, false);
        view.setChallengeListener(this);
        view.setChallengeService(getChallengeService());
        view.setUserService(getUserService());
        // The status bar and toolbar flags are applied as they are at creation time.
        view.setTopPadding(mStatusEnabled, mToolbarEnabled);
        return view;
    }

    @Override
    public View instanciateEndOfFeedView(ViewGroup parent) {
        EndOfFeedDefaultView view = new EndOfFeedDefaultView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setListener(() -> getActionService().shareApp());
        return view;
    }

    @Override
    public void bindItemView(ChallengeView item, Challenge bean) {
        item.setChallenge(bean);
    }

    @Override
    protected int getLayoutId() {
        return mToolbarEnabled ? R.layout.fragment_challenges_with_toolbar : R.layout.fragment_challenges;
    }

    @Override
    protected void onItemDisplayed(Challenge item, int index) {
        // Base handling runs first: a null item with more pages expected starts loading the next
        // page.
        super.onItemDisplayed(item, index);
        // A page has settled, so alerts may be shown again.
        mScrolling = false;
        selectCurrentChallengeView(item);
        if (item != null && currentChallengeView == null) {
            // The page is already selected but no View for it, we post the process to the main Thread after the adapter is filled with views
            requireView().postDelayed(() -> selectCurrentChallengeView(item), 100);
        }

        if (item != null) {
            String statusInfo = "Challenge displayed : " + item.getId() + " from " + item.getUserId() + " - " + item.getStatus() + " - " + item.getPersonalisedStatus() + " - " + item.getUXState();
            Log.d(TAG, statusInfo);
            processAlerts(item.getActivities());

            // Tracking and the server request happen only for challenges that the challenge
            // service does not already report as viewed.
            if (!getChallengeService().isAlreadyViewed(item)) {
                TrackingManager.getInstance().trackChallengeView(item);
                requestChallengeView(item);
            }
        } else {
            Log.d(TAG, "No challenge displayed : paginable " + getAdapter().isPaginable() + ", morePages " + getAdapter().hasMorePages());
        }
    }

    protected Challenge getCurrentChallenge() {
        return currentChallenge;
    }

    protected ChallengeView getCurrentChallengeView() {
        return currentChallengeView;
    }

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        // Overlay alerts go to the current challenge view only when one is selected and no scroll
        // or removal is under way; otherwise the base rule applies, which returns false in
        // FeedFragment.
        return (currentChallengeView != null && !mScrolling) ? currentChallengeView.canProcessOverlayActivity(getAlertManager(), alert) : super.canProcessOverlayAlert(alert);
    }

    @Override
    public boolean canProcessPopupAlert(YonAlert alert) {
        return !mScrolling && super.canProcessPopupAlert(alert);
    }

    @Override
    public void onChallengeBet(Challenge challenge) {
        TrackingManager.getInstance().trackChallengeBet(challenge);
        // Blocks alerts while removeItem scrolls on to the next page; the item is only deleted
        // once that scroll settles.
        mScrolling = true;
        removeItem(challenge);
    }

    @Override
    public void onChallengeBounced() {
    }

    @Override
    public void onChallengeResult(Challenge challenge) {
        // When a social app is available the share screen opens and the challenge stays in the
        // feed; otherwise it is removed as after a bet.
        if (StickerHelper.firstSocialAppFound(requireContext()) != null) {
            new SharingActivity.Builder(requireActivity())
                    .challengeSocial(challenge)
                    .withoutReward()
                    .startActivity();
        } else {
            mScrolling = true;
            removeItem(challenge);
        }
    }

    public void setStatusEnabled(boolean statusEnabled) {
        mStatusEnabled = statusEnabled;
    }

    public void setToolbarEnabled(boolean toolbarEnabled) {
        mToolbarEnabled = toolbarEnabled;
    }

    public void setToolbarTitle(String toolbarTitle) {
        mToolbarTitle = toolbarTitle;
    }

    private void setupToolbar(Toolbar toolbar) {
        if (mToolbarEnabled) {
            toolbar.setTitle(mToolbarTitle);
            toolbar.setNavigationIcon(ContextCompat.getDrawable(toolbar.getContext(), R.drawable.ic_toolbar_back));
            toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
            if (mStatusEnabled) {
                // The toolbar's parent must be a FrameLayout for this cast; the top margin moves
                // the toolbar below the status bar.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
                params.topMargin = Utils.getStatusBarHeight(requireContext());
            }
        }
    }

    /**
     * Only the scroll state is used here; the displayed page is handled through the base feed's
     * onItemDisplayed.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Click or scroll, don't show alert
            if (state != ViewPager2.SCROLL_STATE_IDLE) {
                mScrolling = true;
            }
        }
    };

    private void selectCurrentChallengeView(Challenge challenge) {
        if (currentChallengeView != null) {
            // The previous view is paused even when the same challenge is selected again, so
            // selecting A twice pauses A's view and then resumes it, keeping every resume paired
            // with a pause.
            currentChallengeView.onChallengePause();
        }
        currentChallenge = challenge;
        // getView matches the exact instance, so a challenge whose page is not bound yet gives
        // null and no view is resumed.
        View view = (challenge != null) ? getAdapter().getView(currentChallenge) : null;
        currentChallengeView = (view instanceof ChallengeView) ? (ChallengeView) view : null;
        if (currentChallengeView != null) {
            currentChallengeView.onChallengeResume();
        }
    }

    // ____________________________________________________________________________________________
    // SHARE SLIDE CALLBACKS

    @Override
    public void onShareSlideStarted() {
        // Pull-to-refresh and paging stay off until onShareSlideEnded turns both on again; even
        // then, the base rule keeps refresh off for static and ended feeds.
        setSwipeRefreshEnabled(false);
        setSwipeItemsEnabled(false);
    }

    @Override
    public void onShareSlideEnded() {
        setSwipeRefreshEnabled(true);
        setSwipeItemsEnabled(true);
    }

    private void requestChallengeView(Challenge challenge) {
        // Sends the view with the challenge id and token; the response and any error are ignored,
        // and the subscription is not stored, so onPause does not release it.
        Observable<ResponseBody> observable = ApiManager.getYonService(requireContext()).sendChallengeView(challenge.getId(), challenge.getToken());

        observable.compose(RetrofitRx.prepareForUi())
                .subscribe(response -> {
                }, error -> {
                });
    }
}
