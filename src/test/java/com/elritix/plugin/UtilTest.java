/*
 * Tests each Util call with Robolectric. setUp builds an activity and re-initialises the shared
 * Util with it, and started pops the next activity intent recorded, or null if none was started.
 * The cases check values read from the device, the intents the page and store calls build, the
 * screens they open, and how setLocalPush stores and schedules a push.
 */
package com.elritix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.elritix.plugin.Activity.VideoPlayActivity;
import com.elritix.plugin.Activity.WebViewActivity;
import com.elritix.plugin.Service.SharedPrefab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private Activity activity;
    private ShadowApplication app;
    /**
     * The same Util serves every test; setUp hands it a fresh activity each time.
     */
    private final Util util = Util.getInstance();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        util.init(activity);
    }

    private Intent started() {
        return app.getNextStartedActivity();
    }

    @Test
    public void getVersionIsTheManifestsVersionCodeOnceInitialised() {
        // A Util never initialised reports 0, while the initialised one reports the manifest's
        // version code, 41 here.
        assertEquals(0, new Util().getVersion());
        assertEquals(41, util.getVersion());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void getCountryIsTheLocalesCountry() {
        assertEquals("KR", util.getCountry());
    }

    @Test
    public void isWifiConnectedFollowsTheWifiNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype 0, available true, and state;
        // only the connected wifi network makes the check true.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(util.isWifiConnected());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(util.isWifiConnected());
    }

    @Test
    public void getAvailableStorageIsTheDataDirectorysFreeBytes() {
        // 100 blocks in all, 40 free and 30 available to the app. The expected 30 × 4096 = 122880
        // bytes shows that the available count times the shadow's 4096-byte block is used, not the
        // free count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        assertEquals(30L * 4096, util.getAvailableStorage());
    }

    @Test
    public void isAppRunningChecksTheForegroundAndTheProcessName() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // With the process only in the background, the instance check is false while the static
        // check by process name is true; a name not in the list gives false.
        assertFalse(util.isAppRunning(activity));
        assertTrue(Util.isAppRunning(activity, activity.getPackageName()));
        assertFalse(Util.isAppRunning(activity, "com.other.app"));

        // The list holds this same object, so raising its importance to foreground turns the
        // instance check true.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        assertTrue(util.isAppRunning(activity));
    }

    @Test
    public void openSettingShowsThisAppsDetails() {
        util.openSetting();
        Intent intent = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's package, com.elritix.cocobi.lifeworld.
        assertEquals("package:com.elritix.cocobi.lifeworld", intent.getDataString());
    }

    @Test
    public void storeAndWebPagesOpenInAViewer() {
        util.showAppPage("com.example.game");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.game", started().getDataString());
        util.openWebAppView("https://example.com/event");
        assertEquals("https://example.com/event", started().getDataString());
        util.showCompanyPage();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the developer-page prefix is checked, not the id after it.
        assertTrue(intent.getDataString().startsWith("http://play.google.com/store/apps/dev?id="));
    }

    @Test
    public void showYoutubeFallsBackToAnyViewerWithoutTheApp() {
        String url = "https://www.youtube.com/watch?v=abc";
        util.showYoutube(url);
        // With activity checks off, Robolectric records any intent, so this first try shows the
        // YouTube app's package being targeted.
        assertEquals("com.google.android.youtube", started().getPackage());

        // With checks on, an intent that no activity resolves makes startActivity throw. With only
        // a plain viewer registered, showYoutube falls back to a view intent with no package.
        app.checkActivities(true);
        Intent anyViewer = new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse(url));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(anyViewer, new android.content.pm.ResolveInfo());
        util.showYoutube(url);
        Intent intent = started();
        assertNull(intent.getPackage());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void moreAppLaunchesAnInstalledAppOrItsMarketPage() {
        util.moreApp("");
        assertNull(started());

        util.moreApp("com.example.other");
        assertEquals("market://details?id=com.example.other", started().getDataString());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a MAIN/LAUNCHER activity for the installed package gives it a launch intent,
        // which moreApp starts instead of the market page.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        util.moreApp("com.example.other");
        assertEquals(main, started().getComponent());
    }

    @Test
    public void openWebViewStartsTheWebScreenWithItsUrl() {
        util.openWebView("");
        assertNull(started());
        // The empty URL is rejected with an error logged under the Util tag.
        assertTrue(ShadowLog.getLogsForTag("Util").stream().anyMatch(log -> log.msg.equals("ERROR : Web Url is empty")));

        util.openWebView("https://example.com");
        Intent intent = started();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The URL goes in the url_info extra, the key WebViewActivity reads.
        assertEquals("https://example.com", intent.getStringExtra("url_info"));
    }

    @Test
    public void showIntroVideoStartsTheVideoScreen() {
        util.showIntroVideo();
        assertEquals(VideoPlayActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void setLocalPushStoresANewKeyAndSchedulesTheRepeatingAlarm() {
        long before = System.currentTimeMillis();
        util.setLocalPush("{\"key\":\"k1\",\"title\":\"Hello\",\"contents\":\"Come back\",\"duration\":600000,\"renewTime\":60000}");
        SharedPrefab prefab = new SharedPrefab(activity);
        assertEquals("Hello", prefab.getPushTitle());
        // duration 600000 is stored as a deadline of before + 600000 in epoch ms. It is checked
        // with a 300000 ms tolerance because the float keeps only about two minutes of precision
        // at that size.
        assertEquals(before + 600000, prefab.getLocalPushDuration(), 300000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the same key k1, the call leaves the stored push as it was, so the title stays
        // Hello.
        util.setLocalPush("{\"key\":\"k1\",\"title\":\"Changed\",\"isTest\":true}");
        assertEquals("Hello", prefab.getPushTitle());
        util.setLocalPush("{\"key\":\"k2\",\"title\":\"Test\",\"isTest\":true}");
        // A new key k2 with isTest and no duration gets a deadline of before + 8.64E07 ms, which
        // is one day.
        assertEquals(before + 8.64E07F, prefab.getLocalPushDuration(), 300000);
    }

    @Test
    public void cancelScheduleCancelsTheLocalPushAlarm() {
        // Without duration or renewTime the push is still stored and scheduled as one alarm, which
        // cancelSchedule with id 0 removes.
        util.setLocalPush("{\"key\":\"k1\",\"title\":\"Hello\",\"contents\":\"Come back\"}");
        assertEquals(1, alarms().getScheduledAlarms().size());
        util.cancelSchedule(activity, 0);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }
}
