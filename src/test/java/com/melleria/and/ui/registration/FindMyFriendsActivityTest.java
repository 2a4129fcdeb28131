/*
 * Covers the find-friends step after sign-up, for both answers to the contacts permission request.
 * When permission is granted, the address book filled through TestContacts is matched against
 * registered users. Two of its three contacts have accounts, so Follow all must follow both and
 * start HomeActivity exactly once. When permission is denied, the screen must finish and lead
 * straight to Home.
 */
package com.melleria.and.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.TestContacts;
import com.melleria.and.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.YonServer;

/** J6: the address book finds the friends who play; Follow all follows them and opens Home once. */
@RunWith(RobolectricTestRunner.class)
public class FindMyFriendsActivityTest {

    @Test
    public void contactsFoundAreFollowedAllThenHomeOpensOnce() {
        AppHost.startServer();
        String alice = YonServer.registerUser("+33644444441", "alice");
        String carol = YonServer.registerUser("+33644444442", "carol");
        String bob = AppHost.signUp("+33644444440", "bob");
        AppHost.loadUser();
        // Dan has no account, so only two of the three contacts can match. The numbers are stored
        // with spaces while registration used the compact form, and the test still expects them to
        // match.
        TestContacts.fill(new String[]{"Alice", "+33 6 44 44 44 41"}, new String[]{"Carol", "+33 6 44 44 44 42"},
                new String[]{"Dan", "+33 6 44 44 44 43"});
        Activity friends = AppHost.startFrom(FindMyFriendsActivity::start);
        assertEquals(FindMyFriendsActivity.class, friends.getClass());

        // The address book row asks for the contacts; the user allows it.
        friends.findViewById(R.id.address_book_button).performClick();
        // The click above is what issues the permission request; this answers it with a grant,
        // after which the contact search runs.
        AppHost.grantRequestedPermissions(friends);
        TextView result = friends.findViewById(R.id.result);
        // The result text comes asynchronously, so it is polled; it is compared against a literal
        // English string.
        assertTrue(AppHost.waitFor(() -> "2 friends found".equals(result.getText().toString())));
        assertTrue(AppHost.texts(friends).contains(friends.getString(R.string.find_my_friends_found)));
        assertTrue(AppHost.texts(friends).containsAll(java.util.List.of("alice", "carol")));

        friends.findViewById(R.id.follow_all_button).performClick();
        AppHost.settle(1_500);
        int homes = 0;
        // Drains every start recorded on the application shadow until getNextStartedActivity
        // returns null, counting only intents aimed at HomeActivity; a duplicate Home start would
        // make the count 2.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            homes += started.getComponent() != null && HomeActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, homes);
        String me = YonServer.call(bob, "GET", "/app/users/user/" + bob, null);
        // The JSON is passed as the failure message so a wrong count shows the whole profile.
        assertTrue(me, me.contains("\"mFollowingCount\":2"));
        // The followed flag is read as bob sees each found user.
        assertTrue(YonServer.call(bob, "GET", "/app/users/user/" + alice, null).contains("\"followed\":true"));
        assertTrue(YonServer.call(bob, "GET", "/app/users/user/" + carol, null).contains("\"followed\":true"));
    }

    @Test
    public void refusingTheContactsGoesHome() {
        AppHost.startServer();
        AppHost.signUp("+33644444440", "bob");
        AppHost.loadUser();
        Activity friends = AppHost.startFrom(FindMyFriendsActivity::start);
        friends.findViewById(R.id.address_book_button).performClick();
        // The user denies the contacts in the system dialog.
        friends.onRequestPermissionsResult(FindMyFriendsActivity.PERMISSION_REQUEST_CONTACT,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(friends.isFinishing());
        // Denial must both finish the screen and start Home as the next activity.
        assertEquals(HomeActivity.class, AppHost.follow(friends).getClass());
    }
}
