/*
 * Receives Firebase push messages and turns those that carry a notification payload into system
 * notifications that open HomeActivity, and uploads refreshed device tokens to the server.
 * onCreate reads the channel id from resources, keeps it in mChannelId and registers the channel;
 * sendNotification later posts every notification to that channel. onMessageReceived takes the
 * title and body from the payload and the optional "type" and "link" data keys, then hands them to
 * sendNotification. onNewToken stores the token locally and, for an authenticated session, sends
 * it with patchUserFcm on the io scheduler; onDestroy releases that subscription.
 */
package com.melleria.and.io.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melleria.and.R;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.ui.home.HomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class YonMessagingService extends FirebaseMessagingService {

    private static final String TAG = "YonMessagingService";

    /**
     * Set in onCreate, which the framework runs before any callback, so sendNotification always
     * finds it filled.
     */
    private String mChannelId;

    /**
     * Position in this list is the notification id for a type, so a type keeps the same id for as
     * long as this service instance lives. The list is seeded with "default", which therefore gets
     * id 0.
     */
    private ArrayList<String> mNotificationIds = new ArrayList<>(Collections.singletonList("default"));
    private Subscription mSubscription;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate createNotificationChannel");
        mChannelId = getApplicationContext().getString(R.string.notification_channel);

        createNotificationChannel(mChannelId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.i(TAG, "onMessageReceived " + remoteMessage.getData() + " " + remoteMessage.getNotification());

        RemoteMessage.Notification firebaseRemoteMessageNotification = remoteMessage.getNotification();
        // A data-only message has no notification block and shows nothing.
        if (firebaseRemoteMessageNotification != null) {
            String title = firebaseRemoteMessageNotification.getTitle();
            String message = firebaseRemoteMessageNotification.getBody();

            if (remoteMessage.getData().size() > 0) {
                // A missing "type" key falls back to "default", so such a message shares id 0 with
                // messages that carry no data at all.
                String type = remoteMessage.getData().getOrDefault("type", "default");
                String extraLink = remoteMessage.getData().get("link");
                sendNotification(type, title, message, extraLink);
            } else {
                sendNotification("default", title, message, null);
            }
        }
    }

    private void createNotificationChannel(String channelId) {
        // Notification channels exist only from API 26 (O); below that nothing is registered, and
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void sendNotification(String type, String title, String message, String extraLink) {
        Log.d(TAG, "sendNotification " + type + ": " + title + " \"" + message + "\" -> " + extraLink);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null or empty link leaves the extra absent, so HomeActivity opens without one.
        if (!TextUtils.isEmpty(extraLink)) {
            intent.putExtra("extraLink", extraLink);
        }
        // One notification id per type, so each type replaces its own previous notification
        if (!mNotificationIds.contains(type)) {
            mNotificationIds.add(type);
        }
        // Example: with only "default" in the list, a first "promo" message is appended at index
        // 1; a later "promo" finds it again and reuses 1.
        int notificationId = mNotificationIds.indexOf(type);

        // The notification id is the request code, so each shown notification has its own intent;
        // FLAG_UPDATE_CURRENT gives a replacing notification its own link. FLAG_ONE_SHOT lets the
        // intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, mChannelId)
                .setSmallIcon(R.drawable.logo_yon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        // Reusing an id replaces whatever notification is showing under it, rather than stacking a
        // new one.
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        Log.e("TEST","onNewToken");

        // Saved before any upload, so the local copy is kept even when the user is signed out or
        // the request fails.
        SharedPreferencesHelper.setLocalDeviceToken(YonMessagingService.this, token);

        if (SessionManager.getInstance().isAuthenticated()) {
            // A refused or failed upload leaves the distant copy unset, so a later start sends it.
            mSubscription = ApiManager.getYonService(getBaseContext())
                    .patchUserFcm(notNull(token))
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> SharedPreferencesHelper.setDistantDeviceToken(this, token), throwable -> {/*Unused*/});
        }
    }

    /**
     * Turns null into "" so patchUserFcm never receives null.
     */
    private String notNull(String value) {
        return (TextUtils.isEmpty(value))? "" : value;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mSubscription is still null when no upload was started during this instance's life.
        RetrofitRx.releaseSubscription(mSubscription);
    }
}
