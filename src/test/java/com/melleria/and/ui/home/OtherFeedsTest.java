/*
 * Tests the challenge feeds other than the home feed: popular and ending lists, a hashtag, a
 * contest, a single challenge, the stories theme from Explore, and a feed screen that survives
 * recreation. open hands a deep link to HomeActivity, waits until the top fragment is the expected
 * feed and has titles, reads them, and goes back. titles reads the ChallengeView cards laid out in
 * the feed's pager, and row and shows search view trees for a text.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.feeds.ChallengeView;
import com.melleria.and.ui.home.fragments.ChallengesContestFragment;
import com.melleria.and.ui.home.fragments.ChallengesEndpointFragment;
import com.melleria.and.ui.home.fragments.ChallengesHashTagFragment;
import com.melleria.and.ui.home.fragments.ChallengesListFragment;
import com.melleria.and.ui.home.fragments.SingleChallengeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.server.YonServer;

/** J15: the other challenge feeds (theme lists, stories, a single challenge, a contest, a hashtag). */
@RunWith(RobolectricTestRunner.class)
public class OtherFeedsTest {

    @Test
    public void linksAndThemesOpenTheirFeeds() {
        AppHost.startServer();
        String carol = AppHost.signUp("+33600000003", "carol");
        String bob = AppHost.signUp("+33600000002", "bob");
        // Durations of 300, 60 and 120 minutes give the ending order; the weather challenge is
        // ended at once, so it appears in none of the feeds checked.
        String football = post(bob, "Will PSG score twice?", "football", 300);
        post(bob, "Guess where I am", "story", 60);
        post(bob, "Will Brazil win the cup?", "worldcup", 120);
        YonServer.endChallenge(post(bob, "Was it sunny today?", "weather", 30));
        // The only answer goes to the football challenge, which puts it first in the popular list.
        YonServer.call(carol, "POST", "/app/challenges/challenge/" + football + "/bet", "{\"result\":true}");
        AppHost.signUp("+33600000001", "alice");
        HomeActivity home = (HomeActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));

        assertEquals(List.of("Will PSG score twice?", "Will Brazil win the cup?", "Guess where I am"),
                open(home, "yesorno://lists/popular", ChallengesListFragment.class));
        // Soonest end first: 60, then 120, then 300 minutes.
        assertEquals(List.of("Guess where I am", "Will Brazil win the cup?", "Will PSG score twice?"),
                open(home, "yesorno://lists/ending", ChallengesListFragment.class));
        assertEquals(List.of("Will PSG score twice?"), open(home, "yesorno://hashtag?tag=football", ChallengesHashTagFragment.class));
        assertEquals(List.of("Will Brazil win the cup?"), open(home, "yesorno://contests/worldcup/challenges?name=worldcup", ChallengesContestFragment.class));
        assertEquals(List.of("Will PSG score twice?"), open(home, "yesorno://challenges/" + football, SingleChallengeFragment.class));

        // Explore's theme list: each theme opens the feed its url names.
        home.findViewById(R.id.explore_button).performClick();
        AppHost.idle();
        RecyclerView explore = home.findViewById(R.id.recyclerView);
        // More than 6 rows must be loaded before scrolling near the end, where the Stories row
        // lies.
        assertTrue(AppHost.waitFor(() -> explore.getAdapter() != null && explore.getAdapter().getItemCount() > 6));
        explore.scrollToPosition(explore.getAdapter().getItemCount() - 3);
        // row finds only laid-out rows, so it is polled until the scroll has brought Stories on
        // screen.
        assertTrue(AppHost.waitFor(() -> row(explore, "Stories") != null));
        row(explore, "Stories").performClick();
        assertTrue(AppHost.waitFor(() -> top(home) instanceof ChallengesEndpointFragment && titles(top(home)).size() == 1));
        assertEquals(List.of("Guess where I am"), titles(top(home)));
    }

    @Test
    public void aFeedOnItsOwnScreenStaysWhenTheScreenIsRecreated() {
        AppHost.startServer();
        String bob = AppHost.signUp("+33600000002", "bob");
        String football = post(bob, "Will PSG score twice?", "football", 300);
        AppHost.loadUser();
        // The feed screen is started from a bare host activity; the recorded intent is then built
        // with a controller so it can be recreated.
        SubFragmentActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), SingleChallengeFragment.newInstance(football));
        ActivityController<SubFragmentActivity> screen = Robolectric.buildActivity(SubFragmentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The screen turns: it is made again from its saved state.
        screen.recreate();
        // After recreation the single-challenge fragment is restored from saved state and must
        // show its challenge again.
        assertTrue(AppHost.waitFor(() -> Screen.shows(screen.get().getWindow().getDecorView(), "Will PSG score twice?")));
    }

    private static String post(String uid, String title, String hashtag, int minutes) {
        return AppHost.postChallenge(uid, "{\"title\":\"" + title
                + "\",\"hashtag\":\"" + hashtag + "\",\"color\":\"blue\",\"duration\":" + minutes + "}");
    }

    /** Hands the link to the app as a notification or message does; the titles of the feed it opens. */
    private static List<String> open(HomeActivity home, String link, Class<? extends Fragment> feed) {
        home.getDeeplinkService().handle(link);
        // The link is the assertion message, so a failure names the feed that did not open.
        assertTrue(link, AppHost.waitFor(() -> feed.isInstance(top(home)) && !titles(top(home)).isEmpty()));
        AppHost.settle(300);
        List<String> titles = titles(top(home));
        // Going back pops the feed, so the next link opens from the home screen.
        home.onBackPressed();
        AppHost.idle();
        return titles;
    }

    private static Fragment top(HomeActivity home) {
        // The last fragment in the manager's list is taken as the one on top; with no fragments
        // the result is null.
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /** The challenges the feed holds, in its order. */
    private static List<String> titles(Fragment feed) {
        List<String> titles = new ArrayList<>();
        // A feed without a view yields no titles, which keeps the polled wait in open false.
        if (feed.getView() == null) {
            return titles;
        }
        ViewPager2 pager = feed.requireView().findViewById(R.id.view_pager);
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        // Only positions with a laid-out ChallengeView are read, so cards off screen are left out
        // of the list.
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.itemView instanceof ChallengeView) {
                titles.add(((ChallengeView) holder.itemView).getChallenge().getTitle());
            }
        }
        return titles;
    }

    /** The list row (the child of its RecyclerView) that shows that text. */
    private static View row(View view, String text) {
        // The direct children of a RecyclerView are checked first, so the row returned is the list
        // child itself, not an inner text view; other groups are searched recursively.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // Unlike the visibility-checking search in the home feed test, this one also matches
        // hidden views.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
