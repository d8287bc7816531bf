// Stand-in for AppLovin MAX: what its interstitial and rewarded ads share. Loads and shows answer on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxStandIn;

abstract class MaxFullscreenAd {

    static final Handler main = new Handler(Looper.getMainLooper());

    final String adUnitId;
    final MaxAdFormat format;
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    MaxAd ad;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return ad != null;
    }

    /** Fills with an ad of MaxStandIn.revenue, or fails with MaxStandIn.errorCode when no revenue is set. */
    public void loadAd() {
        // Settings are read when loadAd is called. The answer comes through a main-looper post
        // with no network request, unlike MAX.
        Double revenue = MaxStandIn.revenue;
        int code = MaxStandIn.errorCode;
        main.post(() -> {
            if (revenue != null) {
                ad = newAd(revenue);
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            } else if (listener != null) {
                listener.onAdLoadFailed(adUnitId, () -> code);
            }
        });
    }

    /** Shows the loaded ad: displayed, revenue paid, rewarded (rewarded format), hidden. The ad is used up. */
    public void showAd() {
        MaxAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        main.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed(shown);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(shown);
            }
            onShown(shown);
            if (listener != null) {
                listener.onAdHidden(shown);
            }
        });
    }

    void onShown(MaxAd shown) {
    }

    private MaxAd newAd(double revenue) {
        return new MaxAd() {
            public double getRevenue() {
                return revenue;
            }

            public String getNetworkPlacement() {
                return adUnitId;
            }

            public String getNetworkName() {
                return "AppLovin";
            }

            public MaxAdFormat getFormat() {
                return format;
            }

            public String getAdUnitId() {
                return adUnitId;
            }

            public String getPlacement() {
                return null;
            }
        };
    }
}
