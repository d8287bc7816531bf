/*
 * Returns fixed ad-unit, key and app identifiers for the SDKs. getAdUnitId maps a type string:
 * "interstitial" gives the same ID as "full_video", and any unknown type gives null.
 */
package app.ads.mediation.max;

public class AdUnitIds {
    /**
     * A null type throws NullPointerException at the first equals call.
     */
    public static String getAdUnitId(String type) {
        if (type.equals("full_video")) return "YOUR_FULL_VIDEO_AD_UNIT_ID";
        if (type.equals("reward_video")) return "YOUR_REWARD_VIDEO_AD_UNIT_ID";
        if (type.equals("interstitial")) return "YOUR_FULL_VIDEO_AD_UNIT_ID";
        return null;
    }

    public static String getApiKey() {
        return "YOUR_API_KEY";
    }

    public static String getSecretKey() {
        return "YOUR_SECRET_KEY";
    }
    public static String getFullAdUnitId() { // 插屏
        return "YOUR_FULL_SLOT_ID";
    }

    public static String getRewardAdUnitId() {
        return "YOUR_REWARD_VIDEO_AD_UNIT_ID";
    }

    public static String getBiddingAdUnitId(){ // 竞价
        return "YOUR_BIDDING_SLOT_ID";
    }

    public static String getMediationId(){
        return "YOUR_MEDIATION_ID";
    }

    public static String getAppId() {
        return "YOUR_APP_ID";
    }
}
