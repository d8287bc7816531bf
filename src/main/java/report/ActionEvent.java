package report;

/**
 * Ids and versions sent with every report.
 */
public class ActionEvent {
    /**
     * Several fields repeat ones in DeviceEvent. Each object is filled separately, so keeping them
     * equal is up to the caller.
     */
    public String adId;
    public String androidId;
    public String imei;
    public String osVersion;
    public String sdkVersion;
    public String sdkChannel;
    /**
     * Primitive fields stay 0 when never set.
     */
    public int sdkVersionCode;
    public long requestTime;
    public String transactionId;

    public void setAdId(String adId) { this.adId = adId; }

    public void setAndroidId(String androidId) { this.androidId = androidId; }

    public void setImei(String imei) { this.imei = imei; }

    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }

    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }

    public void setSdkChannel(String sdkChannel) { this.sdkChannel = sdkChannel; }

    public void setSdkVersionCode(int sdkVersionCode) { this.sdkVersionCode = sdkVersionCode; }

    public void setRequestTime(long requestTime) { this.requestTime = requestTime; }

    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
}
