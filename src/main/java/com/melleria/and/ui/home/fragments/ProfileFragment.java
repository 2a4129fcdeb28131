/*
 * Shows a user's profile in a dialog fragment. On the signed-in user's own profile it lets them
 * edit the description, change the avatar and open settings; for anyone else it offers follow or
 * unfollow and a messaging entry. onCreate reads the user id from the arguments and decides
 * whether the profile is the user's own, and onViewCreated leaves the views in a neutral, mostly
 * hidden state. Each onResume reloads the user details, and setUserInfo then fills in names,
 * counts, badges, ranking and the picture. Overlay alerts are accepted only after a delay started
 * in onResume; onPause closes that gate again and cancels the pending Rx subscriptions.
 */
package com.melleria.and.ui.home.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melleria.and.R;
import com.melleria.and.common.YonServiceProvider;
import com.melleria.and.common.views.BadgeView;
import com.melleria.and.common.views.BubblePopupWindow;
import com.melleria.and.helpers.NumberHelper;
import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.Badge;
import com.melleria.and.models.ThreadInfo;
import com.melleria.and.models.User;
import com.melleria.and.models.UserRanking;
import com.melleria.and.models.YonAlert;
import com.melleria.and.services.ActionService;
import com.melleria.and.services.UserService;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.home.UserAvatarActivity;
import com.melleria.and.ui.home.UserChallengesActivity;
import com.melleria.and.ui.home.UserListActivity;
import com.melleria.and.ui.settings.UserSettingsActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import rx.Subscription;

public class ProfileFragment extends BaseAppCompatDialogFragment implements View.OnClickListener {
    private static final String TAG = "ProfileFragment";

    /**
     * Argument key that onCreate reads for an optional parcelled User. When it yields null, mUser
     * stays null until the details request answers.
     */
    private static final String USER = "USER";
    private static final String USER_ID = "USER_ID";
    /**
     * Delay, counted from each onResume, before canProcessOverlayAlert starts accepting overlay
     * alerts.
     */
    private static final int ACTIVITIES_DELAY_MILLIS = 3000;

    private UserService mUserService;
    private ActionService mActionService;
    private Listener mListener;

    private View mMessages;
    private TextView mMessagesPastille;
    private View mMainContainer;
    private ImageView mUserImage;
    private TextView mUserName, mUserCoins, mUserRanking, mUserFollowers, mUserFollowing;
    private EditText mUserDescription;
    private ImageView mUserDescriptionEdit;
    private ViewGroup mBadgesLayout;
    private View mUserFollowingBlock, mFollowerAndFriendsContainer, mUserRankingContainer;
    private View mPowerUser, mStarUser, mFollowSeparator;
    private Button mCreatedStoriesButton, mCreatedChallengesButton, mPlayedChallengesButton, mSettingsButton;
    private View mCreatedStoriesSeparator, mCreatedChallengesSeparator, mPlayedChallengesSeparator, mSettingsSeparator;
    /**
     * These are cancelled in onPause through RetrofitRx.releaseSubscription. The picture and
     * messaging subscriptions are also released before they are replaced.
     */
    private Subscription mUserPictureSubscription, mUserMessagingSubscription;
    private Subscription mDescriptionSubscription;

    /**
     * Null until the details arrive, unless the arguments supplied one. It is replaced on every
     * details load and again after a successful description update.
     */
    private User mUser;
    private String mUserId;
    /**
     * True when the session user matches mUserId. It selects settings versus follow, editable
     * description, avatar behaviour and which overlays apply.
     */
    private boolean mIsSelf = false;
    /**
     * Gate read by canProcessOverlayAlert. onResume and onPause set it to false; only the delayed
     * runnable posted in onResume sets it to true.
     */
    private boolean mCanShowActivities = false;
    /**
     * Starts true and is cleared by requestProfilePicture, so setUserInfo fetches the picture only
     * on the first details load of this instance.
     */
    private boolean mReloadPicture = true;

