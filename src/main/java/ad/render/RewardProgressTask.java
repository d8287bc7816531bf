package ad.render;

import android.widget.VideoView;

import com.billow.sdk.common.callback.AdEventListener;
import com.billow.sdk.pb.BillowSdkResponse;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.AdLogger;

/**
 * Run every hundredth of the video: once playback reaches the reward percent, the listener is
 * told the reward was earned, once per ad.
 */
public class RewardProgressTask extends TimerTask {

    private final VideoView videoView;
    private final int duration;
    private final int rewardPercent;
    private final AtomicBoolean isReported;
    private final AdEventListener eventListener;

    public RewardProgressTask(AdRenderer renderer, VideoView videoView, int duration, int rewardPercent, AtomicBoolean isReported,
                              AdEventListener eventListener, BillowSdkResponse.EventTrack eventTrack) {
        this.videoView = videoView;
        this.duration = duration;
        this.rewardPercent = rewardPercent;
        this.isReported = isReported;
        this.eventListener = eventListener;
    }

    @Override
    public void run() {
        // The multiplication uses long, so long videos can't overflow int. For example, 4500 ms of
        // a 15000 ms video gives 30. A zero or negative duration counts as 0%.
        long percent = duration > 0 ? videoView.getCurrentPosition() * 100L / duration : 0;
        // compareAndSet lets the reward fire only once, even if another holder of isReported set
        // it first.
        if (percent >= rewardPercent && isReported.compareAndSet(false, true)) {
            AdLogger.log("AdAction", "reward reached at " + percent + "%");
            if (eventListener != null) {
                // Timer threads must not call into the UI, so the listener runs on the main
                // thread.
                AdRenderer.mainHandler.post(eventListener::onAdRewarded);
            }
        }
    }
}
