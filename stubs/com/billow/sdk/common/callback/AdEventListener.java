// Stand-in for the Billow ad SDK's listener of a shown ad's events.
package com.billow.sdk.common.callback;

public interface AdEventListener {
    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onAdError(AdError error, String adId);

    /** The reward was earned (rewarded formats). */
    default void onAdRewarded() {
    }
}
