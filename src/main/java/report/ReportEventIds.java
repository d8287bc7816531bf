package report;

/**
 * Ad formats and the ids of the ad callback events sent through ReportManager.
 */
public class ReportEventIds {
    /**
     * These strings are sent as adFormat, e.g. "Interstitial" in the tests' event 203.
     */
    public static final String AdFormat_Banner = "Banner";
    public static final String AdFormat_Interstitial = "Interstitial";
    public static final String AdFormat_RewardedVideo = "RewardedVideo";

    /**
     * Ids are format times 100 plus event: 1xx banner, 2xx interstitial, 3xx rewarded video; then
     * 1 click, 2 shown, 3 revenue, 4 display failed.
     */
    public static final int SDKCallback_Banner_OnAdClickedEvent = 101;
    public static final int SDKCallback_Banner_OnAdShowEvent = 102;
    public static final int SDKCallback_Banner_OnAdRevenuePaidEvent = 103;
    public static final int SDKCallback_Banner_OnAdDisplayed_FailedEvent = 104;
    public static final int SDKCallback_Interstitial_OnAdClickedEvent = 201;
    public static final int SDKCallback_Interstitial_OnAdDisplayedEvent = 202;
    public static final int SDKCallback_Interstitial_OnAdRevenuePaidEvent = 203;
    public static final int SDKCallback_Interstitial_OnAdDisplayFailedEvent = 204;
    public static final int SDKCallback_RewardedVideo_OnAdClickedEvent = 301;
    public static final int SDKCallback_RewardedVideo_OnAdDisplayedEvent = 302;
    public static final int SDKCallback_RewardedVideo_OnAdRevenuePaidEvent = 303;
    public static final int SDKCallback_RewardedVideo_OnAdDisplayFailedEvent = 304;
}
