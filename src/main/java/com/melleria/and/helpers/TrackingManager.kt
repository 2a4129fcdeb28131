/*
 * Sends each named app event to three analytics services: Firebase Analytics, Mixpanel and Branch.
 * One shared instance is created lazily. Its init must run once, with a context and a Mixpanel
 * token, before any other method. The three lateinit fields are set only there, and reading them
 * earlier throws. Each public track method builds a small property map and passes it to the
 * private track. That method converts the same map three ways: a string Bundle for Firebase, a
 * JSONObject for Mixpanel and a BranchEvent with string custom data.
 */
package com.melleria.and.helpers

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.melleria.and.models.Challenge
import com.google.firebase.analytics.FirebaseAnalytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent
import org.json.JSONException
import org.json.JSONObject

/**
 * Used as a process-wide singleton through instance. The constructor is public, but an object
 * built separately has no services until its own init runs.
 */
class TrackingManager {

    private val TAG = "TrackingManager";

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var mMixPanel: MixpanelAPI
    private lateinit var mContext: Context

    /**
     * These share-target labels are meant for the to argument of the trackShare methods. Those
     * methods accept any string, so the values are not enforced.
     */
    companion object {
        const val TO_FACEBOOK = "facebook"
        const val TO_SNAPCHAT = "snapchat"
        const val TO_INSTAGRAM = "instagram"
        const val TO_SMS = "sms"
        const val TO_OTHER = "other"

        @JvmStatic val instance: TrackingManager by lazy {
            TrackingManager()
        }
    }


    fun init(context: Context, mixPanelToken: String) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        mMixPanel = MixpanelAPI.getInstance(context, mixPanelToken);
        // The stored context is reused by every later Branch logEvent call in track.
        mContext = context;

        Log.v(TAG, "MixPanel distinct Id ${mMixPanel.distinctId}");

