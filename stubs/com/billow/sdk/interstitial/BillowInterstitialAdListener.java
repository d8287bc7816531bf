// Stand-in for the Billow ad SDK's interstitial ad listener.
package com.billow.sdk.interstitial;

import com.billow.sdk.common.callback.AdError;

public interface BillowInterstitialAdListener {
    void onAdLoaded(double price);

    void onAdLoadTimeout();

    void onAdError(AdError error, String billowAdsId);

    void onAdShown();

    void onAdClicked();

    void onAdClosed();
}
