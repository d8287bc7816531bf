package banner;

import com.billow.sdk.common.AdActivity;

/**
 * Shows a banner ad; its ad and listener are set in pendingAd and pendingListener just before
 * the activity starts.
 */
public class BannerAdActivity extends AdActivity {
}
