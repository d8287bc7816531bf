package ad.render;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.VideoView;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import report.PlaybackCounter;
import report.ReportHelper;

/**
 * Pauses and resumes the ad's video with its activity; when the activity ends, reports the
 * playback counters (state 4), cancels the progress timer and unregisters itself.
 */
public class PlaybackLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final PlaybackCounter counter;
    private final Activity activity;
    private final AtomicBoolean isPlayComplete;
    private final VideoView videoView;
    private final Application application;
    private final Timer timer;

    public PlaybackLifecycleCallbacks(AdRenderer renderer, PlaybackCounter counter, Activity activity, AtomicBoolean isPlayComplete,
                                      VideoView videoView, Application application, Timer timer) {
        this.counter = counter;
        this.activity = activity;
        this.isPlayComplete = isPlayComplete;
        this.videoView = videoView;
        this.application = application;
        this.timer = timer;
    }

    @Override
    public void onActivityPaused(Activity a) {
        // Callbacks arrive for every activity of the app, so only the ad's own activity is acted
        // on. Once playback is complete, the video is left alone.
        if (a == activity && !isPlayComplete.get()) {
            videoView.pause();
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (a == activity && !isPlayComplete.get()) {
            videoView.start();
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        // If another activity ends, the counters must not be reported and the timer must keep
        // running.
        if (a != activity) {
            return;
        }
        // This reports once per ad activity, because unregistering below stops all further
        // callbacks.
        ReportHelper.getInstance().reportEvent(4, counter);
        // Cancelling the timer stops the reward progress task.
        timer.cancel();
        // Until it is unregistered, the Application keeps this callback and with it the activity
        // and view.
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
