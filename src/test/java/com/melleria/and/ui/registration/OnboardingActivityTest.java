/*
 * Exercises the onboarding feed of challenge cards. Alice posts challenges through the server, bob
 * signs up and the screen opens. The find helper walks the view tree depth-first to locate a card
 * by class and, optionally, by the question in its subtitle. swipeTime advances the main looper so
 * page animations finish. One test marks one challenge as interesting, ignores the other, and
 * checks that only the first hashtag stays in bob's interests once Start leads Home. The other
 * test deletes the author before the interest is sent, then destroys the screen while that request
 * is pending.
 */
package com.melleria.and.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.registration.views.ChallengeOnboardingView;
import com.melleria.and.ui.registration.views.MoreChallengeOnbordingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Set;

import standin.server.YonServer;

/** J10: the onboarding feed: interested in one challenge, ignore the other, then start. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    /** The view of that class on screen (with that question, if given), or null. */
    private static View find(View view, Class<?> type, String question) {
        // The question is only compared once the class matches, by reading that view's subtitle
        // text.
        if (type.isInstance(view) && (question == null
                || question.equals(((TextView) view.findViewById(R.id.subtitle)).getText().toString()))) {
            return view;
        }
        // Depth-first search in child order: the first match found wins, and null means no match
        // anywhere under the view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, question);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the page animation run. */
    private static void swipeTime() {
        // Twenty rounds of 50 ms of looper time, about one second of animation, each followed by a
        // short AppHost.settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AppHost.settle(20);
        }
    }

    @Test
    public void interestedInOneIgnoreTheOtherThenStart() {
        AppHost.startServer();
        String alice = YonServer.registerUser("+33688888881", "alice");
        YonServer.call(alice, "POST", "/app/challenges", "{\"title\":\"Will it rain?\",\"hashtag\":\"weather\",\"color\":\"blue\"}");
        YonServer.call(alice, "POST", "/app/challenges", "{\"title\":\"Will PSG win?\",\"hashtag\":\"football\",\"color\":\"green\"}");
        String bob = AppHost.signUp("+33688888880", "bob");
        AppHost.loadUser();
        Activity onboarding = AppHost.startFrom(OnboardingActivity::start);
        View decor = onboarding.getWindow().getDecorView();
        // Polls for the second posted challenge, which suggests the feed orders cards differently
        // from the order they were posted.
        assertTrue(AppHost.waitFor(() -> find(decor, ChallengeOnboardingView.class, "Will PSG win?") != null));
        assertTrue(AppHost.texts(onboarding).contains("alice"));

        find(decor, ChallengeOnboardingView.class, "Will PSG win?").findViewById(R.id.interested_button).performClick();
        // The interest is recorded on the server under the challenge's hashtag, football here, and
        // is polled for.
        assertTrue(AppHost.waitFor(() -> YonServer.interests(bob).contains("football")));
        swipeTime();
        View rain = find(decor, ChallengeOnboardingView.class, "Will it rain?");
        // The screen description is the failure message, so a missing rain card shows what was on
        // screen instead.
        assertNotNull(AppHost.describe(onboarding), rain);
        rain.findViewById(R.id.ignored_button).performClick();
        swipeTime();

        // The card after the challenges is found by class alone, since it has no question.
        find(decor, MoreChallengeOnbordingView.class, null).findViewById(R.id.start_button).performClick();
        assertEquals(HomeActivity.class, AppHost.follow(onboarding).getClass());
        // Exact set equality: ignoring the rain challenge must not add weather.
        assertEquals(Set.of("football"), YonServer.interests(bob));
    }

    /** The user leaves onboarding while an interest is still answered, here with an error: nothing breaks. */
    @Test
    public void leavingWhileAnInterestFails() {
        AppHost.startServer();
        String alice = YonServer.registerUser("+33688888881", "alice");
        YonServer.call(alice, "POST", "/app/challenges", "{\"title\":\"Will it rain?\",\"hashtag\":\"weather\",\"color\":\"blue\"}");
        AppHost.signUp("+33688888880", "bob");
        AppHost.loadUser();
        // Built through a Robolectric controller, not AppHost.startFrom, so the test can drive
        // pause, stop and destroy itself.
        ActivityController<OnboardingActivity> onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup();
        View decor = onboarding.get().getWindow().getDecorView();
        assertTrue(AppHost.waitFor(() -> find(decor, ChallengeOnboardingView.class, "Will it rain?") != null));

        // alice deleted her account (and her challenge) meanwhile.
        YonServer.call(alice, "DELETE", "/app/users", null);
        find(decor, ChallengeOnboardingView.class, "Will it rain?").findViewById(R.id.interested_button).performClick();
        // The activity is torn down before the response arrives; settle lets that response land on
        // a destroyed screen.
        onboarding.pause().stop().destroy();
        AppHost.settle(1_000);
    }
}
