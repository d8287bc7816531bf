package report;

/**
 * Details of a bid request or response (reported as state 3).
 */
public class EventDetail {
    public String action;
    public long timestamp;
    public String placementId;
    public int mode;
    public String apiVersion;
    public String requestId;
    /**
     * filled is an int rather than a boolean and holds whatever the caller sets.
     */
    public int filled;
    public int code;
    /**
     * adFormat here is an int, unlike the string adFormat of AdReportEvent and ReportEventIds.
     */
    public int adFormat;
    public int interactionType;
    public double price;
    public String landing;

    public void setAction(String action) { this.action = action; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public void setPlacementId(String placementId) { this.placementId = placementId; }

    public void setMode(int mode) { this.mode = mode; }

    public void setApiVersion(String apiVersion) { this.apiVersion = apiVersion; }

    public void setRequestId(String requestId) { this.requestId = requestId; }

    public void setFilled(int filled) { this.filled = filled; }

    public void setCode(int code) { this.code = code; }

    public void setAdFormat(int adFormat) { this.adFormat = adFormat; }

    public void setInteractionType(int interactionType) { this.interactionType = interactionType; }

    public void setPrice(double price) { this.price = price; }

    public void setLanding(String landing) { this.landing = landing; }
}
