// Stand-in for the Billow ad SDK's interstitial ad: shown in InterstitialAdActivity.
package com.billow.sdk.interstitial;

import com.billow.sdk.common.BillowFullscreenAd;
import com.billow.sdk.pb.BillowSdkFormat;

public class BillowInterstitialAd extends BillowFullscreenAd<BillowInterstitialAdListener> {

    public BillowInterstitialAd() {
        super(BillowSdkFormat.AdFormat.INTERSTITIAL, InterstitialAdActivity.class);
    }
}
