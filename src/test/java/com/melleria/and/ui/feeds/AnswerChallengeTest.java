/*
 * Checks through home feed cards how a yes or no answer reaches the server. Tests create
 * challenges in the app with create, find the card by title in the home activity's view tree, tap
 * an answer, then poll the server's challenge endpoint until the expected state appears. Two tests
 * build a ChallengeView directly from JSON parsed with the app's Gson, to check the answer buttons
 * and the live counts without a server feed. The helpers create, card, answer, homeFeed and
 * challenge are package visible and are reused by CardActionsTest.
 */
package com.melleria.and.ui.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.Challenge;
import com.melleria.and.ui.bet_creation.CreateBetDetailsActivity;
import com.melleria.and.ui.bet_creation.CreateBetFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import standin.server.YonServer;

/** J12: answering yes/no sends a bet; on one's own challenge it sends the result. */
@RunWith(RobolectricTestRunner.class)
public class AnswerChallengeTest {

    /**
     * These numbers are signed up again after the state reset in the first test, standing for a
     * second phone.
     */
    private static final String ALICE = "+33600000001";
    private static final String BOB = "+33600000002";

    @Test
    public void anotherUserAnswersAChallengeMadeInTheApp() {
        AppHost.startServer();
        String carol = AppHost.signUp("+33600000003", "carol");
        String bob = AppHost.signUp(BOB, "bob");
        AppHost.signUp(ALICE, "alice");
        String id = create(AppHost.launch(new Intent(Intent.ACTION_MAIN)), "Will it snow in Paris?");
        // Carol's no goes straight to the server, so the challenge already has one bet before bob
        // answers.
        YonServer.call(carol, "POST", "/app/challenges/challenge/" + id + "/bet", "{\"result\":false}");

        // Bob's phone: neither alice's session (and its tokens) nor her app's preferences are there.
        FirebaseAuth.reset();
        SharedPreferencesHelper.clearAll(RuntimeEnvironment.getApplication());
        AppHost.signUp(BOB, "bob");
        // Bob's home launches with fresh preferences, so the card is found only once his feed has
        // loaded it.
        ChallengeView card = card(AppHost.launch(new Intent(Intent.ACTION_MAIN)), "Will it snow in Paris?");
        // true taps the yes button.
        answer(card, true);

        // bets_count reaches two only when bob's yes has been stored next to carol's earlier no.
        assertTrue(AppHost.waitFor(() -> challenge(bob, id).get("bets_count").getAsInt() == 2));
        assertEquals("IN_PROGRESS_BET", challenge(bob, id).get("personalisedStatus").getAsString());
        // your_bet is true because bob tapped yes.
        assertTrue(challenge(bob, id).get("your_bet").getAsBoolean());
    }

    @Test
    public void answeringOnesOwnChallengeSendsItsResultNotABet() {
        AppHost.startServer();
        String bob = AppHost.signUp(BOB, "bob");
        String alice = AppHost.signUp(ALICE, "alice");
        String id = create(AppHost.launch(new Intent(Intent.ACTION_MAIN)), "Will the train be late?");
        YonServer.call(bob, "POST", "/app/challenges/challenge/" + id + "/bet", "{\"result\":true}");
        // The challenge is ended on the server so that the author's answer is taken as its result.
        YonServer.endChallenge(id);

        answer(card(AppHost.launch(new Intent(Intent.ACTION_MAIN)), "Will the train be late?"), false);

        assertTrue(AppHost.waitFor(() -> "COMPLETED".equals(challenge(alice, id).get("status").getAsString())));
        // result false is the no tapped; bets_count stays 1, bob's bet, since the author's answer
        // is not counted as a bet, and bob's yes becomes a loss.
        assertFalse(challenge(alice, id).get("result").getAsBoolean());
        assertEquals("COMPLETED_MINE", challenge(alice, id).get("personalisedStatus").getAsString());
        assertEquals(1, challenge(alice, id).get("bets_count").getAsInt());
        assertEquals("COMPLETED_BET_LOSS", challenge(bob, id).get("personalisedStatus").getAsString());
    }

