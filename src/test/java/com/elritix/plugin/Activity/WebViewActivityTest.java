/*
 * Starts WebViewActivity with a url_info extra, reads the loaded URL back through the WebView
 * shadow, and clicks cancel to check that the screen finishes.
 */
package com.elritix.plugin.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.elritix.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheUrlAndCancelCloses() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url_info", "https://example.com/notice")).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        // The shadow records the URL passed to loadUrl without fetching anything, so no network is
        // needed.
        assertEquals("https://example.com/notice", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