    /**
     * Only the id goes into the arguments; the profile itself is fetched in onResume.
     */
    public static ProfileFragment newInstance(String userId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the id overload, it stores only user.getId(), so user must be non-null and its other
     * fields are not carried over.
     */
    public static ProfileFragment newInstance(User user) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID, user.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity is cast to YonServiceProvider, so a host that does not implement it
        // makes onCreate throw ClassCastException.
        mUserService = new UserService(requireActivity(), (YonServiceProvider) requireActivity());
        mActionService = new ActionService(requireActivity());

        // Without arguments, mUserId stays null and mIsSelf stays false.
        if (getArguments() != null) {
            mUserId = getArguments().getString(USER_ID);
            mUser = getArguments().getParcelable(USER);
            mIsSelf = SessionManager.getInstance().userIs(mUserId);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cancel-on-back and cancel-on-outside-touch apply only when the fragment is shown as a
        // dialog; when embedded, only the inflated layout is returned.
        if (getDialog() != null) {
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        }
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dismissAllowingStateLoss lets the close button work even after the host has saved its
        // state, where dismiss would throw.
        view.findViewById(R.id.close_profile).setOnClickListener(v -> dismissAllowingStateLoss());

        if (getDialog() != null && getDialog().getWindow() != null) {
            // A transparent window background means only the layout's own drawing is visible
            // around the profile.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mUserImage = view.findViewById(R.id.user_image);
        // Placeholder until requestProfilePicture loads the real image. The own-profile icon
        // matches the fact that tapping it changes the avatar.
        mUserImage.setImageResource(mIsSelf ? R.drawable.ic_profile_plus : R.drawable.ic_profile_default);
        mUserImage.setOnClickListener(this);

        mMessages = view.findViewById(R.id.messages);
        mMessagesPastille = view.findViewById(R.id.messages_pastille);
        // Messaging stays hidden until setUserInfo knows whose profile this is.
        mMessages.setVisibility(View.GONE);
        mMessagesPastille.setVisibility(View.GONE);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // The decor view is the root passed to the overlay builders in canProcessOverlayAlert.
            // It stays null when the fragment is not shown as a dialog.
            mMainContainer = getDialog().getWindow().getDecorView();
        }
        mUserName = view.findViewById(R.id.user_name);
        mUserCoins = view.findViewById(R.id.user_coins);
        mUserDescription = view.findViewById(R.id.user_mood);
        mUserDescriptionEdit = view.findViewById(R.id.user_mood_edit);
        mBadgesLayout = view.findViewById(R.id.badges_layout);

        mFollowerAndFriendsContainer = view.findViewById(R.id.followers_and_friends_container);
        mFollowSeparator = view.findViewById(R.id.follow_separator);
        mUserFollowingBlock = view.findViewById(R.id.user_following_block);
        mUserFollowers = view.findViewById(R.id.user_followers);
        mUserFollowing = view.findViewById(R.id.user_following);
        mUserRanking = view.findViewById(R.id.user_ranking);
        mUserRankingContainer = view.findViewById(R.id.ranking_block);
        mUserRankingContainer.setOnClickListener(this);
        mPowerUser = view.findViewById(R.id.power_user);
        mStarUser = view.findViewById(R.id.star_user);
        mCreatedStoriesButton = view.findViewById(R.id.created_stories);
        mCreatedChallengesButton = view.findViewById(R.id.created_challenges);
        mPlayedChallengesButton = view.findViewById(R.id.played_challenges);
        mCreatedStoriesSeparator = view.findViewById(R.id.created_stories_separator);
        mCreatedChallengesSeparator = view.findViewById(R.id.created_challenges_separator);
        mPlayedChallengesSeparator = view.findViewById(R.id.played_challenges_separator);
        mSettingsSeparator = view.findViewById(R.id.settings_separator);

        view.findViewById(R.id.user_followers_block).setOnClickListener(this);
        view.findViewById(R.id.user_following_block).setOnClickListener(this);
        view.findViewById(R.id.fake_decor_view).setOnClickListener(this);
        mPowerUser.setOnClickListener(this);
        mStarUser.setOnClickListener(this);
        mCreatedStoriesButton.setOnClickListener(this);
        mCreatedChallengesButton.setOnClickListener(this);
        mPlayedChallengesButton.setOnClickListener(this);

        // All three feed buttons start hidden; setUserInfo shows each one only when its count is
        // positive.
        mCreatedStoriesButton.setVisibility(View.GONE);
        mCreatedStoriesSeparator.setVisibility(View.GONE);
        mCreatedChallengesButton.setVisibility(View.GONE);
        mCreatedChallengesSeparator.setVisibility(View.GONE);
        mPlayedChallengesButton.setVisibility(View.GONE);
        mPlayedChallengesSeparator.setVisibility(View.GONE);

        // The following list is available only on the own profile. setUserInfo later sets the
        // played-challenges visibility from its count without checking mIsSelf.
        if (mIsSelf) {
            mPlayedChallengesButton.setOnClickListener(this);
        } else {
            mPlayedChallengesButton.setVisibility(View.GONE);
            mPlayedChallengesSeparator.setVisibility(View.GONE);
            mFollowSeparator.setVisibility(View.GONE);
            mUserFollowingBlock.setVisibility(View.GONE);
        }

        mSettingsButton = view.findViewById(R.id.settings);
        mSettingsButton.setOnClickListener(this);
        // For other users the settings button acts as a follow toggle. updateSettingsButton
        // corrects the label once the follow state has loaded.
        if (!mIsSelf) {
            mSettingsButton.setText(R.string.profile_follow);
        }
        // The profile matching User.getYONUserId, compared without regard to case, gets neither a
        // settings nor a follow button. A null mUserId never matches.
        if (User.getYONUserId().equalsIgnoreCase(mUserId)) {
            mSettingsButton.setVisibility(View.GONE);
            mSettingsSeparator.setVisibility(View.GONE);
        }

        // Left blank until setUserRanking fills it from the loaded user.
        mUserRanking.setText("");

        mUserDescription.setVisibility(View.GONE);
        mUserDescriptionEdit.setVisibility(View.GONE);

        // A plain text class without the multiline flag makes Enter produce an editor action
        // instead of a newline. Turning off horizontal scrolling and allowing two lines lets long
        // text wrap.
        mUserDescription.setInputType(InputType.TYPE_CLASS_TEXT);
        mUserDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mUserDescription.setHorizontallyScrolling(false);
        mUserDescription.setMaxLines(2);

        // The edit icon works as a toggle. While the field is focused it submits; otherwise it
        // focuses the field and opens the keyboard. The icon itself is swapped by the focus
        // listener.
        mUserDescriptionEdit.setOnClickListener(v -> {
            if (mUserDescription.hasFocus()) {
                requestUpdateDescription();
            } else {
                mUserDescription.requestFocus();
                Utils.showKeyboardOn(requireContext(), mUserDescription);
            }
        });

        // Losing focus by any route, whether a background tap or a successful save, restores the
        // edit icon and hides the keyboard; it does not save anything.
        mUserDescription.setOnFocusChangeListener((v, hasFocus) -> {
            mUserDescriptionEdit.setImageResource(hasFocus ? R.drawable.ic_done : R.drawable.ic_edit);
            if (!hasFocus) {
                Utils.hideKeyboardFrom(requireContext(), mUserDescription);
            }
        });

        // Submits on the soft keyboard's Done action, or on a hardware Enter, which arrives as
        // IME_NULL with a key event. Only ACTION_DOWN is handled, so one key press submits once.
        // Returning true consumes the event.
        mUserDescription.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requestUpdateDescription();
                return true;
            }
            if (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                requestUpdateDescription();
                return true;
            }
            return false;
        });

        // Strips line breaks so the description stays a single paragraph
        mUserDescription.setFilters(new InputFilter[]{new InputFilter() {
            // Returning the stripped string replaces the inserted text, which also removes
            // newlines from pasted text. The LengthFilter that follows caps the result at 60
            // characters.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return source.toString().replace("\n", "");
            }
        }, new InputFilter.LengthFilter(60)});

        // A background tap clears focus, and through the focus listener this hides the keyboard
        // without saving.
        view.findViewById(R.id.profile_layout).setOnClickListener(v -> {
            if (mUserDescription.hasFocus()) {
                mUserDescription.clearFocus();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The details are reloaded on every resume, so coming back from another screen shows fresh
        // data. The getContext check drops the callback if the fragment has been detached in the
        // meantime.
        mUserService.details(mUserId, user -> {
            if (getContext() != null) {
                setUserInfo(user);
                processAlerts();
            }
            return null;
        });

        // Reset here so that every resume waits the full delay again. processAlerts runs both
        // after the details load and after the delay, because either one may finish first and
        // canProcessOverlayAlert refuses until the gate is open.
        mCanShowActivities = false;
        requireView().postDelayed(() -> {
            // Skips opening the gate if the fragment has lost its activity before the delay ran
            // out.
            if (getActivity() != null) {
                mCanShowActivities = true;
                processAlerts();
            }
        }, ACTIVITIES_DELAY_MILLIS);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closing the gate and releasing all three subscriptions keeps late network results from
        // reaching views while the fragment is paused.
        mCanShowActivities = false;
        RetrofitRx.releaseSubscription(mDescriptionSubscription);
        RetrofitRx.releaseSubscription(mUserPictureSubscription);
        RetrofitRx.releaseSubscription(mUserMessagingSubscription);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports the last known user to the host; nothing is sent if the details never loaded.
        if (mListener != null && mUser != null) {
            mListener.profileUserDismissed(mUser);
        }
    }

    public void onClick(View v) {
        // Dispatches on view id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.fake_decor_view:
                dismiss();
                break;

            case R.id.user_image:
                // On the own profile, changing the avatar is left to the host listener, and
                // nothing happens if none is set. Other profiles open the avatar screen.
                if (mIsSelf && mListener != null) {
                    mListener.profileUserChangeAvatar(mUser);
                } else if (!mIsSelf) {
                    UserAvatarActivity.start(requireContext(), mUserId);
                }
                break;

            case R.id.user_followers_block:
                UserListActivity.start(requireContext(), mUserId, true);
                break;

            case R.id.user_following_block:
                UserListActivity.start(requireContext(), mUserId, false);
                break;

            case R.id.ranking_block:
                // The ranking display is delegated to UserService with the profile's id.
                mUserService.displayRanking(mUserId);
                break;

            case R.id.power_user:
                BubblePopupWindow.show(mPowerUser, v.getContext().getString(R.string.bubble_user_power_description));
                break;

            case R.id.star_user:
                BubblePopupWindow.show(mStarUser, v.getContext().getString(R.string.bubble_user_star_description));
                break;

            case R.id.settings:
                // For other users, the cached isFollowed flag decides between unfollow and follow.
                // Taps before the details load are ignored.
                if (mIsSelf) {
                    UserSettingsActivity.start(requireContext());
                } else if (mUser != null) {
                    if (mUser.isFollowed()) {
                        requestUnfollowUser();
                    } else {
                        requestFollowUser();
                    }
                }
                break;

            case R.id.created_stories:
                // The feed screens are started for a result with HomeActivity's request code, so
                // the result is delivered to the activity.
                UserChallengesActivity.start(requireActivity(), mUserId, UserChallengesActivity.Type.CREATED_STORIES, HomeActivity.USER_CHALLENGES_REQUEST_CODE);
                break;

            case R.id.created_challenges:
                UserChallengesActivity.start(requireActivity(), mUserId, UserChallengesActivity.Type.CREATED_CHALLENGES, HomeActivity.USER_CHALLENGES_REQUEST_CODE);
                break;

            case R.id.played_challenges:
                UserChallengesActivity.start(requireActivity(), mUserId, UserChallengesActivity.Type.PLAYED_CHALLENGES, HomeActivity.USER_CHALLENGES_REQUEST_CODE);
                break;
        }
    }

    /**
     * A plain field that is not saved in the arguments, so a recreated fragment has no listener
     * until the host sets one again.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void setUserInfo(User user) {
        mUser = user;
        // mUser is stored first, so later follow and save actions have data even if the views are
        // no longer available.
        if (getContext() == null) {
            return;
        }

        // The picture is fetched only on the first load; requestProfilePicture clears the flag.
        if (mReloadPicture) {
            requestProfilePicture(false);
        }
        mMessages.setVisibility(mIsSelf ? View.GONE : View.VISIBLE);
        // The thread action receives this loaded user object, not a later replacement of mUser.
        mMessages.setOnClickListener(v -> mActionService.showUserThread(user));
        mMessagesPastille.setVisibility(View.GONE);
        mUserName.setText(user.getUsername(requireContext()));
        mUserCoins.setText(NumberHelper.format(user.getPoints().getGlobal().getPoints()));
        mPowerUser.setVisibility(user.getProfile().isPower() ? View.VISIBLE : View.GONE);
        mStarUser.setVisibility(user.getProfile().isStar() ? View.VISIBLE : View.GONE);
        mUserDescription.setText(user.getProfile().getDescription());
        // The description is editable only on the own profile. For other users it is shown only
        // when the profile reports a mood.
        mUserDescription.setFocusable(mIsSelf);
        mUserDescription.setFocusableInTouchMode(mIsSelf);
        mUserDescription.setClickable(mIsSelf);
        mUserDescription.setEnabled(mIsSelf);
        mUserDescription.setVisibility(mIsSelf || user.getProfile().hasMood() ? View.VISIBLE : View.GONE);
        mUserDescriptionEdit.setVisibility(mIsSelf ? View.VISIBLE : View.GONE);


        // Badges are rebuilt on every load, always as four slots in a fixed order. A missing badge
        // leaves a transparent slot, so the spacing stays the same.
        mBadgesLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mBadgesLayout.addView(createBadge(inflater, user.getBadges().getTopPlayer()));
        mBadgesLayout.addView(createBadge(inflater, user.getBadges().getVisionnaire()));
        mBadgesLayout.addView(createBadge(inflater, user.getBadges().getSucces()));
        mBadgesLayout.addView(createBadge(inflater, user.getBadges().getCelebrite()));

        mUserFollowers.setText(String.valueOf(user.getMetadata().getFollowerCount()));
        mUserFollowing.setText(String.valueOf(user.getMetadata().getFollowingCount()));

        final int storiesCount = user.getMetadata().getStoryCount();
        final int challengesCount = user.getMetadata().getChallengeCount();
        // The bet count is what drives the played-challenges button.
        final int playedChallengesCount = user.getMetadata().getBetCount();

        // Picks the text in three ways: a count of 0 or less gives the "no" string, exactly 1
        // gives the singular string, and anything larger gives the plural. For example, 5 gives
        // profile_created_stories with NumberHelper.format(5).
        mCreatedStoriesButton.setText(storiesCount <= 0 ? getString(R.string.profile_created_no_storie) : storiesCount <= 1 ? getString(R.string.profile_created_storie, NumberHelper.format(storiesCount)) : getString(R.string.profile_created_stories, NumberHelper.format(storiesCount)));
        mCreatedChallengesButton.setText(challengesCount <= 0 ? getString(R.string.profile_created_no_challenge) : challengesCount <= 1 ? getString(R.string.profile_created_challenge, NumberHelper.format(challengesCount)) : getString(R.string.profile_created_challenges, NumberHelper.format(challengesCount)));
        mPlayedChallengesButton.setText(playedChallengesCount <= 0 ? getString(R.string.profile_played_no_challenge) : playedChallengesCount <= 1 ? getString(R.string.profile_played_challenge, NumberHelper.format(playedChallengesCount)) : getString(R.string.profile_played_challenges, NumberHelper.format(playedChallengesCount)));

        // Each button and its separator become visible only for a positive count.
        mCreatedStoriesButton.setVisibility(storiesCount > 0 ? View.VISIBLE : View.GONE);
        mCreatedStoriesSeparator.setVisibility(storiesCount > 0 ? View.VISIBLE : View.GONE);
        mCreatedChallengesButton.setVisibility(challengesCount > 0 ? View.VISIBLE : View.GONE);
        mCreatedChallengesSeparator.setVisibility(challengesCount > 0 ? View.VISIBLE : View.GONE);
        mPlayedChallengesButton.setVisibility(playedChallengesCount > 0 ? View.VISIBLE : View.GONE);
        mPlayedChallengesSeparator.setVisibility(playedChallengesCount > 0 ? View.VISIBLE : View.GONE);

        setUserRanking(user.getRanking());
        updateSettingsButton();
        // Hides the unread marker before the thread lookup below, so a stale marker from an
        // earlier load does not linger.
        updateMessaging(null);

        if (!mIsSelf) {
            // Releases any earlier lookup so a reload does not leave two running. onErrorReturn
            // turns a failed lookup into null, which leaves the marker hidden; unknownError
            // handles errors raised after that point.
            RetrofitRx.releaseSubscription(mUserMessagingSubscription);
            mUserMessagingSubscription = ApiManager.getYonFirebaseService()
                    .findThreadById(user.getMessaging().threadId)
                    .compose(RetrofitRx.prepareForUi())
                    .onErrorReturn(e -> null)
                    .subscribe(this::updateMessaging, this::unknownError);
        }
    }

    private void updateFeedButton(Button button, int storiesCount, int challengesCount) {

    }

    /**
     * The marker shows only for an existing thread whose read flag is false. Its text is a single
     * space, so it carries no count.
     */
    private void updateMessaging(ThreadInfo threadInfo) {
        mMessagesPastille.setVisibility(threadInfo != null && !threadInfo.read ? View.VISIBLE : View.GONE);
        mMessagesPastille.setText(" ");
    }

    private void updateSettingsButton() {
        // Does nothing on the own profile. Otherwise it needs a non-null mUser.
        if (!mIsSelf) {
            mSettingsButton.setText(mUser.isFollowed() ? R.string.profile_unfollow : R.string.profile_follow);
        }
    }

    /**
     * The view is inflated against mBadgesLayout for layout parameters but not attached; the
     * caller adds it.
     */
    private View createBadge(LayoutInflater inflater, Badge badge) {
        View badgeView = inflater.inflate(R.layout.item_badge, mBadgesLayout, false);
        BadgeView badgeImage = badgeView.findViewById(R.id.badge_view);
        ProgressBar progressView = badgeView.findViewById(R.id.progress);
        TextView title = badgeView.findViewById(R.id.label);
        if (badge != null) {
            title.setText(badge.getName());
            String icon = badge.getIcon_url();
            // The icon loads only for a non-empty URL; otherwise the BadgeView keeps only its
            // color and level.
            if (!TextUtils.isEmpty(icon)) {
                Picasso.get().load(icon).centerCrop().fit().into(badgeImage);
            }
            // The badge's color value is resolved to an int through SettingsHelper.
            badgeImage.setColor(SettingsHelper.getInstance().getColor(badge.getColor()).toColorInt());
            badgeImage.setLevel(badge.getLevel());
            badgeView.setOnClickListener(v -> onBadgeDescriptionRequested(badge));
            progressView.setProgressDrawable(badge.getProgressDrawable(getContext()));
            // Scales the badge progress by the bar's maximum and truncates the result. For
            // example, 0.256 with a maximum of 100 gives 25.
            progressView.setProgress((int) (badge.getProgress() * progressView.getMax()));
        } else {
            // Alpha 0 hides the slot but keeps its space, and no click listener is attached.
            badgeView.setAlpha(0f);
        }
        return badgeView;
    }

    /**
     * Builds a local popup alert from the badge's name and description and shows it through the
     * alert manager.
     */
    private void onBadgeDescriptionRequested(Badge badge) {
        YonAlert alert = new YonAlert();
        alert.type = "POPUP";
        alert.name = "BADGE_DESCRIPTION_LOCAL_POPUP";
        alert.title = badge.getName();
        alert.flag = getString(R.string.profile_badge_description_short_title);
        alert.message = badge.getDescription();
        getAlertManager().popupAlert(alert).show();
    }

    /**
     * Builds "position / participants" and makes only the position bold and black. For example,
     * position 12 of 340 gives "12 / 340" with both spans over characters 0 to 2. ranking must be
     * non-null.
     */
    private void setUserRanking(UserRanking ranking) {
        String rankText = "" + ranking.position;
        String text = "" + ranking.position + " / " + ranking.numberOfParticipants;
        SpannableString spRanking = new SpannableString(text);
        spRanking.setSpan(new StyleSpan(Typeface.BOLD), 0, rankText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spRanking.setSpan(new ForegroundColorSpan(Color.BLACK), 0, rankText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        mUserRanking.setText(spRanking);
    }

    public void requestProfilePicture(boolean allowCache) {
        // Releases any earlier picture request so an older answer cannot overwrite a newer one.
        // mUser must be non-null.
        RetrofitRx.releaseSubscription(mUserPictureSubscription);
        @DrawableRes
        int defaultImage = mIsSelf ? R.drawable.ic_profile_plus : R.drawable.ic_profile_default;
        mUserPictureSubscription = mUser.getPictureUrl()
                .compose(RetrofitRx.prepareSingleForUi())
                .subscribe(address -> {
                    Log.d(TAG, "requestProfilePicture " + address.toString());
                    RequestCreator creator = Picasso.get()
                            .load(address)
                            .centerCrop()
                            .fit()
                            .placeholder(defaultImage)
                            .error(defaultImage);
                    // Without the cache, Picasso skips both its memory cache and the network
                    // cache, so a new image at an unchanged URL is fetched again.
                    if (!allowCache) {
                        creator.networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE);
                    }
                    creator.into(mUserImage);
                    // processAlerts runs once the image request has been queued, which gives
                    // PROFILE_IMAGE_KO_OVERLAY a chance to target the image view.
                    processAlerts();
                    RetrofitRx.releaseSubscription(mUserPictureSubscription);
                }, throwable -> mUserImage.setImageResource(defaultImage));
        // Cleared right after subscribing, whatever the outcome, so a failed fetch is not retried
        // by later details loads.
        mReloadPicture = false;
    }

    private void requestFollowUser() {
        // The button is disabled to block repeated taps until the callback runs. The callback
        // re-enables it, marks the user as followed, refreshes the label, notifies the listener
        // and broadcasts the follow action for mUserId.
        mSettingsButton.setEnabled(false);
        mUserService.follow(mUser.getId(), () -> {
            mSettingsButton.setEnabled(true);
            mUser.setFollowed(true);
            updateSettingsButton();
            if (mListener != null) {
                mListener.profileUserUpdated(mUser);
            }
            Utils.sendUserFollowActionBroadcast(getContext(), mUserId, true);
            return null;
        });
    }

    private void requestUnfollowUser() {
        mSettingsButton.setEnabled(false);
        // Mirrors requestFollowUser with the followed state set to false. The id is read from the
        // id field directly.
        mUserService.unfollow(mUser.id, () -> {
            mSettingsButton.setEnabled(true);
            mUser.setFollowed(false);
            updateSettingsButton();
            if (mListener != null) {
                mListener.profileUserUpdated(mUser);
            }
            Utils.sendUserFollowActionBroadcast(getContext(), mUserId, false);
            return null;
        });
    }

    private void requestUpdateDescription() {
        // Sends the current text of the field, which the input filters have already limited to 60
        // characters without newlines.
        final String description = mUserDescription.getText().toString();
        mDescriptionSubscription = ApiManager.getYonService(requireContext()).updateUser(description)
                .compose(RetrofitRx.prepareSingleForUi())
                .subscribe(linkNetworkResponse -> {
                    // On success mUser is replaced by the copy returned from withDescription.
                    // Clearing focus is posted to run after this callback, and through the focus
                    // listener it hides the keyboard and restores the edit icon. On error the
                    // field keeps focus.
                    mUser = mUser.withDescription(description);
                    mUserDescription.post(() -> mUserDescription.clearFocus());
                    if (mListener != null) {
                        mListener.profileUserUpdated(mUser);
                    }
                }, this::unknownError);
    }

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        // Every alert is refused until the delay started in onResume has passed.
        if (!mCanShowActivities) {
            return false;
        }
        // A null mUser falls through to the other-user branch, where only the chat overlay is
        // handled.
        if (mUser != null && mUser.getId().equals(SessionManager.getInstance().getUserId())) {
            // Each known alert name attaches an overlay to one view inside mMainContainer and
            // claims the alert. The oval shapes use a vertical padding of minus four times
            // default_padding.
            final int padding = (int) getResources().getDimension(R.dimen.default_padding);
            switch (alert.name) {
                case "PROFILE_IMAGE_KO_OVERLAY": {
                    getAlertManager().getOverlayBuilder(alert)
                            .setTarget(mUserImage, mMainContainer)
                            .withCircleShape()
                    ;
                    return true;
                }
                case "PROFILE_FOLLOWERS_OVERLAY": {
                    getAlertManager().getOverlayBuilder(alert)
                            .setTarget(mFollowerAndFriendsContainer, mMainContainer)
                            .withOvalShape()
                            .setShapePadding(0, -padding * 4)
                    ;
                    return true;
                }
                case "PROFILE_RANKING_OVERLAY": {
                    getAlertManager().getOverlayBuilder(alert)
                            .setTarget(mUserRankingContainer, mMainContainer)
                            .withOvalShape()
                            .setShapePadding(0, -padding * 4)
                    ;
                    return true;
                }
                case "BETS_PLAYED_PROFILE_OVERLAY": {
                    getAlertManager().getOverlayBuilder(alert)
                            .setTarget(mPlayedChallengesButton, mMainContainer)
                            .withOvalShape()
                            .setShapePadding(0, -padding * 4)
                    ;
                    return true;
                }
                case "DESCRIPTION_OVERLAY": {
                    // The description overlay targets a dedicated overlay view rather than the
                    // EditText.
                    final View description = requireView().findViewById(R.id.user_description_overlay);
                    getAlertManager().getOverlayBuilder(alert)
                            .setTarget(description, mMainContainer)
                            .withOvalShape()
                            .setShapePadding(0, -padding * 4)
                    ;
                    return true;
                }
            }
        } else {
            switch (alert.name) {
                // The chat overlay targets the messaging entry, which only other users' profiles
                // show.
                case "EXTERNAL_PROFILE_CHAT_OVERLAY": {
                    getAlertManager().getOverlayBuilder(alert)
                            .setTarget(mMessages, mMainContainer)
                            .withCircleShape()
                    ;
                    return true;
                }
            }
        }
        // Unmatched names are left to the base class.
        return super.canProcessOverlayAlert(alert);
    }

    /**
     * Callbacks to the host. profileUserUpdated fires after a follow change or a saved
     * description, profileUserChangeAvatar after a tap on the own avatar, and profileUserDismissed
     * on dismiss once a user has loaded.
     */
    public interface Listener {
        void profileUserUpdated(User user);

        void profileUserChangeAvatar(User user);

        void profileUserDismissed(User user);
    }
}
