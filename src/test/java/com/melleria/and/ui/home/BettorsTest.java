/*
 * Tests the list of players who answered a challenge, opened by tapping the players count on its
 * home feed card. challengeOfBob registers an author and posts a 60-minute challenge. openBettors
 * launches home, taps the count and polls until a ChallengeBettorsFragment has a view. The first
 * test fills the challenge with 25 answers, two from followed players, then checks paging, the
 * friends filter and where the selector cursor is drawn. The second checks the invite banner, the
 * empty-friends placeholder and both of its buttons.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.helpers.SharingActivity;
import com.melleria.and.ui.home.fragments.ChallengeBettorsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.server.YonServer;

/** J23: the players who answered a challenge, all or friends only, page after page. */
@RunWith(RobolectricTestRunner.class)
public class BettorsTest {

    @Test
    public void allBettorsComePageAfterPageAndFriendsFilterThem() {
        AppHost.startServer();
        String challenge = challengeOfBob();
        String alice = AppHost.signUp("+33600000001", "alice");
        // Players are named fan10 to fan34, and the phone suffix uses the same 10 + i so each
        // number is distinct; i equal to 1 or 2 (fan11 and fan12) are followed by the signed-in
        // user and form the friends set.
        for (int i = 0; i < 25; i++) {
            String player = YonServer.registerUser("+336000001" + (10 + i), "fan" + (10 + i));
            YonServer.call(player, "POST", "/app/challenges/challenge/" + challenge + "/bet", "{\"result\":true}");
            if (i == 1 || i == 2) {
                YonServer.call(alice, "POST", "/app/users/follow", "usersId[]=" + player);
            }
        }
        View bettors = openBettors();
        RecyclerView list = bettors.findViewById(R.id.challenge_bettors_rv);
        // fan34 answered last and shows on the first page; fan10, the first to answer, only
        // appears once the next page has loaded.
        assertTrue(AppHost.waitFor(() -> Screen.shows(list, "fan34")));

        // The end of the first page brings the next one.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Scrolling again inside the poll follows the end of the list as each appended page raises
        // the item count.
        assertTrue(AppHost.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return Screen.shows(list, "fan10");
        }));

        // Scrolling back to the top and idling before the switch makes the friends rows lay out
        // from position 0.
        list.scrollToPosition(0);
        AppHost.idle();
        View friends = bettors.findViewById(R.id.view_selector_friends);
        friends.performClick();
        // One second on the main looper lets the selector's slide finish before its position is
        // measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppHost.waitFor(() -> Screen.shows(list, "fan11") && Screen.shows(list, "fan12")));
        // The cursor (the second rectangle drawn, after the track) slid under the friends button.
        View selector = (View) friends.getParent();
        // Drawing into an offscreen bitmap canvas makes Robolectric's shadow canvas record each
        // rect, so getDrawnRect(1) can be compared to the button's x within 1 pixel.
        Canvas canvas = new Canvas(Bitmap.createBitmap(selector.getWidth(), selector.getHeight(), Bitmap.Config.ARGB_8888));
        selector.draw(canvas);
        assertEquals(friends.getX(), shadowOf(canvas).getDrawnRect(1).rect.left, 1);
        // fan34 is not followed, so the friends filter must drop it.
        assertFalse(Screen.shows(list, "fan34"));
    }

    @Test
    public void bannerGoesOnceSharedAndWithoutFriendsThePlaceholderInvites() {
        AppHost.startServer();
        String challenge = challengeOfBob();
        String carol = YonServer.registerUser("+33600000003", "carol");
        // One answer from a player who is not followed: the all list has a row while the friends
        // list stays empty.
        YonServer.call(carol, "POST", "/app/challenges/challenge/" + challenge + "/bet", "{\"result\":false}");
        AppHost.signUp("+33600000001", "alice");
        View bettors = openBettors();
        assertTrue(AppHost.waitFor(() -> Screen.shows(bettors, "carol")));

        // The invite banner stays until an invitation is sent.
        View banner = bettors.findViewById(R.id.bottom_message);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Activity home = (Activity) bettors.getContext();
        ShadowActivity.IntentForResult share = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SharingActivity.class.getName(), share.intent.getComponent().getClassName());
        // A RESULT_OK with no data is enough for the banner to hide.
        shadowOf(home).receiveResult(share.intent, Activity.RESULT_OK, null);
        AppHost.idle();
        assertEquals(View.GONE, banner.getVisibility());

        // No friend answered: the placeholder invites them.
        bettors.findViewById(R.id.view_selector_friends).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View placeholder = bettors.findViewById(R.id.empty_friends_placeholder);
        assertTrue(AppHost.waitFor(() -> placeholder.getVisibility() == View.VISIBLE));
        placeholder.findViewById(R.id.more_friends_placeholder_yes_bt).performClick();
        Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), invite.getComponent().getClassName());
        // The extra is read as a Serializable, so String.valueOf compares its text form with
        // "CHALLENGE_SMS".
        assertEquals("CHALLENGE_SMS", String.valueOf(invite.getSerializableExtra("TYPE_EXTRA")));
        // No declines: nothing is sent and the placeholder goes.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        placeholder.findViewById(R.id.more_friends_placeholder_no_bt).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(View.GONE, placeholder.getVisibility());
    }

    /**
     * Registers the author and posts a 60-minute challenge, returning its id; callers run it
     * before the signed-in user signs up.
     */
    private static String challengeOfBob() {
        String bob = YonServer.registerUser("+33600000002", "bob");
        return AppHost.postChallenge(bob,
                "{\"title\":\"Will Paris win?\",\"hashtag\":\"football\",\"duration\":60}");
    }

    /** Taps the players count of the challenge on the home feed. */
    private static View openBettors() {
        // Waiting for the title ensures the card, and its bettor_count view, is laid out before
        // the tap.
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppHost.waitFor(() -> Screen.shows(home.getWindow().getDecorView(), "Will Paris win?")));
        home.findViewById(R.id.bettor_count).performClick();
        // One-element array for the lambda; the loop keeps the last ChallengeBettorsFragment that
        // has a view.
        Fragment[] bettors = new Fragment[1];
        assertTrue(AppHost.waitFor(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ChallengeBettorsFragment && fragment.getView() != null) {
                    bettors[0] = fragment;
                }
            }
            return bettors[0] != null;
        }));
        return bettors[0].requireView();
    }
}
