package report;

/**
 * One ad callback event (shown, clicked, revenue paid, display failed), sent by ReportManager.
 */
public class AdReportEvent {
    public int eventId;
    public String adFormat;
    public double revenue;
    public String networkName;
    public String adId;

    /**
     * eventId is fixed at construction; pass a ReportEventIds constant, e.g. 203 for an
     * interstitial's revenue.
     */
    public AdReportEvent(int eventId) { this.eventId = eventId; }

    public void setAdFormat(String adFormat) { this.adFormat = adFormat; }

    public void setRevenue(double revenue) { this.revenue = revenue; }

    public void setNetworkName(String networkName) { this.networkName = networkName; }

    public void setAdId(String adId) { this.adId = adId; }
}
