package report;

/**
 * A bid request or its response (reported as state 2).
 */
public class RequestEvent {
    public String action;
    public long duration;
    /**
     * result and duration are primitives, so an unset one is sent as 0.
     */
    public int result;

    public void setAction(String action) { this.action = action; }

    public void setDuration(long duration) { this.duration = duration; }

    public void setResult(int result) { this.result = result; }
}
