/*
 * Handles a scheduled local-push broadcast. While the app isn't running, it posts the Notification
 * carried in the intent. If the stored end time has passed or the stored push key is "0", it
 * cancels schedule 0 instead.
 */
package com.elritix.plugin.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elritix.plugin.Util;

public class LocalPushBroadCast extends BroadcastReceiver {
    private static final String TAG = "LocalPushBroadCast";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Util.getInstance().isAppRunning(context)) {
            Log.d(TAG, ">>>>> Awake Push");
            SharedPrefab sharedPrefab = new SharedPrefab(context);
            float duration = sharedPrefab.getLocalPushDuration();
            Log.d(TAG, ">>>> System Milliseconds :: " + System.currentTimeMillis());
            Log.d(TAG, ">>>> duration :: " + duration);
            // The stored duration is compared as an epoch time in milliseconds, so a stored value
            // of 1000 sends every broadcast to cancellation.
            if (System.currentTimeMillis() > duration || sharedPrefab.getPushKey().equals("0")) {
                Util.getInstance().cancelSchedule(context, 0);
                return;
            }
            // 알림 표시
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra("notification_data");
            // The intent's int extra gives the notification id, 0 when absent, so pushes with the
            // same id replace each other.
            int notificationId = intent.getIntExtra("ELRITIX PUSH", 0);
            notificationManager.notify(notificationId, notification);

        } else {
            Log.d(TAG, ">>>>> App is Running");
        }
    }
}
