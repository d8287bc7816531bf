package report;

/**
 * Device, app and SDK data sent with every report.
 */
public class DeviceEvent {
    public String appId;
    /**
     * hashedAdId and adId are separate fields; filling one never fills the other.
     */
    public String hashedAdId;
    public String adId;
    public String deviceId;
    public String androidId;
    public String imei;
    public String operatorName;
    /**
     * rooted and densityDpi are strings, not boolean or int; the setters store whatever text they
     * are given.
     */
    public String rooted;
    public String model;
    public String brand;
    public String deviceType;
    /**
     * platform, sdkVersionCode and the screen sizes are primitives, so unset they are sent as 0,
     * while unset string fields stay null.
     */
    public int platform;
    public String osVersion;
    public String sdkVersion;
    public String networkType;
    public String sdkChannel;
    public int sdkVersionCode;
    public int screenWidth;
    public int screenHeight;
    public String packageName;
    /**
     * requestTime and transactionId also exist on ActionEvent; the two objects are filled
     * independently.
     */
    public long requestTime;
    public String densityDpi;
    public String transactionId;
    public String userAgent;
    public String appVersionName;
    public String language;

    public void setAppId(String appId) { this.appId = appId; }

    public void setHashedAdId(String hashedAdId) { this.hashedAdId = hashedAdId; }

    public void setAdId(String adId) { this.adId = adId; }

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public void setAndroidId(String androidId) { this.androidId = androidId; }

    public void setImei(String imei) { this.imei = imei; }

    public void setOperatorName(String operatorName) { this.operatorName = operatorName; }

    public void setRooted(String rooted) { this.rooted = rooted; }

    public void setModel(String model) { this.model = model; }

    public void setBrand(String brand) { this.brand = brand; }

    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }

    public void setPlatform(int platform) { this.platform = platform; }

    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }

    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }

    public void setNetworkType(String networkType) { this.networkType = networkType; }

    public void setSdkChannel(String sdkChannel) { this.sdkChannel = sdkChannel; }

    public void setSdkVersionCode(int sdkVersionCode) { this.sdkVersionCode = sdkVersionCode; }

    public void setScreenWidth(int screenWidth) { this.screenWidth = screenWidth; }

    public void setScreenHeight(int screenHeight) { this.screenHeight = screenHeight; }

    public void setPackageName(String packageName) { this.packageName = packageName; }

    public void setRequestTime(long requestTime) { this.requestTime = requestTime; }

    public void setDensityDpi(String densityDpi) { this.densityDpi = densityDpi; }

    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public void setAppVersionName(String appVersionName) { this.appVersionName = appVersionName; }

    public void setLanguage(String language) { this.language = language; }
}
