/*
 * Robolectric tests of the app's Firebase messaging service, started the way the system would
 * start it. messagingService() resolves the MESSAGING_EVENT intent against the manifest, checks
 * that YonMessagingService is the one service answering it, and creates a fresh instance for each
 * event. Messages are checked through the shadow NotificationManager and the PendingIntent each
 * notification carries. New tokens are checked in the device preferences and in the user's
 * settings in the Realtime Database.
 */
package com.melleria.and.io.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.melleria.and.AppHost;
import com.melleria.and.Databases;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.home.fragments.MessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

/** J29: a push message becomes a notification that opens Home with its link; a new token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class YonMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The service the system starts for a Firebase messaging event, found through the manifest's filter. */
    private YonMessagingService messagingService() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        // Exactly one service must answer the action, so a second service declared for it would
        // fail every test here.
        assertEquals(1, services.size());
        assertEquals(YonMessagingService.class.getName(), services.get(0).serviceInfo.name);
        // A new service instance is built and created on each call, so nothing held in the service
        // object carries over between events.
        return Robolectric.buildService(YonMessagingService.class, event).create().get();
    }

    /**
     * A second message of the same type replaces the first instead of adding a second
     * notification, and the notification left behind carries the newer link.
     */
    @Test
    public void messageWithLinkShowsNotificationThatOpensHomeWithTheLink() throws Exception {
        AppHost.startServer();
        AppHost.signUp("+33611110001", "alice");
        Activity running = AppHost.launch(new Intent(Intent.ACTION_MAIN));

        // A data-only message shows nothing.
        Bundle data = new Bundle();
        data.putString("link", "yesorno://home");
        messagingService().onMessageReceived(new RemoteMessage(data));
        // With no notification fields the service posts nothing, even though the message has a
        // link.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        Bundle push = new Bundle();
        // The gcm.n. keys give the RemoteMessage a notification part, whose title and body must
        // come out in the notification's extras. The "type" value is what the replacement below
        // goes by.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "bob");
        push.putString("gcm.n.body", "You have a new message");
        push.putString("type", "message");
        push.putString("link", "yesorno://home");
        messagingService().onMessageReceived(new RemoteMessage(push));
        // A newer one of that type takes its place, with its own link.
        push.putString("link", "yesorno://activities/messages");
        messagingService().onMessageReceived(new RemoteMessage(push));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // A single notification after two messages shows the second one took the first one's
        // place.
        assertEquals(1, shown.size());
        assertEquals("bob", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a new message", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        ShadowPendingIntent tap = shadowOf(shown.get(0).contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(HomeActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        // The link travels as the "extraLink" extra of the Home intent, not as its data URI.
        assertEquals("yesorno://activities/messages", tap.getSavedIntent().getStringExtra("extraLink"));

        // A tap on the notification opens Home, which follows the link to the messages screen.
        shown.get(0).contentIntent.send();
        // send() starts the saved intent. AppHost.follow moves from the running activity to the
        // one just started, which must be Home.
        FragmentActivity home = (FragmentActivity) AppHost.follow(running);
        assertTrue(home instanceof HomeActivity);
        assertTrue(AppHost.waitFor(() -> home.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof MessagesFragment)));
    }

    @Test
    public void newTokenIsStoredAndSentWhenSignedIn() {
        AppHost.startServer();
        // Signed out, the token is only kept on the device.
        messagingService().onNewToken("token-41");
        AppHost.settle(300);
        // While signed out the token is only stored locally, so the local and server copies are
        // not marked as equal.
        assertFalse(SharedPreferencesHelper.isLocalDeviceTokenEqualToDistant(app));
        // Signed in before the account is made (profile set-up), the server refuses the token: no crash.
        AppHost.signIn("+33611110002");
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // The server's refusal would surface on another thread, so a default handler records any
        // uncaught exception instead. The previous handler is put back in finally, so later tests
        // keep their usual behaviour.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            messagingService().onNewToken("token-41");
            AppHost.settle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        // No exception was recorded, so the refused token did not crash the app.
        assertNull(crash[0]);
        String uid = AppHost.signUp("+33611110002", "alice");

        // Once the account exists, a new token, different from the one kept earlier, must reach
        // the user's tokenFCMAndroid setting, and the preference check must then report the local
        // and server tokens as equal.
        messagingService().onNewToken("token-42");

        assertTrue(AppHost.waitFor(() -> "token-42".equals(Databases.read("users/" + uid + "/user/settings/tokenFCMAndroid"))));
        assertTrue(AppHost.waitFor(() -> SharedPreferencesHelper.isLocalDeviceTokenEqualToDistant(app)));
    }
}
