/*
 * Tests the Explore tab: featured users and themes, live search of topics and players, following
 * with a tap, and pull-to-refresh. Users and challenges are created on the server before the app
 * is launched. Both tests rely on polled waits, and the first also pauses and resumes the activity
 * while a search is pending. The second opens a contest feed over Explore through a deep link
 * before searching. It then adds players and pulls the user list, checking the adapter's data
 * count as pages arrive.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.home.adapter.UserAdapter;
import com.melleria.and.ui.home.fragments.UserListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.YonServer;

/** J17: the Explore tab (featured users, themes, search of topics and players, refresh). */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Test
    public void exploreShowsFeaturedUsersThemesAndSearch() throws Exception {
        AppHost.startServer();
        String bob = YonServer.registerUser("+33600000002", "bob");
        YonServer.call(bob, "POST", "/app/challenges", "{\"title\":\"Will France win?\",\"hashtag\":\"football\",\"duration\":60}");
        String alice = AppHost.signUp("+33600000001", "alice");
        HomeActivity.start(AppHost.launch(new Intent(Intent.ACTION_MAIN)));
        // The launch only records the HomeActivity intent; building it with a controller lets the
        // test pause and resume it later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Activity home = controller.get();
        View screen = home.getWindow().getDecorView();

        home.findViewById(R.id.explore_button).performClick();
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "bob") && Screen.shows(screen, "Popular")));

        // The first letters typed already search.
        EditText search = home.findViewById(R.id.search);
        // Two letters already trigger a search; "Players (1)" counts the matching user.
        search.setText("bo");
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "Players (1)")));
        search.setText("foot");
        // The user switches apps before the answers come, and back.
        controller.pause().resume();
        // "foot" matches the football hashtag as a topic and no player name.
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "Topics (1)") && Screen.shows(screen, "#football")
                && Screen.shows(screen, "Players (0)")));

        // An empty search gives the explore details back, without the results tabs.
        search.setText("");
        AppHost.settle(300);
        // An empty query removes the results tabs, so no shown text may start with "Topics", while
        // the featured user is back.
        assertFalse(AppHost.texts(home).stream().anyMatch(text -> text.startsWith("Topics")));
        assertTrue(Screen.shows(screen, "bob"));

        // A featured user not followed yet is followed with one tap.
        Screen.tap(screen, "bob");
        // The follow is confirmed on the server: the user document fetched for the signed-in user
        // must contain "followed":true.
        assertTrue(AppHost.waitFor(() -> YonServer.call(alice, "GET", "/app/users/user/" + bob, null).contains("\"followed\":true")));

        // Pulling the list down asks for it again.
        YonServer.registerUser("+33600000003", "carol");
        Screen.pull(home.findViewById(R.id.recyclerContainer));
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "carol")));
        assertEquals(View.VISIBLE, home.findViewById(R.id.details_frame).getVisibility());
    }

    @Test
    public void searchWorksBackFromAScreenOverExploreAndPagesAgainAfterAPull() throws Exception {
        AppHost.startServer();
        YonServer.registerUser("+33600000010", "fan10");
        AppHost.signUp("+33600000001", "alice");
        HomeActivity home = (HomeActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        View screen = home.getWindow().getDecorView();
        home.findViewById(R.id.explore_button).performClick();
        AppHost.idle();

        // A contest's feed opens over Explore; back on Explore, the search still searches.
        home.getDeeplinkService().handle("yesorno://contests/worldcup/challenges?name=worldcup");
        AppHost.settle(300);
        home.onBackPressed();
        AppHost.settle(300);
        ((EditText) home.findViewById(R.id.search)).setText("fan");
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "Players (1)")));
        AppHost.settle(500);

        // The end of the list was reached; more players come, and a pull pages through them all.
        for (int i = 11; i < 36; i++) {
            YonServer.registerUser("+336000000" + i, "fan" + i);
        }
        // The user list is a UserListFragment among the child fragments of the main fragment;
        // get() throws if none is attached.
        View users = home.getSupportFragmentManager().findFragmentByTag(HomeActivity.MAIN_FRAGMENT).getChildFragmentManager()
                .getFragments().stream().filter(fragment -> fragment instanceof UserListFragment).findFirst().get().requireView();
        RecyclerView list = users.findViewById(R.id.recycler);
        Screen.pull(users.findViewById(R.id.swipe_refresh_layout));
        // After the pull the first page holds 20 users; scrolling to the last of them, position
        // 19, loads the remaining 6 for 26.
        assertTrue(AppHost.waitFor(() -> ((UserAdapter) list.getAdapter()).getDataCount() == 20));
        list.scrollToPosition(19);
        assertTrue(AppHost.waitFor(() -> ((UserAdapter) list.getAdapter()).getDataCount() == 26));
    }
}
