/*
 * Stand-in for the app's own REST server (the API behind the yon_api_base_url string, which can't
 * be had): an HTTP server on this machine's loopback, in the same process, that keeps in memory
 * what the app posts and answers YonService's calls from that state, in the JSON the app's Gson
 * reads (RetrofitRx.generateGson). Like the real server it also writes into the Firebase
 * stand-ins what the app reads there: users/<uid>/user, activities and pastilles, alerts,
 * challenges/<id>/metadata (default database), thread/<id> (messaging database), the
 * Firestore document users/<uid>, the auth account's display name, and the server settings from
 * settings-seed.json (settings database). Every call needs "Authorization: Bearer <token>" with a
 * token of the auth stand-in (FirebaseAuth.getUidForToken), or it is answered 401.
 *
 * For the host and tests:
 * - start(port, projectId, locale): starts once per class loader (later calls do nothing) and
 *   seeds the settings;
 * - reset(): forgets every user, challenge and thread, empties the three databases and the
 *   Firestore user documents, and seeds the settings again;
 * - registerUser(phone, name): registers a user as POST /app/users would (uid as the auth
 *   stand-in gives it for that number), returns the uid;
 * - call(uid, method, path, body): any call of the API made as that user (body: JSON or form),
 *   returns the JSON answer, throws IllegalStateException with the status on an error;
 * - endChallenge(id): the challenge's time is up now (as when its end date passes);
 * - invitations(uid), interests(uid): what the user posted to phones/invite and onboarding interest;
 * - shares(uid): the shares the user reported (POST /app/users/share), as JSON.
 * A new account gets the welcome message of the seed in its messages.
 * Messages that the app writes into thread/<id>/chats are seen by a database listener (on the
 * main thread, as every Firebase listener), which counts them and writes the chat activity and
 * pastille of the thread's other members.
 */
package standin.server;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Each HTTP request follows one path: handle checks the bearer token and reads the body, and
 * dispatch takes LOCK, moves ended challenges to awaiting their result and hands a parsed Request
 * to route. Route tries its patterns in turn and returns a tree of maps and lists that Gson turns
 * into the answer. Errors travel as ApiException, whose status and JSON body handle sends in place
 * of a result. All state sits in the static maps below, guarded by LOCK, and each change the app
 * reads from Firebase is mirrored there at once through writeUser, putActivity and writePastilles.
 */
public final class YonServer {

