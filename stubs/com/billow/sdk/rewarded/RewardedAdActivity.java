// Stand-in for the Billow ad SDK's rewarded activity.
package com.billow.sdk.rewarded;

import com.billow.sdk.common.AdActivity;

public class RewardedAdActivity extends AdActivity {
}
