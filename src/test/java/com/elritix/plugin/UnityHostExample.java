/*
 * Walks through the calls a Unity game makes into the plugin, in one test that prints each call
 * and its result instead of asserting. It covers Util's device and store calls and the web and
 * video screens built from their intents. It also covers a local push delivered by hand and the
 * billing flow against a store with gem_100 for sale. Unity messages reach the console through the
 * log stream.
 */
package com.elritix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.android.billingclient.api.BillingClient;
import com.elritix.plugin.Activity.VideoPlayActivity;
import com.elritix.plugin.Activity.WebViewActivity;
import com.elritix.plugin.Service.LocalPushBroadCast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * The README's start: plays the Unity game's part (its Activity and the calls its scripts make) and
 * Android's part where Robolectric only records a started activity or an alarm. Run it with
 * mvn -q test -Dtest=UnityHostExample; Unity's messages show as D/UnityPlayer lines.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Set at the start of the test; started reads the activity intents recorded on it.
     */
    private ShadowApplication android;

    private static void show(String call, Object result) {
        System.out.println("[game] " + call + " -> " + result);
    }

    private Intent started(String call) {
        // getNextStartedActivity removes the intent it returns, so started must follow each call,
        // or that intent is reported against the next one.
        Intent intent = android.getNextStartedActivity();
        show(call, intent == null ? "nothing started" : intent.toUri(0));
        return intent;
    }

    @Test
    public void playTheGamesCalls() {
        // Sends Log output, including the UnityPlayer and Airbridge lines, to the console.
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        android = shadowOf(game.getApplication());
        Util util = Util.getInstance();

        // Printed before init, to compare with the value once a game activity is set.
        show("getVersion before init", util.getVersion());
        util.init(game);
        show("getVersion", util.getVersion());
        show("getCountry", util.getCountry());
        show("isWifiConnected", util.isWifiConnected());
        show("getAvailableStorage", util.getAvailableStorage());
        show("isAppRunning", util.isAppRunning(game));
        show("isAppRunning(context, packageName)", Util.isAppRunning(game, game.getPackageName()));
        util.openSetting();
        started("openSetting");
        util.showCompanyPage();
        started("showCompanyPage");
        util.showAppPage("com.elritix.cocobi.lifeworld");
        started("showAppPage");
        util.openWebAppView("https://example.com/event");
        started("openWebAppView");
        util.showYoutube("https://www.youtube.com/watch?v=intro");
        started("showYoutube");
        // An empty package name starts nothing; an app that is not installed gets its market page.
        util.moreApp("");
        started("moreApp(\"\")");
        util.moreApp("com.example.other");
        started("moreApp(not installed)");

        util.openWebView("");
        started("openWebView(\"\")");
        util.openWebView("https://example.com/notice");
        // Building the screen from the started intent passes along the same url_info extra that
        // openWebView put in.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started("openWebView")).setup().get();
        WebView webView = web.findViewById(R.id.web_view);
        show("web_view loaded", shadowOf(webView).getLastLoadedUrl());
        web.findViewById(R.id.btn_cancel).performClick();
        show("btn_cancel closes the web view", web.isFinishing());

        util.showIntroVideo();
        VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class, started("showIntroVideo")).setup().get();
        VideoView videoView = video.findViewById(R.id.video_view);
        show("video_view plays", shadowOf(videoView).getVideoURIString());
        // Back is ignored; the completion listener, called directly, is what closes the video.
        video.onBackPressed();
        show("still open after back", !video.isFinishing());
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        show("the video's end closes it", video.isFinishing());

        // duration 600000 sets the deadline ten minutes from now, and renewTime 60000 is the alarm
        // interval printed below.
        util.setLocalPush("{\"key\":\"welcome\",\"title\":\"Cocobi\",\"contents\":\"Come and play!\","
                + "\"duration\":600000,\"renewTime\":60000,\"isTest\":false}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        show("setLocalPush schedules every (ms)", alarm.getIntervalMs());
        // The game goes to the background, then Android delivers the alarm.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        // Delivers the intent saved in the alarm's PendingIntent, as Android would when the alarm
        // fires.
        new LocalPushBroadCast().onReceive(game, shadowOf(alarm.operation).getSavedIntent());
        Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        show("notification shown", notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT));
        // Id 0 is the id setLocalPush scheduled under, so the count printed is 0.
        util.cancelSchedule(game, 0);
        show("alarms left after cancelSchedule", alarms.getScheduledAlarms().size());

        // 1_200_000_000 micros is a price of 1200 KRW, shown as ₩1,200.
        BillingClient.putOnSale("gem_100", 1_200_000_000L, "KRW", "₩1,200");
        BillingManager billing = BillingManager.getInstance();
        billing.init(game, "gem_100");
        // Both requests and the first restore fail while nothing is paid. After markPaid the
        // purchase succeeds, the restore reports gem_100, and the state check logs it as owned.
        billing.requestPurchase("unknown");
        billing.requestPurchase("gem_100");
        billing.restorePurchase();
        BillingClient.markPaid("gem_100"); // this test's own call: the buyer pays
        billing.requestPurchase("gem_100");
        billing.restorePurchase();
        billing.checkPurchaseItemState();
    }
}
