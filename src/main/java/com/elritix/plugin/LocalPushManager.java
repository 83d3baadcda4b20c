/*
 * Turns the push saved in SharedPrefab into a repeating alarm. It builds the notification from the
 * stored title and contents, packs it with the id into a broadcast for LocalPushBroadCast, and
 * hands that to AlarmManager at the stored renew interval. SharedPrefab must hold the push before
 * scheduleNotification runs, because the text is read only at that moment; a later change shows
 * only after another call.
 */
package com.elritix.plugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elritix.plugin.Service.LocalPushBroadCast;
import com.elritix.plugin.Service.SharedPrefab;

public class LocalPushManager {
    private static final String TAG = "LocalPushManager";
    private static final String CHANNEL_ID = "elritix_local_push";
    private static LocalPushManager instance;

    public static LocalPushManager getInstance() {
        if (instance == null)
            instance = new LocalPushManager();
        return instance;
    }

    // Every renew interval, starting one interval from now, LocalPushBroadCast receives the stored
    // push; Util.cancelSchedule(context, id) cancels it.
    public void scheduleNotification(Context context, int id) {
        SharedPrefab prefab = new SharedPrefab(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notice", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(prefab.getPushTitle())
                .setContentText(prefab.getPushContents())
                .setAutoCancel(true)
                .build();

        Intent intent = new Intent(context, LocalPushBroadCast.class)
                .putExtra("notification_data", notification)
                .putExtra("ELRITIX PUSH", id);
        // The id is the request code, so a second call with the same id matches the earlier
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the new notification, and AlarmManager
        // replaces the old alarm instead of adding one. FLAG_IMMUTABLE is required from Android
        // 12.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Stored as float milliseconds and truncated here; with renewTime 60000 the first push
        // comes at now + 60000, then every 60000 ms.
        long renewTime = (long) prefab.getLocalPushRenewTime();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + renewTime, renewTime, pendingIntent);
        Log.d(TAG, ">>>>> Local push scheduled every " + renewTime + " ms");
    }
}