    @Test
    public void aChallengeThatIsNotOpenCannotBeAnswered() {
        AppHost.startServer();
        AppHost.signUp(ALICE, "alice");
        Activity home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // One known status that is not open and one status the app does not know are both expected
        // to leave yes and no disabled.
        for (String status : new String[]{"PENDING", "SOMETHING_NEW"}) {
            ChallengeView card = new ChallengeView(home);
            // The card is filled from JSON with the app's own Gson, so the model is parsed as it
            // would be from the network.
            card.setChallenge(RetrofitRx.generateGson().fromJson("{\"id\":\"c1\",\"title\":\"Not yet open?\",\"userId\":\"u2\","
                    + "\"user\":{\"id\":\"u2\",\"profile\":{\"username\":\"dan\"}},"
                    + "\"status\":\"" + status + "\",\"personalisedStatus\":\"" + status + "\",\"color\":\"blue\"}", Challenge.class));
            AppHost.idle();
            assertFalse(card.findViewById(R.id.yes_button).isEnabled());
            assertFalse(card.findViewById(R.id.no_button).isEnabled());
        }
    }

    /** An open card follows its counts live, also when they appear after it shows; its end is the server's, to the millisecond. */
    @Test
    public void anOpenCardFollowsCountsThatAppearLater() {
        AppHost.startServer();
        AppHost.signUp(ALICE, "alice");
        ChallengeView card = new ChallengeView(AppHost.launch(new Intent(Intent.ACTION_MAIN)));
        card.setChallenge(RetrofitRx.generateGson().fromJson("{\"id\":\"c2\",\"title\":\"Counted later?\",\"userId\":\"u2\","
                + "\"user\":{\"id\":\"u2\",\"profile\":{\"username\":\"dan\"}},\"messaging\":{\"threadId\":\"challenge;c2\"},"
                + "\"status\":\"IN_PROGRESS\",\"color\":\"blue\",\"end_date\":\"2100-01-01T00:00:00.999999+0000\"}", Challenge.class));
        // 2100-01-01 UTC is epoch second 4102444800, and the fraction .999999 gives 999
        // milliseconds: the microseconds are cut, not rounded up to the next second.
        assertEquals(4102444800999L, card.getChallenge().getEndTimestamp());
        // Resuming the card starts its live count listening; onChallengePause at the end stops it.
        card.onChallengeResume();
        AppHost.idle();

        // Writing betCount 3 under the challenge's metadata node is expected to change the bettor
        // count text to "3".
        FirebaseDatabase.getInstance().getReference().child("challenges/c2/metadata").setValue(Map.of("betCount", 3));
        assertTrue(AppHost.waitFor(() -> "3".equals(((TextView) card.findViewById(R.id.bettor_count_text)).getText().toString())));
        card.onChallengePause();
    }

    /** Creates a challenge through the app's creation from the home tab; its id. */
    static String create(Activity home, String question) {
        // Picks football in the topic picker and publishes; the test fails if publish sees no
        // share screen.
        CreateBetDetailsActivity details = CreateBetFlow.pickTopic(CreateBetFlow.openFromHome(home), "football");
        CreateBetFlow.typeQuestion(details, question);
        assertTrue(CreateBetFlow.publish(details));
        // The id of the first entry of the signed-in user's home feed, which is the challenge just
        // published.
        return homeFeed(FirebaseAuth.getInstance().getUid()).get(0).getAsJsonObject().get("id").getAsString();
    }

    /** The card of the home feed showing that question, once the feed has shown it. */
    static ChallengeView card(Activity home, String title) {
        // The one-element array lets the lambda store the view it found.
        ChallengeView[] found = new ChallengeView[1];
        // The wait's result is not used; the assertNotNull below fails with AppHost.describe of
        // the home screen when no card matched.
        AppHost.waitFor(() -> (found[0] = find(home.getWindow().getDecorView(), title)) != null);
        assertNotNull("no card for " + title + " in " + AppHost.describe(home), found[0]);
        return found[0];
    }

    /** Taps yes or no on the card and lets its animation run. */
    static void answer(ChallengeView card, boolean yes) {
        card.findViewById(yes ? R.id.yes_button : R.id.no_button).performClick();
        // Advances the main looper clock by one second so the animation's delayed posts run, then
        // idles what they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.idle();
    }

    /** The home feed as the server keeps it for the user, newest first. */
    static JsonArray homeFeed(String uid) {
        return JsonParser.parseString(YonServer.call(uid, "POST", "/app/challenges/feed/home", "{}")).getAsJsonArray();
    }

    static JsonObject challenge(String uid, String id) {
        // A GET with a null body; the reply is parsed as one JSON object.
        return JsonParser.parseString(YonServer.call(uid, "GET", "/app/challenges/challenge/" + id, null)).getAsJsonObject();
    }

    /**
     * Depth-first search from the given view: returns it when it is a ChallengeView with exactly
     * that title, else the first match among its children in child order, else null.
     */
    private static ChallengeView find(View view, String title) {
        if (view instanceof ChallengeView && title.equals(((ChallengeView) view).getChallenge().getTitle())) {
            return (ChallengeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ChallengeView found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
