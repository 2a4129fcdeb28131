/*
 * Tests the profile dialog in two cases. In the first, alice opens her own profile and checks its
 * counts and badges, saves a description through the keyboard's Done action, and opens settings
 * and ranking. In the second, alice opens bob's profile, finds his description read-only, toggles
 * following him and opens their direct chat. Each UI step is checked against what the server
 * returns, and activity starts are read back through nextStarted(). A last test checks User.copy()
 * and withDescription() on their own.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.User;
import com.melleria.and.ui.ranking.RankingFlutterActivity;
import com.melleria.and.ui.settings.UserSettingsActivity;
import com.melleria.and.ui.threads.ThreadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.YonServer;

/** J18: the profile dialog, one's own and another user's. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void ownProfileShowsCountsBadgesAndEditsTheDescription() {
        AppHost.startServer();
        // Bob exists on the server only. Alice signs up through AppHost, and the launched app then
        // shows her as the profile owner.
        String bob = YonServer.registerUser("+33600000002", "bob");
        String alice = AppHost.signUp("+33600000001", "alice");
        YonServer.call(bob, "POST", "/app/users/follow", "usersId[]=" + alice);
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));

        // From the Explore tab (the home feed, empty here, takes no popup over it).
        home.findViewById(R.id.explore_button).performClick();
        AppHost.idle();
        home.findViewById(R.id.profile_button).performClick();
        // The dialog can still be null before it is shown, so both checks sit inside the wait, and
        // the second lookup is only made once the first is non-null.
        assertTrue(AppHost.waitFor(() -> Screen.dialog(home, HomeActivity.MAIN_FRAGMENT) != null
                && Screen.shows(Screen.dialog(home, HomeActivity.MAIN_FRAGMENT), "alice")));
        View profile = Screen.dialog(home, HomeActivity.MAIN_FRAGMENT);
        // Bob's follow gives alice 1 follower; she follows nobody, so following reads 0.
        assertEquals("1", ((TextView) profile.findViewById(R.id.user_followers)).getText().toString());
        assertEquals("0", ((TextView) profile.findViewById(R.id.user_following)).getText().toString());
        // One follower gives the celebrity badge; the badges not started are left empty.
        assertTrue(Screen.shows(profile, "Celebrity"));
        assertFalse(Screen.shows(profile, "Top player"));
        // Tapping a badge opens a "popup" dialog with the hint for reaching its next level.
        Screen.tap(profile, "Celebrity");
        assertTrue(AppHost.waitFor(() -> Screen.dialog(home, "popup") != null
                && Screen.shows(Screen.dialog(home, "popup"), "Get followers to move up a level.")));

        // The description is typed and sent with the keyboard's action key.
        EditText description = profile.findViewById(R.id.user_mood);
        description.requestFocus();
        EditorInfo editor = new EditorInfo();
        // Creating the input connection fills EditorInfo. The checks ask for plain text, a Done
        // action, and IME_FLAG_NO_ENTER_ACTION left clear, so that the Enter key sends Done
        // instead of a new line.
        InputConnection keyboard = description.onCreateInputConnection(editor);
        assertEquals(EditorInfo.TYPE_CLASS_TEXT, editor.inputType & EditorInfo.TYPE_MASK_CLASS);
        assertEquals(EditorInfo.IME_ACTION_DONE, editor.imeOptions & EditorInfo.IME_MASK_ACTION);
        assertEquals(0, editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        // A cursor position of 1 puts the cursor just after the committed text, as a keyboard
        // would.
        keyboard.commitText("Loves football", 1);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // The description is saved only through the Done action, so the test polls the server
        // until the new value comes back.
        assertTrue(AppHost.waitFor(() -> YonServer.call(alice, "GET", "/app/users/user/" + alice, null)
                .contains("\"description\":\"Loves football\"")));

        profile.findViewById(R.id.settings).performClick();
        assertEquals(UserSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        profile.findViewById(R.id.ranking_block).performClick();
        assertEquals(RankingFlutterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void otherProfileFollowsUnfollowsAndOpensTheChat() {
        AppHost.startServer();
        String bob = YonServer.registerUser("+33600000002", "bob");
        // The body is form-encoded, where "+" stands for a space, so the description stored is
        // "Tennis fan".
        YonServer.call(bob, "PATCH", "/app/users", "description=Tennis+fan");
        String alice = AppHost.signUp("+33600000001", "alice");
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        View profile = Screen.profileOf(home, "bob");
        EditText description = profile.findViewById(R.id.user_mood);
        assertTrue(AppHost.waitFor(() -> description.getVisibility() == View.VISIBLE && "Tennis fan".equals(description.getText().toString())));
        // On another user's profile the description is shown but cannot be edited, and the
        // following block is hidden.
        assertFalse(description.isEnabled());
        assertEquals(View.GONE, profile.findViewById(R.id.user_following_block).getVisibility());

        Screen.tap(profile, "Follow");
        assertTrue(AppHost.waitFor(() -> Screen.shows(profile, "Unfollow")));
        // The server is checked after the button flips, so the label change must follow a saved
        // follow, not only a local one.
        assertTrue(YonServer.call(alice, "GET", "/app/users/user/" + bob, null).contains("\"followed\":true"));
        Screen.tap(profile, "Unfollow");
        assertTrue(AppHost.waitFor(() -> Screen.shows(profile, "Follow")));
        assertTrue(YonServer.call(alice, "GET", "/app/users/user/" + bob, null).contains("\"followed\":false"));

        profile.findViewById(R.id.messages).performClick();
        Intent chat = nextStarted();
        assertEquals(ThreadActivity.class.getName(), chat.getComponent().getClassName());
        // A direct thread id is "user;" followed by both ids in ascending String order. With ids
        // "a1" and "b2", either user gets "user;a1;b2".
        assertEquals("user;" + (alice.compareTo(bob) < 0 ? alice + ";" + bob : bob + ";" + alice), chat.getStringExtra("EXTRA_THREAD_ID"));
    }

    /** The user a description edit leaves (a copy) keeps the follow, the bet and the mood; a user without a profile gets one. */
    @Test
    public void aUsersCopyKeepsFollowBetAndMood() {
        // The JSON is parsed with the app's Gson setup from RetrofitRx, so the fields map as they
        // do for server replies.
        User bob = RetrofitRx.generateGson().fromJson("{\"id\":\"u2\",\"followed\":true,\"bet\":true,"
                + "\"profile\":{\"username\":\"bob\",\"description\":\"Tennis fan\"}}", User.class);
        User copy = bob.copy();
        assertTrue(copy.isFollowed() && copy.getBet());
        assertEquals("Tennis fan", copy.getProfile().getDescription());
        // A User built empty has no profile given; withDescription must still return one that
        // holds the text.
        assertEquals("Golf fan", new User().withDescription("Golf fan").getProfile().getDescription());
    }

    /**
     * getNextStartedActivity removes the intent it returns. The lambda therefore stores it in the
     * one-element array while testing it, so the intent the wait found is the one returned.
     */
    private static Intent nextStarted() {
        Intent[] next = new Intent[1];
        AppHost.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
