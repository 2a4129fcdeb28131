/*
 * Drives the featured-users screen against the server that AppHost starts. The three users
 * registered before bob must appear as three list rows. Tapping the first row must raise bob's
 * following count to 1, even when the screen is paused and resumed before background work is
 * released. Follow all must then bring the count to 3 and show exactly one toast with the success
 * string.
 */
package com.melleria.and.ui.registration;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.AppHost;
import com.melleria.and.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.YonServer;

/** J7: featured users: a tap follows one, Follow all follows the others, with one toast. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedUsersActivityTest {

    @Test
    public void followOneThenAll() {
        AppHost.startServer();
        YonServer.registerUser("+33655555551", "alice");
        YonServer.registerUser("+33655555552", "carol");
        YonServer.registerUser("+33655555553", "dan");
        String bob = AppHost.signUp("+33655555550", "bob");
        AppHost.loadUser();
        // As Home opens it.
        Activity featured = AppHost.startFrom(caller -> FeaturedUsersActivity.start(caller, false));
        RecyclerView list = featured.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so the row count is polled until it matches the three
        // users registered before bob.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 3));
        assertTrue(AppHost.texts(featured).containsAll(java.util.List.of("alice", "carol", "dan")));

        // The user looks away (another app over the screen) before the follow has gone out.
        Runnable back = AppHost.holdBackgroundWork();
        // The click happens while background work is held, so the follow request cannot complete
        // before the pause and resume that follow.
        list.getChildAt(0).performClick();
        getInstrumentation().callActivityOnPause(featured);
        getInstrumentation().callActivityOnResume(featured);
        // Running the Runnable from holdBackgroundWork lets the held follow proceed only after the
        // lifecycle round trip.
        back.run();
        // The count is read from bob's own profile JSON on the server, not from the UI; 1 shows
        // the single tapped follow arrived.
        assertTrue(AppHost.waitFor(() -> YonServer.call(bob, "GET", "/app/users/user/" + bob, null).contains("\"mFollowingCount\":1")));

        featured.findViewById(R.id.follow_all_button).performClick();
        // Follow all only has to add the two users not yet followed, giving 1 + 2 = 3 below.
        AppHost.settle(1_500);
        assertTrue(YonServer.call(bob, "GET", "/app/users/user/" + bob, null).contains("\"mFollowingCount\":3"));
        // The toast count covers the whole test, so 1 also means the single tap showed no toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(featured.getString(R.string.featured_users_follow_all_success), ShadowToast.getTextOfLatestToast());
    }
}
