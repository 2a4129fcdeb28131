package com.melleria.and.ui.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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

    private static final String QUESTION = "Will Brazil win the cup?";

    @Test
    public void cardTapsOpenTheAuthorTheHashtagTheBettorsAndTheComments() {
        FragmentActivity home = homeWithBobsContestChallenge();
        ChallengeView card = AnswerChallengeTest.card(home, QUESTION);

        card.findViewById(R.id.avatar).performClick();
        AppHost.idle();
        DialogFragment profile = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("UserProfile");
        assertTrue(profile instanceof ProfileFragment);
        profile.dismiss();

        card.findViewById(R.id.hashtag).performClick();
        assertTrue(AppHost.waitFor(() -> top(home) instanceof ChallengesHashTagFragment));
        home.onBackPressed();

        card.findViewById(R.id.bettor_count).performClick();
        assertTrue(AppHost.waitFor(() -> top(home) instanceof ChallengeBettorsFragment && AppHost.texts(home).contains("carol")));
        home.onBackPressed();
        AppHost.idle();

        card.findViewById(R.id.comment_count).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), comments.getComponent().getClassName());
    }

    @Test
    public void cardActionsFollowTheAuthorShowTheContestGiftAndReport() {
        FragmentActivity home = homeWithBobsContestChallenge();
        String alice = FirebaseAuth.getInstance().getUid();
        String bob = AnswerChallengeTest.challenge(alice, feedFirstId(alice)).get("userId").getAsString();
        ChallengeView card = AnswerChallengeTest.card(home, QUESTION);

        card.findViewById(R.id.add_friend).performClick();
        assertEquals(View.GONE, card.findViewById(R.id.add_friend).getVisibility());
        assertTrue(AppHost.waitFor(() -> JsonParser.parseString(YonServer.call(alice, "GET", "/app/users/user/" + bob, null))
                .getAsJsonObject().get("followed").getAsBoolean()));

        // The gift popup comes back as an alert of the user (shown, then removed, by the alert manager).
        List<Object> alerts = new ArrayList<>();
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
        assertTrue(AppHost.waitFor(() -> alerts.contains("worldcup")));
        Fragment gift = home.getSupportFragmentManager().findFragmentByTag("popup");
        if (gift != null) {
            ((DialogFragment) gift).dismiss();
        }
        AppHost.idle();

        card.findViewById(R.id.options).performClick();
        AppHost.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.report).performClick();
        AppHost.idle();
        assertFalse(sheet.isShowing());
        assertEquals("Report this challenge?", popupTitle(home));
        home.getSupportFragmentManager().findFragmentByTag("popup").requireView().findViewById(R.id.button_1).performClick();
        assertTrue(AppHost.waitFor(() -> AnswerChallengeTest.homeFeed(alice).size() == 0));
    }

    /** Bob's challenge on the World Cup contest, answered by carol, in alice's home feed. */
    private static FragmentActivity homeWithBobsContestChallenge() {
        AppHost.startServer();
        String carol = AppHost.signUp("+33600000003", "carol");
        String bob = AppHost.signUp("+33600000002", "bob");
        String id = AppHost.postChallenge(bob,
                "{\"title\":\"" + QUESTION + "\",\"hashtag\":\"worldcup\",\"color\":\"green\",\"duration\":60}");
        YonServer.call(carol, "POST", "/app/challenges/challenge/" + id + "/bet", "{\"result\":true}");
        AppHost.signUp("+33600000001", "alice");
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // The feed's first card bounces its share slide, after which the feed takes alerts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.settle(300);
        return home;
    }

    private static String feedFirstId(String uid) {
        return AnswerChallengeTest.homeFeed(uid).get(0).getAsJsonObject().get("id").getAsString();
    }

    private static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    private static String popupTitle(FragmentActivity activity) {
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("popup");
        View view = popup != null ? popup.getView() : null;
        return view != null ? ((TextView) view.findViewById(R.id.title)).getText().toString() : "";
    }
}
