// Stand-in for the Billow ad SDK's rewarded ad: shown in RewardedAdActivity, tells its listener of the reward.
package com.billow.sdk.rewarded;

import com.billow.sdk.common.BillowFullscreenAd;
import com.billow.sdk.pb.BillowSdkFormat;

public class BillowRewardedAd extends BillowFullscreenAd<BillowRewardedAdListener> {

    public BillowRewardedAd() {
        super(BillowSdkFormat.AdFormat.REWARDED_VIDEO, RewardedAdActivity.class);
    }

    @Override
    protected void onLoaded(BillowRewardedAdListener listener, double price) {
        super.onLoaded(listener, price);
        listener.onAdCached();
    }

    @Override
    protected Events events(BillowRewardedAdListener listener) {
        return new Events(listener) {
            @Override
            public void onAdRewarded() {
                onMain(listener::onAdRewarded);
            }
        };
    }
}
