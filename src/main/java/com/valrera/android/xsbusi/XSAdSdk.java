package com.valrera.android.xsbusi;

import com.valrera.android.sdk.bean.AdData;

/**
 * Ad entry types shared with the game.
 */
public class XSAdSdk {

    /**
     * The one ad callback, implemented by the game and handed to every AdProvider.showAd. Pairs
     * such as onAdError/onAdFailed are called at the same points by different adapters.
     */
    public interface AdCallback {
        /**
         * An adapter may call either method of a pair, so both should be handled alike.
         */
        void onAdError(String code, AdData adData);

        void onAdFailed(String code, AdData adData);

        /**
         * onAdShow and onAdShown form such a pair, as do onAdClose and onAdClosed.
         */
        void onAdShow(AdData adData);

        void onAdShown(AdData adData);

        void onAdClose(boolean closed, AdData adData);

        void onAdClosed(boolean closed, AdData adData);

        /** Called after adData's source id and bidding (revenue as text) were filled. */
        void onAdRevenue(AdData adData);

        /** Called after adData's source id and bidding (revenue as text) were filled. */
        void onAdImpression(AdData adData);
    }
}
