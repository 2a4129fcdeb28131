/*
 * Runs a single share action and then finishes, reporting the share's outcome to the caller as its
 * activity result. Builder packs the share type and its data into intent extras. onCreate reads
 * them, shows an invisible placeholder view, and after a short delay starts the matching flow: it
 * fetches a share link from the API and opens the SMS sharing screen or a system chooser, or it
 * hands a sticker to a social app through StickerHelper. Completion arrives through
 * onActivityResult, or through onPause for sticker shares. mCurrentRequest records the pending
 * request so onShareCompleted can track it and, when a reward is set, ask the API to unlock it.
 */
package com.melleria.and.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.common.NotificationService;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.helpers.StickerHelper.Network;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.Badge;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.Contest;
import com.melleria.and.models.ShareLinkResponse;
import com.melleria.and.ui.registration.InviteFriendsActivity;

public class SharingActivity extends YonBaseActivity {

    private static final String TAG = "SharingActivity";
    /**
     * Keys for the intent extras; Builder.startActivity writes them and onCreate reads them back,
     * so both sides must use the same names.
     */
    private static final String TYPE_EXTRA   = "TYPE_EXTRA";
    private static final String ORIGIN_EXTRA = "ORIGIN_EXTRA";
    private static final String CONTEST_EXTRA = "CONTEST_EXTRA";
    private static final String CHALLENGE_EXTRA = "CHALLENGE_EXTRA";
    private static final String NETWORK_EXTRA = "NETWORK_EXTRA";
    private static final String RANK_CONTEST_EXTRA = "RANK_CONTEST_EXTRA";
    private static final String RANK_NAME_EXTRA = "RANK_NAME_EXTRA";
    private static final String RANK_EXTRA = "RANK_EXTRA";
    private static final String BADGE_EXTRA = "BADGE_EXTRA";
    private static final String REWARD_EXTRA = "REWARD_EXTRA";

    /**
     * Request codes passed to the launched screens and matched in onActivityResult;
     * onShareCompleted maps each one to a tracking call.
     */
    private static final int APP_SMS_REQUEST          = 1;
    private static final int CONTEST_SMS_REQUEST      = 2;
    private static final int CHALLENGE_SMS_REQUEST    = 3;
    private static final int CHALLENGE_STICKER_REQUEST = 4;
    private static final int CHALLENGE_DEFAULT_REQUEST = 5;
    private static final int RANKING_STICKER_REQUEST  = 6;
    private static final int BADGE_STICKER_REQUEST    = 7;

    /**
     * Code used for the system chooser; its result is never read as it comes but is re-dispatched
     * as CHALLENGE_DEFAULT_REQUEST with RESULT_OK.
     */
    private static final int LAUNCH_DEFAULT_REQUEST    = 99;

    private Type                    mType;
    private String                  mReward;

    private Contest                 mContest;
    private Challenge               mChallenge;
    private Badge                   mBadge;
    private Network                 mNetwork;
    private String                  mRankContestId;
    private String                  mRankName;
    private int                     mRank;
    /**
     * Request currently in flight, or 0 when none; it is set before each launch and reset on every
     * pause.
     */
    private int mCurrentRequest = 0;

    /**
     * Share kind chosen by Builder and carried in the intent as a Serializable extra; it selects
     * the flow in onCreate and the type and platform strings sent when unlocking a reward.
     */
    private enum Type {
        APP_SMS,
        CONTEST_SMS,
        CHALLENGE_SMS,
        CHALLENGE_STICKER,
        CHALLENGE_DEFAULT,
        RANKING_STICKER,
        BADGE_STICKER;

        /**
         * Server-side share type: the three challenge kinds share "SHARE_CHALLENGE", and APP_SMS
         * falls to the default "SHARE_APP".
         */
        String getType() {
            switch (this) {
                case CONTEST_SMS:
                    return "SHARE_CONTEST";
                case CHALLENGE_SMS:
                case CHALLENGE_STICKER:
                case CHALLENGE_DEFAULT:
                    return "SHARE_CHALLENGE";
                case RANKING_STICKER:
                    return "SHARE_RANKING";
                case BADGE_STICKER:
                    return "SHARE_BADGE";
                default:
                    return "SHARE_APP";
            }
        }

