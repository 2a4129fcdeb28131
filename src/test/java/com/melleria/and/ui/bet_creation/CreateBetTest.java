/*
 * Runs the bet creation screens under Robolectric against an in-process server, and checks both
 * what the screens show and what the server stored. Each test starts the server, signs a user up,
 * launches the home activity and goes through CreateBetFlow to the topic picker and then the
 * details screen. Results are read back through feed, which posts to the server's home feed
 * endpoint for that user, so the newest created challenge is its first entry.
 * CreateBetFlow.publish returns true only when the share screen starts, which is how the tests
 * tell a created challenge from a refused one.
 */
package com.melleria.and.ui.bet_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.common.views.BetColorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.YonServer;

/** J14: creating a bet from the home tab (topic, question, colour, duration, story mode, publish). */
@RunWith(RobolectricTestRunner.class)
public class CreateBetTest {

    @Test
    public void publishesABetChosenFromTheHomeTab() {
        AppHost.startServer();
        String alice = AppHost.signUp("+33600000001", "alice");
        // The launched main activity is the home screen, whose New bet button opens the topic
        // picker.
        CreateBetActivity picker = CreateBetFlow.openFromHome(AppHost.launch(new Intent(Intent.ACTION_MAIN)));

        ((EditText) picker.findViewById(R.id.search_edit_text)).setText("foot");
        TextView counter = picker.findViewById(R.id.footer_view);
        // After the four characters typed above, the footer counter is visible and reads 17 left.
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("17 characters left", counter.getText().toString());

        CreateBetDetailsActivity details = CreateBetFlow.pickTopic(picker, "football");
        // One tap on the increase zone moves the duration to 4h30, which the server check below
        // expects as 270 minutes.
        details.findViewById(R.id.inc_duration_button_zone).performClick();
        assertEquals("4h30", ((TextView) details.findViewById(R.id.duration_text)).getText().toString());
        CreateBetFlow.typeQuestion(details, "Will France win the cup?");
        assertTrue(CreateBetFlow.publish(details));

        JsonObject created = feed(alice).get(0).getAsJsonObject();
        assertEquals("Will France win the cup?", created.get("title").getAsString());
        assertEquals("football", created.get("hashtag").getAsString());
        // No colour was tapped, so orange is the colour the details screen starts with.
        assertEquals("orange", created.get("color").getAsString());
        // Both dates are parsed to epoch milliseconds, and the difference divided by 60 000 gives
        // minutes: 4 h 30 is 270.
        assertEquals(270, (date(created, "end_date") - date(created, "start_date")) / 60_000);
        // Once the share screen has been cancelled, the details activity is expected to have set
        // RESULT_OK and to be finishing.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }

    @Test
    public void aQuestionUnderTenCharactersKeepsPublishDisabled() {
        AppHost.startServer();
        String alice = AppHost.signUp("+33600000001", "alice");
        CreateBetDetailsActivity details = CreateBetFlow.pickTopic(
                CreateBetFlow.openFromHome(AppHost.launch(new Intent(Intent.ACTION_MAIN))), "music");

        // "Too short" has nine characters, so publish starts no share screen and returns false
        // after its five-second wait; the server feed stays empty.
        CreateBetFlow.typeQuestion(details, "Too short");
        assertFalse(CreateBetFlow.publish(details));
        assertEquals(0, feed(alice).size());

        // The same page now holds twelve characters, enough to publish, and the feed then has
        // exactly one challenge.
        CreateBetFlow.typeQuestion(details, "Long enough?");
        assertTrue(CreateBetFlow.publish(details));
        assertEquals(1, feed(alice).size());
    }

    @Test
    public void aLockedColourOnlyOpensItsPopupUntilTheColoursAreUnlocked() {
        AppHost.startServer();
        String alice = AppHost.signUp("+33600000001", "alice");
        CreateBetDetailsActivity details = CreateBetFlow.pickTopic(
                CreateBetFlow.openFromHome(AppHost.launch(new Intent(Intent.ACTION_MAIN))), "music");

        // While pink is locked, tapping it only opens the popup tagged "popup" titled More
        // colours; the stored orange below shows the selection did not change.
        colour(details, "pink").performClick();
        AppHost.idle();
        DialogFragment popup = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("popup");
        assertEquals("More colours", ((TextView) popup.requireView().findViewById(R.id.title)).getText().toString());
        popup.dismiss();
        CreateBetFlow.typeQuestion(details, "Is pink allowed here?");
        assertTrue(CreateBetFlow.publish(details));
        assertEquals("orange", feed(alice).get(0).getAsJsonObject().get("color").getAsString());

        // Once the server has unlocked them (after a share of the app), the colours follow the user.
        YonServer.call(alice, "POST", "/app/shares/info/app", "");
        // After the unlock, a fresh picker and details screen are opened so the colour row is
        // built again for the user.
        YonServer.call(alice, "POST", "/app/users/unlockcolors", "");
        details = CreateBetFlow.pickTopic(CreateBetFlow.openFromHome(AppHost.launch(new Intent(Intent.ACTION_MAIN))), "music");
        // A separate local is needed because details was reassigned, and the lambda below can only
        // capture effectively final locals.
        CreateBetDetailsActivity unlocked = details;
        // The unlocked state can arrive after the screen opens, so the test waits until the pink
        // view reports not locked before tapping it.
        AppHost.waitFor(() -> !colour(unlocked, "pink").isLocked());
        colour(details, "pink").performClick();
        CreateBetFlow.typeQuestion(details, "Is pink allowed now?");
        assertTrue(CreateBetFlow.publish(details));
        assertEquals("pink", feed(alice).get(0).getAsJsonObject().get("color").getAsString());
    }

    @Test
    public void storyModeOffersThePlaceholderQuestionsWithoutDuration() {
        AppHost.startServer();
        String alice = AppHost.signUp("+33600000001", "alice");
        CreateBetDetailsActivity details = CreateBetFlow.pickTopic(
                CreateBetFlow.openFromHome(AppHost.launch(new Intent(Intent.ACTION_MAIN))), "story");

        // The story topic hides the duration row, shows 2/4 as the popular count, and prefills the
        // current page's question, which is published unchanged as the title.
        assertEquals(View.GONE, details.findViewById(R.id.duration_layout).getVisibility());
        assertEquals("2/4", ((TextView) details.findViewById(R.id.popular_count)).getText().toString());
        assertEquals("What did I do today?", CreateBetFlow.question(details).getText().toString());
        // With the keyboard up the pages are shown full size, and stay opaque.
        details.onShowKeyboard(800);
        AppHost.idle();
        ViewPager pager = details.findViewById(R.id.challenge_question_pager);
        // Every child page of the pager must have alpha exactly 1, with zero tolerance, while the
        // keyboard is shown.
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(1f, pager.getChildAt(i).getAlpha(), 0f);
        }
        // The keyboard is hidden again before publishing.
        details.onHideKeyboard();
        assertTrue(CreateBetFlow.publish(details));

        JsonObject story = feed(alice).get(0).getAsJsonObject();
        assertEquals("story", story.get("hashtag").getAsString());
        assertEquals("What did I do today?", story.get("title").getAsString());
    }

