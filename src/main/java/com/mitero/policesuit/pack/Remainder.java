/*
 * Fires from a broadcast and, only when the reminder flag in the preferences is on, posts a
 * notification whose tap opens StartPage.
 */
package com.mitero.policesuit.pack;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mitero.policesuit.R;
import com.mitero.policesuit.page.StartPage;

/** Daily alarm receiver: while the reminder is enabled, posts a notification that opens the app. */
public class Remainder extends BroadcastReceiver {
    private static final String CHANNEL_ID = "daily_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver may run in a process where ImageUtils was never constructed, so this loads
        // its preferences before the flag is read.
        new ImageUtils(context);
        if (!ImageUtils.isReminderEnabled()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26, and creating one that already exists leaves it
            // unchanged.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, StartPage.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A fixed id of 1 makes each reminder replace the last one if it is still shown, and
        // auto-cancel clears it when tapped.
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Make a new suit photo today")
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build());
    }
}
