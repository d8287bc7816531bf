// Stand-in for the Billow ad SDK's rewarded ad listener.
package com.billow.sdk.rewarded;

import com.billow.sdk.common.BillowAdListener;

public interface BillowRewardedAdListener extends BillowAdListener {
    void onAdCached();

    void onAdRewarded();
}
