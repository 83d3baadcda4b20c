/*
 * Tests LocalPushBroadCast.onReceive without waiting for an alarm. fire stores a push through
 * Util.setLocalPush, lists this app's process with a chosen importance, and delivers the intent
 * saved in the next scheduled alarm's PendingIntent to a new receiver. A cached process gets the
 * notification, a foreground one gets nothing and keeps the alarm, and a past deadline or key "0"
 * cancels it.
 */
package com.elritix.plugin.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elritix.plugin.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushBroadCastTest {
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.getInstance().init(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // Sets the push as the game would, marks the app running or not, and delivers the alarm.
    private void fire(String json, int importance) {
        Util.getInstance().setLocalPush(json);
        // The process name is the package name with pid 1; only the importance changes between
        // tests.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        // After a fire cancels the alarm, the next setLocalPush schedules a new one, so this peek
        // finds an alarm again.
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        new LocalPushBroadCast().onReceive(activity, intent);
    }

    @Test
    public void postsTheStoredNotificationWhileTheAppIsAway() {
        fire("{\"key\":\"k1\",\"title\":\"Hello\",\"contents\":\"Come back\"}", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The posted notification is looked up under id 0.
        Notification notification = notifications.getNotification(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void showsNothingWhileTheAppIsRunning() {
        fire("{\"key\":\"k1\",\"title\":\"Hello\"}", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void pastTheDeadlineOrUnderKeyZeroTheAlarmIsCancelled() {
        // A duration of -600000 puts the stored deadline ten minutes before now, so the receiver
        // drops the alarm.
        fire("{\"key\":\"k1\",\"title\":\"Hello\",\"duration\":-600000}", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Key "0" differs from k1, so it is stored and scheduled, and the receiver then cancels
        // without posting.
        fire("{\"key\":\"0\",\"title\":\"Hello\"}", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
