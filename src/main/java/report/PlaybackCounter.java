package report;

/**
 * Playback counters of one video ad, reported as the playbackCounter slot of a ReportRequest.
 */
public class PlaybackCounter {
    public int click;
    public int display;
    public int exposure;
    public int load;
    public int complete;

    /**
     * Each add is synchronized on the counter so increments from different threads are not lost.
     */
    public synchronized void addClick(int count) { click += count; }

    public synchronized void addDisplay(int count) { display += count; }

    public synchronized void addExposure(int count) { exposure += count; }

    public synchronized void addLoad(int count) { load += count; }

    public synchronized void addComplete(int count) { complete += count; }
}
