/*
 * Tests UserListActivity, the followers and followings lists that the profile opens. Pages of 20
 * users are loaded as the list scrolls. openList taps a block of alice's profile, checks that the
 * started intent targets UserListActivity and builds it. Empty lists show their own text, and only
 * the followings list offers Share. A page requested before the user leaves still shows when the
 * user comes back.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.helpers.SharingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.YonServer;

/** J21: the followers and followings lists of the profile, page after page. */
@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    @Test
    public void followersComePageAfterPage() {
        AppHost.startServer();
        String alice = AppHost.signUp("+33600000001", "alice");
        for (int i = 0; i < 25; i++) {
            // Phone numbers and names run from 10 to 34, so the 25 followers are distinct, fan10
            // to fan34, each following alice.
            String follower = YonServer.registerUser("+336000001" + (10 + i), "fan" + (10 + i));
            YonServer.call(follower, "POST", "/app/users/follow", "usersId[]=" + alice);
        }
        Activity list = openList(profile(), R.id.user_followers_block);
        assertEquals("Followers", ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView users = list.findViewById(R.id.content_layout);
        // The first page holds 20 of the 25 followers. fan34, the last to follow, is among them,
        // while fan10 only shows at the end.
        assertTrue(AppHost.waitFor(() -> users.getAdapter().getItemCount() == 20));
        assertTrue(Screen.shows(users, "fan34"));

        // Scrolling to the end of the first page loads the next one.
        users.scrollToPosition(19);
        assertTrue(AppHost.waitFor(() -> users.getAdapter().getItemCount() == 25));
        users.scrollToPosition(24);
        assertTrue(AppHost.waitFor(() -> Screen.shows(users, "fan10")));
    }

    @Test
    public void emptyListsTellSoAndTheFollowingsOneInvites() {
        AppHost.startServer();
        AppHost.signUp("+33600000001", "alice");
        View profile = profile();
        Activity followers = openList(profile, R.id.user_followers_block);
        View screen = followers.getWindow().getDecorView();
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen, "No followers yet")));
        // The empty followers list offers no Share button, unlike the empty followings list below.
        assertFalse(Screen.shows(screen, "Share"));
        // The followers list is finished before the followings list opens on the same profile.
        followers.finish();

        Activity followings = openList(profile, R.id.user_following_block);
        View empty = followings.getWindow().getDecorView();
        assertTrue(AppHost.waitFor(() -> Screen.shows(empty, "Not following anyone yet")));
        Screen.tap(empty, "Share");
        Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), invite.getComponent().getClassName());
        // String.valueOf turns the serializable TYPE_EXTRA into its text, so an enum value
        // compares as "APP_SMS".
        assertEquals("APP_SMS", String.valueOf(invite.getSerializableExtra("TYPE_EXTRA")));
    }

    @Test
    public void aPageAskedForBeforeLeavingShowsOnReturn() {
        AppHost.startServer();
        String alice = AppHost.signUp("+33600000001", "alice");
        String bob = YonServer.registerUser("+33600000002", "bob");
        YonServer.call(bob, "POST", "/app/users/follow", "usersId[]=" + alice);
        profile().findViewById(R.id.user_followers_block).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The user leaves the list before its first page comes, and comes back.
        ActivityController<UserListActivity> list = Robolectric.buildActivity(UserListActivity.class, intent).create().start().resume();
        list.pause().resume().visible();
        assertTrue(AppHost.waitFor(() -> Screen.shows(list.get().getWindow().getDecorView(), "bob")));
    }

    /** One's own profile, opened from the home screen. */
    private static View profile() {
        // Each call launches a new home screen and waits for alice's own profile dialog under
        // MAIN_FRAGMENT.
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.profile_button).performClick();
        assertTrue(AppHost.waitFor(() -> Screen.dialog(home, HomeActivity.MAIN_FRAGMENT) != null
                && Screen.shows(Screen.dialog(home, HomeActivity.MAIN_FRAGMENT), "alice")));
        return Screen.dialog(home, HomeActivity.MAIN_FRAGMENT);
    }

    /** Taps the block of one of the profile's lists. */
    private static Activity openList(View profile, int block) {
        // The list's intent is read from the application's started activities, checked for
        // UserListActivity, then built and set up.
        profile.findViewById(block).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
    }
}
