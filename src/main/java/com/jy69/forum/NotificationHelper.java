/*
 * Posts one notification per forum thread, keyed by the thread id, whose tap reopens MainActivity;
 * the channel is ensured on every call.
 */
package com.jy69.forum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 新帖通知：每个帖子一条，点击打开应用
 */
public final class NotificationHelper {
    private static final String CHANNEL_ID = "new_threads";

    private NotificationHelper() {}

    public static void showNewThread(Context context, int tid, String subject, String forumName, String username) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using tid as the request code keeps a separate PendingIntent per thread; FLAG_IMMUTABLE
        // is required for PendingIntents from API 31.
        PendingIntent tap = PendingIntent.getActivity(context, tid, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(subject)
                .setContentText(forumName + " · " + username)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        // Posting again with the same tid replaces that thread's notification instead of adding
        // another.
        nm.notify(tid, n);
    }
}
