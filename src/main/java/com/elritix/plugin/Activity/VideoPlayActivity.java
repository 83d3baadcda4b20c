/*
 * Plays the packaged intro clip full-screen. When the clip completes, it tells the Unity object
 * AndroidManager through OnIntroVideoFinished and closes. If the activity is paused before the
 * clip ends, onPause starts a polling timer. A later onResume, or a timer tick that finds the app
 * running, calls restartVideoPlayer, which asks Util to show the intro again. The three flags are
 * shared by the main thread and the timer thread and block a second timer or a second restart.
 */
package com.elritix.plugin.Activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.elritix.plugin.R;
import com.elritix.plugin.Util;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayActivity extends Activity {

    private static final String TAG = "VideoPlayActivity";

    private VideoView _videoView = null;
    private Timer timer = null;


    private int stopPosition = 0;
    private boolean isFinishVideo = false;
    private boolean isTimerRunning = false;
    private boolean isRestartCalled = false;
    /**
     * Seconds counted while polling; reset to zero when onResume takes over the restart.
     */
    private float waitTime = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        setViews();
        setListeners();
        playVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs only while a polling timer is live, the clip hasn't finished and no restart
        // has begun; cancelling first keeps the timer thread from also restarting or exiting.
        if(isTimerRunning && !isFinishVideo && !isRestartCalled) {
            waitTime = 0.0f;
            timer.cancel();
            restartVideoPlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!isFinishVideo && !isTimerRunning && !isRestartCalled) {
            startTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setViews() {
        _videoView = findViewById(R.id.video_view);
    }


    // While paused, poll whether the app came back; exit the process after about 10 seconds otherwise.
    private void startTimer() {

        if(timer == null) { timer = new Timer(); }

        TimerTask mIncreaseTask =  new TimerTask() {
            @Override
            public void run() {
                isTimerRunning = true;
                if(Util.getInstance().isAppRunning(VideoPlayActivity.this)) {
                    isTimerRunning = false;
                    timer.cancel();
                    restartVideoPlayer();
                } else {
                    waitTime += 0.5f;
                    if(waitTime > 10.0f) {
                        isTimerRunning = false;
                        timer.cancel();
                        System.exit(0);
                    }
                }
            }
        };

        // The first tick comes after 500 ms, then one per second. Each miss adds 0.5, so waitTime
        // passes 10 on the 21st miss, about 20.5 seconds after scheduling.
        timer.schedule(mIncreaseTask, 500, 1000);
    }

    private void setListeners() {

        _videoView.setOnCompletionListener(player -> {
            isFinishVideo = true;

            // Still null if the activity was never paused.
            if(timer != null) { timer.cancel();}

            UnityPlayer.UnitySendMessage("AndroidManager","OnIntroVideoFinished","");
            finish();

        });

    }


    private void playVideo() {

        final String VIDEO_URI = "android.resource://" + getPackageName() + "/" + R.raw.cocobi_intro;

        _videoView.setVideoURI(Uri.parse(VIDEO_URI));
        _videoView.setZOrderOnTop(true);

        _videoView.start();
    }

    /**
     * The empty body keeps the back key from leaving the intro.
     */
    public void onBackPressed() {

    }

    /**
     * Being synchronized, together with the isRestartCalled check, lets the main and timer threads
     * restart at most once per activity.
     */
    private synchronized void restartVideoPlayer() {
        if(isRestartCalled) { return; }
        isRestartCalled = true;

        if(isTimerRunning) { isTimerRunning = false; }

        Util.getInstance().showIntroVideo();
    }


}
