package com.melleria.and.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melleria.and.MainActivity;
import com.melleria.and.R;

/**
 * Local "we miss you" reminder: scheduled when the user leaves the app to share, cancelled as soon
 * as an app screen resumes. The alarm comes back to this receiver, which shows the notification.
 */
public class NotificationService extends BroadcastReceiver {

    private static final int MISS_YOU_ID = 1001;
    private static final long MISS_YOU_DELAY = AlarmManager.INTERVAL_DAY;

    /**
     * A later call replaces the pending reminder, so only the last one counts.
     */
    public static void sendMissYou(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + MISS_YOU_DELAY, getMissYouIntent(context));
    }

    /**
     * Drops both the pending reminder and one already shown.
     */
    public static void cancelMissYou(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getMissYouIntent(context));
        NotificationManagerCompat.from(context).cancel(MISS_YOU_ID);
    }

    private static PendingIntent getMissYouIntent(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        return PendingIntent.getBroadcast(context, MISS_YOU_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Same channel as the push notifications (YonMessagingService), created here too since the
        // reminder can come before any push.
        String channelId = context.getString(R.string.notification_channel);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(
                new NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(R.string.channel_name))
                        .setDescription(context.getString(R.string.channel_description))
                        .build());

        PendingIntent contentIntent = PendingIntent.getActivity(context, MISS_YOU_ID,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.logo_yon)
                .setContentTitle(context.getString(R.string.miss_you_title))
                .setContentText(context.getString(R.string.miss_you_message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(MISS_YOU_ID, builder.build());
    }
}
