// Stand-in for the Billow ad SDK's rewarded ad: loads through bidding.BidRequestBuilder, shows in RewardedAdActivity.
package com.billow.sdk.rewarded;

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

public class BillowRewardedAd {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private BillowSdkResponse.Ad ad;
    private BillowRewardedAdListener adListener;

    /** Builds and sends the bid off the main thread; the answer comes on the main looper. */
    public void loadAd(String id, BillowRewardedAdListener listener) {
        BillowSdkFormat.AdFormat format = BillowSdkFormat.AdFormat.REWARDED_VIDEO;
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
                        listener.onAdCached();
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

    /** Starts RewardedAdActivity with the loaded ad, which is then used up. */
    public void showAd(Activity activity) {
        if (ad == null) {
            return;
        }
        BillowRewardedAdListener listener = adListener;
        RewardedAdActivity.pendingAd = ad;
        RewardedAdActivity.pendingListener = new AdEventListener() {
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

            @Override
            public void onAdRewarded() {
                onMain(listener::onAdRewarded);
            }
        };
        ad = null;
        activity.startActivity(new Intent(activity, RewardedAdActivity.class));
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
