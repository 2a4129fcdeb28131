/*
 * Checks what each tappable part of a feed card opens or sends, on one shared setup.
 * homeWithBobsContestChallenge lowers the default bet price in the settings database, has bob post
 * a worldcup challenge that carol bets on, then signs alice up and launches her home screen. Tests
 * find the card by question through AnswerChallengeTest.card, click its views, and check the
 * fragment manager, started intents, dialogs and server state. Popups are looked up by the
 * fragment tags "UserProfile" and "popup".
 */
package com.melleria.and.ui.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonParser;
import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.home.fragments.ChallengeBettorsFragment;
import com.melleria.and.ui.home.fragments.ChallengesHashTagFragment;
import com.melleria.and.ui.home.fragments.ProfileFragment;
import com.melleria.and.ui.threads.ThreadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.YonServer;

/** J13: what the parts of a challenge card open, and what they send. */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {

    /**
     * Title of the challenge posted in setup, and the key used to find its card.
     */
    private static final String QUESTION = "Will Brazil win the cup?";

    @Test
    public void cardTapsOpenTheAuthorTheHashtagTheBettorsAndTheComments() throws InterruptedException {
        FragmentActivity home = homeWithBobsContestChallenge();
        ChallengeView card = AnswerChallengeTest.card(home, QUESTION);

        card.findViewById(R.id.avatar).performClick();
        AppHost.idle();
        // The avatar opens the author's profile as a dialog fragment tagged UserProfile; it is
        // dismissed so it does not cover the later taps.
        DialogFragment profile = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("UserProfile");
        assertTrue(profile instanceof ProfileFragment);
        profile.dismiss();

        card.findViewById(R.id.hashtag).performClick();
        // The hashtag screen is added as a fragment on top; back removes it before the next tap.
        assertTrue(AppHost.waitFor(() -> top(home) instanceof ChallengesHashTagFragment));
        home.onBackPressed();

        card.findViewById(R.id.bettor_count).performClick();
        // The bettors list must be on top and show carol, whose bet was placed in setup.
        assertTrue(AppHost.waitFor(() -> top(home) instanceof ChallengeBettorsFragment && AppHost.texts(home).contains("carol")));
        home.onBackPressed();
        AppHost.idle();

        card.findViewById(R.id.comment_count).performClick();
        // The thread activity starts after a delay, so the clock moves one second first;
        // getNextStartedActivity consumes the intent, so the next read sees only the drag's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), comments.getComponent().getClassName());

        // Sliding the card to the left brings in the comments, which open too.
        drag(card.findViewById(R.id.share_slide_view), 0.9f, 0.1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), comments.getComponent().getClassName());
    }

    @Test
    public void cardActionsFollowTheAuthorShowTheContestGiftAndReport() {
        FragmentActivity home = homeWithBobsContestChallenge();
        String alice = FirebaseAuth.getInstance().getUid();
        // Bob's uid is read from the challenge's userId, because setup does not return it.
        String bob = AnswerChallengeTest.challenge(alice, feedFirstId(alice)).get("userId").getAsString();
        ChallengeView card = AnswerChallengeTest.card(home, QUESTION);
        // The contest row: the challenge's place in its contest, and its price above the default.
        assertEquals("1/1", ((TextView) card.findViewById(R.id.contest_index)).getText().toString());
        // 50 is the challenge's price, above the default of 10 written in setup.
        assertEquals("50 points at stake", ((TextView) card.findViewById(R.id.contest_special)).getText().toString());

        // The follow button hides at once while the follow reaches the server later, hence the
        // wait on followed.
        card.findViewById(R.id.add_friend).performClick();
        assertEquals(View.GONE, card.findViewById(R.id.add_friend).getVisibility());
        assertTrue(AppHost.waitFor(() -> JsonParser.parseString(YonServer.call(alice, "GET", "/app/users/user/" + bob, null))
                .getAsJsonObject().get("followed").getAsBoolean()));

        // The gift popup comes back as an alert of the user (shown, then removed, by the alert manager).
        List<Object> alerts = new ArrayList<>();
        // Records the title of each child added under alice's alerts node, so the alert is seen
        // even if the alert manager removes it right after.
        FirebaseDatabase.getInstance().getReference().child("users").child(alice).child("activities/items/alerts")
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previous) {
                        alerts.add(snapshot.child("title").getValue());
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previous) {
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        card.findViewById(R.id.part_contest).performClick();
        // The contest tap is expected to add an alert titled with the challenge's hashtag.
        assertTrue(AppHost.waitFor(() -> alerts.contains("worldcup")));
        Fragment gift = home.getSupportFragmentManager().findFragmentByTag("popup");
        // The gift popup may already be gone, so it is dismissed only when present.
        if (gift != null) {
            ((DialogFragment) gift).dismiss();
        }
        AppHost.idle();

        card.findViewById(R.id.options).performClick();
        AppHost.idle();
        // The options menu opens as a dialog, the latest one shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.report).performClick();
        AppHost.idle();
        // Report must close the sheet and open a confirmation popup with this title.
        assertFalse(sheet.isShowing());
        assertEquals("Report this challenge?", popupTitle(home));
        // button_1 confirms; the reported challenge then leaves alice's home feed, which becomes
        // empty.
        home.getSupportFragmentManager().findFragmentByTag("popup").requireView().findViewById(R.id.button_1).performClick();
        assertTrue(AppHost.waitFor(() -> AnswerChallengeTest.homeFeed(alice).size() == 0));
    }

    /** Bob's challenge on the World Cup contest, answered by carol, in alice's home feed. */
    private static FragmentActivity homeWithBobsContestChallenge() {
        // The server starts first, so the settings write and the sign-ups below reach it.
        AppHost.startServer();
        // The server's default price drops below the challenge's (50): its price is special.
        FirebaseDatabase.getInstance("https://" + RuntimeEnvironment.getApplication().getString(R.string.project_id)
                + "-settings.firebaseio.com").getReference().child("config/challenge/default_bet_price").setValue(10);
        String carol = AppHost.signUp("+33600000003", "carol");
        String bob = AppHost.signUp("+33600000002", "bob");
        String id = AppHost.postChallenge(bob,
                "{\"title\":\"" + QUESTION + "\",\"hashtag\":\"worldcup\",\"color\":\"green\",\"duration\":60}");
        // Carol's yes gives the card one bettor to list and count.
        YonServer.call(carol, "POST", "/app/challenges/challenge/" + id + "/bet", "{\"result\":true}");
        AppHost.signUp("+33600000001", "alice");
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // The feed's first card bounces its share slide, after which the feed takes alerts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // settle gives the home screen a further 300 ms after the five-second clock advance.
        AppHost.settle(300);
        return home;
    }

    /** A finger dragged across the view at mid height, between fractions of its width. */
    private static void drag(View view, float from, float to) throws InterruptedException {
        // All events share one down time and move in 40 ms steps; for a 1000-pixel width the
        // finger goes down at x 900, moves to 700, 500, 300 and 100 at down plus 40 to 160, and
        // lifts at 100 at down plus 200.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from * view.getWidth(), y, 0));
        for (int step = 1; step <= 4; step++) {
            float x = (from + (to - from) * step / 4) * view.getWidth();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 40, MotionEvent.ACTION_MOVE, x, y, 0));
            AppHost.idle();
        }
        // A release within 100 ms of the touch is a flick, which never validates.
        Thread.sleep(150);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, to * view.getWidth(), y, 0));
    }

    /**
     * Id of the first entry of that user's home feed.
     */
    private static String feedFirstId(String uid) {
        return AnswerChallengeTest.homeFeed(uid).get(0).getAsJsonObject().get("id").getAsString();
    }

    /**
     * The last fragment in the manager's list, taken as the one shown on top, or null when there
     * is none.
     */
    private static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /**
     * Returns an empty string when there is no popup or it has no view yet, so the assertion
     * reports a mismatch instead of throwing.
     */
    private static String popupTitle(FragmentActivity activity) {
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("popup");
        View view = popup != null ? popup.getView() : null;
        return view != null ? ((TextView) view.findViewById(R.id.title)).getText().toString() : "";
    }
}
