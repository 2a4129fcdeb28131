/*
 * Declares the app's REST endpoints as a Retrofit interface: each method's annotations give the
 * HTTP verb, a path under "/app", and how every argument travels, as a path segment, query
 * parameter, form field or request body. ApiManager.getYonService hands out the implementation, as
 * YonMessagingService shows when it calls patchUserFcm. Methods returning Completable report only
 * success or failure. Observable or Single methods deliver a parsed model or the raw ResponseBody.
 * Because these are RxJava types, no request is sent until the result is subscribed. Methods are
 * grouped by path prefix under section banners, though some calls sit under a heading that differs
 * from their own path.
 */
package com.melleria.and.io.services;

import com.melleria.and.models.Challenge;
import com.melleria.and.models.ChallengeList;
import com.melleria.and.models.Contest;
import com.melleria.and.models.HashTag;
import com.melleria.and.models.InAppTransaction;
import com.melleria.and.models.LinkNetworkResponse;
import com.melleria.and.models.ListAndTotal;
import com.melleria.and.models.MessagesResponse;
import com.melleria.and.models.Ranking;
import com.melleria.and.models.RankingList;
import com.melleria.and.models.ShareLinkResponse;
import com.melleria.and.models.User;
import com.melleria.and.models.UserNotification;
import com.melleria.and.ui.registration.models.FindFriendBody;
import com.melleria.and.ui.registration.models.SendSmsInvitationBody;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Completable;
import rx.Observable;
import rx.Single;

/**
 * The annotation only silences unused-member warnings for endpoints that no caller references.
 */
@SuppressWarnings("unused")
public interface YonService {

    ///////////////////////////////////
    // activities/
    ///////////////////////////////////

    @POST("/app/activities/chats/chat/{activityId}/read")
    Completable postActivitiesChatRead(@Path("activityId") String activityId);

    /**
     * Overload of the chat read call with no id argument; Java picks between the two by arity, and
     * this one returns the raw body instead of a Completable.
     */
    @POST("/app/activities/chats/read")
    Observable<ResponseBody> postActivitiesChatRead();

    @POST("/app/activities/messages/message/{activityId}/read")
    Completable postActivitiesMessagesRead(@Path("activityId") String activityId);

    @POST("/app/activities/news/new/{activityId}/read")
    Completable postActivitiesNewsRead(@Path("activityId") String activityId);

    /**
     * POST with no parameters; Retrofit sends an empty body.
     */
    @POST("/app/activities/news/unlock")
    Observable<ResponseBody> postActivitiesNewsUnlock();

    @POST("/app/activities/plays/play/{activityId}/read")
    Completable postActivitiesPlaysRead(@Path("activityId") String activityId);

    @POST("/app/activities/plays/read")
    Observable<ResponseBody> postActivitiesPlaysRead();

    ///////////////////////////////////
    // challenges/
    ///////////////////////////////////

    @POST("/app/challenges")
    Observable<Challenge> createChallenge(@Body Map<String, Object> body);

    @GET("/app/challenges/challenge/{challenge_id}")
    Observable<Challenge> getChallenge(@Path("challenge_id") String challengeId);

    @DELETE("/app/challenges/challenge/{challenge_id}")
    Observable<ResponseBody> deleteChallenge(@Path("challenge_id") String challengeId);

    /**
     * The map is serialized as the request body by the converter set on the Retrofit instance.
     */
    @POST("/app/challenges/challenge/{challengeId}/bet")
    Observable<Challenge> sendChallengeBet(@Path("challengeId") String challengeId, @Body Map<String, Object> body);

    /**
     * Example: getBetters("c1", true, 2) requests
     * /app/challenges/challenge/c1/betters?onlyfriend=true&page=2.
     */
    @GET("/app/challenges/challenge/{challengeId}/betters")
    Observable<List<User>> getBetters(
            @Path("challengeId") String challengeId,
            @Query("onlyfriend") boolean onlyFriend,
            @Query("page") int page);

    @FormUrlEncoded
    @POST("/app/challenges/challenge/{challengeId}/report")
    Observable<ResponseBody> sendChallengeReport(@Path("challengeId") String challengeId,
                                                 @Field("token") String token);

    /**
     * The boolean result is sent as the form value "true" or "false".
     */
    @FormUrlEncoded
    @POST("/app/challenges/challenge/{challengeId}/result")
    Observable<Challenge> sendChallengeResult(@Path("challengeId") String challengeId,
                                  @Field("result") boolean result,
                                  @Field("token") String token);

