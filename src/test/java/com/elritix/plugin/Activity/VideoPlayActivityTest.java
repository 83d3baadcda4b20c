/*
 * Robolectric tests of VideoPlayActivity; each builds a plain host activity and passes it to
 * Util.init before creating the video screen. One test follows the intro from start to its
 * completion message. The other pauses and resumes with no running processes listed and expects
 * the video screen to be started again.
 */
package com.elritix.plugin.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.VideoView;

import com.elritix.plugin.R;
import com.elritix.plugin.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    private Activity host;
    private ActivityController<VideoPlayActivity> controller;
    private VideoPlayActivity activity;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Util.getInstance().init(host);
        controller = Robolectric.buildActivity(VideoPlayActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void theIntroPlaysAndItsEndTellsUnityAndCloses() {
        VideoView videoView = activity.findViewById(R.id.video_view);
        // The resource URI carries the package name com.elritix.cocobi.lifeworld, so this line
        // changes if the application id does.
        assertEquals("android.resource://com.elritix.cocobi.lifeworld/" + R.raw.cocobi_intro,
                shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        // A back press alone must not close the intro.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The shadow does not play media, so the completion listener is invoked directly, with a
        // null player.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        // Messages to Unity appear as log lines under the UnityPlayer tag; here the first one is
        // the intro-finished call.
        assertEquals("AndroidManager.OnIntroVideoFinished()", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingMidVideoRestartsTheIntroOnReturn() throws InterruptedException {
        ActivityManager am = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.emptyList());
        controller.pause();
        Thread.sleep(1000);
        controller.resume();
        assertEquals(VideoPlayActivity.class.getName(),
                shadowOf(host.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
