// Stand-in for the Billow ad SDK's interstitial ad listener.
package com.billow.sdk.interstitial;

import com.billow.sdk.common.BillowAdListener;

public interface BillowInterstitialAdListener extends BillowAdListener {
}
