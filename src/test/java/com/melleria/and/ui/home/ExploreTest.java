package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melleria.and.AppHost;
import com.melleria.and.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Activity home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        View screen = home.getWindow().getDecorView();

        home.findViewById(R.id.explore_button).performClick();
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "bob") && Screen.shows(screen, "Popular")));

        // The first letters typed already search.
        EditText search = home.findViewById(R.id.search);
        search.setText("bo");
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "Players (1)")));
        search.setText("foot");
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "Topics (1)") && Screen.shows(screen, "#football")));

        // An empty search gives the explore details back, without the results tabs.
        search.setText("");
        AppHost.settle(300);
        assertFalse(AppHost.texts(home).stream().anyMatch(text -> text.startsWith("Topics")));
        assertTrue(Screen.shows(screen, "bob"));

        // A featured user not followed yet is followed with one tap.
        Screen.tap(screen, "bob");
        assertTrue(AppHost.waitFor(() -> YonServer.call(alice, "GET", "/app/users/user/" + bob, null).contains("\"followed\":true")));

        // Pulling the list down asks for it again.
        YonServer.registerUser("+33600000003", "carol");
        Screen.pull(home.findViewById(R.id.recyclerContainer));
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "carol")));
        assertEquals(View.VISIBLE, home.findViewById(R.id.details_frame).getVisibility());
    }
}
