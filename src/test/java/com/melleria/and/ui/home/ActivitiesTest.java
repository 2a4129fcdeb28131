/*
 * Drives the home screen's activities section under Robolectric, against a server the test fills
 * through AppHost and YonServer calls. Each test creates users, and any challenges, bets or
 * follows, before launching the home activity, then clicks through the UI. It polls both the views
 * and the server-side unread counters that pastille reads from Databases. screen resolves the view
 * of the fragment tagged as the main fragment, and messages finds the first attached
 * MessagesFragment that has a view. The first test covers the plays and news tabs and the invite
 * banner; the second covers expanding a message and its link buttons.
 */
package com.melleria.and.ui.home;

import static com.melleria.and.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melleria.and.AppHost;
import com.melleria.and.Databases;
import com.melleria.and.R;
import com.melleria.and.ui.bet_creation.CreateBetActivity;
import com.melleria.and.ui.home.fragments.MessagesFragment;
import com.melleria.and.ui.home.fragments.YonMessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import standin.server.YonServer;

/** J24 activities screen (plays / news tabs, mark read, invite banner) and J25 messages list. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    public void activitiesScreenShowsPlaysAndNewsAndMarksTheShownTabRead() {
        AppHost.startServer();
        String bob = YonServer.registerUser("+33622220001", "bob");
        String alice = AppHost.signUp("+33611120001", "alice");
        String challenge = AppHost.postChallenge(alice,
                "{\"title\":\"Rain tomorrow?\",\"hashtag\":\"weather\"}");
        // This bet yields the play entry ("answered your challenge") and the follow just below
        // yields the news entry, so each tab has one unread item when the screen opens.
        YonServer.call(bob, "POST", "/app/challenges/challenge/" + challenge + "/bet", "{\"result\":true}");
        YonServer.call(bob, "POST", "/app/users/follow", "usersId[]=" + alice);
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));

        home.findViewById(R.id.activities_button).performClick();
        assertTrue(AppHost.waitFor(() -> texts(screen(home)).contains("bob answered your challenge")));
        // The Plays tab shows first: its unread plays are marked read on the server, the news stay unread.
        assertTrue(AppHost.waitFor(() -> pastille(alice, "plays") == 0));
        // Read once rather than polled: the news tab has not been shown yet, so its counter must
        // still hold the single unread follow.
        assertEquals(1, pastille(alice, "news"));

        ((ViewPager) screen(home).findViewById(R.id.view_pager)).setCurrentItem(1);
        assertTrue(AppHost.waitFor(() -> texts(screen(home)).contains("bob is now following you")));
        assertTrue(AppHost.waitFor(() -> pastille(alice, "news") == 0));

        // The invite banner shows until it is closed, then not again that day.
        assertEquals(View.VISIBLE, screen(home).findViewById(R.id.bottom_message).getVisibility());
        screen(home).findViewById(R.id.close_message).performClick();
        // Back leaves the activities screen and the button reopens it, so the banner state is
        // rebuilt rather than read from the same view; the settle calls give each navigation time
        // to finish before the next step.
        home.onBackPressed();
        AppHost.settle(300);
        home.findViewById(R.id.activities_button).performClick();
        AppHost.settle(300);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.MAIN_FRAGMENT) instanceof YonMessagesFragment);
        assertEquals(View.GONE, screen(home).findViewById(R.id.bottom_message).getVisibility());
    }

    @Test
    public void messagesListExpandsAMessageAndFollowsItsLinkButtons() {
        AppHost.startServer();
        String alice = AppHost.signUp("+33611120002", "alice");
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.activities_button).performClick();
        AppHost.settle(300);
        // The messages list lives in its own fragment whose view may not exist yet, which is why
        // the wait below checks messages(home) for null before reading its texts.
        screen(home).findViewById(R.id.messages_button).performClick();
        assertTrue(AppHost.waitFor(() -> messages(home) != null && texts(messages(home)).contains("Welcome to YESorNO!")));

        RecyclerView list = messages(home).findViewById(R.id.recycler);
        // getChildAt(0) is the first laid-out row, expected to be the welcome message a new
        // account receives.
        View row = list.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.message_container).getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_container).getVisibility());
        assertEquals("Create a challenge", ((TextView) row.findViewById(R.id.link_button_one)).getText().toString());
        assertEquals("Invite friends", ((TextView) row.findViewById(R.id.link_button_two)).getText().toString());
        // This message sets two links, so the third button stays GONE.
        assertEquals(View.GONE, row.findViewById(R.id.link_button_three).getVisibility());
        // Opening the message marks it read on the server.
        assertTrue(AppHost.waitFor(() -> pastille(alice, "messages") == 0));

        // A link button follows its link: here the bet creation.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Clearing the queue first makes getNextStartedActivity return the intent started by this
        // button, not an earlier start such as the launch itself.
        row.findViewById(R.id.link_button_one).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateBetActivity.class.getName(), started.getComponent().getClassName());

        // A second tap folds the message again.
        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.message_container).getVisibility());
    }

    /**
     * requireView throws if the tagged fragment has no view, and a missing fragment fails with a
     * NullPointerException, so callers use this only once the screen is up.
     */
    private static View screen(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag(HomeActivity.MAIN_FRAGMENT).requireView();
    }

    /**
     * Scans every fragment of the activity's manager and returns the view of the first
     * MessagesFragment that has one; it returns null while none is attached, so callers poll it.
     */
    private static View messages(FragmentActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessagesFragment && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /**
     * Reads users/<uid>/activities/pastilles/<type> and returns it as a long, for example a stored
     * 1 gives 1; a missing or non-numeric node gives -1, so a wait for 0 cannot pass on absent
     * data.
     */
    private static long pastille(String uid, String type) {
        Object count = Databases.read("users/" + uid + "/activities/pastilles/" + type);
        return count instanceof Number ? ((Number) count).longValue() : -1;
    }

}
