// Stand-in for the Billow ad SDK's listener of a full-screen ad's load and show.
package com.billow.sdk.common;

import com.billow.sdk.common.callback.AdError;

public interface BillowAdListener {
    void onAdLoaded(double price);

    void onAdLoadTimeout();

    void onAdError(AdError error, String billowAdsId);

    void onAdShown();

    void onAdClicked();

    void onAdClosed();
}
