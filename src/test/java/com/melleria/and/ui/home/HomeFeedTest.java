/*
 * Tests the home feed pager: newest challenge first, loading of the next page as the user swipes,
 * the end-of-feed card, pull-to-refresh and the card's create button. post creates challenges on
 * the server, and swipeTo moves the ViewPager2 and lets the main looper run. pullToRefresh invokes
 * the refresh listener directly. cardAt reads the ChallengeView at an adapter position, and find
 * searches the visible views for a text.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.bet_creation.CreateBetActivity;
import com.melleria.and.ui.feeds.ChallengeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.server.YonServer;

/** J11: the home feed, newest first, in pages, with pull-to-refresh and its end-of-feed card. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @Test
    public void homeFeedPagesRefreshesAndEndsOnTheCreateCard() throws Exception {
        AppHost.startServer();
        String bob = AppHost.signUp("+33600000002", "bob");
        // Eleven questions, numbered 0 to 10; newest first puts "Question number 10?" at index 0.
        for (int i = 0; i < 11; i++) {
            post(bob, "Question number " + i + "?");
        }
        AppHost.signUp("+33600000001", "alice");
        Activity home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        ViewPager2 pager = home.findViewById(R.id.view_pager);
        // Not asserted: it only waits until the first load shows 11 items.
        AppHost.waitFor(() -> pager.getAdapter().getItemCount() == 11);

        assertEquals("Question number 10?", cardAt(pager, 0).getChallenge().getTitle());
        swipeTo(pager, 10);
        // Reaching index 10 loads more: the count grows to 12, with the oldest question at index
        // 10 and the end-of-feed card at 11.
        assertTrue(AppHost.waitFor(() -> pager.getAdapter().getItemCount() == 12));
        assertEquals("Question number 0?", cardAt(pager, 10).getChallenge().getTitle());

        swipeTo(pager, 11);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains(home.getString(R.string.endoffeed_home_title))));

        post(bob, "A fresh question?");
        swipeTo(pager, 0);
        pullToRefresh(home.findViewById(R.id.swipe_refresh));
        // After the refresh the feed restarts from its first page, so the count is 11 again and
        // the new question is first.
        assertTrue(AppHost.waitFor(() -> pager.getAdapter().getItemCount() == 11
                && cardAt(pager, 0) != null && "A fresh question?".equals(cardAt(pager, 0).getChallenge().getTitle())));

        swipeTo(pager, 10);
        swipeTo(pager, 11);
        // Twelve questions now exist, so paging brings the count to 13 and the end-of-feed card is
        // at index 12.
        AppHost.waitFor(() -> pager.getAdapter().getItemCount() == 13);
        swipeTo(pager, 12);
        View create = find(home.getWindow().getDecorView(), home.getString(R.string.endoffeed_home_create));
        assertNotNull(create);
        create.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateBetActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void post(String uid, String title) {
        YonServer.call(uid, "POST", "/app/challenges", "{\"title\":\"" + title + "\",\"hashtag\":\"sport\",\"color\":\"blue\",\"duration\":60}");
    }

    /** A vertical swipe to that page, as far as the pager lets it go. */
    private static void swipeTo(ViewPager2 pager, int position) {
        // A smooth move, then one second on the main looper and a settle, so the page change and
        // any load it starts can finish.
        pager.setCurrentItem(position, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.settle(200);
    }

    /** What the pull gesture ends in: the layout's refresh listener. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The private mListener field of SwipeRefreshLayout is read by reflection and its
        // onRefresh called, skipping the drag gesture; a rename of that field in the library
        // breaks this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static ChallengeView cardAt(ViewPager2 pager, int position) {
        // ViewPager2's first child is its inner RecyclerView; a position that is not laid out has
        // no holder, and a non-card item is not a ChallengeView, so both give null.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        return holder != null && holder.itemView instanceof ChallengeView ? (ChallengeView) holder.itemView : null;
    }

    private static View find(View view, String text) {
        // Depth-first search for the first shown TextView whose text equals the given one;
        // contentEquals compares any CharSequence, including styled text.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
