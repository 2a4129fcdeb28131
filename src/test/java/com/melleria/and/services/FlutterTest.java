/*
 * Robolectric tests of the Flutter bridge. The contests tab's cached engine and the ranking
 * screen's engine each answer a method channel named by CHANNEL. The tests call that channel the
 * way the Dart side would, through invokeFromDart, then check the answers and the fragments or
 * activity state each call changes on the Android side. Each test starts from a fresh server with
 * Alice signed up and Bob registered, so user ids in the answers can be matched.
 */
package com.melleria.and.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.home.fragments.ChallengesContestFragment;
import com.melleria.and.ui.home.fragments.ContestsFragment;
import com.melleria.and.ui.ranking.RankingFlutterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import standin.server.YonServer;

@RunWith(RobolectricTestRunner.class)
public class FlutterTest {

    /**
     * The routing channel name; call() sends every method on it.
     */
    private static final String CHANNEL = "com.melleria.yesorno/routing";

    private String alice;
    private String bob;

    @Before
    public void setUp() {
        AppHost.startServer();
        alice = AppHost.signUp("+33612345601", "alice");
        bob = YonServer.registerUser("+33612345602", "bob");
    }

    /** J32: the contests tab shows the cached contests engine, whose routing channel answers Dart. */
    @Test
    public void contestsTabAnswersTheRoutingChannel() {
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.contests_button).performClick();
        AppHost.idle();
        // After the tab click, the fragment in the container is the contests screen that holds the
        // engine.
        ContestsFragment contests = (ContestsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        FlutterEngine engine = contests.getFlutterEngine();
        // The entrypoint name shows which Dart main the cached engine was started with, and the
        // screen's text has to contain it too.
        assertEquals("myContestsMain", engine.getDartExecutor().getDartEntrypoint().dartEntrypointFunctionName);
        assertTrue(String.join(" | ", AppHost.texts(home)).contains("myContestsMain"));
        BinaryMessenger dart = engine.getDartExecutor().getBinaryMessenger();

        String base = home.getString(R.string.yon_api_base_url);
        Map<?, ?> environment = (Map<?, ?>) call(dart, "getEnvironment", null);
        // The five fields are joined with "|" so one assertion shows them all. In the environment
        // map apiBaseUrl is the base URL plus "app/", while getApiBaseUrl on its own returns the
        // base without it.
        assertEquals("prod|false|" + home.getString(R.string.project_id) + "|" + base + "app/|" + alice,
                environment.get("flavor") + "|" + environment.get("debug") + "|" + environment.get("projectId")
                        + "|" + environment.get("apiBaseUrl") + "|" + environment.get("userId"));
        assertEquals(home.getString(R.string.project_id), call(dart, "getProjectId", null));
        assertEquals(base, call(dart, "getApiBaseUrl", null));
        assertEquals("prod", call(dart, "getFlavor", null));
        assertEquals(alice, call(dart, "getUserId", null));
        assertEquals(false, call(dart, "isDebug", null));
        // A method name the handler does not know ends in notImplemented.
        assertEquals("notImplemented", call(dart, "other", null));

        // runDeeplink goes through the deeplink router and adds a "UserProfile" fragment, while
        // "profile" with a raw userId adds one tagged "profile". Both must be present afterwards.
        call(dart, "runDeeplink", Map.of("url", "yesorno://users/" + bob));
        call(dart, "profile", Map.of("raw", Map.of("userId", bob)));
        AppHost.idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("UserProfile"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("profile"));

        call(dart, "feedContest", Map.of("raw", Map.of("contestId", "worldcup", "name", "worldcup", "token", "worldcup")));
        AppHost.idle();
        // feedContest puts the contest's challenge feed into the fragment container.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChallengesContestFragment);

        assertFalse(home.isFinishing());
        // screenDidClose finishes the activity that hosts the engine, which here is Home itself.
        call(dart, "screenDidClose", null);
        AppHost.idle();
        assertTrue(home.isFinishing());
    }

    /** J33: a contest's ranking link opens the Flutter ranking screen on its route; Dart can close it. */
    @Test
    public void rankingScreenOpensOnItsRoute() {
        // The ranking link launches straight into RankingFlutterActivity. Its text shows the
        // entrypoint and the first route, built from the signed-in user and the link's contest and
        // name.
        Activity screen = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("yesorno://contests/worldcup/ranking?name=worldcup")));
        assertTrue(screen instanceof RankingFlutterActivity);
        assertEquals("rankingsListMain /rankings?user=" + alice + "&contest=worldcup&name=worldcup",
                String.join(" | ", AppHost.texts(screen)));
        BinaryMessenger dart = ((RankingFlutterActivity) screen).getFlutterEngine().getDartExecutor().getBinaryMessenger();
        assertEquals(alice, call(dart, "getUserId", null));

        call(dart, "profile", Map.of("raw", Map.of("userId", bob)));
        AppHost.idle();
        assertNotNull(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("profile"));
        call(dart, "screenDidClose", null);
        AppHost.idle();
        assertTrue(screen.isFinishing());
    }

    /** Once Home is destroyed, the cached contests engine's channel no longer reaches it. */
    @Test
    public void cachedContestsEngineLetsGoOfAClosedHome() {
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // A second Home is built under the test's control, so it can be destroyed while the
        // engine's messenger is still held here.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().findViewById(R.id.contests_button).performClick();
        AppHost.idle();
        BinaryMessenger dart = ((ContestsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .getFlutterEngine().getDartExecutor().getBinaryMessenger();
        controller.pause().stop().destroy();

        // After destroy, the same profile call answers notImplemented instead of reaching the
        // closed Home.
        assertEquals("notImplemented", call(dart, "profile", Map.of("raw", Map.of("userId", bob))));
    }

    /** Calls a method of the routing channel as the Dart side would; its answer, or "notImplemented". */
    private static Object call(BinaryMessenger dart, String method, Object arguments) {
        // The answer is read as soon as invokeFromDart returns, so only a reply given during that
        // call is seen; otherwise the result is "no answer".
        Object[] answer = {"no answer"};
        dart.invokeFromDart(CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }
}
