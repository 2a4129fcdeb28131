/*
 * Hosts the main screen. A bottom bar swaps the one fragment tagged MAIN_FRAGMENT among home,
 * explore and contests (a fragment on a cached Flutter engine), and opens a profile dialog; the
 * activities and threads screens are stacked on top through the back stack. While resumed, the
 * screen listens for badge counts (pastilles) and reloads explore content one second after
 * resuming and then every five minutes; both subscriptions end in onPause. Results from bet
 * creation, user challenges and the avatar picker come back through onActivityResult, and a picked
 * avatar starts an upload that is released only in onDestroy. Deep links from the launch intent
 * and from a cancelled bet creation go to the deep link service.
 */
package com.melleria.and.ui.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melleria.and.MainActivity;
import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.common.YonFlutterFragment;
import com.melleria.and.common.fragments.PopupDialogFragment;
import com.melleria.and.helpers.AvatarHelper2;
import com.melleria.and.helpers.ContactsHelper;
import com.melleria.and.helpers.DialogHelper;
import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.helpers.SharingActivity;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.Pastilles;
import com.melleria.and.models.User;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.home.fragments.ContestsFragment;
import com.melleria.and.ui.home.fragments.ExploreFragment;
import com.melleria.and.ui.home.fragments.HomeFragment;
import com.melleria.and.ui.home.fragments.ProfileFragment;
import com.melleria.and.ui.home.fragments.YonMessagesFragment;
import com.melleria.and.ui.registration.FeaturedUsersActivity;
import com.melleria.and.ui.threads.fragments.ThreadsFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class HomeActivity extends YonBaseActivity
        implements HomeFragment.Listener, ProfileFragment.Listener {

    /**
     * A result with this request code closes any open user profile dialog and may then open
     * featured users or ending challenges.
     */
    public final static int USER_CHALLENGES_REQUEST_CODE = 5678;

    /**
     * This tag is shared by every fragment this class puts in the container and by the profile
     * dialog, and onBackPressed and the tab handlers find the current main screen through it.
     */
    public final static String MAIN_FRAGMENT = "MAIN_FRAGMENT";

    // Views
    private View mHomeButton;
    private View mExploreButton;
    private View mNewBetButton;
    private View mContestsButton;
    private View mProfileButton;
    private TextView mExploreIndicator;
    private TextView mContestsIndicator;

    /**
     * These fragments are built once per activity instance and reused, which lets the tab handlers
     * compare the tagged fragment by identity.
     */
    private final HomeFragment mHomeFragment = HomeFragment.newInstance();
    private final ExploreFragment mExploreFragment = ExploreFragment.newInstance();
    private final YonMessagesFragment mActivitiesFragment = YonMessagesFragment.newInstance();
    /**
     * Built on the first contests selection, after its engine is preloaded, and kept afterwards so
     * later selections reuse the same fragment and engine.
     */
    private ContestsFragment mContestsFragment;
    /**
     * Set while the profile dialog is open and cleared by profileUserDismissed. A finished avatar
     * upload uses it to reload the dialog's picture.
     */
    private ProfileFragment mProfileDialogFragment;

    private AvatarHelper2 mAvatarHelper;
    /**
     * Picked avatar that is waiting to be uploaded. It is set from the picker result and cleared
     * only when the upload completes.
     */
    private InputStream mNewAvatarFile;
    private Subscription mExploreSubscription;
    private Subscription mProfileSubscription;
    private Subscription mPastillesSubscription;
    private Subscription mExploreTimerSubscription;
    /**
     * Limits the disabled-push popup to once per activity instance, even though pastille updates
     * keep arriving.
     */
    private boolean mMessageWithoutPush = false;
    /**
     * Holds the fragment container's bottom padding, read on first use; -1 means it has not been
     * read yet.
     */
    private int bottomBarPadding = -1;

    public static void start(final Context context) {
        context.startActivity(new Intent(context, HomeActivity.class));
    }

    /**
     * onCreate reads the link and hands it to the deep link service.
     */
    public static void start(final Context context, final String link) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("extraLink", link);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The false argument makes this non-recursive, so only fragments held directly by this
        // manager are reported. Each time the contests fragment resumes, its view gets status bar
        // padding.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new YonFlutterFragment.FlutterLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                super.onFragmentResumed(manager, fragment);
                if (fragment == mContestsFragment)
                    Utils.setPaddingStatusBar(HomeActivity.this, mContestsFragment.requireView());
            }
        }, false);
        mHomeButton = findViewById(R.id.home_button);
        mHomeButton.setOnClickListener(view -> onHomeSelected());
        mExploreButton = findViewById(R.id.explore_button);
        mExploreButton.setOnClickListener(view -> onExploreSelected());
        mNewBetButton = findViewById(R.id.new_bet_button);
        mNewBetButton.setOnClickListener(view -> onNewBetSelected());
        mContestsButton = findViewById(R.id.contests_button);
        mContestsButton.setOnClickListener(view -> onContestsSelected());
        mProfileButton = findViewById(R.id.profile_button);
        mProfileButton.setOnClickListener(view -> onProfileSelected());
        mExploreIndicator = findViewById(R.id.explore_indicator);
        // Both badges stay hidden until a count arrives from pastille updates or from the explore
        // fragment.
        mExploreIndicator.setVisibility(View.GONE);
        mContestsIndicator = findViewById(R.id.contests_indicator);
        mContestsIndicator.setVisibility(View.GONE);

        mAvatarHelper = new AvatarHelper2(this);

        mHomeFragment.setListener(this);
        // The explore fragment reports its own badge count to setExploreIndicator and asks for new
        // content through requestExplore.
        mExploreFragment.setPastilleListener(this::setExploreIndicator);
        mExploreFragment.setRefreshListener(this::requestExplore);
        // Home is the first tab shown; a boost contest from the launch parameters below can switch
        // to contests straight away.
        onHomeSelected();
        ContactsHelper.checkIfContactsJoinedYesOrNo(this);
        checkAppVersion();
        // Reports the launch without keeping the subscription. onErrorComplete turns a failure
        // into plain completion, so no error is delivered.
        ApiManager.getYonService(this)
                .postUtilitiesLaunchapp()
                .onErrorComplete()
                .subscribe();

        final String extraLink = getIntent().getStringExtra("extraLink");

        // A non-empty extraLink from start(context, link) is handed on. onCreate runs on the UI
        // thread, so runOnUiThread runs the handler right away.
        if (!TextUtils.isEmpty(extraLink))
            runOnUiThread(() -> {
                Log.i("HomeActivity", "onCreate with " + extraLink);
                getDeeplinkService().handle(extraLink);
            });

        // Puts the default icon on the profile button first, then loads the user's avatar into it.
        requestUserAvatar();
        String boostContestId = MainActivity.branchParams.optString("boostContestId");
        // A non-empty id opens contests with status "discover", which builds the route
        // /contests?status=discover&boostContestId=<id>. An empty id leaves home shown.
        if (!boostContestId.isEmpty())
            onContestsSelected("discover", boostContestId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribed on each resume and released on pause, so badge updates reach the views only
        // while the screen is in front. The error handler does nothing, and an error ends the
        // stream.
        mPastillesSubscription = ApiManager.getYonFirebaseService()
                .observePastilles()
                .compose(RetrofitRx.prepareForUi())
                .subscribe(this::onPastillesUpdated, e -> {
                });

        // The first tick comes after 1 second and then every 5 * 60 = 300 seconds; each tick
        // reloads explore content. The count starts over on each resume.
        mExploreTimerSubscription = Observable.interval(1, 5 * 60, TimeUnit.SECONDS)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(i -> requestExplore(), e -> {
                });
        processAlerts();
    }

    @Override
    protected void onPause() {
        // Pairs with the subscriptions made in onResume; without this, every resume would add
        // another live pair.
        RetrofitRx.releaseSubscription(mPastillesSubscription);
        RetrofitRx.releaseSubscription(mExploreTimerSubscription);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A pending avatar upload goes on while the screen is in the background, and is released
        // only with it.
        RetrofitRx.releaseSubscription(mProfileSubscription);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On OK the home tab is shown. On cancel, the returned data may carry a link to follow.
        if (requestCode == 43 && resultCode == RESULT_OK) {
            // The user has successfully created a bet, go to the home activity
            onHomeSelected();
        } else if (requestCode == 43 && resultCode == RESULT_CANCELED) {
            // User has not created a bet
            if (data != null) {
                // A null data intent or an empty link leaves the screen as it is.
                final String link = data.getStringExtra("EXTRA_LINK");
                if (!TextUtils.isEmpty(link)) {
                    getDeeplinkService().handle(link);
                }
            }

        } else if (requestCode == USER_CHALLENGES_REQUEST_CODE) {
            // Try to dismiss user profile
            final Fragment userProfile = getSupportFragmentManager().findFragmentByTag("UserProfile");
            // instanceof is false for null, so this check also covers the case where no
            // "UserProfile" fragment exists.
            if (userProfile instanceof DialogFragment) {
                ((DialogFragment) userProfile).dismiss();
            }

            // Any other result code only closes the profile.
            if (resultCode == UserChallengesActivity.RESULT_FEATURED_USERS_REQUESTED) {
                onFeaturedUsersRequested();
            } else if (resultCode == UserChallengesActivity.RESULT_SOON_CHALLENGES_REQUESTED) {
                onEndingChallengesRequested();
            }
        } else if (requestCode == AvatarHelper2.REQUEST_CHOOSER_INTENT) {
            // The avatar picker's result. Any failure reading it counts as no file, and then
            // no upload starts.
            try {
                mNewAvatarFile = mAvatarHelper.getFileFromResult(requestCode, resultCode, data);
            } catch (Exception e) {
                mNewAvatarFile = null;
                e.printStackTrace();
            }

            if (mNewAvatarFile != null) {
                requestUpdateProfile();
            }
        }
    }

    /**
     * The first call stores the container's own bottom padding, so later calls can restore it. For
     * example, with a layout padding of 56, show false sets the bottom to 0 and show true sets it
     * back to 56; left, top and right padding are kept.
     */
    public void setBottomBarPadding(boolean show) {
        View fragmentContainer = findViewById(R.id.fragment_container);
        if (bottomBarPadding < 0)
            bottomBarPadding = fragmentContainer.getPaddingBottom();
        fragmentContainer.setPadding(fragmentContainer.getPaddingLeft(), fragmentContainer.getPaddingTop(),
                fragmentContainer.getPaddingRight(), show ? bottomBarPadding : 0);
    }

    /**
     * The public goTo methods let other code switch tabs through the same checks as the bottom
     * bar.
     */
    public void goToHome() {
        onHomeSelected();
    }

    public void goToExplore() {
        onExploreSelected();
    }

    /**
     * Both arguments must be non-null for a route to be built, and the route is used only if the
     * contests fragment does not exist yet.
     */
    public void goToContests(@Nullable String status, @Nullable String boostContestId) {
        onContestsSelected(status, boostContestId);
    }

    public void goToContests() {
        onContestsSelected();
    }

    /**
     * Shows the contests dot for a positive total, passes the activity and chat counts to the home
     * fragment, and then may prompt about notifications.
     */
    private void onPastillesUpdated(final Pastilles pastilles) {
        mContestsIndicator.setVisibility(pastilles.getContestsTotal() > 0 ? View.VISIBLE : View.GONE);
        mHomeFragment.setActivitiesIndicator(pastilles.getActivityTotal());
        mHomeFragment.setThreadsIndicator(pastilles.chats);
        // Push indicator
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        boolean pushEnable = notificationManager.areNotificationsEnabled();
        // Appears only when there are chats, notifications are off for the app, and the popup has
        // not yet been shown here. Button 0 opens this app's notification settings.
        if (!mMessageWithoutPush && pastilles.chats > 0 && !pushEnable) {
            mMessageWithoutPush = true;
            YonAlert alert = SettingsHelper.getInstance().getActivity("DISABLED_PUSH_POPUP");
            PopupDialogFragment.Builder popup = new PopupDialogFragment.Builder(alert);
            popup.setListener((yonAlert, buttonId, yonPageID) -> {
                if (buttonId == 0) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
            });
            DialogHelper.showPopup(this, popup);
        }
    }

    private void setExploreIndicator(final int pastilleCount) {
        mExploreIndicator.setVisibility(pastilleCount > 0 ? View.VISIBLE : View.GONE);
        // The text is set even when the count is zero and the view is hidden.
        mExploreIndicator.setText(String.format("%d", pastilleCount));
    }

    private void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, removing stacked
        // activities or threads screens before a tab replaces the container.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void onGoToMessagesRequested(@Nullable final String userId) {
        getActionService().displayMessages(userId);
    }

    /**
     * Steps in order: the tagged main fragment may consume the press; otherwise a stacked screen
     * is popped; otherwise a missing or non-home main screen switches to home; only on home does
     * the default back handling run.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment mainFragment = fragmentManager.findFragmentByTag(MAIN_FRAGMENT);
        final BaseFragment fragment = (mainFragment instanceof BaseFragment) ?
                ((BaseFragment) mainFragment) : null;

        if (fragment == null || !fragment.onFragmentBackPressed()) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else if (mainFragment == null || !mainFragment.getClass().equals(HomeFragment.class)) {
                goToHome();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void onHomeEndOfFeedShareRequested() {
        new SharingActivity.Builder(this)
                .appSms()
                .startActivity();
    }

    public void onFeaturedUsersRequested() {
        FeaturedUsersActivity.start(this, false);
    }

    public void onEndingChallengesRequested() {
        // Switches to the explore tab before asking the action service for ending challenges.
        onExploreSelected();
        getActionService().displayEndingChallenges();
    }

    /**
     * Profile changes need no action on this screen.
     */
    @Override
    public void profileUserUpdated(final User user) {
    }

    @Override
    public void profileUserChangeAvatar(final User user) {
        // Starts an avatar change by asking for storage permission. A chosen file comes back
        // through onActivityResult with AvatarHelper2.REQUEST_CHOOSER_INTENT and is then uploaded.
        mAvatarHelper.requestStoragePermission();
    }

    @Override
    public void profileUserDismissed(final User user) {
        // With the reference cleared, an upload that finishes later no longer reloads the closed
        // dialog's picture.
        mProfileDialogFragment = null;
    }

    private void checkAppVersion() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // The update popup shows when the installed versionCode is below the Android version
            // from settings. For example, an installed 40 against a setting of 42 shows it.
            if (pInfo.versionCode < SettingsHelper.getInstance().getAndroidVersion()) {
                DialogHelper.showActivityPopup(this, SettingsHelper.getInstance().getActivity("MAJ_APP_POPUP"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, no popup shows and only the stack trace is
            // printed.
            e.printStackTrace();
        }
    }

    @Override
    public boolean canProcessOverlayAlert(@NonNull final YonAlert alert) {
        // We need to handle anchoring here
        if (alert.name.equals("2ND_SESSION_OVERLAY")) {
            getAlertManager().getOverlayBuilder(alert)
                    .setTarget(mNewBetButton)
                    .withOvalShape();
            return true;
        } else if (alert.name.equals("FIRST_YONS_PLAYED_OVERLAY")) {
            getAlertManager().getOverlayBuilder(alert)
                    .setTarget(findViewById(R.id.profile_button))
                    .withCircleShape();
            return true;
        } else if (alert.name.equals("CREATE_CHALLENGE_AFTER_X_BET_OVERLAY")) {
            getAlertManager().getOverlayBuilder(alert)
                    .setTarget(mNewBetButton)
                    .withCircleShape();
            return true;
        }

        return super.canProcessOverlayAlert(alert);
    }

    private void requestExplore() {
        final String userId = SessionManager.getInstance().getUserId();
        // Drops any earlier explore request, so only the latest one can deliver its result.
        RetrofitRx.releaseSubscription(mExploreSubscription);
        // zip waits for featured users, contests and the user's challenge lists and combines them
        // into one Content, so the fragment gets content only when all three succeed. Any failure
        // clears the fragment's loading state and goes to unknownError.
        mExploreSubscription = Observable.zip(ApiManager.getYonService(this).getFeaturedUsers(),
                ApiManager.getYonService(this).getContests(true),
                ApiManager.getYonService(this).getChallengeLists(userId), ExploreFragment.Content::new)
                .compose(RetrofitRx.prepareForUi())
                .doOnCompleted(getAlertManager()::processAlerts)
                .doOnError(throwable -> mExploreFragment.setLoading(false))
                .subscribe(mExploreFragment::setContent, this::unknownError);
    }

    private void requestUpdateProfile() {
        // Without a picked file there is nothing to upload.
        if (mNewAvatarFile == null) return;
        mProfileSubscription = ApiManager.getYonFirebaseService().updateUserPicture(mNewAvatarFile)
                .compose(RetrofitRx.prepareCompletableForUi())
                .doOnCompleted(() -> {
                    mNewAvatarFile = null;
                    if (mProfileDialogFragment != null)
                        mProfileDialogFragment.requestProfilePicture(false);
                })
                .subscribe(this::processAlerts, this::unknownError);
    }

    private void requestUserAvatar() {
        final String userId = SessionManager.getInstance().getUserId();
        final ImageView avatar = findViewById(R.id.profile_button);
        avatar.setImageResource(R.drawable.ic_profile_default);
        // With no signed-in user id, the default icon stays.
        if (userId != null) {
            getUserService().avatarUri(userId, uri -> {
                RequestCreator builder = Picasso.get().load(uri)
                        .centerCrop().fit().placeholder(R.drawable.ic_profile_default)
                        .error(R.drawable.ic_profile_default);
                // NO_CACHE for both memory and network policy skips Picasso's memory and disk
                // caches, so the avatar is fetched anew every time.
                builder.networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE);
                builder.into(avatar);
                return null;
            });
        }
    }

    @Override
    public void onActivitiesSelected() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added on top of the current main screen rather than replacing it, and under the same
        // tag. Popping its back stack entry removes it and shows the screen beneath again.
        transaction.add(R.id.fragment_container, mActivitiesFragment, MAIN_FRAGMENT);
        transaction.addToBackStack("activities");
        transaction.commit();
        processAlerts();
    }

    private void onMessagesSelected() {
        onActivitiesSelected();
        // Opens the activities screen first, then asks the action service for messages with no
        // particular user.
        getActionService().displayMessages(null);
    }

    @Override
    public void onThreadsSelected() {
        final Fragment fragment = ThreadsFragment.Companion.newInstance();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Stacks like the activities screen: threads sit above the main screen under MAIN_FRAGMENT
        // until popped.
        transaction.add(R.id.fragment_container, fragment, MAIN_FRAGMENT);
        transaction.addToBackStack("threads");
        transaction.commit();
        processAlerts();
    }

    private void onHomeSelected() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT);
        // Does nothing when home is already the tagged fragment. Otherwise it clears stacked
        // screens, puts the shared home instance in the container and processes alerts; explore
        // and contests follow the same steps.
        if (fragment != mHomeFragment) {
            clearBackStack();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, mHomeFragment, MAIN_FRAGMENT);
            transaction.commit();
            processAlerts();
        }
    }

    private void onExploreSelected() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT);
        if (fragment != mExploreFragment) {
            clearBackStack();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, mExploreFragment, MAIN_FRAGMENT);
            transaction.commit();
            processAlerts();
        }
    }

    private void onNewBetSelected() {
        // Tracks the start of challenge creation before asking the action service for bet creation
        // from the menu.
        TrackingManager.getInstance().trackCreateChallengeBegin(false);
        getActionService().displayBetCreation("menu");
    }

    private void onContestsSelected() {
        onContestsSelected(null, null);
    }

    private void onContestsSelected(@Nullable String status, @Nullable String boostContestId) {
        // The route needs both arguments, and an empty boostContestId drops that parameter. For
        // example, ("discover", "") gives /contests?status=discover, while ("discover", "x1")
        // gives /contests?status=discover&boostContestId=x1.
        String route = status != null && boostContestId != null ?
                "/contests?status=" + status + (TextUtils.isEmpty(boostContestId) ? "" : "&boostContestId=" + boostContestId) : null;
        // The engine is preloaded with the route only on the first call. Later calls reuse the
        // fragment and engine, so their route is not applied here.
        if (mContestsFragment == null) {
            getFlutterService().preloadEngine("contestsEngine", "myContestsMain", route);
            mContestsFragment = (ContestsFragment) ContestsFragment.Companion.withCachedEngine("contestsEngine").build();
        }
        if (getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT) != mContestsFragment) {
            clearBackStack();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, mContestsFragment, MAIN_FRAGMENT);
            transaction.commit();
            processAlerts();
        }
    }

    private void onProfileSelected() {
        // A new dialog is built on each tap from the session's user and shown under MAIN_FRAGMENT;
        // this screen listens for its avatar change and dismissal.
        mProfileDialogFragment = ProfileFragment.newInstance(SessionManager.getInstance().getUser());
        mProfileDialogFragment.setListener(this);
        mProfileDialogFragment.show(getSupportFragmentManager(), MAIN_FRAGMENT);
    }

}
