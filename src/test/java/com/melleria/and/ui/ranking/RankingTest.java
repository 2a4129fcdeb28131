package com.melleria.and.ui.ranking;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.helpers.SharingActivity;
import com.melleria.and.io.SessionManager;
import com.melleria.and.services.RankingService;
import com.melleria.and.ui.registration.InviteFriendsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.YonServer;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    private String alice;

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** J31: the deep link shows alice's rankings; a row opens its list, the share button the sticker share. */
    @Test
    public void rankingsOpenTheListAndShare() {
        alice = AppHost.signUp("+33612345601", "alice");
        YonServer.registerUser("+33612345602", "bob");
        String carol = YonServer.registerUser("+33612345603", "carol");
        // alice wins carol's worldcup challenge: her points, global and in the contest
        String id = AppHost.postChallenge(carol,
                "{\"title\":\"Will France win?\",\"hashtag\":\"worldcup\",\"duration\":60}");
        YonServer.call(alice, "POST", "/app/challenges/challenge/" + id + "/bet", "{\"result\":true}");
        YonServer.endChallenge(id);
        YonServer.call(carol, "POST", "/app/challenges/challenge/" + id + "/result", "result=true");

        Activity rankings = openRankings();
        String shown = String.join(" | ", AppHost.texts(rankings));
        assertTrue(shown, shown.contains("@alice | 50 | points | General ranking | Everyone | 1/3"));
        assertTrue(shown, shown.contains("Ranking #worldcup | Everyone | 1/3"));

        // the contest row's invite: its link goes out by SMS
        ((RecyclerView) rankings.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(2)
                .itemView.findViewById(R.id.invite_button).performClick();
        Robolectric.buildActivity(SharingActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent[] sms = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (sms[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals("https://melleria.test-app.link/contests/worldcup", sms[0].getStringExtra("InviteFriendsActivity.LINK_EXTRA"));

        FragmentActivity list = openList(rankings, R.id.general_layout);
        assertTrue(AppHost.waitFor(() -> page(list, 0).getAdapter().getItemCount() == 3));
        assertTrue(String.join(" | ", AppHost.texts(list)).startsWith("General ranking | All | My friends | #1 | alice | 50 | #2 | bob | 0"));

        list.findViewById(R.id.share_bt).performClick();
        assertEquals(SharingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // alice's contest points reach the screen on the main thread.
        Thread[] delivered = {null};
        new RankingService((YonBaseActivity) list).observeRanking(SessionManager.getInstance().getUser(), "worldcup")
                .subscribe(points -> delivered[0] = Thread.currentThread());
        assertTrue(AppHost.waitFor(() -> delivered[0] != null));
        assertEquals(Looper.getMainLooper().getThread(), delivered[0]);
    }

    /** J31: the list opens around alice and loads the pages above (also across a pause) and below as the user scrolls. */
    @Test
    public void rankingListPagesBothWays() {
        signUpAliceAmong(22, 22);
        FragmentActivity list = openList(openRankings(), R.id.general_layout);
        RecyclerView users = page(list, 0);
        assertTrue(AppHost.waitFor(() -> users.getAdapter().getItemCount() == 40));
        List<Integer> rows = rowsAsNotified(users.getAdapter());

        // The user looks away (another app over the screen) while the page above is on its way.
        Runnable back = AppHost.holdBackgroundWork();
        users.scrollToPosition(0);
        assertTrue(AppHost.waitFor(() -> users.getAdapter().getItemCount() == 41));
        getInstrumentation().callActivityOnPause(list);
        getInstrumentation().callActivityOnResume(list);
        back.run();
        assertTrue(AppHost.waitFor(() -> users.getAdapter().getItemCount() == 42));
        users.scrollToPosition(41);
        assertTrue(AppHost.waitFor(() -> users.getAdapter().getItemCount() == 45));
        // Each loader row that was shown became a user row or was removed, as the list told its view.
        AppHost.settle(500);
        assertEquals(rowsAsNotified(users.getAdapter()), rows);
    }

    /**
     * The row types of the adapter now, kept up to date from the changes it notifies (a changed or
     * inserted row takes the type the adapter gives for it then).
     */
    private static List<Integer> rowsAsNotified(RecyclerView.Adapter<?> adapter) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItemViewType(i));
        }
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                for (int i = start; i < start + count; i++) {
                    rows.set(i, adapter.getItemViewType(i));
                }
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                for (int i = start; i < start + count; i++) {
                    rows.add(i, adapter.getItemViewType(i));
                }
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows.subList(start, start + count).clear();
            }
        });
        return rows;
    }

    /** A short list is near both ends at once: both pages load (empty), and neither leaves its loader row. */
    @Test
    public void shortRankingListLoadsBothEndsAtOnce() {
        signUpAliceAmong(7, 7);
        RecyclerView users = page(openList(openRankings(), R.id.general_layout), 0);
        assertTrue(AppHost.waitFor(() -> users.getAdapter().getItemCount() == 15));
        List<Integer> rows = rowsAsNotified(users.getAdapter());

        users.scrollBy(0, 10);
        AppHost.settle(1000);
        assertEquals(15, users.getAdapter().getItemCount());
        assertEquals(rowsAsNotified(users.getAdapter()), rows);
    }

    /** Without friends, the friends ranking shows the invite placeholder, whose button invites. */
    @Test
    public void friendsRankingWithoutFriendsShowsInvite() {
        alice = AppHost.signUp("+33612345601", "alice");
        YonServer.registerUser("+33612345602", "bob");
        FragmentActivity list = openList(openRankings(), R.id.following_layout);
        View placeholder = ((View) page(list, 1).getParent()).findViewById(R.id.no_results_layout);
        assertTrue(AppHost.waitFor(() -> placeholder.getVisibility() == View.VISIBLE));

        placeholder.findViewById(R.id.more_friends_placeholder_yes_bt).performClick();
        assertEquals(InviteFriendsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Registers before users, signs up alice, then after users: all without points, ranked in that order. */
    private void signUpAliceAmong(int before, int after) {
        for (int i = 0; i < before + after; i++) {
            if (i == before) {
                alice = AppHost.signUp("+33612345601", "alice");
            }
            YonServer.registerUser("+336123457" + (10 + i), "user" + i);
        }
    }

    private Activity openRankings() {
        Activity rankings = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("yesorno://users/" + alice + "/rankings")));
        assertTrue(rankings instanceof RankingActivity);
        assertTrue(AppHost.waitFor(() -> rankings.findViewById(R.id.general_layout) != null));
        return rankings;
    }

    /** Taps the global ranking's row (everyone or friends) and returns the list it opens. */
    private FragmentActivity openList(Activity rankings, int row) {
        rankings.findViewById(row).performClick();
        Activity list = AppHost.follow(rankings);
        assertTrue(list instanceof RankingListActivity);
        return (FragmentActivity) list;
    }

    /** The users of page 0 (everyone) or 1 (friends). */
    private static RecyclerView page(FragmentActivity list, int page) {
        List<androidx.fragment.app.Fragment> fragments = list.getSupportFragmentManager().getFragments();
        return fragments.get(page).requireView().findViewById(R.id.content_layout);
    }
}
