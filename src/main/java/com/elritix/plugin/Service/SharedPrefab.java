/*
 * Keeps one local push record in a private preferences file. setLocalPushData writes all five
 * values in one edit, and each getter reads its key back, giving an empty string or 0.0f when
 * nothing was stored.
 */
package com.elritix.plugin.Service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The local push as the game last set it, kept in the app's SharedPreferences.
 */
public class SharedPrefab {
    private static final String PREFS_NAME = "ElritixLocalPush";
    private static final String KEY = "push_key";
    private static final String TITLE = "push_title";
    private static final String CONTENTS = "push_contents";
    private static final String DURATION = "push_duration";
    private static final String RENEW_TIME = "push_renew_time";

    private final SharedPreferences prefs;

    public SharedPrefab(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // duration is the deadline in epoch milliseconds; renewTime the interval between pushes.
    public void setLocalPushData(String key, String title, String contents, float duration, float renewTime) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // getter called right after already sees the new push.
        prefs.edit()
                .putString(KEY, key)
                .putString(TITLE, title)
                .putString(CONTENTS, contents)
                .putFloat(DURATION, duration)
                .putFloat(RENEW_TIME, renewTime)
                .apply();
    }

    public String getPushKey() {
        return prefs.getString(KEY, "");
    }

    public String getPushTitle() {
        return prefs.getString(TITLE, "");
    }

    public String getPushContents() {
        return prefs.getString(CONTENTS, "");
    }

    public float getLocalPushDuration() {
        // As a float, an epoch deadline near 1.7e12 ms is rounded to a multiple of 131072 ms,
        // about two minutes, so compare it with a tolerance.
        return prefs.getFloat(DURATION, 0.0f);
    }

    public float getLocalPushRenewTime() {
        return prefs.getFloat(RENEW_TIME, 0.0f);
    }
}