        val branch = Branch.getInstance();
        // The backslash keeps the dollar sign literal, so the metadata key starts with $ rather
        // than beginning a Kotlin string template. Branch requests then carry the Mixpanel
        // distinct id.
        branch.setRequestMetadata("\$mixpanel_distinct_id", mMixPanel.distinctId);
    }

    fun setUserId(userId: String?) {
        Log.v(TAG, "setUserId $userId");
        // Passes the current distinct id as the original id to be linked with userId. A null
        // userId is handed to Mixpanel unchanged.
        mMixPanel.alias(userId, mMixPanel.distinctId);
    }

    fun flush() {
        Log.v(TAG, "flush");
        // Only Mixpanel is flushed here. Firebase and Branch are left to send on their own
        // schedules.
        mMixPanel.flush();
    }

    fun trackSignupSessionCreate() {
        track("signup_session_create", emptyMap<String, Any>());
    }

    fun trackSignupAccountCreate(withPhoto: Boolean) {
        track("signup_account_create", mapOf("photo" to withPhoto));
    }

    fun trackSignupShareAdressbook() {
        track("signup_share_adressbook", emptyMap<String, Any>());
    }

    fun trackSignupOnboardingComplete(bettedCount: Int) {
        track("signup_onboarding_complete", mapOf("betted" to bettedCount));
    }

    fun trackCreateChallengeBegin(fromDeeplink: Boolean) {
        // Reduces the flag to one of two labels, so true gives type deeplink and false gives
        // click.
        val type = if (fromDeeplink) "deeplink" else "click";
        track("createchallenge_begin", mapOf("type" to type));
    }

    fun trackCreateChallengeHashtagSelected(from: String?, hashtag: String?) {
        track("createchallenge_hashtag_selected", mapOf("type" to from, "hashtag" to hashtag));
    }

    fun trackCreateChallengeSend(hashtag: String?, color: String?, duration: Int) {
        track("createchallenge_send", mapOf("hashtag" to hashtag, "color" to color, "duration" to duration));
    }

    fun trackCreateChallengePublish(hashtag: String?, color: String?, duration: Int) {
        track("createchallenge_publish", mapOf("hashtag" to hashtag, "color" to color, "duration" to duration));
    }

    fun trackCreateChallengeModerate(hashtag: String?, color: String?, duration: Int) {
        track("createchallenge_moderate", mapOf("hashtag" to hashtag, "color" to color, "duration" to duration));
    }

    fun trackChallengeBounce(challenge: Challenge) {
        val type = challenge.getTrackingType();
        // The event name differs from the method name. The view and bet methods send the same
        // type, id and contestId properties.
        track("share_animation_launch", mapOf("type" to type, "id" to challenge.getId(), "contestId" to challenge.getContestId()));
    }

    fun trackChallengeView(challenge: Challenge) {
        val type = challenge.getTrackingType();
        track("challenge_view", mapOf("type" to type, "id" to challenge.getId(), "contestId" to challenge.getContestId()));
    }

    fun trackChallengeBet(challenge: Challenge) {
        val type = challenge.getTrackingType();
        track("challenge_bet", mapOf("type" to type, "id" to challenge.getId(), "contestId" to challenge.getContestId()));
    }

    fun trackShareApp(to: String?) {
        track("share_app", mapOf("type" to to));
    }

    fun trackShareContest(to: String?) {
        track("share_contest", mapOf("type" to to));
    }

    fun trackShareChallenge(to: String?) {
        track("share_challenge", mapOf("type" to to));
    }

    fun trackShareRanking(to: String?) {
        track("share_ranking", mapOf("type" to to));
    }

    fun trackShareBadge(to: String?) {
        track("share_badge", mapOf("type" to to));
    }

    fun trackRateApp() {
        track("rate_app", emptyMap<String, Any>());
    }

    fun trackUserFollow(userId: String?) {
        track("follow", mapOf("id" to userId));
    }

    fun trackShowPopup(name: String?) {
        track("show_popup", mapOf("name" to name));
    }

    fun trackClickPopup(name: String?, buttonUrl: String?, buttonText: String?) {
        track("click_popup", mapOf("name" to name, "deeplink" to buttonUrl, "action" to buttonText));
    }

    fun trackPurchasesProcess(skuName: String?) {
        track("purchases_process", mapOf("productId" to skuName));
    }

    fun trackBoostClick(contestId: String?) {
        track("boost_click", mapOf("contestId" to contestId));
    }

    fun trackBoostFree(contestId: String?) {
        track("boost_free", mapOf("contestId" to contestId));
    }

    /**
     * Logs to the three services in order: Firebase, then Mixpanel, then Branch. An exception from
     * an earlier call stops the later ones, because nothing here catches it.
     */
    private fun track(eventName: String, properties: Map<*, *>) {

        Log.v(TAG, "track $eventName $properties");

        mFirebaseAnalytics.logEvent(eventName, generateAnalyticsData(properties));
        mMixPanel.track(eventName, generateMixPanelData(properties));
        val branchEvent = generateBranchData(eventName, properties);
        branchEvent.logEvent(mContext);
    }

    /**
     * Every value becomes its string form, so betted 3 reaches Firebase as the string "3", not a
     * number. A null value is stored as a null string under its key.
     */
    private fun generateAnalyticsData(properties: Map<*, *>): Bundle {
        val bundle = Bundle();
        for (key in properties.keys) {
            val value = properties[key];
            bundle.putString(key.toString(), value?.toString());
        }
        return bundle;
    }

    /**
     * Values keep their types here, so Booleans and Ints stay JSON booleans and numbers. org.json
     * drops a key whose value is null, so a null hashtag leaves hashtag out of the Mixpanel event.
     * A put that throws is printed and skipped, and the other properties are kept.
     */
    private fun generateMixPanelData(properties: Map<*, *>): JSONObject {
        val json = JSONObject();
        for (key in properties.keys) {
            val value = properties[key];
            try {
                json.put(key.toString(), value);
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return json;
    }

    /**
     * As with the Firebase bundle, each value is turned into a string before it is attached as
     * custom data, and null is passed through as null.
     */
    private fun generateBranchData(eventName: String, properties: Map<*, *>): BranchEvent {
        val event = BranchEvent(eventName);
        for (key in properties.keys) {
            val value = properties[key];
            event.addCustomDataProperty(key.toString(), value?.toString());
        }
        return event;
    }
}
