// Stand-in for the Billow ad SDK's interstitial activity.
package com.billow.sdk.interstitial;

import com.billow.sdk.common.AdActivity;

public class InterstitialAdActivity extends AdActivity {
}
