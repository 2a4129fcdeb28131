/*
 * Checks the profile's links to a user's own feeds. Bob posts three challenges, one with the
 * "story" hashtag, and alice bets on one of them. Bob's profile then counts "2 challenges" and "1
 * story", and each label starts UserChallengesActivity for a result. The open() helper checks the
 * request code and builds that activity from the intent. Alice's own profile shows "1 played" and
 * lists the challenge she bet on.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.melleria.and.AppHost;
import com.melleria.and.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.server.YonServer;

/** J22: a user's challenges, stories and played challenges, from the profile. */
@RunWith(RobolectricTestRunner.class)
public class UserChallengesTest {

    @Test
    public void profileButtonsOpenTheUsersFeeds() {
        AppHost.startServer();
        String bob = YonServer.registerUser("+33600000002", "bob");
        String rain = challenge(bob, "Will it rain tomorrow?", "weather");
        challenge(bob, "Will Paris win?", "football");
        // The "story" hashtag counts this post as a story, so bob's three posts show as 2
        // challenges and 1 story.
        challenge(bob, "Guess where I am", "story");
        String alice = AppHost.signUp("+33600000001", "alice");
        // Alice's bet on the rain challenge is what makes her own profile read "1 played".
        YonServer.call(alice, "POST", "/app/challenges/challenge/" + rain + "/bet", "{\"result\":true}");
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));

        View profile = Screen.profileOf(home, "bob");
        assertTrue(AppHost.waitFor(() -> Screen.shows(profile, "2 challenges") && Screen.shows(profile, "1 story")));
        Screen.tap(profile, "2 challenges");
        assertTrue(shows(open(home), "Will Paris win?"));
        Screen.tap(profile, "1 story");
        assertTrue(shows(open(home), "Guess where I am"));

        // One's own profile counts and lists the challenges played.
        home.findViewById(R.id.profile_button).performClick();
        assertTrue(AppHost.waitFor(() -> Screen.dialog(home, HomeActivity.MAIN_FRAGMENT) != null
                && Screen.shows(Screen.dialog(home, HomeActivity.MAIN_FRAGMENT), "1 played")));
        Screen.tap(Screen.dialog(home, HomeActivity.MAIN_FRAGMENT), "1 played");
        assertTrue(shows(open(home), "Will it rain tomorrow?"));
    }

    private static String challenge(String uid, String title, String hashtag) {
        // The title and hashtag are put into the JSON string as they are, so they must not contain
        // quotes or backslashes.
        return AppHost.postChallenge(uid,
                "{\"title\":\"" + title + "\",\"hashtag\":\"" + hashtag + "\",\"duration\":60}");
    }

    /** The screen the profile started for its result, as the system starts it. */
    private static Activity open(Activity home) {
        // The started activity for result is removed from the queue, so each tap's start is read
        // once, and the request code must be USER_CHALLENGES_REQUEST_CODE.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HomeActivity.USER_CHALLENGES_REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(UserChallengesActivity.class, started.intent).setup().get();
    }

    private static boolean shows(Activity feed, String title) {
        // Waits for the title to appear in the feed's window and returns whether it did.
        return AppHost.waitFor(() -> Screen.shows(feed.getWindow().getDecorView(), title));
    }
}
