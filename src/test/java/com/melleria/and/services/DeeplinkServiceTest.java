/*
 * Robolectric tests of the deeplink router. Home is launched against the fake server, each link is
 * passed to Home's DeeplinkService, and the result is read from the fragment manager and the
 * application's queue of started activities. shown() reduces that state to one string: the simple
 * name of the top fragment, followed by " > " and the started activity's class name or "VIEW" plus
 * its data when something was started. reset() brings Home back to its base state after each link,
 * so every row of the route table checks only what its own link did.
 */
package com.melleria.and.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melleria.and.AppHost;
import com.melleria.and.Databases;
import com.melleria.and.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import standin.server.YonServer;

/** J30: each link DeeplinkService handles, given to Home, reaches its screen or action; the others do nothing. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkServiceTest {

    /**
     * Walks a table of links in order. Each row gives the link, the expected shown() string, and
     * optionally key=value for one extra of the intent it starts.
     */
    @Test
    public void everyRouteReachesItsScreenOrActionFromHome() {
        AppHost.startServer();
        String bob = YonServer.registerUser("+33622250001", "bob");
        String alice = AppHost.signUp("+33611150001", "alice");
        String challenge = AppHost.postChallenge(bob,
                "{\"title\":\"Sun tomorrow?\",\"hashtag\":\"weather\"}");
        // The store links are expected to open the app's own market page, named by the running
        // package so the check follows the application id.
        String market = "VIEW market://details?id=" + RuntimeEnvironment.getApplication().getPackageName();

        // A link the app is opened with goes through the launcher to Home, which follows it.
        HomeActivity home = (HomeActivity) AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("yesorno://activities/messages")));
        assertTrue(AppHost.waitFor(() -> "MessagesFragment".equals(shown(home))));
        reset(home);

        // link -> what shows: the fragment on top of Home, then the screen started from it, if any; and an extra it got.
        String[][] routes = {
                {"yesorno://challenges/" + challenge, "SingleChallengeFragment"},
                {"yesorno://challenges/" + challenge + "/share?platform=sms", "HomeFragment > SharingActivity", "TYPE_EXTRA=CHALLENGE_SMS"},
                {"yesorno://challenges/" + challenge + "/bets", "ChallengeBettorsFragment"},
                {"yesorno://challenges/" + challenge + "/comments", "ThreadFragment"},
                {"yesorno://users/" + bob, "ProfileFragment"},
                {"yesorno://users/" + bob + "/rankings", "HomeFragment > RankingActivity"},
                {"yesorno://users/" + bob + "/feed/challenge", "HomeFragment > UserChallengesActivity", "EXTRA_CHALLENGE_TYPE=CREATED_CHALLENGES"},
                {"yesorno://users/" + bob + "/feed/story", "HomeFragment > UserChallengesActivity", "EXTRA_CHALLENGE_TYPE=CREATED_STORIES"},
                {"yesorno://users/" + bob + "/feed/bet", "HomeFragment > UserChallengesActivity", "EXTRA_CHALLENGE_TYPE=PLAYED_CHALLENGES"},
                {"yesorno://users/" + bob + "/followers", "HomeFragment > UserListActivity", "isFollowers=true"},
                {"yesorno://users/" + bob + "/followings", "HomeFragment > UserListActivity", "isFollowers=false"},
                {"yesorno://contests/worldcup/challenges?name=worldcup&token=worldcup", "ChallengesContestFragment"},
                {"yesorno://contest/worldcup/ranking?name=worldcup", "HomeFragment > RankingFlutterActivity",
                        "route=/rankings?user=" + alice + "&contest=worldcup&name=worldcup"},
                {"yesorno://contests/worldcup/share?name=worldcup&token=worldcup", "HomeFragment > SharingActivity", "TYPE_EXTRA=CONTEST_SMS"},
                {"yesorno://lists/sport", "ChallengesListFragment"},
                {"yesorno://reviewapp", "HomeFragment > " + market},
                {"yesorno://rateapp?reward=20", "HomeFragment > " + market},
                {"yesorno://appstore", "HomeFragment > " + market},
                {"yesorno://invite_users", "HomeFragment > SharingActivity", "TYPE_EXTRA=APP_SMS"},
                {"yesorno://create_challenge?tag=football", "HomeFragment > CreateBetActivity", "EXTRA_HASHTAG=football"},
                {"yesorno://create_challenge", "HomeFragment > CreateBetActivity"},
                {"yesorno://badge/share/celebrite", "HomeFragment > SharingActivity", "TYPE_EXTRA=BADGE_STICKER"},
                {"yesorno://hashtag?tag=football", "ChallengesHashTagFragment"},
                {"yesorno://messaging/threads/challenge;" + challenge + "?title=Sun&color=blue", "ThreadFragment"},
                {"yesorno://myContests?status=discover&boostContestId=worldcup", "ContestsFragment"},
                {"yesorno://home", "HomeFragment"},
                {"yesorno://contests/worldcup/ranking?name=worldcup&screen=myContests", "ContestsFragment > RankingFlutterActivity"},
                {"yesorno://home", "HomeFragment"},
                {"yesorno://activities/messages", "MessagesFragment"},
                {"https://example.com/page?x=1", "HomeFragment > VIEW https://example.com/page?x=1"},
                // Actions without a screen: the purchase (billing unavailable here) and a server action.
                {"yesorno://purchase/star?from=settings", "HomeFragment"},
                {"yesorno://action/-contests-contest-worldcup-boost", "HomeFragment"},
                // Links it does not know, or without what they need, do nothing.
                {"yesorno://nowhere/" + challenge, "HomeFragment"},
                {"yesorno://users", "HomeFragment"},
                {"yesorno://challenges/" + challenge + "/unknown", "HomeFragment"},
        };
        for (String[] route : routes) {
            // Clearing the started activities first means peekNextStartedActivity sees only what
            // this link started.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            home.getDeeplinkService().handle(route[0]);
            AppHost.settle(300);
            // waitFor's result is not asserted, so a route that never arrives is reported by the
            // assertEquals below, with the link as the message and the actual screen as the value.
            AppHost.waitFor(() -> route[1].equals(shown(home)), 5_000);
            assertEquals(route[0], route[1], shown(home));
            if (route.length > 2) {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                // The key is the text before the first '=', so
                // "route=/rankings?user=...&contest=..." gives "route", and the expected value
                // keeps its own '=' signs.
                String key = route[2].substring(0, route[2].indexOf('='));
                // The extra's value is turned into text by concatenation, so a boolean compares as
                // "true" or "false" and an enum by its name.
                assertEquals(route[0], route[2], key + "=" + started.getExtras().get(key));
            }
            reset(home);
        }
        // The purchase row shows only through the log line it writes. The server action row shows
        // only through its effect: Alice's worldcup contest points are stored as 10, and the
        // database returns them as a Long.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("purchase of com.melleria.and.star")));
        assertEquals(10L, Databases.read("users/" + alice + "/user/points/contest/worldcup/points"));
    }

    /** On a device without a store app, the review link opens the store's web page. */
    @Test
    public void reviewLinkWithoutAStoreOpensTheWebPage() {
        AppHost.startServer();
        AppHost.signUp("+33611150002", "alice");
        HomeActivity home = (HomeActivity) AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("yesorno://home")));
        String page = "https://play.google.com/store/apps/details?id=" + home.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        home.getDeeplinkService().handle("yesorno://reviewapp");
        AppHost.settle(300);
        // The page URL must be the data of the next intent started.
        assertEquals(page, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /** The fragment on top of Home, then the screen or the other app started, if any. */
    private static String shown(HomeActivity home) {
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        // Home is expected to hold at least one fragment; the last one in the manager's list
        // counts as the one on top.
        String top = fragments.get(fragments.size() - 1).getClass().getSimpleName();
        // peek rather than get, so the intent stays queued for the extra check in the route loop.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started == null) {
            return top;
        }
        // An explicit intent shows only the class name after the last '.', so
        // "com.melleria.and.ui.ranking.RankingFlutterActivity" becomes "RankingFlutterActivity".
        // An implicit one shows "VIEW " plus its data, which matches the table's market and web
        // rows.
        return top + " > " + (started.getComponent() != null
                ? started.getComponent().getClassName().substring(started.getComponent().getClassName().lastIndexOf('.') + 1)
                : "VIEW " + started.getData());
    }

    /** Closes what a link opened over Home. */
    private static void reset(HomeActivity home) {
        // Dialogs are dismissed first, because they are not necessarily on the back stack. Then
        // the whole back stack is popped, first entry included, leaving Home's base fragment, and
        // settle lets pending transactions finish before the next link.
        FragmentManager fragments = home.getSupportFragmentManager();
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
        fragments.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AppHost.settle(200);
    }
}
