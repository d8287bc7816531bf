// Stand-in for the Billow ad SDK's rewarded ad listener.
package com.billow.sdk.rewarded;

import com.billow.sdk.common.callback.AdError;

public interface BillowRewardedAdListener {
    void onAdLoaded(double price);

    void onAdLoadTimeout();

    void onAdError(AdError error, String billowAdsId);

    void onAdCached();

    void onAdShown();

    void onAdClicked();

    void onAdRewarded();

    void onAdClosed();
}
