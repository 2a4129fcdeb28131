/*
 * Wraps Firebase Authentication, Storage, Firestore and three Realtime Database instances
 * (default, messaging and settings) behind RxJava 1 streams for the rest of the app. Each method
 * builds a database path, Firestore reference or storage reference from the signed-in user's id,
 * reads or writes it through the rxfirebase2 library, and passes the result through ApiHelper.wrap
 * to get the RxJava 1 type it returns. Several observe methods cache their stream in a field and
 * share it with replay(1).refCount(), so later subscribers get the last value without a second
 * listener. clear() drops the user and pastilles caches, and observeUser itself resets its cache
 * when the user node is missing.
 */
package com.melleria.and.io.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melleria.and.helpers.ApiHelper;
import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.ChallengeMetadata;
import com.melleria.and.models.Contest;
import com.melleria.and.models.Entity;
import com.melleria.and.models.Pastilles;
import com.melleria.and.models.SignupResponse;
import com.melleria.and.models.ThreadInfo;
import com.melleria.and.models.ThreadMessage;
import com.melleria.and.models.User;
import com.melleria.and.models.YonAlert;
import com.melleria.and.models.YonMessage;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import durdinapps.rxfirebase2.DataSnapshotMapper;
import durdinapps.rxfirebase2.DocumentSnapshotMapper;
import durdinapps.rxfirebase2.RxFirebaseAuth;
import durdinapps.rxfirebase2.RxFirebaseChildEvent;
import durdinapps.rxfirebase2.RxFirebaseDatabase;
import durdinapps.rxfirebase2.RxFirebaseStorage;
import durdinapps.rxfirebase2.RxFirestore;

import io.reactivex.functions.Function;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Observable;
import rx.Single;

public class YonFirebaseService {

    private static final String TAG = "YonFirebaseService";

    /**
     * Created at field initialisation, before the constructor body runs; every Firestore read and
     * write in this class goes through this instance.
     */
    private final FirebaseFirestore mFirestore = FirebaseFirestore.getInstance();
    private final FirebaseStorage mStorage;
    private final FirebaseAuth mAuth;
    private final FirebaseDatabase mDatabase;
    private final FirebaseDatabase mDatabaseMessenging;
    private final FirebaseDatabase mDatabaseSettings;

    /**
     * Cached shared streams, built lazily on first call and reused until reset; only the user and
     * pastilles caches are reset by clear().
     */
    private Observable<Pastilles> mPastillesObservable;
    private Observable<User> mUserObservable;
    private Observable<List<YonAlert>> mAlertsObservable;
    /**
     * User id that mAlertsObservable was built for, compared on each call to decide whether the
     * cached alerts stream can be reused.
     */
    private String mAlertsUserId;
    private Observable<List<Contest>> mContestsObservable;

    public YonFirebaseService(String projectId, Context context) {
        mStorage = FirebaseStorage.getInstance("gs://" + projectId + "-app");
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        // Firebase accepts setPersistenceEnabled only before the database instance is first used,
        // so each call sits directly after getInstance and before any reference is taken.
        mDatabase.setPersistenceEnabled(true);
        mDatabaseMessenging = FirebaseDatabase.getInstance("https://" + projectId + "-messaging.firebaseio.com");
        mDatabaseMessenging.setPersistenceEnabled(true);
        mDatabaseSettings = FirebaseDatabase.getInstance("https://" + projectId + "-settings.firebaseio.com");
        mDatabaseSettings.setPersistenceEnabled(true);

        // Auto start the sync
        SettingsHelper.getInstance().sync(context, mDatabaseSettings.getReference());
    }

    /**
     * Completes immediately when nobody is signed in; otherwise refreshes the current user's
     * profile from the server and completes or fails with the result of that reload.
     */
    public Completable reloadCredentials() {
        return Completable
                .fromEmitter(emitter -> {
                    FirebaseUser firebaseUser = mAuth.getCurrentUser();
                    if (firebaseUser == null) {
                        emitter.onCompleted();
                    } else {
                        firebaseUser.reload()
                                .addOnSuccessListener(aVoid -> emitter.onCompleted())
                                .addOnFailureListener(emitter::onError);
                    }
                });
    }

