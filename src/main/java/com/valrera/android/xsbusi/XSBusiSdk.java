package com.valrera.android.xsbusi;

/**
 * Settings of the app side, as plain static values a host or test may change.
 */
public class XSBusiSdk {

    /** Impressions after which Adjust starts: by default once the first ad has been seen. */
    public static int adCount = 1;

    /** Hours a loaded Billow ad stays valid: one hour by default. */
    public static float kwaiTimeOut = 1f;

    /**
     * Both are read through getters, so a changed field takes effect at the next read.
     */
    public static int getAdCount() {
        return adCount;
    }

    public static float getKwaiTimeOut() {
        return kwaiTimeOut;
    }
}
