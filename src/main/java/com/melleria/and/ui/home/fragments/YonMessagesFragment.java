/*
 * Shows a two-tab pager of plays and news with badge counters, a messages button and an invite
 * banner. While resumed it subscribes to a live stream of counts; each update refreshes the badges
 * and, when the visible tab has unread items, posts a read request whose end triggers alert
 * processing. Tab selection runs the same unread check against the shared mPastilles state. The
 * banner shows once more than a day has passed since a stored date, and a successful share or
 * closing the banner stores the current date. It also configures three named overlay alerts,
 * including one that points wiggling arrows at the menu.
 */
package com.melleria.and.ui.home.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.common.views.NotifImageView;
import com.melleria.and.common.views.NotifTabView;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.helpers.SharingActivity;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.Pastilles;
import com.melleria.and.models.YonAlert;
import com.melleria.and.models.YonMessage;
import com.melleria.and.ui.home.adapter.MessagePagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.Date;

import rx.Subscription;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class YonMessagesFragment extends BaseFragment implements View.OnClickListener, TabLayout.OnTabSelectedListener {

    /**
     * Passed to the share activity and matched in onActivityResult to recognise a finished invite.
     */
    private static final int SHARE_REQUEST_CODE = 42;

    /**
     * Starts as a default instance so readCurrentTab never dereferences null before the first
     * update arrives.
     */
    private Pastilles mPastilles = new Pastilles();
    private NotifTabView mTabPlays;
    private NotifTabView mTabNews;
    private NotifImageView mImageMessages;
    private ViewPager mPager;

    /**
     * All three are released in onPause; the two read subscriptions are also replaced on each new
     * request.
     */
    private Subscription mPastillesSubscription;
    private Subscription mReadPlaysSubscription;
    private Subscription mReadNewsSubscription;

    private View mMenuContainer;
    private View mMessagesArrow;
    private View mChallengesArrow;
    private View mNewsArrow;
    /**
     * One wiggle animation shared by all three arrows.
     */
    private Animation mTranslate;
    private View mBottomMessage;

    public static YonMessagesFragment newInstance() {
        YonMessagesFragment fragment = new YonMessagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.setPaddingStatusBar(requireContext(), view);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_toolbar_back));
        toolbar.setNavigationOnClickListener((v) -> requireActivity().onBackPressed());

        mImageMessages = view.findViewById(R.id.messages_button);
        mImageMessages.setOnClickListener(this);

        // Pages are managed by this fragment's child fragment manager, so they follow this
        // fragment's lifecycle.
        MessagePagerAdapter pagerAdapter = new MessagePagerAdapter(getChildFragmentManager(), requireActivity());
        mPager = view.findViewById(R.id.view_pager);
        mPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Creates one tab per adapter page, which the custom tab views set below rely on.
        tabLayout.setupWithViewPager(mPager);
        tabLayout.addOnTabSelectedListener(this);


        final int coral = ContextCompat.getColor(requireContext(), R.color.coral);

        mMenuContainer = view.findViewById(R.id.overlay_anchor);
        mMessagesArrow = view.findViewById(R.id.messages_arrow);
        mChallengesArrow = view.findViewById(R.id.challenges_arrow);
        mNewsArrow = view.findViewById(R.id.news_arrow);
        mTranslate = AnimationUtils.loadAnimation(getContext(), R.anim.wiggle_y);

        // The same colour for normal and selected states, so tab text never changes colour on
        // selection.
        tabLayout.setTabTextColors(coral, coral);
        tabLayout.setSelectedTabIndicatorColor(coral);

        mBottomMessage = view.findViewById(R.id.bottom_message);
        mBottomMessage.setOnClickListener(this);
        view.findViewById(R.id.close_message).setOnClickListener(this);

        // Tabs 0 and 1 get badge views; getTabAt returns null for a missing tab, so this needs the
        // adapter to have at least two pages.
        mTabPlays = getNotifTabView(coral, pagerAdapter.getPageTitle(0).toString());
        tabLayout.getTabAt(0).setCustomView(mTabPlays);

        mTabNews = getNotifTabView(coral, pagerAdapter.getPageTitle(1).toString());
        tabLayout.getTabAt(1).setCustomView(mTabNews);

        // Show the invite banner again once a day has passed since it was last handled
        Date lastClick = SharedPreferencesHelper.getInviteContactActivity(requireContext());
        Date currentDate = new Date();
        // Example: a stored date 25 hours ago gives 90,000,000 ms, which exceeds 86,400,000, so
        // the banner shows; exactly 24 hours keeps it hidden because the comparison is strict.
        long diff = currentDate.getTime() - lastClick.getTime();
        if (diff > DateUtils.DAY_IN_MILLIS)
            mBottomMessage.setVisibility(View.VISIBLE);
        else
            mBottomMessage.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed here and released in onPause, so badges update only while resumed and each
        // resume opens a fresh subscription.
        mPastillesSubscription = ApiManager.getYonFirebaseService()
                .observePastilles()
                .subscribe(this::onPastillesUpdated, this::unknownError);
    }

    @Override
    public void onPause() {
        RetrofitRx.releaseSubscription(mPastillesSubscription);
        RetrofitRx.releaseSubscription(mReadPlaysSubscription);
        RetrofitRx.releaseSubscription(mReadNewsSubscription);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK hides the banner and restarts the one-day wait; a cancelled share leaves
        // it visible.
        if (requestCode == SHARE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                mBottomMessage.setVisibility(View.GONE);
                SharedPreferencesHelper.setInviteContactActivity(requireContext(), new Date());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messages_button: {
                getActionService().displayMessages(null);
                break;
            }
            case R.id.bottom_message: {
                onInviteFriendsRequested();
                break;
            }
            case R.id.close_message: {
                // The date is stored before the slide-out, so the banner stays hidden for a day
                // even if the animation never finishes.
                SharedPreferencesHelper.setInviteContactActivity(requireContext(), new Date());
                // Slides the banner down by its own measured height, then removes it from layout
                // once the slide ends.
                if (mBottomMessage != null)
                    mBottomMessage.animate()
                            .translationYBy(mBottomMessage.getMeasuredHeight())
                            .withEndAction(() -> mBottomMessage.setVisibility(View.GONE))
                            .start();
                break;
            }
        }
    }


    /**
     * Builds a centred, upper-cased label in the given colour that fills its tab; the badge value
     * is set later by onPastillesUpdated.
     */
    private NotifTabView getNotifTabView(@ColorInt int coral, String s) {
        NotifTabView textWithBadge = new NotifTabView(getContext());
        textWithBadge.setText(s.toUpperCase());
        textWithBadge.setTextColor(coral);
        textWithBadge.setGravity(Gravity.CENTER);
        textWithBadge.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
        return textWithBadge;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs were created from the pager, so the tab position equals the page index.
        int position = tab.getPosition();
        readCurrentTab(position);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Position 0 is plays and 1 is news; any other position does nothing. Example: plays = 3 while
     * on tab 0 posts the plays-read request, while plays = 0 posts nothing.
     */
    private void readCurrentTab(int position) {
        // On the Plays tab with unread plays, mark them as read.
        if (position == 0 && mPastilles.plays > 0) {
            requestReadPlays();
        }
        // On the News tab with unread news, mark them as read.
        if (position == 1 && mPastilles.news > 0) {
            requestReadNews();
        }
    }

    private void onInviteFriendsRequested() {
        FragmentActivity activity = requireActivity();
        new SharingActivity.Builder(activity)
                .appSms()
                .startActivityForResult(activity, SHARE_REQUEST_CODE);
    }

    /**
     * Stores the counts first, so later tab selections see them, and updates only the badge views
     * that already exist.
     */
    private void onPastillesUpdated(Pastilles pastilles) {
        mPastilles = pastilles;
        if (mTabPlays != null)
            mTabPlays.setNotifValue(pastilles.plays);
        if (mTabNews != null)
            mTabNews.setNotifValue(pastilles.news);
        if (mImageMessages != null)
            mImageMessages.setNotifValue(pastilles.messages);

        // Unread items that arrive while a tab is already open are marked read at once, not only
        // on the next tab change.
        readCurrentTab(mPager.getCurrentItem());
    }

    /**
     * Fades in from transparent while wiggling; setListener(null) clears the listener left by
     * hideMenuArrow, which would otherwise set the view GONE when this fade ends.
     */
    private void showMenuArrow(final View view) {
        view.startAnimation(mTranslate);
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate()
                .alpha(1)
                .setListener(null);
    }

    /**
     * Removes the arrow from layout only after the fade-out completes.
     */
    private void hideMenuArrow(final View view) {
        view.animate()
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Releases any earlier request so only one is held. doOnTerminate runs on success or error, so
     * alerts are processed either way, and the result and error are ignored.
     */
    private void requestReadPlays() {
        RetrofitRx.releaseSubscription(mReadPlaysSubscription);
        mReadPlaysSubscription = ApiManager.getYonService(requireContext())
                .postActivitiesPlaysRead()
                .compose(RetrofitRx.prepareForUi())
                .doOnTerminate(getAlertManager()::processAlerts)
                .subscribe(r -> {

                }, (e) -> {
                });
    }

    /**
     * Same pattern as requestReadPlays, applied to the news endpoint.
     */
    private void requestReadNews() {
        RetrofitRx.releaseSubscription(mReadNewsSubscription);
        mReadNewsSubscription = ApiManager.getYonService(requireContext())
                .postActivitiesNewsUnlock()
                .compose(RetrofitRx.prepareForUi())
                .doOnTerminate(getAlertManager()::processAlerts)
                .subscribe(r -> {

                }, (e) -> {
                });
    }

    /**
     * Returns true when this fragment has configured the overlay for the alert; otherwise it
     * defers to the base class.
     */
    @Override
    public boolean canProcessOverlayAlert(final YonAlert alert) {

        // On display, the three arrows wiggle in. On dismissal they fade out, the pager moves to
        // the page at the NEWS type's ordinal, and the next alert is delayed by 400.
        if (mMenuContainer != null && alert.is("WELCOME_ACTIVITY_PANE_OVERLAY_20")) {
            final int padding = (int) getResources().getDimension(R.dimen.default_padding);
            getAlertManager().getOverlayBuilder(alert)
                    .setTarget(mMenuContainer)
                    .withOvalShape()
                    .setShapePadding(padding * 2, 0)
                    .setListener(new IShowcaseListener() {
                        @Override
                        public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                            showMenuArrow(mMessagesArrow);
                            showMenuArrow(mNewsArrow);
                            showMenuArrow(mChallengesArrow);
                        }

                        @Override
                        public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                            hideMenuArrow(mMessagesArrow);
                            hideMenuArrow(mNewsArrow);
                            hideMenuArrow(mChallengesArrow);
                            mPager.setCurrentItem(YonMessage.Type.NEWS.ordinal());
                            getAlertManager().delayNextOneBy(400);
                        }
                    });
            return true;
        } else if (mPager != null && mPager.getChildCount() > 1 && alert.is("WELCOME_ACTIVITY_PANE_OVERLAY_21")) {
            final int padding = (int) getResources().getDimension(R.dimen.default_padding);
            final ViewGroup pagerContainer = mPager.getChildAt(1).findViewById(R.id.overlay_container);
            // If the container or its first child is missing, control falls through to the
            // messages check and then to the base class.
            if (pagerContainer != null && pagerContainer.getChildAt(0) != null) {
                getAlertManager().stopAfterThisOne();
                getAlertManager().getOverlayBuilder(alert)
                        .setTarget(pagerContainer.getChildAt(0))
                        .withOvalShape()
                        .setShapePadding(padding * 2, -padding * 5);
                return true;
            }
        }
        // Reached whenever neither branch above returned, and targets the messages button with a
        // circle.
        if (alert.name.equals("WELCOME_YOU_HAVE_MESSAGES_OVERLAY")) {
            getAlertManager().getOverlayBuilder(alert)
                    .setTarget(mImageMessages)
                    .withCircleShape();
            return true;
        }
        return super.canProcessOverlayAlert(alert);
    }
}
