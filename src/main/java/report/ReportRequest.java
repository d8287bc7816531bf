package report;

/**
 * The body ReportHelper posts: device and action data, the state and one event slot.
 */
public class ReportRequest {
    public DeviceEvent deviceEvent;
    public ActionEvent actionEvent;
    /**
     * One of these slots carries the event. The rest stay null, and fastjson leaves them out of
     * the body.
     */
    public ExposureEvent exposureEvent;
    public VideoEvent videoEvent;
    public PlayEvent playEvent;
    public PlaybackCounter playbackCounter;
    public ErrorEvent errorEvent;
    public RewardEvent rewardEvent;
    public ClickRecord clickRecord;
    public ImpressionEvent impressionEvent;
    /**
     * state is a plain int: the classes here give 2 for RequestEvent, 3 for EventDetail and 8 for
     * EventParams, and the tests see 4 with a playbackCounter.
     */
    public int state;

    public void setDeviceEvent(DeviceEvent deviceEvent) { this.deviceEvent = deviceEvent; }

    public void setActionEvent(ActionEvent actionEvent) { this.actionEvent = actionEvent; }

    public void setExposureEvent(ExposureEvent exposureEvent) { this.exposureEvent = exposureEvent; }

    public void setVideoEvent(VideoEvent videoEvent) { this.videoEvent = videoEvent; }

    public void setPlayEvent(PlayEvent playEvent) { this.playEvent = playEvent; }

    public void setPlaybackCounter(PlaybackCounter playbackCounter) { this.playbackCounter = playbackCounter; }

    public void setErrorEvent(ErrorEvent errorEvent) { this.errorEvent = errorEvent; }

    public void setRewardEvent(RewardEvent rewardEvent) { this.rewardEvent = rewardEvent; }

    public void setClickRecord(ClickRecord clickRecord) { this.clickRecord = clickRecord; }

    public void setImpressionEvent(ImpressionEvent impressionEvent) { this.impressionEvent = impressionEvent; }

    public void setState(int state) { this.state = state; }
}