    @FormUrlEncoded
    @POST("/app/challenges/challenge/{challengeId}/view")
    Observable<ResponseBody> sendChallengeView(@Path("challengeId") String challengeId, @Field("token") String token);

    /**
     * Pagination is by page number, sent as a query parameter.
     */
    @GET("/app/challenges/contest/{contestId}")
    Observable<List<Challenge>> getContestFeed(@Path("contestId") String contestId, @Query("page") int page);

    /**
     * A feed is fetched with POST so its filter map can travel in the body.
     */
    @POST("/app/challenges/feed/{feedId}")
    Observable<List<Challenge>> getGlobalFeed(@Path("feedId") String feedId, @Body Map<String, Object> body);

    @GET("/app/challenges/hashtags")
    Observable<List<Challenge>> getHashtagFeed(@Query("hashtag") String hashtag);

    @GET("/app/challenges/themes")
    Observable<List<Challenge>> getThemeFeed(@Query("theme") String theme, @Query("page") int page);

    @POST
    Observable<List<Challenge>> getCustomFeed(@Url String link, @Body Map<String, Object> body);

    /**
     * Completable, so any response body is discarded.
     */
    @POST("/app/messaging/threads/thread/{threadId}/exit")
    Completable exitThread(@Path("threadId") String threadId);

    /**
     * The FindFriendBody object is sent as the request body.
     */
    @POST("/app/users/contacts/link")
    Observable<List<User>> findFriends(@Body FindFriendBody body);

    ///////////////////////////////////
    // contests/
    ///////////////////////////////////

    @GET("/app/contests")
    Observable<List<Contest>> getContests(@Query("active") boolean active);

    /**
     * The body map holds the boost parameters; only success or failure comes back.
     */
    @POST("/app/contests/contest/{contestId}/boost")
    Completable boostContest(@Path("contestId") String contestId, @Body Map<String, Object> body);

    /**
     * No arguments besides the contest id, so the request body is empty.
     */
    @POST("/app/contests/contest/{contestId}/giftPopup")
    Completable postGiftPopup(@Path("contestId") String contestId);

    // url is an already encoded path appended to "/app"
    @POST("/app{url}")
    Completable postJumpContest(@Path(encoded = true, value = "url") String url, @Body Map<String, Object> body);

    ///////////////////////////////////
    // hashtags/
    ///////////////////////////////////

    @GET("/app/hashtags")
    Observable<ListAndTotal<HashTag>> getHashtags(@Query("q") String query);

    /**
     * Same query and result type as getHashtags, but a different path.
     */
    @GET("/app/hashtags/createchallenge")
    Observable<ListAndTotal<HashTag>> getHashtagsCreate(@Query("q") String query);

    ///////////////////////////////////
    // onboarding/
    ///////////////////////////////////
    @GET("/app/onboarding/feed")
    Observable<List<Challenge>> getOnboardingFeed();

    /**
     * Form POST whose reply is a list of challenges, not a status.
     */
    @FormUrlEncoded
    @POST("/app/onboarding/{challengeId}/interest")
    Observable<List<Challenge>> postOnboardingInterest(@Path("challengeId") String challengeId,
                                                   @Field("token") String token);

    ///////////////////////////////////
    // phones/
    ///////////////////////////////////
    @POST("/app/phones/invite")
    Observable<ResponseBody> sendSmsInvitation(@Body SendSmsInvitationBody body);

    ///////////////////////////////////
    // purchases/
    ///////////////////////////////////
    @POST("/app/purchases/process")
    Observable<InAppTransaction> processReceipt(@Body JsonObject body);

    ///////////////////////////////////
    // shares/
    ///////////////////////////////////
    @POST("/app/shares/info/app")
    Observable<ShareLinkResponse> postShareAppInfo();

    /**
     * The token is the only form field sent for a challenge share.
     */
    @FormUrlEncoded
    @POST("/app/shares/info/challenge")
    Observable<ShareLinkResponse> postShareChallengeInfo(@Field("token") String token);

    /**
     * Same shape as the challenge variant, under the contest path.
     */
    @FormUrlEncoded
    @POST("/app/shares/info/contest")
    Observable<ShareLinkResponse> postShareContestInfo(@Field("token") String token);

    ///////////////////////////////////
    // users/
    ///////////////////////////////////
    @GET("/app/users/featured")
    Observable<List<User>> getFeaturedUsers();

    @GET("/app/users/user/{userId}")
    Observable<User> getUserDetails(@Path("userId") String userId);

