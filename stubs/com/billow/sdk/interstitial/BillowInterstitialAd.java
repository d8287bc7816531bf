// Stand-in for the Billow ad SDK's interstitial ad: loads through bidding.BidRequestBuilder, shows in InterstitialAdActivity.
package com.billow.sdk.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.billow.sdk.BillowSdk;
import com.billow.sdk.common.callback.AdError;
import com.billow.sdk.common.callback.AdEventListener;
import com.billow.sdk.pb.BillowSdkFormat;
import com.billow.sdk.pb.BillowSdkRequest;
import com.billow.sdk.pb.BillowSdkResponse;

import bidding.BidRequestBuilder;

public class BillowInterstitialAd {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private BillowSdkResponse.Ad ad;
    private BillowInterstitialAdListener adListener;

    /** Builds and sends the bid off the main thread; the answer comes on the main looper. */
    public void loadAd(String id, BillowInterstitialAdListener listener) {
        BillowSdkFormat.AdFormat format = BillowSdkFormat.AdFormat.INTERSTITIAL;
        new Thread(() -> {
            DisplayMetrics metrics = BillowSdk.getContext().getResources().getDisplayMetrics();
            BidRequestBuilder builder = new BidRequestBuilder();
            BillowSdkRequest.BidRequest request = builder.buildBidRequest(id, format, metrics.widthPixels, metrics.heightPixels);
            builder.call(request, format, new BidRequestBuilder.BidListener() {
                @Override
                public void onSuccess(BillowSdkResponse.BidResponse response) {
                    BillowSdkResponse.Ad loaded = response.getAd(0);
                    main.post(() -> {
                        ad = loaded;
                        adListener = listener;
                        listener.onAdLoaded(loaded.getPrice());
                    });
                }

                @Override
                public void onTimeout() {
                    main.post(listener::onAdLoadTimeout);
                }

                @Override
                public void onError(AdError error) {
                    main.post(() -> listener.onAdError(error, ""));
                }
            });
        }).start();
    }

    public boolean isReady() {
        return ad != null;
    }

    /** Starts InterstitialAdActivity with the loaded ad, which is then used up. */
    public void showAd(Activity activity) {
        if (ad == null) {
            return;
        }
        BillowInterstitialAdListener listener = adListener;
        InterstitialAdActivity.pendingAd = ad;
        InterstitialAdActivity.pendingListener = new AdEventListener() {
            @Override
            public void onAdShown() {
                onMain(listener::onAdShown);
            }

            @Override
            public void onAdClicked() {
                onMain(listener::onAdClicked);
            }

            @Override
            public void onAdClosed() {
                onMain(listener::onAdClosed);
            }

            @Override
            public void onAdError(AdError error, String adId) {
                onMain(() -> listener.onAdError(error, adId));
            }
        };
        ad = null;
        activity.startActivity(new Intent(activity, InterstitialAdActivity.class));
    }

    public void destroy() {
        ad = null;
    }

    private static void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            main.post(runnable);
        }
    }
}