    /**
     * Starts phone verification with a 60-second timeout and settles the Single from whichever
     * callback fires first, because a Single accepts only one success.
     */
    public Single<SignupResponse> signUp(Activity activity, String phoneNumber) {
        return Single.fromEmitter(emitter -> PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                activity,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                        // Automatic verification yields a credential directly, so the response
                        // carries the credential and no code needs to be typed.
                        emitter.onSuccess(new SignupResponse(phoneAuthCredential));
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        emitter.onError(e);
                    }

                    @Override
                    public void onCodeSent(String verificationId,
                                           PhoneAuthProvider.ForceResendingToken token) {
                        // An SMS code was sent; the response carries the verification id and
                        // resend token needed to build a credential from the code later.
                        emitter.onSuccess(new SignupResponse(verificationId, token));
                    }
                }));
    }

    /**
     * Signs in with a phone or other credential and drops the auth result, so callers only learn
     * success or failure.
     */
    public Completable signIn(AuthCredential credential) {
        return ApiHelper.wrap(RxFirebaseAuth.signInWithCredential(mAuth, credential)).toCompletable();
    }

    /**
     * Clears Firestore's local cache and forgets the user and pastilles streams so the next
     * observe call rebuilds them; the alerts and contests caches are left as they are.
     */
    public void clear() {
        mFirestore.clearPersistence();
        mUserObservable = null;
        mPastillesObservable = null;
    }

    /**
     * The Firestore cache is cleared as soon as logout() is called, while signOut runs only when
     * the returned Single is subscribed.
     */
    public Single<Boolean> logout() {
        mFirestore.clearPersistence();
        return Single.fromCallable(() -> {
            mAuth.signOut();
            return true;
        });
    }

    /**
     * A user counts as completed once signed in with a non-empty display name.
     */
    public boolean isUserCompleted() {
        FirebaseUser user = mAuth.getCurrentUser();
        return user != null && !TextUtils.isEmpty(user.getDisplayName());
    }

    /**
     * True on the first sign-in of a new account: no display name yet and a creation timestamp
     * equal to the last sign-in timestamp, for example both 1000 gives true while 1000 and 2000
     * gives false.
     */
    public boolean isUserJustCreated() {
        FirebaseUser user = mAuth.getCurrentUser();
        FirebaseUserMetadata metadata = user != null ? user.getMetadata() : null;
        return metadata != null && TextUtils.isEmpty(user.getDisplayName())
                && metadata.getCreationTimestamp() == metadata.getLastSignInTimestamp();
    }

    /**
     * Uploads the stream as a JPEG to storage path users/<uid>; a null stream completes without
     * uploading, and a missing signed-in user fails with "Not logged in".
     */
    public Completable updateUserPicture(final InputStream stream) {
        if (stream != null) {
            return getLoggedUserId()
                    .flatMap(userId -> ApiHelper.wrap(RxFirebaseStorage.putStream(mStorage.getReference("users").child(userId), stream, new StorageMetadata.Builder().setContentType("image/jpeg").build())))
                    .toCompletable();
        }
        return Completable.complete();
    }

    public Single<Uri> getUserPictureUrl(String userId) {
        // A null id yields a Single of null instead of a storage lookup; otherwise the download
        // URL of users/<userId> is fetched.
        if (userId == null) {
            return Single.just(null);
        }
        return ApiHelper.wrap(RxFirebaseStorage.getDownloadUrl(mStorage.getReference("users").child(userId)));
    }

    public Single<String> getUserId() {
        // Reads the uid when subscribed, not when the method is called, so it reflects the auth
        // state at that moment and can be null.
        return Single.fromCallable(mAuth::getUid);
    }

    /**
     * Same as getUserId but turns a null uid into a "Not logged in" error, so dependent writes
     * fail instead of building paths with null.
     */
    private Single<String> getLoggedUserId() {
        return getUserId()
                .flatMap(id -> {
                    if (id == null) {
                        return Single.error(new Exception("Not logged in"));
                    } else {
                        return Single.just(id);
                    }
                });
    }

    /**
     * Re-reads the uid each time observeUser emits, so dependent Firestore queries are rebuilt
     * when the user record changes; with nobody signed in, getLoggedUserId fails the stream.
     */
    private Observable<String> observeLoggedUserId() {
        return observeUser().flatMapSingle(user -> getLoggedUserId());
    }

    public Observable<Pastilles> observePastilles() {
        if (mPastillesObservable == null) {
            // Follows auth state: each change maps to the current uid, a signed-out state emits
            // null, and a signed-in state opens a listener on users/<uid>/activities/pastilles.
            mPastillesObservable = ApiHelper.wrap(RxFirebaseAuth.observeAuthState(mAuth))
                    .map(FirebaseAuth::getCurrentUser)
                    .map(firebaseUser -> firebaseUser != null ? firebaseUser.getUid() : null)
                    .flatMap(userId -> {
                        if (userId == null) {
                            return Observable.just(null);
                        }
                        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabase.getReference()
                                .child("users")
                                .child(userId)
                                .child("activities")
                                .child("pastilles"))
                                .map(dataSnapshot -> dataSnapshot.exists() ? dataSnapshot.getValue(Pastilles.class) : new Pastilles())
                                .doOnError(throwable -> Log.e(TAG, "observePastilles " + throwable))
                                .onErrorReturn(throwable -> new Pastilles())
                                .toObservable())
                                .replay(1).refCount();
                    });
        }
        return mPastillesObservable;
    }

    public Observable<User> observeUser() {
        if (mUserObservable == null) {
            // Follows auth state like observePastilles, emitting null when signed out and
            // otherwise listening to users/<uid>/user in the default database.
            mUserObservable = ApiHelper.wrap(RxFirebaseAuth.observeAuthState(mAuth))
                    .map(FirebaseAuth::getCurrentUser)
                    .map(firebaseUser -> firebaseUser != null ? firebaseUser.getUid() : null)
                    .flatMap(userId -> {
                        if (userId == null) {
                            return Observable.just(null);
                        }
                        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabase.getReference().child("users").child(userId).child("user")).map(snapshot -> {
                                    // With no user node yet, the cache is reset so the next
                                    // observeUser call builds a fresh stream, and an empty User is
                                    // emitted meanwhile.
                                    if (!snapshot.exists()) {
                                        mUserObservable = null;
                                        return new User();
                                    }

                                    try {
                                        // The typed mapping gives the declared fields, and
                                        // injectRaw then receives the whole raw map so the User
                                        // can also read keys the mapping does not cover.
                                        final User user = DataSnapshotMapper.of(User.class).apply(snapshot);
                                        final Object rawValue = snapshot.getValue();
                                        if (rawValue instanceof Map) {
                                            user.injectRaw((Map) rawValue);
                                        }
                                        return user;
                                    } catch (Exception e) {
                                        // Wrapping any mapping failure as an
                                        // IllegalArgumentException sends it to retryWhen below
                                        // instead of straight to subscribers.
                                        throw new IllegalArgumentException(e);
                                    }
                                })
                                .retryWhen(errors -> {
                                    // The handler function runs once when the inner stream is
                                    // subscribed, so clear() runs then; after that each error is
                                    // logged and the listener resubscribes one second later.
                                    clear();
                                    return errors
                                            .doOnEach(notification -> Log.w(TAG, "observeUser: " + notification.toString()))
                                            .delay(1, TimeUnit.SECONDS);
                                })
                                .toObservable());
                    })
                    .replay(1).refCount();
        }
        return mUserObservable;
    }

    private String toFirebaseType(String type) {
        // "challenges" is stored under the collection name "yonis"; every other type is used as
        // given.
        if ("challenges".equals(type)) {
            return "yonis";
        }
        return type;
    }

    /**
     * Lists the documents of users/<uid>/<mapped type> in Firestore, each mapped to clazz with its
     * document id set by WithIdMapper, and re-queries whenever observeLoggedUserId emits.
     */
    private <T extends Entity> Observable<List<T>> observeUserCollectionByTypeInternal(String type, Class<T> clazz) {
        return observeLoggedUserId()
                .flatMap(userId -> ApiHelper.wrap(RxFirestore
                        .observeQueryRef(
                                mFirestore
                                        .collection("users")
                                        .document(userId)
                                        .collection(toFirebaseType(type)),
                                DocumentSnapshotMapper
                                        .listOf(clazz, new WithIdMapper<>(clazz))
                        )))
                .startWith(new ArrayList<T>());
    }

    private Observable<List<Contest>> observeContestInternal() {
        return observeUserCollectionByTypeInternal("contests", Contest.class);
    }

    public Completable setUserActivityRead(String id, String type) {
        // A null id or type completes without writing.
        if (id == null || type == null) {
            return Completable.complete();
        }
        return getUserId()
                .flatMapCompletable(userId -> {
                    DocumentReference reference = mFirestore.collection("users")
                            .document(userId)
                            .collection(toFirebaseType(type))
                            .document(id);
                    switch (type) {
                        default:
                            // Every type takes this branch and sets read to true on
                            // users/<uid>/<mapped type>/<id>; Firestore's update fails when that
                            // document does not exist.
                            return ApiHelper.wrap(RxFirestore.updateDocument(reference, "read", Boolean.TRUE));
                    }
                });
    }

    /**
     * Turns each child of a Realtime Database snapshot into clazz, skipping children that map to
     * null; a null or childless snapshot gives the shared immutable empty list.
     */
    private <T> List<T> snapshotToList(DataSnapshot dataSnapshot, Class<T> clazz) {
        List<T> list = Collections.emptyList();
        if (dataSnapshot != null && dataSnapshot.hasChildren()) {
            list = new ArrayList<>();
            final Iterable<DataSnapshot> children = dataSnapshot.getChildren();
            for (DataSnapshot child : children) {
                final T value = child.getValue(clazz);
                if (value != null) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    public Observable<List<Contest>> observeExploreContests() {
        // The id comes from the user cached in SessionManager, not from FirebaseAuth; a null id
        // returns a stream that completes at once without values.
        final String userId = SessionManager.getInstance().getUser().getId();
        if (userId == null) {
            return Observable.empty();
        }
        return ApiHelper.wrap(RxFirebaseDatabase
                .observeValueEvent(mDatabase.getReference().child("users").child(userId).child("activities").child("items").child("contests"),
                        snapshot -> snapshotToList(snapshot, Contest.class))
                .map(contests -> {
                    // Negating compareTo sorts by start_date newest first, for example start dates
                    // 5 and 9 come out as 9 then 5.
                    Collections.sort(contests, (o1, o2) -> -o1.start_date.compareTo(o2.start_date));
                    return contests;
                })
                .doOnError(throwable -> Log.e(TAG, throwable.toString(), throwable))
                .onErrorReturn(throwable -> Collections.emptyList())
                .toObservable())
                .replay(1).refCount();
    }

    public Observable<Integer> observeRanking(String contestId) {
        final String userId = SessionManager.getInstance().getUser().getId();
        // child accepts a slash-separated path, so this reads
        // users/<uid>/user/points/contest/<contestId>/points as an Integer.
        return ApiHelper.wrap(RxFirebaseDatabase
                .observeValueEvent(mDatabase.getReference().child("users").child(userId).child("user/points/contest").child(contestId).child("points"),
                        Integer.class)
                .doOnError(throwable -> Log.e(TAG, throwable.toString(), throwable))
                .onErrorReturnItem(-1)
                .toObservable());
    }

    public Observable<ThreadInfo> findThreadById(String id) {
        // Scans the chats activities on each emission and emits the first message whose id matches
        // ignoring case, converted to ThreadInfo, or null when none matches.
        return observeUserChatsActivities()
                .map(yonMessages -> {
                    for (YonMessage yonMessage : yonMessages) {
                        if (yonMessage.id.equalsIgnoreCase(id)) {
                            return ThreadInfo.from(yonMessage);
                        }
                    }
                    return null;
                });
    }

    public Observable<List<YonMessage>> observeUserPlaysActivities() {
        return observeUserActivities("plays");
    }

    public Observable<List<YonMessage>> observeUserNewsActivities() {
        return observeUserActivities("news");
    }

    public Observable<List<YonMessage>> observeUserChatsActivities() {
        return observeUserActivities("chats");
    }

    public Observable<List<YonMessage>> observeUserMessagesActivities() {
        return observeUserActivities("messages");
    }

    /**
     * Listens to users/<uid>/activities/items/<activityName> and emits the whole list on each
     * change; each call builds its own listener, shared only among subscribers of the returned
     * stream.
     */
    public Observable<List<YonMessage>> observeUserActivities(final String activityName) {
        final String userId = SessionManager.getInstance().getUser().getId();
        if (userId == null) {
            return Observable.empty();
        }
        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabase.getReference().child("users").child(userId).child("activities").child("items").child(activityName), dataSnapshot -> {
            List<YonMessage> list = Collections.emptyList();
            if (dataSnapshot.hasChildren()) {
                list = new ArrayList<>();
                final Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                for (DataSnapshot child : children) {
                    try {
                        final YonMessage value = child.getValue(YonMessage.class);
                        // Entries without a created value are skipped, so the sort below can
                        // compare created without meeting null; the database key becomes the
                        // message id.
                        if (value != null && value.created != null) {
                            value.id = child.getKey();
                            list.add(value);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "observeUserActivities " + activityName + " error: " + child.getValue(), e);
                    }
                }
            }
            // Sorted newest first by created, the same negated compare as the contests list.
            Collections.sort(list, (o1, o2) -> -o1.created.compareTo(o2.created));
            return list;
        })
                .doOnNext(newActivities -> Log.d(TAG, newActivities.size() + " new " + activityName + " activities"))
                .doOnError(e -> Log.e(TAG, e.toString(), e))
                .onErrorReturn(throwable -> Collections.emptyList())
                .toObservable())
                .replay(1).refCount();
    }

    public Observable<List<YonAlert>> observeUserAlertsActivities() {
        final String userId = SessionManager.getInstance().getUser().getId();
        if (userId == null) {
            return Observable.empty();
        }
        // The cached stream is kept for the user id it was built for; another signed-in user gets
        // a stream of their own alerts.
        if (mAlertsObservable == null || !userId.equals(mAlertsUserId)) {
            mAlertsUserId = userId;
            // Builds the alerts list from users/<uid>/activities/items/alerts, with each child's
            // key as the alert id; unlike the other activity lists it is not sorted and has no
            // created filter.
            mAlertsObservable = ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabase.getReference()
                    .child("users")
                    .child(userId)
                    .child("activities")
                    .child("items")
                    .child("alerts"), snapshot -> {
                List<YonAlert> list = Collections.emptyList();
                if (snapshot.hasChildren()) {
                    list = new ArrayList<>();
                    final Iterable<DataSnapshot> children = snapshot.getChildren();
                    for (DataSnapshot child : children) {
                        final YonAlert value = child.getValue(YonAlert.class);
                        if (value != null) {
                            value.id = child.getKey();
                            list.add(value);
                        }
                    }
                }
                return list;
            })
                    .doOnNext(newActivities -> Log.d(TAG, newActivities.size() + " new alert activities"))
                    .doOnError(e -> Log.e(TAG, e.toString(), e))
                    .onErrorReturn(throwable -> Collections.emptyList())
                    .toObservable())
                    .replay(1).refCount();
        }
        return mAlertsObservable;
    }

    /**
     * Returns an already completed Completable while the removal runs in the background, so the
     * caller is not told when or whether it succeeds; a null user id does nothing.
     */
    public Completable removeAlertActivity(String activityId) {
        final String userId = SessionManager.getInstance().getUser().getId();
        if (userId == null) {
            return Completable.complete();
        }
        mDatabase.getReference().child("users").child(userId).child("activities").child("items").child("alerts")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The alerts node is read once and the child is removed only if it exists;
                        // a removal failure is only logged.
                        if (snapshot.exists() && snapshot.hasChild(activityId)) {
                            snapshot.getRef().child(activityId).removeValue((databaseError, databaseReference) -> {
                                if (databaseError != null) {
                                    Log.e(TAG, databaseError.toString(), databaseError.toException());
                                }
                            });
                        }
                    }

                    // A cancelled read is ignored, so the alert simply stays.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        return Completable.complete();
    }

    public Observable<List<Contest>> observeUserContests() {
        // Built once and shared, so all callers use one Firestore listener on the user's contests
        // collection.
        if (mContestsObservable == null) {
            mContestsObservable = observeContestInternal().replay(1).refCount();
        }
        return mContestsObservable;
    }

    public Observable<ChallengeMetadata> observeChallengeMetadataById(String id) {
        // Each of these challenge streams emits null when the value is missing or the read fails.
        // The null is mapped after the wrap, since the wrapped library's streams refuse null.
        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabase.getReference().child("challenges").child(id).child("metadata")))
                .map(snapshot -> snapshot.exists() ? snapshot.getValue(ChallengeMetadata.class) : null)
                .doOnNext(data -> Log.d(TAG, "observeChallengeMetadataById " + (data != null ? data.toMap() : null)))
                .doOnError(throwable -> Log.w(TAG, "observeChallengeMetadataById " + throwable))
                .onErrorReturn(throwable -> null);
    }

    /**
     * Reads challenges/<id>/metadata/betCount as an Integer.
     */
    public Observable<Integer> observeChallengeBetCountById(String id) {
        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabase.getReference().child("challenges").child(id).child("metadata").child("betCount")))
                .map(snapshot -> snapshot.exists() ? snapshot.getValue(Integer.class) : null)
                .doOnNext(count -> Log.d(TAG, "observeChallengeBetCountById " + count + " bets"))
                .doOnError(throwable -> Log.w(TAG, "observeChallengeBetCountById " + throwable))
                .onErrorReturn(throwable -> null);
    }

    /**
     * Reads challenges/<id>/metadata/personalisedReward as a Long.
     */
    public Observable<Long> observeChallengePersonalisedRewardById(String id) {
        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabase.getReference().child("challenges").child(id).child("metadata").child("personalisedReward")))
                .map(snapshot -> snapshot.exists() ? snapshot.getValue(Long.class) : null)
                .doOnNext(count -> Log.d(TAG, "observeChallengePersonalisedRewardById " + count + " Y"))
                .doOnError(throwable -> Log.w(TAG, "observeChallengePersonalisedRewardById " + throwable))
                .onErrorReturn(throwable -> null);
    }

    /**
     * Reads challenges/<id>/metadata/personalisedRewardMessage as a String.
     */
    public Observable<String> observeChallengePersonalisedRewardMessageById(String id) {
        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabase.getReference().child("challenges").child(id).child("metadata").child("personalisedRewardMessage")))
                                .map(snapshot -> snapshot.exists() ? snapshot.getValue(String.class) : null)
                                .doOnNext(count -> Log.d(TAG, "observeChallengePersonalisedRewardMessageById " + count))
                                .doOnError(throwable -> Log.w(TAG, "observeChallengePersonalisedRewardMessageById " + throwable))
                                .onErrorReturn(throwable -> null);
    }

    /**
     * Updates the live flag under thread/<id>/userIds/<uid> in the messaging database; an empty or
     * null user id completes without writing.
     */
    public Completable toggleLiveThread(String id, Boolean live) {
        Log.i(TAG, "toggleLiveThread " + id + " to " + live);

        final Map<String, Object> update = new HashMap<>();
        final String userId = SessionManager.getInstance().getUserId();
        if (TextUtils.isEmpty(userId)) {
            return Completable.complete();
        }
        DatabaseReference reference = mDatabaseMessenging.getReference()
                .child("thread")
                .child(id)
                .child("userIds")
                .child(userId);
        // Only the "live" key is written by updateChildren, so other fields under this user's
        // entry in the thread are kept.
        Utils.mapPutIfNotNull(update, "live", live);
        return ApiHelper.wrap(RxFirebaseDatabase.updateChildren(reference, update));
    }

    /**
     * Emits the thread's chatCount from the messaging database, using 0 both when the node is
     * missing and when the read fails.
     */
    public Observable<Integer> observeThreadMessageCountById(String id) {
        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(mDatabaseMessenging.getReference()
                .child("thread")
                .child(id)
                .child("chatCount"))
                .map(snapshot -> snapshot.exists() ? snapshot.getValue(Integer.class) : 0)
                .doOnNext(count -> Log.d(TAG, "observeThreadMessageCountById " + count + " messages"))
                .doOnError(throwable -> Log.w(TAG, "observeThreadMessageCountById " + throwable))
                .onErrorReturn(throwable -> 0));
    }

    /**
     * Emits batches, not a running list: first up to the last 100 messages created up to the call
     * time, then one list per child event for messages created from that time on.
     */
    public Observable<List<ThreadMessage>> observeThreadNewMessagesById(String id) {
        Log.d(TAG, "observeThreadNewMessagesById " + id);

        // A message is kept when its author matches this id ignoring case or when it is not marked
        // for moderation, so a sender still sees their own moderated messages.
        String userIdToFilterOutUnmoderatedUserMsg = SessionManager.getInstance().getUserId();
        // The split point is the device clock at call time, compared with each message's created
        // value.
        final double startAt = System.currentTimeMillis();

        Query initialChat = mDatabaseMessenging.getReference()
                .child("thread")
                .child(id)
                .child("chats");

        // Ordered by created and capped at the last 100 up to startAt, this is the history read
        // once by observeSingleValueEvent.
        Query query = initialChat
                .getRef()
                .orderByChild("created").endAt(startAt, "created")
                .limitToLast(100);
        // Open-ended from startAt, this feeds the child-event listener for messages arriving after
        // the call.
        Query newChat = initialChat
                .getRef()
                .orderByChild("created").startAt(startAt, "created");

        final io.reactivex.Observable<List<ThreadMessage>> first = RxFirebaseDatabase.observeSingleValueEvent(query)
                .map(snapshot -> {
                    List<ThreadMessage> list = new ArrayList<>();
                    final Iterable<DataSnapshot> children = snapshot.getChildren();
                    for (DataSnapshot threadMessageSnapshot : children) {
                        try {
                            final ThreadMessage threadMessage = threadMessageSnapshot.getValue(ThreadMessage.class);
                            final String key = threadMessageSnapshot.getKey();
                            // A message whose user id is missing throws inside the try, and is
                            // logged and skipped like any other mapping failure.
                            if (threadMessage != null && (threadMessage.getUserId().equalsIgnoreCase(userIdToFilterOutUnmoderatedUserMsg) || !threadMessage.getModerate())) {
                                threadMessage.setId(key);
                                list.add(threadMessage);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "observeThreadNewMessagesById " + e, e);
                        }
                    }

                    return list;
                })
                .toObservable();
        final io.reactivex.Observable<List<ThreadMessage>> second = RxFirebaseDatabase.observeChildEvent(newChat)
                .map(event -> {
                    List<ThreadMessage> list = new ArrayList<>();
                    // Only ADDED events add a message; changed, moved or removed events still
                    // emit, as an empty list.
                    if (event.getEventType() == RxFirebaseChildEvent.EventType.ADDED) {
                        try {
                            final ThreadMessage threadMsg = event.getValue().getValue(ThreadMessage.class);
                            final String key = event.getValue().getKey();
                            if (threadMsg != null && (threadMsg.getUserId().equalsIgnoreCase(userIdToFilterOutUnmoderatedUserMsg) || !threadMsg.getModerate())) {
                                threadMsg.setId(key);
                                list.add(threadMsg);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "observeThreadNewMessagesById " + e, e);
                        }
                    }

                    return list;
                })
                .toObservable();

        // The history and live streams are merged; any error is logged and replaced by a final
        // empty list.
        return ApiHelper.wrap(first
                .mergeWith(second)
                .doOnError(throwable -> Log.e(TAG, "observeThreadNewMessagesById " + throwable, throwable))
                .onErrorReturn(throwable -> Collections.emptyList()));
    }

    /**
     * push() creates a new child under thread/<id>/chats with a unique key.
     */
    public Completable sendMessageToThread(String id, String message) {
        final DatabaseReference reference = mDatabaseMessenging.getReference()
                .child("thread")
                .child(id)
                .child("chats");
        final Map<String, Object> updates = new HashMap<>();
        // The {".sv": "timestamp"} map is the Realtime Database placeholder the server replaces
        // with its own time, so created does not depend on the device clock.
        Utils.mapPutIfNotNull(updates, "created", Collections.singletonMap(".sv", "timestamp"));
        Utils.mapPutIfNotNull(updates, "message", message);
        Utils.mapPutIfNotNull(updates, "userId", SessionManager.getInstance().getUserId());
        return ApiHelper.wrap(RxFirebaseDatabase.setValue(reference.push(), updates));
    }

    /**
     * Stores reason under thread/<threadId>/chats/<messageId>/report/<uid>; a null user id
     * completes without writing.
     */
    public Completable reportMessageOnThread(String threadId, String messageId, String reason) {
        String userIdToHandle = SessionManager.getInstance().getUserId();

        if (userIdToHandle == null) {
            return Completable.complete();
        }
        DatabaseReference reference = mDatabaseMessenging.getReference()
                .child("thread")
                .child(threadId)
                .child("chats")
                .child(messageId)
                .child("report");
        // Reads the report node once, then writes only this user's entry when reports exist, so
        // other users' reports are kept.
        return ApiHelper.wrap(RxFirebaseDatabase.observeValueEvent(reference)
                .firstElement()
                .flatMapCompletable(snapshot -> {
                    if (snapshot.exists()) {
                        return RxFirebaseDatabase.setValue(reference.child(userIdToHandle), reason);
                    } else {
                        // With no report node yet, the node is created as a one-entry map, for
                        // example {"u1": "spam"}.
                        return RxFirebaseDatabase.setValue(reference, Collections.singletonMap(userIdToHandle, reason));
                    }
                }));
    }

    public Completable setUserFirstName(String firstname) {
        // Waits for the first observeUser value and the uid together; a null user skips the write.
        return Single.zip(observeUser().first().toSingle(), getLoggedUserId(), Pair::new)
                .flatMapCompletable(pair -> {
                    DocumentReference reference = mFirestore.collection("users").document(pair.second);
                    if (pair.first != null) {
                        // The dotted field path updates only firstname inside the profile map of
                        // the Firestore user document, leaving its other fields as they are.
                        return ApiHelper.wrap(RxFirestore.updateDocument(reference, "profile.firstname", firstname));
                    }
                    return Completable.complete();
                });
    }

    /**
     * Maps a Firestore document to the entity class and copies the document id into it, since the
     * id is not part of the document's data.
     */
    private static class WithIdMapper<U extends Entity> implements Function<DocumentSnapshot, U> {

        private final Class<U> mClass;

        WithIdMapper(Class<U> clazz) {
            mClass = clazz;
        }

        @Override
        public U apply(DocumentSnapshot documentSnapshot) {
            final U object = documentSnapshot.toObject(mClass);
            // toObject gives null for a document without data, so the id is set only when there is
            // an object and null is passed through.
            if (object != null) {
                object.setId(documentSnapshot.getId());
            }
            return object;
        }
    }
}