    /**
     * Example: getUserFeed("u1", "f", false, 0) requests
     * /app/users/user/u1/feed/f?refresh=false&page=0.
     */
    @GET("/app/users/user/{userId}/feed/{feedId}")
    Observable<List<Challenge>> getUserFeed(@Path("userId") String userId,
                                            @Path("feedId") String feedId,
                                            @Query("refresh") boolean refresh,
                                            @Query("page") int page);

    @GET("/app/users/user/{userId}/followers")
    Observable<List<User>> getFollowers(@Path("userId") String userId, @Query("page") int page);

    @GET("/app/users/user/{userId}/followings")
    Observable<List<User>> getFollowings(@Path("userId") String userId, @Query("page") int page);

    @GET("/app/users/user/{userId}/contests")
    Observable<List<Ranking>> getRankings(@Path("userId") String userId);

    /**
     * Paging is by the searchAfter value rather than a page number; Retrofit leaves a null tag out
     * of the query.
     */
    @GET("/app/users/user/{userId}/contest/{contestId}/rankings")
    Observable<RankingList> getRankingUsers(@Path("userId") String userId,
                                            @Path("contestId") String contestId,
                                            @Query("onlyfriend") boolean onlyFriend,
                                            @Query("searchAfter") String tag,
                                            @Query("reverse") boolean reverse);

    @GET("/app/users/user/{userId}/themes")
    Observable<List<ChallengeList>> getChallengeLists(@Path("userId") String userId);

    /**
     * A null query is omitted from the URL, so only page is sent.
     */
    @GET("/app/users")
    Observable<ListAndTotal<User>> getUsers(@Query("q") String query, @Query("page") int page);

    /**
     * Retrofit leaves null field values out of the form, so a null referral or FCM token is simply
     * absent.
     */
    @FormUrlEncoded
    @POST("/app/users")
    Completable createUser(@Field("username") String username,
                          @Field("locale") String language,
                          @Field("referralBranchUrl") String referralBranchUrl,
                          @Field("fcmAndroid") String fcmToken);

    /**
     * Single, so exactly one response body or one error is delivered.
     */
    @DELETE("/app/users")
    Single<ResponseBody> deleteUser();

    /**
     * Only the description field is sent in the PATCH.
     */
    @FormUrlEncoded
    @PATCH("/app/users")
    Single<LinkNetworkResponse> updateUser(@Field("description") String descriptionHtml);

    /**
     * YonMessagingService passes its token through notNull, so this receives "" rather than null.
     */
    @FormUrlEncoded
    @PATCH("/app/users/fcm")
    Completable patchUserFcm(@Field("android") String fcmToken);

    /**
     * dailyTime is the only nullable field; each boolean is always sent as "true" or "false".
     */
    @FormUrlEncoded
    @PATCH("/app/users/notification")
    Observable<UserNotification> patchUserNotification(@Field("daily_time") String dailyTime,
                                            @Field("contest_new_challenge") boolean contestNewChallenge,
                                            @Field("contest_ended") boolean contestEnded,
                                            @Field("contest_new_similar") boolean contestNewSimilar,
                                            @Field("friend_first_challenge") boolean friendFirstChallenge,
                                            @Field("badge_obtained") boolean badgeObtained,
                                            @Field("badge_almost_obtained") boolean badgeAlmostObtained);

    /**
     * POST with no parameters; only completion is reported.
     */
    @POST("/app/utilities/launchapp")
    Completable postUtilitiesLaunchapp();

    /**
     * POST with no body; the reply is parsed as MessagesResponse.
     */
    @POST("/app/users/unlockcolors")
    Observable<MessagesResponse> usersUnlockColors();


    /**
     * Each list element becomes its own usersId[] pair in the form, so an empty list sends no
     * pairs.
     */
    @FormUrlEncoded
    @POST("/app/users/follow")
    Observable<LinkNetworkResponse> follow(@Field("usersId[]") List<String> userIdList);

    /**
     * Encoded the same way as follow, under the unfollow path.
     */
    @FormUrlEncoded
    @POST("/app/users/unfollow")
    Observable<LinkNetworkResponse> unfollow(@Field("usersId[]") List<String> userIdList);

    /**
     * Four string fields, all sent as form values; a null one is left out.
     */
    @FormUrlEncoded
    @POST("/app/users/share")
    Completable usersUnlockReward(@Field("type") String type,
                                  @Field("id") String challengeId,
                                  @Field("platform") String platform,
                                  @Field("reward") String reward);
}