    @Test
    public void aBetSentJustBeforeTheUserLeavesGoesOnToSharingOnReturn() {
        AppHost.startServer();
        String alice = AppHost.signUp("+33600000001", "alice");
        CreateBetDetailsActivity details = CreateBetFlow.pickTopic(
                CreateBetFlow.openFromHome(AppHost.launch(new Intent(Intent.ACTION_MAIN))), "music");
        CreateBetFlow.typeQuestion(details, "Back in a minute?");
        // Pending activity starts left by earlier screens are drained, so the check after resume
        // can only see a start caused by this publish.
        while (shadowOf(details).getNextStartedActivityForResult() != null) {
            // earlier screens' starts
        }

        details.findViewById(R.id.validate_button).performClick();
        // Pausing right after the click leaves the create call in flight while the activity is in
        // the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(details);
        // The wait confirms the challenge reached the server before the activity resumes; the
        // share screen is then expected to start on resume.
        assertTrue(AppHost.waitFor(() -> feed(alice).size() == 1));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(details);
        assertTrue(AppHost.waitFor(() -> shadowOf(details).getNextStartedActivityForResult() != null));
    }

    /**
     * Casts each child of the colours row to BetColorView and returns the first whose colour name
     * matches; an unknown name fails the test with an AssertionError.
     */
    private static BetColorView colour(CreateBetDetailsActivity details, String name) {
        LinearLayout colours = details.findViewById(R.id.colors);
        for (int i = 0; i < colours.getChildCount(); i++) {
            BetColorView view = (BetColorView) colours.getChildAt(i);
            if (view.getColor().getName().equals(name)) {
                return view;
            }
        }
        throw new AssertionError("no colour " + name);
    }

    /**
     * Returns the value under key as epoch milliseconds, parsed with a fixed US-locale pattern of
     * six fraction digits and a numeric offset; a ParseException becomes an AssertionError so
     * tests need no throws clause.
     */
    private static long date(JsonObject challenge, String key) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.US).parse(challenge.get(key).getAsString()).getTime();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The home feed as the server keeps it for the user, newest first. */
    static JsonArray feed(String uid) {
        // The empty JSON object is the request body; the reply must be a JSON array or
        // getAsJsonArray throws.
        return JsonParser.parseString(YonServer.call(uid, "POST", "/app/challenges/feed/home", "{}")).getAsJsonArray();
    }
}
