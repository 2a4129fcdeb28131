/*
 * Drives the home screen as alice while bob acts on the server, and checks the count badges of the
 * activities, threads and contests tabs. Each step makes one event happen and then waits until the
 * badge shows the expected number. The badge() helper turns a hidden badge into null, so a count
 * only matches while it is shown. Chats are written straight into the messaging database by
 * chat(). Notifications are turned off before launch, so the first chat brings the "Notifications
 * are off" popup and the second chat does not.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonParser;
import com.melleria.and.AppHost;
import com.melleria.and.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.server.YonServer;

/** J16: the badges follow the pastilles on every tab; chats while notifications are off ask once. */
@RunWith(RobolectricTestRunner.class)
public class PastillesTest {

    @Test
    public void badgesFollowThePastillesOnEveryTabAndChatsWithoutPushAskOnce() {
        AppHost.startServer();
        String bob = AppHost.signUp("+33600000002", "bob");
        String alice = AppHost.signUp("+33600000001", "alice");
        String id = AppHost.postChallenge(alice,
                "{\"title\":\"Will it rain tonight?\",\"hashtag\":\"weather\",\"color\":\"blue\",\"duration\":60}");
        Context app = RuntimeEnvironment.getApplication();
        // Notifications must be off before HomeActivity starts, so that the app finds them off
        // when the first chat comes in.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        HomeActivity home = (HomeActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // The activities badge already reads 1 before bob does anything, so each of bob's later
        // actions adds exactly one to that count.
        assertTrue(AppHost.waitFor(() -> "1".equals(badge(home, R.id.activities_indicator))));

        // Bob bets yes on alice's challenge, and the JSON body carries the result; the count goes
        // from 1 to 2.
        YonServer.call(bob, "POST", "/app/challenges/challenge/" + id + "/bet", "{\"result\":true}");
        assertTrue(AppHost.waitFor(() -> "2".equals(badge(home, R.id.activities_indicator))));

        // Off the Home tab the counts keep coming, and show on the way back.
        home.findViewById(R.id.explore_button).performClick();
        // Idling lets the Explore tab finish showing before bob follows, so the follow comes in
        // while Home is hidden.
        AppHost.idle();
        YonServer.call(bob, "POST", "/app/users/follow", "usersId[]=" + alice);
        // The wait gives the follow time to reach the app off the Home tab; a count of 3 on return
        // shows it was kept, not dropped.
        AppHost.settle(500);
        home.findViewById(R.id.home_button).performClick();
        assertTrue(AppHost.waitFor(() -> "3".equals(badge(home, R.id.activities_indicator))));

        // A chat in the challenge's own thread, whose id is "challenge;" followed by the challenge
        // id.
        chat(bob, "challenge;" + id, "Rain for sure");
        assertTrue(AppHost.waitFor(() -> "1".equals(badge(home, R.id.threads_indicator))));
        // The notifications popup is a fragment under the "popup" tag, looked up after the threads
        // badge has changed.
        Fragment popup = home.getSupportFragmentManager().findFragmentByTag("popup");
        assertEquals("Notifications are off", ((TextView) popup.requireView().findViewById(R.id.title)).getText().toString());
        // The first button must start the system's notification settings for this app, with the
        // package name passed as EXTRA_APP_PACKAGE.
        popup.requireView().findViewById(R.id.button_1).performClick();
        AppHost.idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The direct thread's id comes from the "messaging.threadId" field of alice's user as
        // bob's call returns it.
        String direct = JsonParser.parseString(YonServer.call(bob, "GET", "/app/users/user/" + alice, null))
                .getAsJsonObject().getAsJsonObject("messaging").get("threadId").getAsString();
        chat(bob, direct, "See you tonight");
        assertTrue(AppHost.waitFor(() -> "2".equals(badge(home, R.id.threads_indicator))));
        // With notifications still off, the second chat leaves nothing under the "popup" tag, so
        // the question is asked once.
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("popup"));

        // A contest challenge alice has not seen lights the contests badge; seeing it clears it.
        String entry = AppHost.postChallenge(bob,
                "{\"title\":\"Will France win?\",\"hashtag\":\"worldcup\",\"color\":\"blue\",\"duration\":60}");
        // The worldcup hashtag puts the challenge in a contest; that badge is checked by its
        // visibility rather than by a count.
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.contests_indicator).getVisibility() == View.VISIBLE));
        // The view call is made as alice with the challenge id as token; the contests badge must
        // then go back to GONE.
        YonServer.call(alice, "POST", "/app/challenges/challenge/" + entry + "/view", "token=" + entry);
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.contests_indicator).getVisibility() == View.GONE));
    }

    /** A message bob's app writes into a thread. */
    private static void chat(String uid, String threadId, String message) {
        // The database URL is built from the project_id string plus "-messaging". Each message
        // goes under thread/<id>/chats with a new push key. Map.of throws on null values, so uid
        // and message must not be null.
        Context app = RuntimeEnvironment.getApplication();
        FirebaseDatabase.getInstance("https://" + app.getString(R.string.project_id) + "-messaging.firebaseio.com").getReference()
                .child("thread").child(threadId).child("chats").push()
                .setValue(Map.of("userId", uid, "message", message, "created", System.currentTimeMillis()));
    }

    /**
     * Returns the badge's text only when the view exists and is VISIBLE, so a hidden badge never
     * matches a count.
     */
    private static String badge(HomeActivity home, int id) {
        TextView badge = home.findViewById(id);
        return badge != null && badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }
}
