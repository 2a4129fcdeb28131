/*
 * Robolectric tests of the alert queue from start to finish. Each test starts the fake server and
 * signs up Alice, then writes alerts straight into her alerts node in the Realtime Database,
 * launches Home, and watches its content view and fragment manager. An overlay is found as a
 * MaterialShowcaseView child of the content view, a popup as the fragment tagged "popup", and a
 * bubble by its text. The server side is checked by reading the alerts node back. AppHost.waitFor
 * polls until a condition holds, and idling the main looper for a set time fires timed behaviour
 * such as the bubble fading.
 */
package com.melleria.and.helpers;

import static com.melleria.and.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melleria.and.AppHost;
import com.melleria.and.Databases;
import com.melleria.and.ui.home.UserListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.YonServer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** J28: alerts the server leaves for the user show one at a time and are removed once shown. */
@RunWith(RobolectricTestRunner.class)
public class YonAlertManagerTest {

    /**
     * Three alerts are queued before Home starts: an overlay, a popup with one green "Thanks"
     * button, and a bubble. The popup's push key is kept because it is the only alert that should
     * survive the first round.
     */
    @Test
    public void alertsShowOneAtATimeAndAreRemovedOnceShown() {
        AppHost.startServer();
        String bob = YonServer.registerUser("+33622240001", "bob");
        String alice = AppHost.signUp("+33611140001", "alice");
        // Bob's challenge gives Alice's feed a card to show, which the second test ties to Home
        // being ready to take popups.
        YonServer.call(bob, "POST", "/app/challenges", "{\"title\":\"Sun tomorrow?\",\"hashtag\":\"weather\"}");
        alert(alice, Map.of("type", "OVERLAY", "name", "2ND_SESSION_OVERLAY", "message", "Create your own bet here"));
        String popup = alert(alice, Map.of("type", "POPUP", "name", "GIFT_POPUP", "title", "A gift for you", "message", "50 points",
                "button", List.of(Map.of("title", "Thanks", "color", "green"))));
        alert(alice, Map.of("type", "BUBBLE", "name", "HELLO_BUBBLE", "title", "Nice to see you"));

        // The alerts are already in the database when Home starts, so the first round of alerts
        // Home runs can find all three.
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        ViewGroup content = home.findViewById(android.R.id.content);

        // The overlay shows first, with the bubble beside it; the popup waits.
        assertTrue(AppHost.waitFor(() -> showcase(content) != null));
        assertTrue(texts(showcase(content)).contains("Create your own bet here"));
        assertTrue(AppHost.waitFor(() -> texts(content).contains("Nice to see you")));
        // The popup stays away while the overlay is up. The bubble may show next to the overlay,
        // but the popup must wait its turn.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("popup"));
        // Shown alerts are removed on the server; the waiting one stays.
        assertTrue(AppHost.waitFor(() -> alerts(alice).keySet().equals(Set.of(popup))));

        // The bubble fades away after a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time the bubble's text is gone from the view tree. The
        // overlay is still there and the popup is still held back, so the fade does not move the
        // queue on.
        assertFalse(texts(content).contains("Nice to see you"));
        assertNotNull(showcase(content));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("popup"));

        // Dismissing the overlay removes it; then the popup shows, and is removed on the server too.
        click(showcase(content), "OK");
        // Clicking the overlay's OK takes the showcase view out of the content view at once. Only
        // after that does the popup fragment appear.
        assertNull(showcase(content));
        assertTrue(AppHost.waitFor(() -> popupView(home) != null));
        assertTrue(texts(popupView(home)).contains("A gift for you"));
        // The popup's alert is removed on the server as soon as it shows, before its button is
        // tapped, so the node ends up empty.
        assertTrue(AppHost.waitFor(() -> alerts(alice).isEmpty()));
        // The "Thanks" text comes from the popup's button list. Tapping it dismisses the fragment,
        // which waitFor sees as the tag no longer being found.
        click(popupView(home), "Thanks");
        assertTrue(AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("popup") == null));
    }

    /**
     * This overlay carries a link to Bob's followers. Dismissing it must start UserListActivity
     * and hold the waiting popup back until processAlerts runs a new round.
     */
    @Test
    public void dismissingAnOverlayWithALinkOpensItAndStopsTheQueueUntilTheNextRound() {
        AppHost.startServer();
        String bob = YonServer.registerUser("+33622240001", "bob");
        String alice = AppHost.signUp("+33611140001", "alice");
        YonServer.call(bob, "POST", "/app/challenges", "{\"title\":\"Sun tomorrow?\",\"hashtag\":\"weather\"}");
        alert(alice, Map.of("type", "OVERLAY", "name", "2ND_SESSION_OVERLAY", "message", "See who follows bob",
                "link", "yesorno://users/" + bob + "/followers"));
        alert(alice, Map.of("type", "POPUP", "name", "GIFT_POPUP", "title", "A gift for you", "message", "50 points"));
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        ViewGroup content = home.findViewById(android.R.id.content);
        assertTrue(AppHost.waitFor(() -> showcase(content) != null));
        // The feed takes popups once its first card has bounced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        // Eight seconds of looper time have already passed, so the feed is ready for popups. If
        // the popup stays away below, that is because of the link.
        click(showcase(content), "OK");
        AppHost.idle();
        // getNextStartedActivity takes the intent that following the overlay's link started.
        Intent followers = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), followers.getComponent().getClassName());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("popup"));
        // The next round of alerts shows the popup.
        YonAlertManager.from(home, null).processAlerts();
        // The new round finds the popup still in the database and shows it.
        assertTrue(AppHost.waitFor(() -> popupView(home) != null));
    }

    /**
     * Reads the alerts node as a map from push key to alert. When every alert is removed the node
     * reads as null, which becomes an empty map so callers can compare key sets or call isEmpty.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> alerts(String uid) {
        Object alerts = Databases.read("users/" + uid + "/activities/items/alerts");
        return alerts == null ? Map.of() : (Map<String, Object>) alerts;
    }

    /**
     * push() makes a child with a new chronological key, so alerts written one after another keep
     * that order in the node. The key is returned so a test can name that alert later.
     */
    private static String alert(String uid, Map<String, Object> alert) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference()
                .child("users").child(uid).child("activities/items/alerts").push();
        reference.setValue(alert);
        return reference.getKey();
    }

    /**
     * Returns null both when no fragment is tagged "popup" and when that fragment has no view yet,
     * so waitFor keeps polling in either case.
     */
    private static View popupView(FragmentActivity activity) {
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("popup");
        return popup != null ? popup.getView() : null;
    }

    /**
     * Depth-first walk that clicks every TextView whose text equals the given text exactly, so
     * more than one match can be clicked. Views that are neither a TextView nor a ViewGroup are
     * passed over.
     */
    private static void click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Checks only the direct children of the content view and returns the first showcase it finds.
     * The overlay is expected to be attached straight to android.R.id.content.
     */
    private static MaterialShowcaseView showcase(ViewGroup content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) content.getChildAt(i);
            }
        }
        return null;
    }

}
