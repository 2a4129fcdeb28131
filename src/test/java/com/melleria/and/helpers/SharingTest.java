package com.melleria.and.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.melleria.and.AppHost;
import com.melleria.and.common.YonServiceProvider;
import com.melleria.and.io.ApiManager;
import com.melleria.and.ui.registration.InviteFriendsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import standin.server.YonServer;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private String alice;
    private String challenge;
    private String link;
    private Activity home;

    @Before
    public void setUp() {
        AppHost.startServer();
        alice = AppHost.signUp("+33612345601", "alice");
        String bob = YonServer.registerUser("+33612345602", "bob");
        challenge = AppHost.postChallenge(bob,
                "{\"title\":\"Will it rain tomorrow?\",\"hashtag\":\"weather\",\"duration\":60}");
        link = "https://melleria.test-app.link/challenges/" + challenge;
        home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
    }

    /** J36: a challenge shared by SMS gets its link from the server, goes through the SMS screen, then unlocks the reward. */
    @Test
    public void smsShareUnlocksTheReward() {
        ActivityController<SharingActivity> sharing = share("sms");
        Intent sms = nextForResult().intent;
        assertEquals(InviteFriendsActivity.class.getName() + " " + link,
                sms.getComponent().getClassName() + " " + sms.getStringExtra("InviteFriendsActivity.LINK_EXTRA"));
        shadowOf(sharing.get()).receiveResult(sms, Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(() -> YonServer.shares(alice).equals("[{\"type\":\"SHARE_CHALLENGE\",\"id\":\"" + challenge
                + "\",\"platform\":\"sms\",\"reward\":\"coins\"}]")));
        assertTrue(sharing.get().isFinishing());
    }

    /** An SMS share cancelled on the SMS screen finishes without a reward. */
    @Test
    public void cancelledSmsShareUnlocksNothing() {
        ActivityController<SharingActivity> sharing = share("sms");
        shadowOf(sharing.get()).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.settle(500);
        assertTrue(sharing.get().isFinishing());
        assertEquals("[]", YonServer.shares(alice));
    }

    /** J36: the sticker is a PNG handed to Instagram through the FileProvider; leaving for Instagram completes the share. */
    @Test
    public void instagramGetsTheStickerPng() throws Exception {
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Story");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(instagram, new IntentFilter("com.instagram.share.ADD_TO_STORY", "image/*"));
        ActivityController<SharingActivity> sharing = share("sticker_instagram");
        Intent story = nextForResult().intent;
        assertEquals("com.instagram.share.ADD_TO_STORY", story.getAction());
        Uri sticker = story.getParcelableExtra("interactive_asset_uri");
        assertTrue(sticker.toString(), sticker.toString().startsWith("content://com.melleria.and.fileprovider/"));
        assertPng(new File(new File(home.getExternalCacheDir(), "stickers"), sticker.getLastPathSegment()));

        sharing.pause();
        assertTrue(AppHost.waitFor(() -> YonServer.shares(alice).contains("\"platform\":\"sticker\"")));
        assertTrue(sharing.get().isFinishing());
    }

    /** Snapchat gets the sticker PNG through its kit; without its app, Facebook's SDK decides; each share completes on leaving. */
    @Test
    public void snapchatAndFacebookStickers() throws Exception {
        // The Facebook SDK starts with the app through its provider, as the system does at start.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.melleria.and.FacebookInitProvider");
        ActivityController<SharingActivity> snapchat = share("sticker_snapchat");
        Intent snap = nextStarted();
        assertEquals("com.snapchat.android", snap.getPackage());
        assertPng(new File(snap.getStringExtra("sticker_path")));
        snapchat.pause();

        ActivityController<SharingActivity> facebook = share("sticker_facebook");
        AppHost.settle(500);
        facebook.pause();
        assertTrue(AppHost.waitFor(() -> YonServer.shares(alice).split("\"platform\":\"sticker\"").length == 3));
    }

    /** J36: the default share offers the challenge's link to the chooser, and unlocks no reward. */
    @Test
    public void defaultShareOffersTheLink() {
        new SharingActivity.Builder(home)
                .challengeDefault(ApiManager.getYonService(home).getChallenge(challenge).toBlocking().first())
                .startActivity();
        ActivityController<SharingActivity> sharing = startSharing();
        Intent chooser = nextForResult().intent;
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(sharing.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        AppHost.settle(500);
        assertTrue(sharing.get().isFinishing());
        assertEquals("[]", YonServer.shares(alice));
    }

    /** Shares the challenge on the platform by the app's share link, with a reward. */
    private ActivityController<SharingActivity> share(String platform) {
        ((YonServiceProvider) home).getDeeplinkService()
                .handle("yesorno://challenges/" + challenge + "/share?platform=" + platform + "&reward=coins");
        return startSharing();
    }

    /** Starts the share screen the app asked for, and lets the 100 ms pass after which it starts its flow. */
    private ActivityController<SharingActivity> startSharing() {
        Intent next = nextStarted();
        assertEquals(SharingActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SharingActivity> sharing = Robolectric.buildActivity(SharingActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return sharing;
    }

    private static Intent nextStarted() {
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return next[0];
    }

    private static void assertPng(File file) throws Exception {
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(file.toPath()), 4));
    }

    private static ShadowActivity.IntentForResult nextForResult() {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Skips what was started without a request code (the share screen itself).
        assertTrue(AppHost.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null
                && next[0].requestCode >= 0));
        return next[0];
    }
}