    /**
     * Page sizes: challenge lists are cut to 10 items, and user lists and hashtag suggestions to
     * 20. Where a page parameter is read, page n starts at item n times the size (see page).
     */
    private static final int CHALLENGE_PAGE = 10;
    private static final int USER_PAGE = 20;
    /**
     * A challenge goes through these states in this order only: IN_PROGRESS until its end time,
     * AWAITING_RESPONSE until its author posts a result, then COMPLETED. expireEnded makes the
     * first step and result makes the second.
     */
    private static final String IN_PROGRESS = "IN_PROGRESS";
    private static final String AWAITING_RESPONSE = "AWAITING_RESPONSE";
    private static final String COMPLETED = "COMPLETED";
    /**
     * Shared answer of routes that return nothing, serialised as {}. No code may add members to
     * it, or every such answer would carry them.
     */
    private static final JsonObject EMPTY = new JsonObject();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Guards every static field below. The route work of HTTP requests (on the server's thread),
     * the public methods the host and tests call, and the thread listeners (on the main thread)
     * all run under it.
     */
    private static final Object LOCK = new Object();

    /**
     * Null until start succeeds. start and reset read it as the started flag.
     */
    private static HttpServer sServer;
    private static String sProjectId;
    private static String sLocale;
    /**
     * The parsed settings-seed.json. Its server object feeds contests, themes, the share link and
     * other server values (see server()). Its config and component objects are copied into the
     * settings database.
     */
    private static JsonObject sSeed;

    /**
     * Accounts by uid, in the order they registered. The list sorts below are stable, so accounts
     * with equal keys keep this order.
     */
    private static final Map<String, Account> sAccounts = new LinkedHashMap<>();
    /**
     * Challenges by id, in creation order. feed reverses this order so that the newest challenge
     * comes first.
     */
    private static final Map<String, Challenge> sChallenges = new LinkedHashMap<>();
    /**
     * Conversations by thread id. A challenge's thread is "challenge;<challengeId>", and the
     * thread of two users is "user;<uid>;<uid>" with the two uids sorted (see otherMember).
     */
    private static final Map<String, Conversation> sConversations = new HashMap<>();
    /**
     * Contests from the seed. start fills this map and reset does not clear it.
     */
    private static final Map<String, Contest> sContests = new LinkedHashMap<>();

    private YonServer() {
    }

    // ---------------------------------------------------------------------------------------------
    // Public API

    public static void start(int port, String projectId, String locale) {
        // The whole start runs under LOCK, so a second caller waits and then finds sServer set. A
        // start that throws leaves sServer null, and a later call runs it again.
        synchronized (LOCK) {
            if (sServer != null) {
                return;
            }
            sProjectId = projectId;
            sLocale = locale;
            // The seed is read as UTF-8 from the class path, next to this class in the same
            // package.
            try (InputStream in = YonServer.class.getResourceAsStream("settings-seed.json")) {
                if (in == null) {
                    throw new IllegalStateException("standin/server/settings-seed.json is not on the class path");
                }
                sSeed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Contest dates are relative to the moment the server starts. For example, startDays
            // -1 and endDays 6 give a contest running from now minus 86,400,000 ms to now plus 6 ×
            // 86,400,000 ms.
            long now = System.currentTimeMillis();
            for (JsonElement item : server().getAsJsonArray("contests")) {
                JsonObject o = item.getAsJsonObject();
                Contest contest = new Contest(o.get("id").getAsString(), o.get("name").getAsString(),
                        o.get("description").getAsString(), o.get("gift").getAsString(),
                        now + o.get("startDays").getAsLong() * 86_400_000L, now + o.get("endDays").getAsLong() * 86_400_000L);
                sContests.put(contest.id, contest);
            }
            // The settings are written before the socket is bound, so they are in the database
            // before the first request can arrive.
            seedSettings();
            try {
                // The server binds to the loopback interface only, and a backlog of 0 takes the
                // system default. A port already in use fails here with IOException.
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.createContext("/", YonServer::handle);
                // A single daemon thread handles every exchange in turn, so HTTP requests are
                // served one at a time, and each one also takes LOCK in dispatch.
                server.setExecutor(Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "YonServer");
                    thread.setDaemon(true);
                    return thread;
                }));
                // Started from a daemon thread so that its dispatcher thread (which inherits that)
                // does not keep the process alive.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                // join waits until server.start has returned, so the dispatcher is running before
                // sServer is set and start returns.
                starter.join();
                sServer = server;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("Cannot serve on 127.0.0.1:" + port, e);
            }
        }
    }

    /**
     * Nothing happens until start has run, because seedSettings needs the seed that start loads.
     */
    public static void reset() {
        synchronized (LOCK) {
            if (sServer == null) {
                return;
            }
            // The listeners come off first, so that emptying the messaging database below reaches
            // no conversation listener that could write chat activities again.
            for (Conversation conversation : sConversations.values()) {
                thread(conversation.id).removeEventListener(conversation.listener);
            }
            // The Firestore user documents are deleted one by one, before sAccounts is cleared,
            // since their ids come from it.
            for (String uid : sAccounts.keySet()) {
                FirebaseFirestore.getInstance().collection("users").document(uid).delete();
            }
            sConversations.clear();
            sChallenges.clear();
            sAccounts.clear();
            // The three databases are emptied whole, and then the settings are written again from
            // the seed. The contests stay as start made them.
            db().removeValue();
            messaging().removeValue();
            settings().removeValue();
            seedSettings();
        }
    }

    public static String registerUser(String phoneNumber, String username) {
        synchronized (LOCK) {
            // Every character other than '+' and digits is stripped first, so "+33 6 12-34" and
            // "+33612 34" give the same uid. A blank username throws ApiException from register.
            String uid = uidForNumber(phoneNumber.replaceAll("[^+0-9]", ""));
            register(uid, username, sLocale, null, null);
            return uid;
        }
    }

    /**
     * Runs a route as dispatch does for HTTP, but without the token check, taking the uid as
     * given. A path such as "/app/users?q=bo" is split at the first '?' into path and query, and a
     * null body is read as empty.
     */
    public static String call(String uid, String method, String path, String body) {
        int query = path.indexOf('?');
        try {
            return dispatch(uid, method, query < 0 ? path : path.substring(0, query),
                    query < 0 ? null : path.substring(query + 1), body == null ? "" : body);
        } catch (ApiException e) {
            throw new IllegalStateException("HTTP " + e.status + ": " + e.body);
        }
    }

    /** The shares the user reported (POST /app/users/share), oldest first, as JSON. */
    public static String shares(String uid) {
        synchronized (LOCK) {
            // The list is serialised under LOCK, so a request cannot add a share while Gson walks
            // it.
            return GSON.toJson(sAccounts.get(uid).shares);
        }
    }

    public static void endChallenge(String challengeId) {
        synchronized (LOCK) {
            Challenge challenge = sChallenges.get(challengeId);
            // Only an end still in the future is moved to now, so an end that has already passed
            // keeps its time. expireEnded then moves the challenge to awaiting its result and
            // notifies the author. An unknown id changes nothing here, but other ended challenges
            // are still expired.
            if (challenge != null && challenge.end > System.currentTimeMillis()) {
                challenge.end = System.currentTimeMillis();
            }
            expireEnded();
        }
    }

    /** The bodies (JSON) the user posted to POST /app/phones/invite, in order. */
    public static List<String> invitations(String uid) {
        synchronized (LOCK) {
            List<String> list = new ArrayList<>();
            // Each invitation is the JsonObject that was posted, so toString gives its compact
            // JSON.
            for (Object invitation : account(uid).invitations) {
                list.add(invitation.toString());
            }
            return list;
        }
    }

    /** The hashtags of the challenges the user was interested in (POST /app/onboarding/{id}/interest). */
    public static Set<String> interests(String uid) {
        synchronized (LOCK) {
            // A copy, in the order the hashtags were first posted. account throws ApiException for
            // an unknown uid.
            return new LinkedHashSet<>(account(uid).interests);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private static void handle(HttpExchange exchange) throws IOException {
        // The status stays 200 unless an exception picks another. Every path sets out before it is
        // sent.
        int status = 200;
        String out;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the "Bearer " scheme is read. Its 7-character prefix is dropped and the rest is
            // looked up with FirebaseAuth.getUidForToken. A missing header, another scheme or an
            // unknown token all give 401.
            String uid = authorization != null && authorization.startsWith("Bearer ")
                    ? FirebaseAuth.getUidForToken(authorization.substring(7)) : null;
            if (uid == null) {
                throw new ApiException(401, "UNAUTHORIZED", "Unknown or missing token.");
            }
            // The body is read in full as UTF-8, even for GET.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The raw, still percent-encoded path and query are passed on. Request decodes each
            // segment itself, so an encoded '/' inside an id does not split the path.
            out = dispatch(uid, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), body);
        } catch (ApiException e) {
            status = e.status;
            out = e.body;
        } catch (RuntimeException e) {
            // Any other runtime error, such as a missing seed key or a malformed searchAfter,
            // answers 500 with the exception's text as message, and the server thread goes on
            // serving.
            status = 500;
            out = GSON.toJson(map("name", "SERVER_ERROR", "message", String.valueOf(e)));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is known beforehand, so the answer is sent with a fixed length. It is never
        // 0, since Gson writes at least "{}" or "null".
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private static String dispatch(String uid, String method, String rawPath, String rawQuery, String body) {
        // Request parsing, the expiry of ended challenges and the route all run under one hold of
        // LOCK. Because expireEnded runs before every route, a challenge whose end has passed is
        // already AWAITING_RESPONSE for the request that follows.
        synchronized (LOCK) {
            Request request = new Request(uid, method, rawPath, rawQuery, body);
            expireEnded();
            // Gson serialises route's result here. map has already left out null values, so absent
            // fields are missing from the JSON rather than written as null.
            return GSON.toJson(route(request));
        }
    }

    /**
     * Patterns are tried in the order written, and the first match wins. A "*" matches one decoded
     * segment, which r.arg reads back in the order of the stars.
     */
    private static Object route(Request r) {
        if (r.is("POST", "users")) {
            // Registration takes its fields as form parameters. A second call for the same uid
            // updates the name, locale and any given referral or token instead of failing.
            register(r.uid, r.param("username"), r.param("locale"), r.param("referralBranchUrl"), r.param("fcmAndroid"));
            return EMPTY;
        }
        Account me = sAccounts.get(r.uid);
        if (me == null) {
            throw new ApiException(404, "USER_NOT_FOUND", "This account is not registered yet.");
        }
        // Only POST users works before registration. After that, each call copies the username to
        // the auth account's display name.
        if (me.username != null) {
            FirebaseAuth.setDisplayName(me.id, me.username);
        }

        // users
        if (r.is("DELETE", "users")) {
            deleteAccount(me);
            return EMPTY;
        }
        // The description is set to the parameter even when it is absent, so a PATCH without it
        // clears the description. found_friends is always 0 here.
        if (r.is("PATCH", "users")) {
            me.description = r.param("description");
            writeUser(me);
            return map("found_friends", 0);
        }
        // A missing android parameter likewise clears the stored token, which then leaves settings
        // out of users/<uid>/user.
        if (r.is("PATCH", "users/fcm")) {
            me.fcm = r.param("android");
            writeUser(me);
            return EMPTY;
        }
        if (r.is("PATCH", "users/notification")) {
            return patchNotification(r, me);
        }
        if (r.is("POST", "utilities/launchapp")) {
            return EMPTY;
        }
        // Featured users are everyone but the caller, most followers first, ties in registration
        // order. The list is cut to the first 20, and no page parameter is read.
        if (r.is("GET", "users/featured")) {
            List<Account> others = new ArrayList<>(sAccounts.values());
            others.remove(me);
            others.sort(Comparator.comparingInt((Account a) -> -a.followers.size()));
            return usersJson(others.subList(0, Math.min(USER_PAGE, others.size())), me);
        }
        // The query matches anywhere in the username, ignoring case, and without q every named
        // account matches, the caller included. For example, q=BO finds "Bob" and "Robot", sorted
        // by lowercase name. The page holds 20, and total counts all matches.
        if (r.is("GET", "users")) {
            String query = r.param("q") == null ? "" : r.param("q").toLowerCase(Locale.ROOT);
            List<Account> found = new ArrayList<>();
            for (Account account : sAccounts.values()) {
                if (account.username != null && account.username.toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(account);
                }
            }
            found.sort(Comparator.comparing((Account a) -> a.username.toLowerCase(Locale.ROOT)));
            return map("data", usersJson(page(found, r.intParam("page"), USER_PAGE), me), "total", found.size());
        }
        // The caller's own profile carries its notification settings. Another user's profile
        // carries the id of the two users' thread, which conversation creates on the first such
        // request.
        if (r.is("GET", "users/user/*")) {
            Account account = account(r.arg(0));
            Map<String, Object> user = userJson(account, me);
            if (account == me) {
                user.put("notification", notificationJson(me));
            } else {
                // The two uids are sorted, so both users get the same thread id whichever of them
                // asks.
                List<String> pair = new ArrayList<>(List.of(me.id, account.id));
                Collections.sort(pair);
                user.put("messaging", map("threadId", conversation("user;" + pair.get(0) + ";" + pair.get(1), null, pair).id));
            }
            return user;
        }
        // Followers and followings are stored in the order they were added. newestFirst reverses
        // that before paging, here and for followings below.
        if (r.is("GET", "users/user/*/followers")) {
            return usersJson(page(newestFirst(accounts(account(r.arg(0)).followers)), r.intParam("page"), USER_PAGE), me);
        }
        if (r.is("GET", "users/user/*/followings")) {
            return usersJson(page(newestFirst(accounts(account(r.arg(0)).following)), r.intParam("page"), USER_PAGE), me);
        }
        // The ids come as repeated form parameters named usersId[]. Unknown ids, the caller's own
        // id and ids that change nothing are skipped and not counted.
        if (r.is("POST", "users/follow")) {
            return follow(me, r.params("usersId[]"), true);
        }
        if (r.is("POST", "users/unfollow")) {
            return follow(me, r.params("usersId[]"), false);
        }
        if (r.is("POST", "users/contacts/link")) {
            return linkContacts(r.json(), me);
        }
        // The whole JSON body is kept as posted, for invitations(uid) to give back.
        if (r.is("POST", "phones/invite")) {
            me.invitations.add(r.json());
            return EMPTY;
        }
        // A reported share is only recorded, and map drops absent parameters from the entry. It
        // does not unlock colours; only POST shares/info/app sets sharedApp.
        if (r.is("POST", "users/share")) {
            me.shares.add(map("type", r.param("type"), "id", r.param("id"), "platform", r.param("platform"), "reward", r.param("reward")));
            return EMPTY;
        }
        // Colours unlock only after POST shares/info/app has set sharedApp in this process. A
        // refusal is a 400 whose body also carries an empty activities list.
        if (r.is("POST", "users/unlockcolors")) {
            if (!me.sharedApp) {
                throw new ApiException(400, map("name", "SHARE_REQUIRED", "message", "Share the app with your friends to unlock the colours.", "activities", List.of()));
            }
            me.extendedColors = true;
            writeUser(me);
            return map("activities", List.of());
        }
        if (r.is("GET", "users/user/*/feed/*")) {
            return userFeed(me, account(r.arg(0)), r.arg(1), r.intParam("page"));
        }
        if (r.is("GET", "users/user/*/themes")) {
            return themes(me);
        }
        // Answers one entry for the global ranking and one per contest the user has points in (see
        // rankings).
        if (r.is("GET", "users/user/*/contests")) {
            return rankings(account(r.arg(0)));
        }
        if (r.is("GET", "users/user/*/contest/*/rankings")) {
            return rankingUsers(me, account(r.arg(0)), r.arg(1), r.boolParam("onlyfriend"), r.param("searchAfter"), r.boolParam("reverse"));
        }

        // onboarding
        if (r.is("GET", "onboarding/feed")) {
            // The onboarding feed holds running challenges of other users, most answered first, at
            // most 10.
            List<Challenge> list = new ArrayList<>();
            for (Challenge challenge : feed(me, "popular")) {
                if (!challenge.userId.equals(me.id)) {
                    list.add(challenge);
                }
            }
            return challengesJson(list.subList(0, Math.min(CHALLENGE_PAGE, list.size())), me);
        }
        // Records the challenge's hashtag as the caller's interest and answers with every visible
        // challenge of that hashtag, unpaged.
        if (r.is("POST", "onboarding/*/interest")) {
            Challenge interesting = challenge(r.arg(0));
            me.interests.add(interesting.hashtag);
            return challengesJson(hashtagFeed(me, interesting.hashtag), me);
        }

        // challenges
        if (r.is("POST", "challenges")) {
            return createChallenge(r.json(), me);
        }
        if (r.is("GET", "challenges/challenge/*")) {
            return challengeJson(challenge(r.arg(0)), me);
        }
        if (r.is("POST", "challenges/challenge/*/bet")) {
            return bet(challenge(r.arg(0)), r.json(), me);
        }
        if (r.is("POST", "challenges/challenge/*/result")) {
            return result(challenge(r.arg(0)), r.boolParam("result"), me);
        }
        if (r.is("POST", "challenges/challenge/*/view")) {
            me.viewed.add(challenge(r.arg(0)).id);
            writePastilles(me);
            return EMPTY;
        }
        if (r.is("POST", "challenges/challenge/*/report")) {
            me.reported.add(challenge(r.arg(0)).id);
            return EMPTY;
        }
        // Betters are listed newest answer first, optionally only those the caller follows, each
        // with their answer under bet. Accounts deleted since they answered are skipped.
        if (r.is("GET", "challenges/challenge/*/betters")) {
            Challenge challenge = challenge(r.arg(0));
            boolean friends = r.boolParam("onlyfriend");
            List<Account> betters = new ArrayList<>();
            for (String uid : challenge.bets.keySet()) {
                Account better = sAccounts.get(uid);
                if (better != null && (!friends || me.following.contains(uid))) {
                    betters.add(better);
                }
            }
            List<Object> list = new ArrayList<>();
            for (Account better : page(newestFirst(betters), r.intParam("page"), USER_PAGE)) {
                Map<String, Object> user = userJson(better, me);
                user.put("bet", challenge.bets.get(better.id));
                list.add(user);
            }
            return list;
        }
        // The app posts the ids it already holds in challengeIds and gets up to 10 others, in feed
        // order. A body without that array gets the first 10.
        if (r.is("POST", "challenges/feed/*")) {
            JsonObject body = r.json();
            Set<String> loaded = new HashSet<>();
            if (body.has("challengeIds") && body.get("challengeIds").isJsonArray()) {
                for (JsonElement id : body.getAsJsonArray("challengeIds")) {
                    loaded.add(id.getAsString());
                }
            }
            List<Challenge> list = new ArrayList<>();
            for (Challenge challenge : feed(me, r.arg(0))) {
                if (list.size() < CHALLENGE_PAGE && !loaded.contains(challenge.id)) {
                    list.add(challenge);
                }
            }
            return challengesJson(list, me);
        }
        // A theme feed by offset page. A missing theme parameter, or a theme not in the seed,
        // answers 404 FEED_NOT_FOUND from themeHashtags.
        if (r.is("GET", "challenges/themes")) {
            return challengesJson(page(feed(me, r.param("theme")), r.intParam("page"), CHALLENGE_PAGE), me);
        }
        // Lists every visible challenge attached to the contest, newest first, whatever its
        // status.
        if (r.is("GET", "challenges/contest/*")) {
            Contest contest = contest(r.arg(0));
            List<Challenge> list = new ArrayList<>();
            for (Challenge challenge : feed(me, "home")) {
                if (contest.id.equals(challenge.contestId)) {
                    list.add(challenge);
                }
            }
            return challengesJson(page(list, r.intParam("page"), CHALLENGE_PAGE), me);
        }
        if (r.is("GET", "challenges/hashtags")) {
            return challengesJson(hashtagFeed(me, r.param("hashtag")), me);
        }
        // Both routes give the same suggestions (see hashtags).
        if (r.is("GET", "hashtags") || r.is("GET", "hashtags/createchallenge")) {
            return hashtags(me, r.param("q"));
        }

        // contests
        if (r.is("GET", "contests")) {
            // With active=true, only contests whose start and end enclose now are listed;
            // otherwise every seeded contest is.
            long now = System.currentTimeMillis();
            List<Object> list = new ArrayList<>();
            for (Contest contest : sContests.values()) {
                if (!r.boolParam("active") || (contest.start <= now && now <= contest.end)) {
                    list.add(contestJson(contest, me));
                }
            }
            return list;
        }
        if (r.is("POST", "contests/contest/*/giftPopup")) {
            Contest contest = contest(r.arg(0));
            // The gift popup is written as an alert under the caller's activities, outside
            // account.activities, so no pastille counts it.
            db().child("users").child(me.id).child("activities/items/alerts").push().setValue(map(
                    "type", "POPUP", "name", "POPUP_SHOW_GIFT_CONTEST", "title", contest.name, "message", contest.gift,
                    "flag", "🎁", "button", List.of(map("title", "OK", "color", "green"))));
            return EMPTY;
        }
        if (r.is("POST", "contests/contest/*/boost")) {
            Contest contest = contest(r.arg(0));
            // Each contest can be boosted once, because the boosted set refuses a second try. The
            // seed's boostPoints are added to the caller's points for that contest, and a new
            // entry makes it count as a contest the user takes part in.
            if (!me.boosted.add(contest.id)) {
                throw new ApiException(400, "ALREADY_BOOSTED", "You already boosted your ranking in this contest.");
            }
            me.contestPoints.merge(contest.id, server().get("boostPoints").getAsLong(), Long::sum);
            writeUser(me);
            return EMPTY;
        }

        // activities
        if (r.is("POST", "activities/chats/chat/*/read")) {
            // A route with an id marks that item read. A route without one, news/unlock included,
            // marks every item of the type.
            return markRead(me, "chats", r.arg(0));
        }
        if (r.is("POST", "activities/chats/read")) {
            return markRead(me, "chats", null);
        }
        if (r.is("POST", "activities/messages/message/*/read")) {
            return markRead(me, "messages", r.arg(0));
        }
        if (r.is("POST", "activities/news/new/*/read")) {
            return markRead(me, "news", r.arg(0));
        }
        if (r.is("POST", "activities/news/unlock")) {
            return markRead(me, "news", null);
        }
        if (r.is("POST", "activities/plays/play/*/read")) {
            return markRead(me, "plays", r.arg(0));
        }
        if (r.is("POST", "activities/plays/read")) {
            return markRead(me, "plays", null);
        }
        // Leaving removes the caller from the members, from its chat activity and from the
        // thread's userIds node. The thread and the other members stay, and a later chat from the
        // caller adds them back (see onThreadChanged).
        if (r.is("POST", "messaging/threads/thread/*/exit")) {
            Conversation conversation = sConversations.get(r.arg(0));
            if (conversation == null) {
                throw new ApiException(404, "THREAD_NOT_FOUND", "This conversation does not exist.");
            }
            conversation.members.remove(me.id);
            removeActivity(me, "chats", conversation.id);
            thread(conversation.id).child("userIds").child(me.id).removeValue();
            return EMPTY;
        }

        // shares
        String link = server().get("shareLink").getAsString();
        // Every request that reaches the share routes, an unknown route included, reads shareLink
        // from the seed first. Asking for the app's link is what sets sharedApp.
        if (r.is("POST", "shares/info/app")) {
            me.sharedApp = true;
            return map("link", link + "/invite/" + me.id,
                    "message", map("private", "Join me on YESorNO and answer my challenges!"));
        }
        if (r.is("POST", "shares/info/challenge")) {
            // For both challenge and contest shares, the token parameter is the id.
            Challenge challenge = challenge(r.param("token"));
            return map("link", link + "/challenges/" + challenge.id,
                    "message", map("private", "Yes or no? " + challenge.title));
        }
        if (r.is("POST", "shares/info/contest")) {
            Contest contest = contest(r.param("token"));
            return map("link", link + "/contests/" + contest.id,
                    "message", map("private", "Join the " + contest.name + " contest on YESorNO!"));
        }

        // purchases: the billing stand-in never gives a receipt, and no receipt is known here
        if (r.is("POST", "purchases/process")) {
            throw new ApiException(400, "UNKNOWN_RECEIPT", "This receipt is unknown.");
        }
        throw new ApiException(404, "NOT_FOUND", "No route for " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------------------------------------
    // Users

    private static void register(String uid, String username, String locale, String referral, String fcm) {
        // A blank name refuses registration before any state changes. The stored name is trimmed.
        if (username == null || username.trim().isEmpty()) {
            throw new ApiException(400, "USERNAME_REQUIRED", "Choose a nickname.");
        }
        Account account = sAccounts.get(uid);
        // A uid already registered is updated in place, and its creation time, points and links
        // stay.
        boolean created = account == null;
        if (created) {
            account = new Account(uid, System.currentTimeMillis());
            sAccounts.put(uid, account);
        }
        account.username = username.trim();
        // A missing locale falls back to the locale given to start, on updates too.
        account.locale = locale != null ? locale : sLocale;
        if (referral != null) {
            account.referral = referral;
        }
        if (fcm != null) {
            account.fcm = fcm;
        }
        writeUser(account);
        if (created) {
            FirebaseFirestore.getInstance().collection("users").document(uid)
                    .set(map("id", uid, "profile", map("username", account.username, "locale", account.locale)));
            // The welcome is a fresh copy that plain converts from the seed, so adding created and
            // read leaves the seed unchanged. Its id is a fresh push key of the default database.
            @SuppressWarnings("unchecked")
            Map<String, Object> welcome = (Map<String, Object>) plain(server().get("welcomeMessage"));
            welcome.put("created", iso(account.creation));
            welcome.put("read", false);
            putActivity(account, "messages", db().push().getKey(), welcome);
        } else {
            // An existing account's Firestore document is updated field by field with dotted
            // paths, so its other fields are kept.
            FirebaseFirestore.getInstance().collection("users").document(uid)
                    .update("profile.username", account.username, "profile.locale", account.locale);
        }
        FirebaseAuth.setDisplayName(uid, account.username);
    }

    private static void deleteAccount(Account me) {
        // The account leaves sAccounts first, so from here on writeUser ignores it, and the other
        // accounts are rewritten without it.
        sAccounts.remove(me.id);
        for (Account other : sAccounts.values()) {
            // The non-short-circuit | runs both removes, so a user who both followed and was
            // followed loses both links.
            if (other.followers.remove(me.id) | other.following.remove(me.id)) {
                writeUser(other);
            }
        }
        // Copies are iterated because removeChallenge and removeConversation remove from the maps
        // being walked.
        for (Challenge challenge : new ArrayList<>(sChallenges.values())) {
            if (challenge.userId.equals(me.id)) {
                removeChallenge(challenge);
            }
        }
        for (Conversation conversation : new ArrayList<>(sConversations.values())) {
            // The user's two-user threads are removed together with their chat activities. The
            // user's own challenges, and so their threads, went above, so only membership is
            // dropped from the remaining challenge threads.
            if (conversation.challengeId == null && conversation.members.contains(me.id)) {
                removeConversation(conversation);
            } else {
                conversation.members.remove(me.id);
            }
        }
        db().child("users").child(me.id).removeValue();
        FirebaseFirestore.getInstance().collection("users").document(me.id).delete();
        FirebaseAuth.deleteUser(me.id);
    }

    private static Object patchNotification(Request r, Account me) {
        // daily_time changes only when sent, but all six flags are set on every call. An absent
        // flag reads as false, so the app must send all of them.
        if (r.param("daily_time") != null) {
            me.notification.put("daily_time", r.param("daily_time"));
        }
        for (String flag : List.of("contest_new_challenge", "contest_ended", "contest_new_similar",
                "friend_first_challenge", "badge_obtained", "badge_almost_obtained")) {
            me.notification.put(flag, r.boolParam(flag));
        }
        writeUser(me);
        return notificationJson(me);
    }

    private static Object follow(Account me, List<String> ids, boolean follow) {
        int count = 0;
        for (String id : ids) {
            Account other = sAccounts.get(id);
            if (other == null || other == me) {
                continue;
            }
            // Following adds both links and a news item for the followed user. Unfollowing removes
            // both links and posts no news.
            if (follow && me.following.add(id)) {
                other.followers.add(me.id);
                addNews(other, me.username + " is now following you", me.id, "yesorno://users/" + me.id);
            } else if (!follow && me.following.remove(id)) {
                other.followers.remove(me.id);
            } else {
                continue;
            }
            // Only users whose links changed are counted and rewritten. The caller is rewritten
            // once at the end, even when nothing changed.
            count++;
            writeUser(other);
        }
        writeUser(me);
        return map("found_friends", count);
    }

    /**
     * Each contact's phone is parsed in the posted country, or in "ZZ" (unknown region) when none
     * is given, which accepts only numbers starting with '+'. The phone is then formatted as E.164
     * and hashed by uidForNumber. Matches keep the order of their first contact, with duplicates
     * collapsed, and the caller is never a match.
     */
    private static Object linkContacts(JsonObject body, Account me) {
        String country = string(body, "country");
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Set<Account> found = new LinkedHashSet<>();
        if (body.has("contacts") && body.get("contacts").isJsonArray()) {
            for (JsonElement contact : body.getAsJsonArray("contacts")) {
                String phone = string(contact.getAsJsonObject(), "phone");
                // A contact whose phone is missing or does not parse is skipped, and the rest of
                // the request goes on.
                try {
                    String number = util.format(util.parse(phone, country == null || country.isEmpty() ? "ZZ" : country),
                            PhoneNumberUtil.PhoneNumberFormat.E164);
                    Account account = sAccounts.get(uidForNumber(number));
                    if (account != null && account != me) {
                        found.add(account);
                    }
                } catch (NumberParseException | RuntimeException e) {
                    // not a phone number: no match
                }
            }
        }
        return usersJson(new ArrayList<>(found), me);
    }

    /** The uid the auth stand-in gives the account of a number ("+" and digits). */
    private static String uidForNumber(String number) {
        try {
            StringBuilder uid = new StringBuilder();
            // The number's UTF-8 bytes are hashed with SHA-256 into 64 lowercase hex digits, and
            // the first 28 are the uid. The number must be spelled exactly as the account's, '+'
            // and digits only, since any other spelling hashes differently.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8))) {
                uid.append(String.format("%02x", b));
            }
            return uid.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Positions are 1-based among all accounts and among the owner's circle. When the owner
     * follows nobody, following_position and following_total are both 0, because indexOf gives -1.
     */
    private static Object rankings(Account owner) {
        List<Object> list = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        ids.add("global");
        ids.addAll(owner.contestPoints.keySet());
        for (String id : ids) {
            List<Account> all = ranked(id, sAccounts.values());
            List<Account> friends = ranked(id, circle(owner));
            list.add(map("id", id, "contestId", id, "name", "global".equals(id) ? "global" : contest(id).name,
                    "global_position", all.indexOf(owner) + 1, "global_total", all.size(),
                    "following_position", friends.indexOf(owner) + 1, "following_total", friends.size()));
        }
        return list;
    }

    private static Object rankingUsers(Account me, Account owner, String contestId, boolean friendsOnly, String searchAfter, boolean reverse) {
        // Only a contest id is checked (contest throws 404 when it is unknown); "global" needs no
        // contest.
        if (!"global".equals(contestId)) {
            contest(contestId);
        }
        List<Account> list = ranked(contestId, friendsOnly ? circle(owner) : sAccounts.values());
        // The page is anchored on the owner's place, or on index 0 when the owner is not in the
        // list, as in an empty circle.
        int anchor = Math.max(0, list.indexOf(owner));
        int from;
        int to;
        // For example, with the owner at index 45 of 100, forward gives indices 45..64 and reverse
        // gives 25..44. With searchAfter 64 (a 0-based index), forward continues at 65..84; with
        // searchAfter 25, reverse gives 5..24.
        if (searchAfter == null) {
            from = reverse ? Math.max(0, anchor - USER_PAGE) : anchor;
            to = reverse ? anchor : Math.min(list.size(), anchor + USER_PAGE);
        } else {
            int after = Integer.parseInt(searchAfter);
            from = reverse ? Math.max(0, after - USER_PAGE) : Math.min(list.size(), after + 1);
            to = reverse ? Math.max(0, after) : Math.min(list.size(), after + 1 + USER_PAGE);
        }
        List<Object> data = new ArrayList<>();
        for (int i = from; i < to; i++) {
            Account account = list.get(i);
            Map<String, Object> user = userJson(account, me);
            user.put("ranking", map("points", points(account, contestId), "position", i + 1,
                    "numberOfContests", account.contestPoints.size(), "numberOfParticipants", list.size()));
            data.add(user);
        }
        // The returned searchAfter is the last index forward or the first index in reverse, ready
        // to be sent back. An empty page leaves it out.
        return map("data", data, "searchAfter", data.isEmpty() ? null : String.valueOf(reverse ? from : to - 1));
    }

    /** The user and the users they follow; nobody for a user who follows nobody (no friends to rank among). */
    private static List<Account> circle(Account owner) {
        // accounts() skips accounts deleted since. The owner is put first, but ranked reorders the
        // list by points anyway.
        List<Account> circle = accounts(owner.following);
        if (!circle.isEmpty()) {
            circle.add(0, owner);
        }
        return circle;
    }

    private static List<Account> ranked(String contestId, Collection<Account> accounts) {
        List<Account> list = new ArrayList<>(accounts);
        // Most points come first, and equal points go to the older account. For example, of two
        // accounts with 30 points created at t=5 and t=2, the one created at t=2 ranks first.
        list.sort(Comparator.comparingLong((Account a) -> -points(a, contestId)).thenComparingLong(a -> a.creation));
        return list;
    }

    private static long points(Account account, String contestId) {
        // A contest the account never scored in counts as 0 points, so the account still appears
        // in that contest's ranking, at the bottom.
        return "global".equals(contestId) ? account.points : account.contestPoints.getOrDefault(contestId, 0L);
    }

    // ---------------------------------------------------------------------------------------------
    // Challenges

    private static Object createChallenge(JsonObject body, Account me) {
        // Title and hashtag are required, or the answer is a 400 popup. A colour that is missing
        // or not a key of config.colors.basic or extend becomes the default colour.
        JsonObject config = sSeed.getAsJsonObject("config");
        String title = string(body, "title");
        String hashtag = string(body, "hashtag");
        String color = string(body, "color");
        if (title == null || title.trim().isEmpty() || hashtag == null || hashtag.trim().isEmpty()) {
            throw new ApiException(400, map("name", "CHALLENGE_INCOMPLETE", "type", "POPUP",
                    "title", "Incomplete challenge", "message", "A challenge needs a question and a topic."));
        }
        JsonObject colors = config.getAsJsonObject("colors");
        if (color == null || !(colors.getAsJsonObject("basic").has(color) || colors.getAsJsonObject("extend").has(color))) {
            color = config.getAsJsonObject("challenge").get("default_color").getAsString();
        }
        // This check runs after the fallback, so it also applies to the default colour if that
        // colour is an extended one.
        if (colors.getAsJsonObject("extend").has(color) && !me.extendedColors) {
            throw new ApiException(400, map("name", "COLOR_LOCKED", "type", "POPUP",
                    "title", "Locked colour", "message", "Unlock the extended colours to use this one."));
        }
        // The duration is in minutes of 60,000 ms. Zero, a negative value or a missing one takes
        // config.challenge.default_duration; for example, 90 gives an end 5,400,000 ms after now.
        int duration = body.has("duration") ? body.get("duration").getAsInt() : 0;
        if (duration <= 0) {
            duration = config.getAsJsonObject("challenge").get("default_duration").getAsInt();
        }
        long now = System.currentTimeMillis();
        // The id is a fresh push key of the default database. Every challenge gets the default bet
        // price from config.
        Challenge challenge = new Challenge(db().push().getKey(), me.id, title.trim(), color, hashtag.trim(),
                config.getAsJsonObject("challenge").get("default_bet_price").getAsInt(), now, now + duration * 60_000L);
        // A challenge joins a running contest whose name equals its hashtag, ignoring case, and
        // takes the next position in it (1 for the first). If several contests match, the last in
        // seed order wins.
        for (Contest contest : sContests.values()) {
            if (contest.name.equalsIgnoreCase(challenge.hashtag) && contest.start <= now && now <= contest.end) {
                challenge.contestId = contest.id;
                challenge.contestPosition = contestChallenges(contest).size() + 1;
            }
        }
        // The challenge is stored first, so that contestChallenges and the feeds see it. Then come
        // its metadata, its thread with the author as only member, the author's counts and every
        // user's pastilles, since a new challenge is unseen by all but its author.
        sChallenges.put(challenge.id, challenge);
        writeChallengeMetadata(challenge);
        conversation("challenge;" + challenge.id, challenge.id, List.of(me.id));
        writeUser(me);
        for (Account account : sAccounts.values()) {
            writePastilles(account);
        }
        return challengeJson(challenge, me);
    }

    /**
     * The checks run in this order: own challenge, not running, already answered, then a missing
     * or non-primitive result. Each refusal is a 400 BET_REFUSED that leaves the state unchanged.
     */
    private static Object bet(Challenge challenge, JsonObject body, Account me) {
        if (challenge.userId.equals(me.id)) {
            throw betRefused("You can't answer your own challenge.");
        }
        if (!IN_PROGRESS.equals(challenge.status)) {
            throw betRefused("This challenge is closed.");
        }
        if (challenge.bets.containsKey(me.id)) {
            throw betRefused("You already answered this challenge.");
        }
        if (!body.has("result") || !body.get("result").isJsonPrimitive()) {
            throw betRefused("Answer yes or no.");
        }
        // A string result counts as YES only when it reads "true", ignoring case.
        boolean answer = body.get("result").getAsBoolean();
        // The bets map keeps answer order, which badgeCounts uses to find the first better.
        challenge.bets.put(me.id, answer);
        writeChallengeMetadata(challenge);
        Account author = sAccounts.get(challenge.userId);
        if (author != null) {
            // The author gets an unread play item. The better's own play item is written already
            // read.
            putActivity(author, "plays", challenge.id, play(challenge, me.username + " answered your challenge", false));
        }
        putActivity(me, "plays", challenge.id, play(challenge, "Your answer: " + (answer ? "YES" : "NO"), true));
        writeUser(me);
        return challengeJson(challenge, me);
    }

    private static ApiException betRefused(String message) {
        return new ApiException(400, map("name", "BET_REFUSED", "message", message, "activities", List.of()));
    }

    /**
     * Only the author can give the result, only once and only after the end. A running challenge
     * answers "still running", and a completed one answers "already given".
     */
    private static Object result(Challenge challenge, boolean result, Account me) {
        if (!challenge.userId.equals(me.id)) {
            throw new ApiException(400, "NOT_AUTHOR", "Only its author gives the result of a challenge.");
        }
        if (!AWAITING_RESPONSE.equals(challenge.status)) {
            throw new ApiException(400, "NOT_AWAITING_RESPONSE", IN_PROGRESS.equals(challenge.status)
                    ? "The challenge is still running." : "The result was already given.");
        }
        challenge.status = COMPLETED;
        challenge.result = result;
        // Each right answer earns the bet price, on the global points and, for a contest
        // challenge, on that contest's points as well. For example, with price 10 and result YES,
        // three YES betters gain 10 each and a NO better gains 0. Betters deleted since are
        // skipped.
        for (Map.Entry<String, Boolean> bet : challenge.bets.entrySet()) {
            Account better = sAccounts.get(bet.getKey());
            if (better == null) {
                continue;
            }
            boolean won = bet.getValue() == result;
            if (won) {
                challenge.gains.put(better.id, (long) challenge.betPrice);
                better.points += challenge.betPrice;
                if (challenge.contestId != null) {
                    better.contestPoints.merge(challenge.contestId, (long) challenge.betPrice, Long::sum);
                }
            }
            putActivity(better, "plays", challenge.id, play(challenge, won ? "↗ +" + challenge.betPrice : "↘ 0", false));
            writeUser(better);
        }
        putActivity(me, "plays", challenge.id, play(challenge, "Your result: " + (result ? "YES" : "NO"), true));
        writeUser(me);
        return challengeJson(challenge, me);
    }

    /** Challenges whose time is up wait for their author's result. */
    private static void expireEnded() {
        long now = System.currentTimeMillis();
        for (Challenge challenge : sChallenges.values()) {
            // This check runs on each dispatch and in endChallenge, so a challenge ends with the
            // first request after its end time. The author's play item about it is replaced by the
            // prompt to give the result.
            if (IN_PROGRESS.equals(challenge.status) && challenge.end <= now) {
                challenge.status = AWAITING_RESPONSE;
                Account author = sAccounts.get(challenge.userId);
                if (author != null) {
                    putActivity(author, "plays", challenge.id, play(challenge, "Time is up: give the result", false));
                    writeUser(author);
                }
            }
        }
    }

    /**
     * The challenge leaves memory and the database together with its thread and every user's play
     * item about it. Its bets and gains go too, so bet counts and badges drop.
     */
    private static void removeChallenge(Challenge challenge) {
        sChallenges.remove(challenge.id);
        db().child("challenges").child(challenge.id).removeValue();
        Conversation conversation = sConversations.get("challenge;" + challenge.id);
        if (conversation != null) {
            removeConversation(conversation);
        }
        for (Account account : sAccounts.values()) {
            removeActivity(account, "plays", challenge.id);
        }
    }

    private static void writeChallengeMetadata(Challenge challenge) {
        // Only the answer count and the reward are mirrored to the database, and they are
        // rewritten after each bet.
        db().child("challenges").child(challenge.id).child("metadata")
                .setValue(map("betCount", challenge.bets.size(), "personalisedReward", challenge.betPrice));
    }

    /** The challenges a user can see in a feed, in its order. */
    private static List<Challenge> feed(Account me, String feedId) {
        // Inserting each challenge at index 0 reverses creation order, so the newest comes first.
        // Challenges this user reported are left out.
        List<Challenge> visible = new ArrayList<>();
        for (Challenge challenge : sChallenges.values()) {
            if (!me.reported.contains(challenge.id)) {
                visible.add(0, challenge);
            }
        }
        List<Challenge> list = new ArrayList<>();
        String story = server().get("storyHashtag").getAsString();
        // The five fixed feed ids need no theme. Any other id, null included, is looked up as a
        // theme of the seed, which answers 404 when it is missing.
        Set<String> theme = feedId != null && List.of("home", "popular", "ending", "recent", "story").contains(feedId) ? null : themeHashtags(feedId);
        for (Challenge challenge : visible) {
            boolean running = IN_PROGRESS.equals(challenge.status);
            boolean keep;
            // home keeps every challenge, finished ones too. popular, ending and recent keep
            // running ones, and story keeps those with the seed's storyHashtag. A theme keeps its
            // hashtags, with both sides lowercased.
            switch (feedId) {
                case "home":
                    keep = true;
                    break;
                case "popular":
                case "ending":
                case "recent":
                    keep = running;
                    break;
                case "story":
                    keep = challenge.hashtag.equalsIgnoreCase(story);
                    break;
                default:
                    keep = theme.contains(challenge.hashtag.toLowerCase(Locale.ROOT));
            }
            if (keep) {
                list.add(challenge);
            }
        }
        // The sorts are stable, so equal challenges stay newest first. popular sorts by most
        // answers and ending by soonest end, while recent is left newest first.
        if ("popular".equals(feedId)) {
            list.sort(Comparator.comparingInt((Challenge c) -> -c.bets.size()));
        } else if ("ending".equals(feedId)) {
            list.sort(Comparator.comparingLong((Challenge c) -> c.end));
        }
        return list;
    }

    private static Set<String> themeHashtags(String themeId) {
        for (JsonElement item : server().getAsJsonArray("themes")) {
            JsonObject theme = item.getAsJsonObject();
            // A theme without a hashtags array is treated as missing and answers 404.
            if (theme.get("id").getAsString().equals(themeId) && theme.has("hashtags")) {
                Set<String> hashtags = new HashSet<>();
                for (JsonElement hashtag : theme.getAsJsonArray("hashtags")) {
                    hashtags.add(hashtag.getAsString().toLowerCase(Locale.ROOT));
                }
                return hashtags;
            }
        }
        throw new ApiException(404, "FEED_NOT_FOUND", "No feed " + themeId);
    }

    /**
     * Visible challenges of any status whose hashtag equals the given one, ignoring case, newest
     * first. A null hashtag matches none.
     */
    private static List<Challenge> hashtagFeed(Account me, String hashtag) {
        List<Challenge> list = new ArrayList<>();
        for (Challenge challenge : feed(me, "home")) {
            if (challenge.hashtag.equalsIgnoreCase(hashtag)) {
                list.add(challenge);
            }
        }
        return list;
    }

    private static Object userFeed(Account me, Account owner, String feedId, int page) {
        String story = server().get("storyHashtag").getAsString();
        List<Challenge> list = new ArrayList<>();
        // The list starts from the caller's home feed, so challenges the caller reported are
        // hidden from other profiles too. challenge and story split the owner's own challenges by
        // the story hashtag, and bet lists what the owner answered.
        for (Challenge challenge : feed(me, "home")) {
            boolean mine = challenge.userId.equals(owner.id);
            boolean keep;
            switch (feedId) {
                case "challenge":
                    keep = mine && !challenge.hashtag.equalsIgnoreCase(story);
                    break;
                case "story":
                    keep = mine && challenge.hashtag.equalsIgnoreCase(story);
                    break;
                case "bet":
                    keep = challenge.bets.containsKey(owner.id);
                    break;
                default:
                    throw new ApiException(404, "FEED_NOT_FOUND", "No feed " + feedId);
            }
            if (keep) {
                list.add(challenge);
            }
        }
        return challengesJson(page(list, page, CHALLENGE_PAGE), me);
    }

    private static Object themes(Account me) {
        List<Object> list = new ArrayList<>();
        for (JsonElement item : server().getAsJsonArray("themes")) {
            JsonObject theme = item.getAsJsonObject();
            // Each theme links to its challenges/feed/<id> route. Its pastille counts the theme's
            // running challenges the caller has not created, answered or viewed, and position is
            // the theme's index in the seed.
            list.add(map("name", theme.get("name").getAsString(), "url", "/challenges/feed/" + theme.get("id").getAsString(),
                    "pastille", unseen(feed(me, theme.get("id").getAsString()), me), "position", list.size()));
        }
        return list;
    }

    private static Object hashtags(Account me, String query) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Each lowercased hashtag of the caller's visible challenges is counted, and featured
        // hashtags and contest names are added with 0 when absent. The query drops '#' and matches
        // anywhere. For example, q="#Sp" with sport on 3 challenges and a featured space gives
        // sport, then space; at most 20 are listed, and total counts all matches.
        for (Challenge challenge : feed(me, "home")) {
            counts.merge(challenge.hashtag.toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        for (JsonElement item : sSeed.getAsJsonObject("component").getAsJsonArray("featuredhashtag")) {
            counts.putIfAbsent(item.getAsJsonObject().get("hashtag").getAsString().toLowerCase(Locale.ROOT), 0);
        }
        for (Contest contest : sContests.values()) {
            counts.putIfAbsent(contest.name.toLowerCase(Locale.ROOT), 0);
        }
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT).replace("#", "");
        List<String> found = new ArrayList<>();
        for (String hashtag : counts.keySet()) {
            if (hashtag.contains(q)) {
                found.add(hashtag);
            }
        }
        found.sort(Comparator.comparingInt((String h) -> -counts.get(h)).thenComparing(h -> h));
        List<Object> data = new ArrayList<>();
        for (String hashtag : found.subList(0, Math.min(USER_PAGE, found.size()))) {
            data.add(map("id", hashtag, "tag", hashtag));
        }
        return map("data", data, "total", found.size());
    }

    /**
     * A challenge is unseen by me unless me created it, answered it or posted a view of it.
     */
    private static boolean unseen(Challenge challenge, Account me) {
        return !challenge.userId.equals(me.id) && !challenge.bets.containsKey(me.id) && !me.viewed.contains(challenge.id);
    }

    /** The challenges in progress that me has not seen: a theme's or a contest's pastille. */
    private static int unseen(List<Challenge> challenges, Account me) {
        // Only running challenges count, so a closed unseen challenge adds nothing.
        int unseen = 0;
        for (Challenge challenge : challenges) {
            if (IN_PROGRESS.equals(challenge.status) && unseen(challenge, me)) {
                unseen++;
            }
        }
        return unseen;
    }

    /**
     * Lists every challenge attached to the contest, any status, in creation order. Its size plus
     * 1 gives the next contest position.
     */
    private static List<Challenge> contestChallenges(Contest contest) {
        List<Challenge> list = new ArrayList<>();
        for (Challenge challenge : sChallenges.values()) {
            if (contest.id.equals(challenge.contestId)) {
                list.add(challenge);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Threads (messaging database)

    private static Conversation conversation(String id, String challengeId, List<String> members) {
        // Works as get-or-create: an existing id returns the same conversation, with its members
        // unchanged whatever is passed. A new one is written with chatCount 0 and each member not
        // live, and gets a value listener that reset and removeConversation take off.
        Conversation conversation = sConversations.get(id);
        if (conversation == null) {
            conversation = new Conversation(id, challengeId);
            conversation.members.addAll(members);
            sConversations.put(id, conversation);
            Map<String, Object> userIds = new LinkedHashMap<>();
            for (String member : members) {
                userIds.put(member, map("live", false));
            }
            thread(id).setValue(map("chatCount", 0, "userIds", userIds));
            Conversation registered = conversation;
            // The listener takes LOCK itself, because it is called from the database and not from
            // dispatch.
            conversation.listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    synchronized (LOCK) {
                        onThreadChanged(registered, snapshot);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            };
            thread(id).addValueEventListener(conversation.listener);
        }
        return conversation;
    }

    /** Counts the chats the app wrote and tells the other members (read at once when live). */
    private static void onThreadChanged(Conversation conversation, DataSnapshot snapshot) {
        // A listener whose conversation has since been removed or replaced does nothing.
        if (sConversations.get(conversation.id) != conversation) {
            return;
        }
        boolean counted = false;
        for (DataSnapshot chat : snapshot.child("chats").getChildren()) {
            // A chat is known by its database key, and a key already seen is skipped. Each chat
            // therefore counts once, although every change, the chatCount written below included,
            // delivers the whole thread.
            if (!conversation.seen.add(chat.getKey())) {
                continue;
            }
            conversation.chatCount++;
            counted = true;
            // A chat whose userId is not a registered account is counted, but nobody is told of
            // it.
            Account sender = sAccounts.get(String.valueOf(chat.child("userId").getValue()));
            if (sender == null) {
                continue;
            }
            // The sender becomes a member, so someone who writes into a challenge thread, or
            // returns to a thread they left, is told of later chats.
            conversation.members.add(sender.id);
            Object created = chat.child("created").getValue();
            // created is used when it is a number of milliseconds; otherwise the chat is dated
            // now.
            String date = iso(created instanceof Number ? ((Number) created).longValue() : System.currentTimeMillis());
            for (String member : conversation.members) {
                Account account = sAccounts.get(member);
                if (account == null) {
                    continue;
                }
                Challenge challenge = conversation.challengeId != null ? sChallenges.get(conversation.challengeId) : null;
                // In a challenge thread the other party is the challenge's author, even for the
                // author. In a two-user thread it is the other uid in the id.
                String other = challenge != null ? challenge.userId : otherMember(conversation, member);
                Account otherAccount = sAccounts.get(other);
                // A member whose userIds/<uid>/live is true has the thread open, so the item is
                // written as read, as it is for the sender.
                boolean live = Boolean.TRUE.equals(snapshot.child("userIds").child(member).child("live").getValue());
                // There is one chats item per thread, replaced by each new chat, so the chats
                // pastille counts threads whose last message is unread, not messages.
                putActivity(account, "chats", conversation.id, map(
                        "title", challenge != null ? challenge.title : otherAccount != null ? otherAccount.username : "",
                        "message", chat.child("message").getValue(), "created", date, "usersId", List.of(other),
                        "read", account == sender || live));
            }
        }
        // chatCount is written back only when a new chat was counted. The change that this write
        // causes counts nothing, so it stops there.
        if (counted) {
            thread(conversation.id).child("chatCount").setValue(conversation.chatCount);
        }
    }

    private static String otherMember(Conversation conversation, String member) {
        String[] parts = conversation.id.split(";");
        // For example, "user;u1;u2" gives u2 for member u1 and u1 for anyone else. An id with
        // fewer parts gives its second part, or empty text.
        return parts.length > 2 && parts[1].equals(member) ? parts[2] : parts.length > 1 ? parts[1] : "";
    }

    private static void removeConversation(Conversation conversation) {
        // The listener comes off and the conversation leaves the map before the thread is removed,
        // so the removal writes no chat activities.
        thread(conversation.id).removeEventListener(conversation.listener);
        sConversations.remove(conversation.id);
        thread(conversation.id).removeValue();
        for (Account account : sAccounts.values()) {
            removeActivity(account, "chats", conversation.id);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Activities and pastilles (default database)

    private static Map<String, Object> play(Challenge challenge, String message, boolean read) {
        // The play item embeds a summary of the challenge and its author, dated now. A deleted
        // author leaves user out.
        Account author = sAccounts.get(challenge.userId);
        return map("challenge", map("bets_count", challenge.bets.size(),
                        "user", author == null ? null : map("id", author.id, "profile", map("username", author.username)),
                        "hashtag", challenge.hashtag, "title", challenge.title, "end_date", iso(challenge.end)),
                "title", challenge.title, "message", message, "created", iso(System.currentTimeMillis()),
                "link", "yesorno://challenges/" + challenge.id, "read", read);
    }

    /**
     * News ids are fresh push keys, so each news item stays separate, whereas plays and chats are
     * keyed by challenge or thread and replace each other.
     */
    private static void addNews(Account account, String message, String userId, String link) {
        putActivity(account, "news", db().push().getKey(), map("message", message, "usersId", List.of(userId),
                "created", iso(System.currentTimeMillis()), "link", link, "read", false));
    }

    private static void putActivity(Account account, String type, String id, Map<String, Object> item) {
        // Memory and database are written together, replacing any item of the same type and id,
        // and then the pastilles are recounted. Activity changes go through here, removeActivity
        // or markRead, which keep the two in step.
        account.activities.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(id, item);
        activities(account).child(type).child(id).setValue(item);
        writePastilles(account);
    }

    private static void removeActivity(Account account, String type, String id) {
        Map<String, Map<String, Object>> items = account.activities.get(type);
        // Only an item that existed is removed from the database and recounted.
        if (items != null && items.remove(id) != null) {
            activities(account).child(type).child(id).removeValue();
            writePastilles(account);
        }
    }

    /** Marks one activity (or all of a type, for a null id) read. */
    private static Object markRead(Account account, String type, String id) {
        // An id that is not found changes nothing. Items already read are not written again, but
        // the pastilles are rewritten anyway.
        Map<String, Map<String, Object>> items = account.activities.getOrDefault(type, new LinkedHashMap<>());
        for (Map.Entry<String, Map<String, Object>> item : items.entrySet()) {
            if ((id == null || item.getKey().equals(id)) && !Boolean.TRUE.equals(item.getValue().get("read"))) {
                item.getValue().put("read", true);
                activities(account).child(type).child(item.getKey()).child("read").setValue(true);
            }
        }
        writePastilles(account);
        return EMPTY;
    }

    /** Each pastille counts the unread activities of its type; explore and contests, the unseen challenges of the themes and contests. */
    private static void writePastilles(Account account) {
        Map<String, Object> pastilles = new LinkedHashMap<>();
        // The counts come from the in-memory activities, type by type.
        for (String type : List.of("plays", "news", "chats", "messages")) {
            int unread = 0;
            for (Map<String, Object> item : account.activities.getOrDefault(type, new LinkedHashMap<>()).values()) {
                if (!Boolean.TRUE.equals(item.get("read"))) {
                    unread++;
                }
            }
            pastilles.put(type, unread);
        }
        int explore = 0;
        for (JsonElement theme : server().getAsJsonArray("themes")) {
            // The unseen counts of all themes are summed, so a challenge whose hashtag is in two
            // themes counts twice in explore.
            explore += unseen(feed(account, theme.getAsJsonObject().get("id").getAsString()), account);
        }
        int contests = 0;
        for (Contest contest : sContests.values()) {
            // The contests pastille likewise sums the unseen running challenges of every seeded
            // contest, whether or not the contest is running.
            contests += unseen(contestChallenges(contest), account);
        }
        pastilles.put("explore", explore);
        pastilles.put("contests", contests);
        db().child("users").child(account.id).child("activities/pastilles").setValue(pastilles);
    }

    // ---------------------------------------------------------------------------------------------
    // What the app reads: users/<uid>/user in the database, and the JSON of each answer

    private static void writeUser(Account account) {
        // Only the account currently registered under its id is written, so writes for a deleted
        // account are dropped.
        if (sAccounts.get(account.id) != account) {
            return;
        }
        Map<String, Object> contests = new LinkedHashMap<>();
        for (Map.Entry<String, Long> points : account.contestPoints.entrySet()) {
            contests.put(points.getKey(), map("points", points.getValue()));
        }
        Map<String, Object> badges = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> badge : badgeCounts(account).entrySet()) {
            // The level is count/10, and progress is the rest as a fraction; 23 followers give
            // level 2 and progress 0.3.
            badges.put(badge.getKey(), map("level", badge.getValue() / 10, "progress", badge.getValue() % 10 / 10.0));
        }
        // The whole node is replaced each time. map leaves out null values such as description,
        // settings and referral, so clearing the token removes settings. Here creation is raw
        // milliseconds, while userJson uses apiDate.
        db().child("users").child(account.id).child("user").setValue(map(
                "id", account.id,
                "creation", account.creation,
                "profile", profile(account),
                "metadata", map("betCount", betCount(account), "challengeCount", challengeCount(account, false),
                        "followerCount", account.followers.size(), "followingCount", account.following.size(),
                        "storyCount", challengeCount(account, true)),
                "points", map("global", map("points", account.points), "contest", contests),
                "badges", badges,
                "blocked", map("challengeAwaitingResponse", awaitingResponse(account), "muchResultChange", false),
                "notification", account.notification,
                "messaging", map("threadId", ""),
                "settings", account.fcm == null ? null : map("tokenFCMAndroid", account.fcm),
                "referral", account.referral == null ? null : map("branchId", account.referral)));
    }

    /**
     * profile is shared by the database node and the API answer.
     */
    private static Map<String, Object> profile(Account account) {
        return map("username", account.username, "locale", account.locale, "extendedcolors", account.extendedColors,
                "power", false, "star", false, "description", account.description);
    }

    /** A user as the app's Gson reads it (field names of the models where they carry none). */
    private static Map<String, Object> userJson(Account account, Account viewer) {
        // The position is 1-based in the global ranking of all accounts.
        List<Account> ranked = ranked("global", sAccounts.values());
        Map<String, Object> badges = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> badge : badgeCounts(account).entrySet()) {
            String key = badge.getKey();
            // Badge keys get an m prefix and a capital first letter to match the names Gson reads;
            // for example, topPlayer becomes mTopPlayer.
            badges.put("m" + Character.toUpperCase(key.charAt(0)) + key.substring(1),
                    map("id", key, "level", badge.getValue() / 10, "progress", badge.getValue() % 10 / 10.0));
        }
        return map("id", account.id,
                "creation", apiDate(account.creation),
                "profile", profile(account),
                "metadata", map("mBetCount", betCount(account), "mChallengeCount", challengeCount(account, false),
                        "mFollowerCount", account.followers.size(), "mFollowingCount", account.following.size(),
                        "mStoryCount", challengeCount(account, true)),
                "points", map("global", map("points", account.points)),
                "badges", badges,
                "blocked", map("mChallengeAwaitingResponse", awaitingResponse(account), "mMuchResultChange", false),
                "ranking", map("points", account.points, "position", ranked.indexOf(account) + 1,
                        "numberOfContests", account.contestPoints.size(), "numberOfParticipants", ranked.size()),
                "followed", viewer.following.contains(account.id));
    }

    /**
     * The badges a user has started, from the state (one level per 10): celebrite counts the
     * followers, succes the answers to the user's challenges, topPlayer the bets won, visionnaire
     * the bets won as the first to answer. A badge not started yet is left out of the user.
     */
    private static Map<String, Integer> badgeCounts(Account account) {
        int answers = 0;
        int won = 0;
        int first = 0;
        for (Challenge challenge : sChallenges.values()) {
            answers += challenge.userId.equals(account.id) ? challenge.bets.size() : 0;
            if (challenge.gains.containsKey(account.id)) {
                won++;
                // The first key of a challenge's bets is its first better, so visionnaire counts
                // wins where the account answered first. bets cannot be empty when gains holds the
                // account.
                first += account.id.equals(challenge.bets.keySet().iterator().next()) ? 1 : 0;
            }
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("celebrite", account.followers.size());
        counts.put("succes", answers);
        counts.put("topPlayer", won);
        counts.put("visionnaire", first);
        // Zero counts are removed through the values view, which drops their keys too.
        counts.values().removeIf(count -> count == 0);
        return counts;
    }

    private static List<Object> usersJson(List<Account> accounts, Account viewer) {
        List<Object> list = new ArrayList<>();
        for (Account account : accounts) {
            list.add(userJson(account, viewer));
        }
        return list;
    }

    /**
     * The stored snake_case keys are renamed to the camelCase names of the answer.
     */
    private static Map<String, Object> notificationJson(Account account) {
        Map<String, Object> n = account.notification;
        return map("dailyTime", n.get("daily_time"), "contestNewChallenge", n.get("contest_new_challenge"),
                "contestEnded", n.get("contest_ended"), "contestNewSimilar", n.get("contest_new_similar"),
                "friendFirstChallenge", n.get("friend_first_challenge"), "badgeObtained", n.get("badge_obtained"),
                "badgeAlmostObtained", n.get("badge_almost_obtained"));
    }

    private static Map<String, Object> challengeJson(Challenge challenge, Account viewer) {
        boolean mine = challenge.userId.equals(viewer.id);
        Boolean bet = challenge.bets.get(viewer.id);
        // personalisedStatus is the status plus a suffix: _MINE for the author, _BET for a better
        // while the challenge is open, and _BET_WIN or _BET_LOSS once it is completed. Others get
        // no suffix; for example, a YES answer on a completed challenge with result NO gives
        // COMPLETED_BET_LOSS.
        String personalised = challenge.status;
        if (mine) {
            personalised += "_MINE";
        } else if (bet != null) {
            personalised += COMPLETED.equals(challenge.status) ? (bet.equals(challenge.result) ? "_BET_WIN" : "_BET_LOSS") : "_BET";
        }
        int yes = 0;
        List<Object> followedBetters = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : challenge.bets.entrySet()) {
            // This loop counts YES answers and collects the betters the viewer follows, in answer
            // order.
            yes += entry.getValue() ? 1 : 0;
            Account better = sAccounts.get(entry.getKey());
            if (better != null && viewer.following.contains(better.id)) {
                followedBetters.add(userJson(better, viewer));
            }
        }
        int count = challenge.bets.size();
        Account author = sAccounts.get(challenge.userId);
        Contest contest = challenge.contestId != null ? sContests.get(challenge.contestId) : null;
        // The author sees the result and a better sees their answer. For anyone else, and for the
        // author before the result, the result message is left out.
        Boolean answer = mine ? challenge.result : bet;
        // ratio_true and ratio_false are shares of the answers, 0 when there are none; 3 YES of 4
        // give 0.75 and 0.25.
        return map("id", challenge.id,
                "creation", apiDate(challenge.created),
                "created", apiDate(challenge.created),
                "title", challenge.title,
                "bet_price", challenge.betPrice,
                "color", challenge.color,
                "start_date", apiDate(challenge.created),
                "end_date", apiDate(challenge.end),
                "hashtag", challenge.hashtag,
                "userId", challenge.userId,
                "user", author == null ? null : userJson(author, viewer),
                "is_choice", false,
                "bets_count", count,
                "ratio_true", count == 0 ? 0.0 : yes / (double) count,
                "ratio_false", count == 0 ? 0.0 : (count - yes) / (double) count,
                "contestId", challenge.contestId,
                "contest", contest == null ? null : map("id", contest.id, "contest", contestJson(contest, viewer),
                        "position", challenge.contestPosition),
                "status", challenge.status,
                "special", false,
                "gain", challenge.gains.getOrDefault(viewer.id, 0L),
                "token", challenge.id,
                "personalisedReward", challenge.betPrice,
                "personalisedStatus", personalised,
                "personalisedResultMessage", answer == null ? null : map("message", mine ? "Result" : "Your answer",
                        "result", answer ? "YES" : "NO", "color", "#FFFFFF", "background", answer ? "#43A047" : "#E53935"),
                "your_bet", bet != null && bet,
                "result", challenge.result != null && challenge.result,
                "moderate", false,
                "following_betters_ids", followedBetters,
                "messaging", map("threadId", "challenge;" + challenge.id));
    }

    private static List<Object> challengesJson(List<Challenge> challenges, Account viewer) {
        List<Object> list = new ArrayList<>();
        for (Challenge challenge : challenges) {
            list.add(challengeJson(challenge, viewer));
        }
        return list;
    }

    private static Map<String, Object> contestJson(Contest contest, Account viewer) {
        // Contest dates are days in the JVM's default time zone, unlike apiDate and iso, which use
        // UTC. position is the viewer's 1-based rank by that contest's points.
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        List<Challenge> challenges = contestChallenges(contest);
        return map("id", contest.id, "name", contest.name, "description", contest.description,
                "start_date", day.format(new Date(contest.start)), "end_date", day.format(new Date(contest.end)),
                "position", ranked(contest.id, sAccounts.values()).indexOf(viewer) + 1, "total", challenges.size(),
                "pastille", unseen(challenges, viewer), "token", contest.id);
    }

    private static int betCount(Account account) {
        int count = 0;
        for (Challenge challenge : sChallenges.values()) {
            count += challenge.bets.containsKey(account.id) ? 1 : 0;
        }
        return count;
    }

    private static int challengeCount(Account account, boolean stories) {
        String story = server().get("storyHashtag").getAsString();
        int count = 0;
        for (Challenge challenge : sChallenges.values()) {
            // Stories are challenges whose hashtag is the story hashtag, ignoring case. With
            // stories false, every other challenge of the account counts.
            if (challenge.userId.equals(account.id) && challenge.hashtag.equalsIgnoreCase(story) == stories) {
                count++;
            }
        }
        return count;
    }

    /**
     * The result is written under blocked.challengeAwaitingResponse.
     */
    private static boolean awaitingResponse(Account account) {
        for (Challenge challenge : sChallenges.values()) {
            if (challenge.userId.equals(account.id) && AWAITING_RESPONSE.equals(challenge.status)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Settings (settings database) and small helpers

    /** config/<key> and component/<key>/<locale> of the settings database, from the seed. */
    private static void seedSettings() {
        // A single multi-path update writes config/<key> for each config entry and
        // component/<key>/<locale> for each component entry, under the start locale only. Only
        // these paths are replaced.
        Map<String, Object> update = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : sSeed.getAsJsonObject("config").entrySet()) {
            update.put("config/" + entry.getKey(), plain(entry.getValue()));
        }
        for (Map.Entry<String, JsonElement> entry : sSeed.getAsJsonObject("component").entrySet()) {
            update.put("component/" + entry.getKey() + "/" + sLocale, plain(entry.getValue()));
        }
        settings().updateChildren(update);
    }

    /**
     * Converts a Gson tree into maps, lists, Boolean, Long, Double and String. A whole number
     * becomes Long, so 3.0 gives 3L, while 2.5 stays a Double.
     */
    private static Object plain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(plain(item));
            }
            return list;
        }
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            double number = element.getAsDouble();
            return number == Math.rint(number) ? (Object) (long) number : (Object) number;
        }
        return element.getAsString();
    }

    private static JsonObject server() {
        return sSeed.getAsJsonObject("server");
    }

    private static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /**
     * The messaging and settings databases are further instances named from the project id given
     * to start.
     */
    private static DatabaseReference messaging() {
        return FirebaseDatabase.getInstance("https://" + sProjectId + "-messaging.firebaseio.com").getReference();
    }

    private static DatabaseReference settings() {
        return FirebaseDatabase.getInstance("https://" + sProjectId + "-settings.firebaseio.com").getReference();
    }

    private static DatabaseReference thread(String id) {
        return messaging().child("thread").child(id);
    }

    private static DatabaseReference activities(Account account) {
        return db().child("users").child(account.id).child("activities/items");
    }

    private static Account account(String id) {
        Account account = sAccounts.get(id);
        if (account == null) {
            throw new ApiException(404, "USER_NOT_FOUND", "This user does not exist.");
        }
        return account;
    }

    private static Challenge challenge(String id) {
        Challenge challenge = id != null ? sChallenges.get(id) : null;
        if (challenge == null) {
            throw new ApiException(404, "CHALLENGE_NOT_FOUND", "This challenge does not exist.");
        }
        return challenge;
    }

    private static Contest contest(String id) {
        Contest contest = id != null ? sContests.get(id) : null;
        if (contest == null) {
            throw new ApiException(404, "CONTEST_NOT_FOUND", "This contest does not exist.");
        }
        return contest;
    }

    private static List<Account> accounts(Collection<String> ids) {
        List<Account> list = new ArrayList<>();
        for (String id : ids) {
            Account account = sAccounts.get(id);
            if (account != null) {
                list.add(account);
            }
        }
        return list;
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * page is 0-based, a negative page reads as 0, and a page past the end is empty. For example,
     * with 25 items and size 10, page 2 gives items 20..24 and page 3 gives none.
     */
    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), Math.max(0, page) * size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    /** The date format of RetrofitRx.generateGson (six fraction digits: microseconds). */
    private static String apiDate(long millis) {
        // The milliseconds are padded with three literal zeros to six digits, followed by the
        // offset; 0 gives 1970-01-01T00:00:00.000000+0000.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The text dates of the database (DateHelper). */
    private static String iso(long millis) {
        // A literal Z follows the milliseconds; 0 gives 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * getAsString on an object or array throws, which handle answers with 500.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A map of the key-value pairs whose value is not null, in order. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs are read two at a time, and a trailing key without a value is ignored. Keys must
        // be Strings.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------------
    // State and request

    private static final class Account {
        final String id;
        final long creation;
        String username;
        String locale;
        String description;
        String fcm;
        String referral;
        boolean extendedColors;
        boolean sharedApp;
        /**
         * points holds the global points added by result. contestPoints holds points per contest
         * id, from results and boosts.
         */
        long points;
        final Map<String, Long> contestPoints = new LinkedHashMap<>();
        /**
         * A new account starts with a daily time and every flag on, and patchNotification
         * overwrites these values.
         */
        final Map<String, Object> notification = new LinkedHashMap<>(map("daily_time", "20:00:00",
                "contest_new_challenge", true, "contest_ended", true, "contest_new_similar", true,
                "friend_first_challenge", true, "badge_obtained", true, "badge_almost_obtained", true));
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> followers = new LinkedHashSet<>();
        /**
         * boosted holds the contest ids already boosted, viewed holds challenges whose view was
         * posted, and reported holds challenges hidden from this user's feeds.
         */
        final Set<String> boosted = new HashSet<>();
        final Set<String> viewed = new HashSet<>();
        final Set<String> reported = new HashSet<>();
        final Set<String> interests = new LinkedHashSet<>();
        final List<Object> shares = new ArrayList<>();
        final List<Object> invitations = new ArrayList<>();
        /** type (plays, news, chats, messages) -> id -> item, as written to the database. */
        final Map<String, Map<String, Map<String, Object>>> activities = new HashMap<>();

        Account(String id, long creation) {
            this.id = id;
            this.creation = creation;
        }
    }

    /**
     * Challenge state lives only in memory. The database holds just its metadata.
     */
    private static final class Challenge {
        final String id;
        final String userId;
        final String title;
        final String color;
        final String hashtag;
        final int betPrice;
        final long created;
        /**
         * Only endChallenge moves end, and only earlier.
         */
        long end;
        String status = IN_PROGRESS;
        /**
         * result is null until the author gives it. contestPosition is 1-based within the
         * challenge's contest, and 0 when it has none.
         */
        Boolean result;
        String contestId;
        int contestPosition;
        /** uid -> answer, in the order of the bets. */
        final Map<String, Boolean> bets = new LinkedHashMap<>();
        /**
         * gains maps each winning better's uid to the points won. Losers are absent, so
         * getOrDefault gives 0.
         */
        final Map<String, Long> gains = new HashMap<>();

        Challenge(String id, String userId, String title, String color, String hashtag, int betPrice, long created, long end) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.color = color;
            this.hashtag = hashtag;
            this.betPrice = betPrice;
            this.created = created;
            this.end = end;
        }
    }

    private static final class Conversation {
        final String id;
        final String challengeId;
        final Set<String> members = new LinkedHashSet<>();
        /**
         * seen holds the keys of chats already counted. listener is the value listener that
         * conversation registers, taken off on removal.
         */
        final Set<String> seen = new HashSet<>();
        long chatCount;
        ValueEventListener listener;

        Conversation(String id, String challengeId) {
            this.id = id;
            this.challengeId = challengeId;
        }
    }

    /**
     * start and end are epoch milliseconds, computed once in start from the seed's day offsets.
     */
    private static final class Contest {
        final String id;
        final String name;
        final String description;
        final String gift;
        final long start;
        final long end;

        Contest(String id, String name, String description, String gift, long start, long end) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.gift = gift;
            this.start = start;
            this.end = end;
        }
    }

    private static final class ApiException extends RuntimeException {
        final int status;
        final String body;

        ApiException(int status, String name, String message) {
            this(status, map("name", name, "message", message));
        }

        ApiException(int status, Map<String, Object> body) {
            // The message is also the exception's message. The body is serialised once, here, and
            // sent as it is.
            super(String.valueOf(body.get("message")));
            this.status = status;
            this.body = GSON.toJson(body);
        }
    }

    private static final class Request {
        final String uid;
        final String method;
        final String path;
        final String[] segments;
        final Map<String, List<String>> params = new HashMap<>();
        final String body;
        /**
         * args holds the star segments of the last successful match of is.
         */
        List<String> args = Collections.emptyList();

        Request(String uid, String method, String rawPath, String rawQuery, String body) {
            this.uid = uid;
            this.method = method;
            this.path = rawPath;
            this.body = body;
            // Every route is under /app/, and anything else answers 404 before routing. The 5
            // characters of "/app/" are cut and the rest is split on '/'.
            if (!rawPath.startsWith("/app/")) {
                throw new ApiException(404, "NOT_FOUND", "No route for " + method + " " + rawPath);
            }
            segments = rawPath.substring(5).split("/");
            for (int i = 0; i < segments.length; i++) {
                // '+' is turned into %2B before decoding, so a plus in a path segment stays a plus
                // rather than becoming a space as in form decoding.
                segments[i] = decode(segments[i].replace("+", "%2B"));
            }
            parse(rawQuery);
            // A body that is not JSON is read as form parameters after the query's, so param gives
            // the query's value first when both carry a key.
            if (!body.trim().startsWith("{") && !body.trim().startsWith("[")) {
                parse(body);
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String key = decode(equals < 0 ? pair : pair.substring(0, equals));
                // A key without '=' gets an empty value, and repeated keys collect their values in
                // order.
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        /**
         * A failed match leaves args as the last successful match set them.
         */
        boolean is(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != segments.length) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    found.add(segments[i]);
                } else if (!parts[i].equals(segments[i])) {
                    return false;
                }
            }
            args = found;
            return true;
        }

        String arg(int index) {
            return args.get(index);
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            return params.getOrDefault(name, Collections.emptyList());
        }

        /**
         * A missing or non-numeric value gives 0.
         */
        int intParam(String name) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * Only "true", ignoring case, is true, and a missing value is false.
         */
        boolean boolParam(String name) {
            return Boolean.parseBoolean(param(name));
        }

        JsonObject json() {
            try {
                JsonElement element = JsonParser.parseString(body);
                // An empty body, an array or a primitive reads as an empty object; text that is
                // not JSON answers 400.
                return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new ApiException(400, "BAD_REQUEST", "The body is not JSON.");
            }
        }
    }
}
