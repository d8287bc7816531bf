package sdk.util;

import com.billow.sdk.BillowSdk;

/**
 * The privacy state the app gave the ad SDK, for reports.
 */
public class PrivacyState {

    /** GDPR, CCPA and COPPA values as set on the ad SDK, e.g. "1-0-2". */
    public static String getPrivacyInfo() {
        // Order matters: swapping the calls changes which value sits in each position.
        return BillowSdk.getGDPR() + "-" + BillowSdk.getCCPA() + "-" + BillowSdk.getCOPPA();
    }
}
