package report;

/**
 * One click on an ad view, reported as the clickRecord slot of a ReportRequest.
 */
public class ClickRecord {
    public String action;
    /**
     * The tests expect the touch-down point here, formatted like {x:10.0,y:20.0}.
     */
    public String position;
    public long duration;

    public void setAction(String action) { this.action = action; }

    public void setPosition(String position) { this.position = position; }

    public void setDuration(long duration) { this.duration = duration; }
}
