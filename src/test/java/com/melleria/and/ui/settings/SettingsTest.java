/*
 * Robolectric tests for the user settings screen. Each test opens the settings activity from the
 * home screen and clicks rows of its RecyclerView. It then reads the user's record back from the
 * server as JSON to check what was saved. Saves land asynchronously, so server checks poll with
 * AppHost.waitFor instead of asserting once. Links that leave the app are checked through the
 * intents Robolectric records as started activities. The purchase test reads log tags, default
 * shared preferences and the server profile to show that nothing was granted.
 */
package com.melleria.and.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melleria.and.AppHost;
import com.melleria.and.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.server.YonServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * User id returned by AppHost.signUp. It is used both as the caller of YonServer.call and as
     * the path of the user lookup in user().
     */
    private String alice;

    @Before
    public void setUp() {
        // Runs before each test: the server is started first, then the sign-up that yields the id
        // the helpers use.
        AppHost.startServer();
        alice = AppHost.signUp("+33612345601", "alice");
    }

    /** J34: the daily time and a switch reach the server; terms and support leave to their intents; the version shows. */
    @Test
    public void settingsSaveAndLeaveToTermsAndSupport() {
        FragmentActivity settings = openSettings();
        settings.findViewById(R.id.daily8).performClick();
        // Polled rather than asserted once, so a save that reaches the server after the click
        // returns still passes.
        assertTrue(AppHost.waitFor(() -> "08:00:00".equals(notification().get("dailyTime").getAsString())));
        // Row 3 toggles contestNewSimilar, the field checked next. row() scrolls to it first so
        // its view holder exists.
        row(settings, 3).performClick();
        assertTrue(AppHost.waitFor(() -> !notification().get("contestNewSimilar").getAsBoolean()));
        // Checked again after the switch was saved, so saving a switch must resend the chosen
        // daily time and not clear it.
        assertEquals("08:00:00", notification().get("dailyTime").getAsString());

        // Robolectric records started intents instead of running them. getNextStartedActivity
        // hands them back in order: first the terms intent, then the support one.
        row(settings, 5).performClick();
        assertEquals("http://127.0.0.1:8089/terms", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        row(settings, 6).performClick();
        // The support intent carries the mail intent in its EXTRA_INTENT extra. The assertion
        // joins action, data and first recipient so that one comparison checks all three.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " mailto: support@example.com", mail.getAction() + " " + mail.getDataString()
                + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A mail app of the device takes it.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Intent.resolveActivity matches only activities whose filter has CATEGORY_DEFAULT, so the
        // filter needs it as well as the SENDTO action and the mailto scheme.
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        // Robolectric's shadow package manager must know the component before a filter can be
        // added for it, hence this call comes first.
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(mailApp, sendTo);
        assertEquals(mailApp, mail.resolveActivity(settings.getPackageManager()));
        // Row 9 is the version row; its title view shows the app version.
        assertEquals("Version 1.0-1", ((TextView) row(settings, 9).findViewById(R.id.title)).getText().toString());
    }

    /** A user without a daily time (none of the four) still saves a switch: the time is left out. */
    @Test
    public void settingsSaveWithoutDailyTime() {
        // Stores an empty daily_time with every switch on, before the screen opens, so settings
        // load a user who has none of the four times.
        YonServer.call(alice, "PATCH", "/app/users/notification", "daily_time=&contest_new_challenge=true&contest_ended=true"
                + "&contest_new_similar=true&friend_first_challenge=true&badge_obtained=true&badge_almost_obtained=true");
        AppHost.idle();
        FragmentActivity settings = openSettings();
        // Row 4 turns friendFirstChallenge off. The next check shows that the save kept dailyTime
        // empty rather than filling in a time.
        row(settings, 4).performClick();
        assertTrue(AppHost.waitFor(() -> !notification().get("friendFirstChallenge").getAsBoolean()));
        assertEquals("", notification().get("dailyTime").getAsString());
    }

    /** J35: the star row's purchase link goes to billing, which has no store: nothing is bought or unlocked. */
    @Test
    public void starPurchaseIsNeverGranted() {
        FragmentActivity settings = openSettings();
        // The purchase link shows a dialog fragment tagged popup, and its first button confirms
        // the purchase.
        settings.findViewById(R.id.billing_star).performClick();
        AppHost.idle();
        DialogFragment popup = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("popup");
        popup.requireView().findViewById(R.id.button_1).performClick();
        // BillingClient answers through posts to the main looper, so the test lets them run before
        // reading the logs.
        AppHost.settle(1000);

        // The first BillingService entry names the product. The first BillingManager entry carries
        // code 3, BILLING_UNAVAILABLE in BillingClient.BillingResponseCode.
        assertEquals("purchase of com.melleria.and.star", ShadowLog.getLogsForTag("BillingService").get(0).msg);
        assertEquals("Billing setup failed: 3", ShadowLog.getLogsForTag("BillingManager").get(0).msg);
        // No activity was started, so no purchase screen opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // No PURCHASE_DATA key is stored, and the server profile grants neither star nor
        // extendedcolors.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getAll().keySet().stream()
                .noneMatch(key -> key.startsWith("PURCHASE_DATA")));
        JsonObject profile = user().getAsJsonObject("profile");
        assertFalse(profile.get("star").getAsBoolean() || profile.get("extendedcolors").getAsBoolean());
    }

    /**
     * Launches home, asks UserSettingsActivity.start to open settings from it, then follows the
     * started intent. Waiting for daily8 makes sure the settings content has loaded before any
     * click.
     */
    private FragmentActivity openSettings() {
        Activity home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        UserSettingsActivity.start(home);
        Activity settings = AppHost.follow(home);
        assertTrue(settings instanceof UserSettingsActivity);
        assertTrue(AppHost.waitFor(() -> settings.findViewById(R.id.daily8) != null));
        return (FragmentActivity) settings;
    }

    /** The settings row at the position, scrolled into view. */
    private static View row(Activity settings, int position) {
        RecyclerView rows = settings.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // scroll and idle must come first. A position past the list's end then fails with a
        // NullPointerException.
        rows.scrollToPosition(position);
        AppHost.idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Fetches the record afresh on each call, which is what lets the waitFor lambdas see saves
     * made after the click.
     */
    private JsonObject user() {
        return JsonParser.parseString(YonServer.call(alice, "GET", "/app/users/user/" + alice, null)).getAsJsonObject();
    }

    /**
     * Holds dailyTime as HH:mm:ss, or an empty string when unset, plus one boolean per switch.
     */
    private JsonObject notification() {
        return user().getAsJsonObject("notification");
    }
}