        /**
         * Channel name for the reward request; CHALLENGE_DEFAULT is the only kind that reaches
         * "default".
         */
        String getPlatform() {
            switch (this) {
                case CONTEST_SMS:
                case CHALLENGE_SMS:
                case APP_SMS:
                    return "sms";

                case CHALLENGE_STICKER:
                case RANKING_STICKER:
                case BADGE_STICKER:
                    return "sticker";

                default:
                    return "default";
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so any early finish (bad type, missing network, API error) reports
        // RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        Handler handler = new Handler();

        // Retrieve type and data from intent extra.
        Intent intent = getIntent();
        // Every extra is optional: missing objects read as null, and the rank becomes -1 when
        // RANK_EXTRA is absent, although Builder always writes a rank.
        mType = (Type) intent.getSerializableExtra(TYPE_EXTRA);
        mContest = intent.getParcelableExtra(CONTEST_EXTRA);
        mChallenge = intent.getParcelableExtra(CHALLENGE_EXTRA);
        mNetwork = (Network) intent.getSerializableExtra(NETWORK_EXTRA);
        mRankContestId = intent.getStringExtra(RANK_CONTEST_EXTRA);
        mRankName = intent.getStringExtra(RANK_NAME_EXTRA);
        mRank = intent.getIntExtra(RANK_EXTRA, -1);
        mBadge = intent.getParcelableExtra(BADGE_EXTRA);
        mReward = intent.getStringExtra(REWARD_EXTRA);


        // Add progress bar view while waiting on empty activity screen.
        ProgressBar progress = new ProgressBar(this);
        Drawable progressDrawable = progress.getIndeterminateDrawable();
        // Tints the spinner white so it shows against the primary-colored background.
        progressDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        progress.setIndeterminate(true);
        LinearLayout contentView = new LinearLayout(this);
        contentView.setGravity(Gravity.CENTER);
        contentView.addView(progress);
        contentView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // Alpha 0 makes the whole placeholder, spinner included, invisible while the share is
        // prepared.
        contentView.setAlpha(0);
        setContentView(contentView);

        if (mType != null) {
            switch (mType) {

                case CONTEST_SMS:
                    // Each flow is posted to run 100 ms later on the main thread instead of
                    // running inside onCreate.
                    handler.postDelayed(this::shareContestSms, 100);
                    break;

                case CHALLENGE_SMS:
                    handler.postDelayed(this::shareChallengeSms, 100);
                    break;

                case CHALLENGE_STICKER:
                    handler.postDelayed(this::shareChallengeSocial, 100);
                    break;

                case CHALLENGE_DEFAULT:
                    handler.postDelayed(this::shareChallengeDefault, 100);
                    break;

                case RANKING_STICKER:
                    handler.postDelayed(this::shareRankingSocial, 100);
                    break;

                case BADGE_STICKER:
                    handler.postDelayed(this::shareBadgeSocial, 100);
                    break;

                case APP_SMS:
                    handler.postDelayed(this::shareAppSms, 100);
                    break;

                default:
                    Log.e(TAG, "Bad type given, abording sharing");
                    finish();
                    break;
            }
        } else {
            Log.e(TAG, "Null type given, abording sharing");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause " + mCurrentRequest);
        // Sticker requests are completed here rather than through a returned result: losing focus
        // to the other app is reported as RESULT_OK. SMS codes and LAUNCH_DEFAULT_REQUEST are not
        // in this list, so those flows complete only through onActivityResult.
        if (mCurrentRequest == CHALLENGE_STICKER_REQUEST
        || mCurrentRequest == CHALLENGE_DEFAULT_REQUEST
        || mCurrentRequest == RANKING_STICKER_REQUEST
        || mCurrentRequest == BADGE_STICKER_REQUEST) {
            onActivityResult(mCurrentRequest, RESULT_OK, null);
        }
        // Cleared on every pause so that a later pause, for example when the activity finishes,
        // doesn't report the same share twice.
        mCurrentRequest = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + ": " + resultCode);

        switch (requestCode) {
            case LAUNCH_DEFAULT_REQUEST:
                // Whatever the chooser returns, the challenge default share is re-dispatched as
                // RESULT_OK, so it is tracked as completed once the chooser comes back.
                runOnUiThread(() -> onActivityResult(CHALLENGE_DEFAULT_REQUEST, RESULT_OK, null));
                break;
            case APP_SMS_REQUEST:
            case CONTEST_SMS_REQUEST:
            case CHALLENGE_SMS_REQUEST:
            case CHALLENGE_STICKER_REQUEST:
            case CHALLENGE_DEFAULT_REQUEST:
            case RANKING_STICKER_REQUEST:
            case BADGE_STICKER_REQUEST:
                // The activity result passed back to the caller mirrors the share screen's result
                // code.
                setResult(resultCode);
                onShareCompleted(requestCode, resultCode);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reached only for the known request codes; every path through it finishes the activity.
     */
    private void onShareCompleted(int requestCode, int resultCode) {
        // Any result other than RESULT_OK ends the activity without tracking or reward.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        switch (requestCode) {
            // App sms share
            case APP_SMS_REQUEST:
                TrackingManager.getInstance().trackShareApp("sms");
                break;

            // Contest link sms share
            case CONTEST_SMS_REQUEST:
                TrackingManager.getInstance().trackShareContest("sms");
                break;

            // Challenge default share
            case CHALLENGE_DEFAULT_REQUEST:
                TrackingManager.getInstance().trackShareChallenge("other");
                break;

            // Challenge link SMS share
            case CHALLENGE_SMS_REQUEST:
                TrackingManager.getInstance().trackShareChallenge("sms");
                break;

            // Challenge sticker share
            case CHALLENGE_STICKER_REQUEST:
                // Sticker tracking reads mNetwork.type(); the sticker flows start only when
                // mNetwork is non-null, so it is set by the time this runs.
                TrackingManager.getInstance().trackShareChallenge(mNetwork.type());
                break;

            case RANKING_STICKER_REQUEST:
                TrackingManager.getInstance().trackShareRanking(mNetwork.type());
                break;

            case BADGE_STICKER_REQUEST:
                TrackingManager.getInstance().trackShareBadge(mNetwork.type());
                break;
        }

        // Builder's reward defaults to the empty string, so a reward request is sent unless the
        // reward was set to null through withoutReward() or withReward(null).
        if (mReward != null) {
            String platform = mType.getPlatform();
            String type = mType.getType();
            String OwnerId = "";
            // The owner id follows the type string: a CHALLENGE_STICKER share sends type
            // "SHARE_CHALLENGE", platform "sticker" and mChallenge.getId(), while APP_SMS keeps
            // the empty id.
            if ("SHARE_CHALLENGE".equals(type)) {
                OwnerId = mChallenge.getId();
            } else if ("SHARE_CONTEST".equals(type)) {
                OwnerId = mContest.getId();
            } else if ("SHARE_RANKING".equals(type)) {
                OwnerId = mRankContestId;
            } else if ("SHARE_BADGE".equals(type)) {
                OwnerId = mBadge.getId();
            }

            // Challenge default shares never unlock a reward. For the others the request is fired
            // without waiting, both success and error are ignored, and the activity finishes right
            // away.
            if (requestCode != CHALLENGE_DEFAULT_REQUEST) {
                ApiManager.getYonService(this).usersUnlockReward(type, OwnerId, platform, mReward)
                        .compose(RetrofitRx.prepareCompletableForUi())
                        .subscribe(
                                () -> {},
                                error -> {}
                        );
            }
            runOnUiThread(this::finish);
        } else {
            runOnUiThread(this::finish);
        }
    }

    // -----------------------------------
    // region SHARE APP
    // -----------------------------------

    private void shareAppSms() {
        // Requests an app share link from the API, then opens the SMS sharing screen under
        // APP_SMS_REQUEST.
        ApiManager.getYonService(this).postShareAppInfo()
                .compose(RetrofitRx.prepareForUi())
                .subscribe(
                        response -> {
                            // A response without a link counts as a failure and finishes with a
                            // generic error.
                            if (response != null && response.getLink() != null) {
                                launchSmsIntent(response, APP_SMS_REQUEST);
                            } else {
                                finishWithError(new Error("No link received"));
                            }
                        },
                        this::finishWithError
                );
    }

    // endregion
    // -----------------------------------
    // region SHARE CONTEST
    // -----------------------------------

    private void shareContestSms() {
        // The link request is keyed by the contest token, and its result feeds launchSmsIntent the
        // same way as the app share.
        ApiManager.getYonService(this).postShareContestInfo(mContest.token)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(
                        response -> {
                            if (response != null && response.getLink() != null) {
                                launchSmsIntent(response, CONTEST_SMS_REQUEST);
                            } else {
                                finishWithError(new Error("No link received"));
                            }
                        },
                        this::finishWithError
                );
    }

    // endregion
    // -----------------------------------
    // region SHARE CHALLENGE
    // -----------------------------------

    private void shareChallengeSms() {
        // Uses the challenge token; shareChallengeDefault calls the same endpoint but opens a
        // system chooser instead.
        ApiManager.getYonService(this).postShareChallengeInfo(mChallenge.getToken())
                .compose(RetrofitRx.prepareForUi())
                .subscribe(
                        response -> {
                            if (response != null && response.getLink() != null) {
                                launchSmsIntent(response, CHALLENGE_SMS_REQUEST);
                            } else {
                                finishWithError(new Error("No link received"));
                            }
                        },
                        this::finishWithError
                );
    }

    private void shareChallengeSocial() {
        // Without a target network nothing can be shared, so the activity ends canceled; this
        // happens when Builder stored a null network.
        if (mNetwork == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Set before the sticker share starts so that the next onPause reports it as done.
        mCurrentRequest = CHALLENGE_STICKER_REQUEST;
        NotificationService.sendMissYou(this);
        StickerHelper.shareChallengeSticker(this, mNetwork, mChallenge);
    }

    private void shareChallengeDefault() {
        ApiManager.getYonService(this).postShareChallengeInfo(mChallenge.getToken())
                .compose(RetrofitRx.prepareForUi())
                .subscribe(
                        response -> {
                            if (response != null && response.getLink() != null) {
                                launchDefaultIntent(response.getLink(), CHALLENGE_DEFAULT_REQUEST);
                            } else {
                                finishWithError(new Error("No link received"));
                            }
                        },
                        this::finishWithError
                );
    }

    // endregion
    // -----------------------------------
    // region SHARE RANKING
    // -----------------------------------

    private void shareRankingSocial() {
        if (mNetwork == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCurrentRequest = RANKING_STICKER_REQUEST;
        NotificationService.sendMissYou(this);
        // Shares the rank name and rank number; with no RANK_EXTRA the rank is -1.
        StickerHelper.shareRankingSticker(this, mNetwork, mRankName, mRank);
    }

    // endregion
    // -----------------------------------
    // region SHARE BADGE
    // -----------------------------------

    private void shareBadgeSocial() {
        // Badge shares also require a badge before starting.
        if (mNetwork == null || mBadge == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCurrentRequest = BADGE_STICKER_REQUEST;
        NotificationService.sendMissYou(this);
        StickerHelper.shareBadgeSticker(this, mBadge, mNetwork);
    }

    // endregion
    // -----------------------------------
    // region INTENT LAUNCHING
    // -----------------------------------

    private void launchSmsIntent(ShareLinkResponse response, int request) {
        Log.i(TAG, "launchSmsIntent " + request);
        // The SMS text is the response message stored under the "private" key, passed along with
        // the link and the request code.
        String message = response.getMessage("private");
        String link = response.getLink();
        mCurrentRequest = request;
        InviteFriendsActivity.startSharing(this, message, link, request);
    }

    private void launchDefaultIntent(String link, int request) {
        Log.i(TAG, "launchDefaultIntent " + request);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.setType("text/plain");
        // The chooser is launched under LAUNCH_DEFAULT_REQUEST rather than the given request;
        // onActivityResult converts that back to CHALLENGE_DEFAULT_REQUEST.
        mCurrentRequest = LAUNCH_DEFAULT_REQUEST;

        // A null title leaves the chooser with the system default title.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        overridePendingTransition(0, 0);
        startActivityForResult(shareIntent, mCurrentRequest);
    }

    private void finishWithError(Throwable throwable) {
        // The result stays RESULT_CANCELED, as set in onCreate.
        unknownError(throwable);
        finish();
    }

    // endregion
    // -----------------------------------
    // region BUILDER
    // -----------------------------------

    public final static class Builder {

        /**
         * Starts as an app SMS share with an empty reward. Each type method replaces the type but
         * leaves fields from earlier calls in place, so the last one called decides the flow.
         */
        Type    type       = Type.APP_SMS;
        String  origin;
        Activity activity;
        String reward = "";
        Contest contest;
        Challenge challenge;
        Network  network;
        int      requestCode;
        String rankContestId;
        String rankName;
        int rank;
        Badge badge;

        public Builder(@NonNull Activity activity) {
            this.activity = activity;
        }

        public Builder appSms() {
            type = Type.APP_SMS;
            return this;
        }

        public Builder contestSms(@NonNull Contest contest) {
            type = Type.CONTEST_SMS;
            this.contest = contest;
            return this;
        }

        public Builder challengeSms(@NonNull Challenge challenge) {
            type = Type.CHALLENGE_SMS;
            this.challenge = challenge;
            return this;
        }

        public Builder challengeSocial(@NonNull Challenge challenge) {
            type = Type.CHALLENGE_STICKER;
            this.challenge = challenge;
            // Picks the first social app StickerHelper finds; if that yields null, the activity
            // later finishes canceled.
            this.network = StickerHelper.firstSocialAppFound(activity);
            return this;
        }

        /**
         * Variant for a network already chosen by the caller.
         */
        public Builder challengeSocial(@NonNull Challenge challenge, @NonNull Network network) {
            type = Type.CHALLENGE_STICKER;
            this.challenge = challenge;
            this.network = network;
            return this;
        }

        public Builder challengeDefault(@NonNull Challenge challenge) {
            type = Type.CHALLENGE_DEFAULT;
            this.challenge = challenge;
            return this;
        }

        public Builder rankingSocial(@NonNull String contestId, @NonNull String rankName, int rank) {
            type = Type.RANKING_STICKER;
            this.rankContestId = contestId;
            this.rankName = rankName;
            this.rank = rank;
            this.network = StickerHelper.firstSocialAppFound(activity);
            return this;
        }

        public Builder badgeSocial(@NonNull Badge badge) {
            type = Type.BADGE_STICKER;
            this.badge = badge;
            this.network = StickerHelper.firstSocialAppFound(activity);
            return this;
        }

        /**
         * A null reward here disables the unlock request just like withoutReward().
         */
        public Builder withReward(String reward) {
            this.reward = reward;
            return this;
        }

        public Builder withoutReward() {
            this.reward = null;
            return this;
        }

        /**
         * Packs every field into extras; a requestCode of 0 or less starts the activity without
         * expecting a result.
         */
        public void startActivity() {
            Intent intent = new Intent(activity, SharingActivity.class);
            intent.putExtra(SharingActivity.TYPE_EXTRA, type);
            intent.putExtra(SharingActivity.ORIGIN_EXTRA, origin);
            intent.putExtra(SharingActivity.CONTEST_EXTRA, contest);
            intent.putExtra(SharingActivity.CHALLENGE_EXTRA, challenge);
            intent.putExtra(SharingActivity.NETWORK_EXTRA, network);
            intent.putExtra(SharingActivity.RANK_CONTEST_EXTRA, rankContestId);
            intent.putExtra(SharingActivity.RANK_NAME_EXTRA, rankName);
            intent.putExtra(SharingActivity.RANK_EXTRA, rank);
            intent.putExtra(SharingActivity.BADGE_EXTRA, badge);
            intent.putExtra(SharingActivity.REWARD_EXTRA, reward);
            activity.overridePendingTransition(0,0);
            if (requestCode > 0)
                activity.startActivityForResult(intent, requestCode);
            else
                activity.startActivity(intent);
        }

        /**
         * Replaces the activity given to the constructor; requestCode must be positive, or
         * startActivity falls back to a plain start that delivers no result.
         */
        public void startActivityForResult(@NonNull Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
            startActivity();
        }
    }

    // endregion
    // -----------------------------------
}
