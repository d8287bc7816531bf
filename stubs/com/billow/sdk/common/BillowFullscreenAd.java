// Stand-in for the Billow ad SDK's full-screen ads: loads through bidding.BidRequestBuilder, shows in an AdActivity.
package com.billow.sdk.common;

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

public abstract class BillowFullscreenAd<L extends BillowAdListener> {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private final BillowSdkFormat.AdFormat format;
    private final Class<? extends AdActivity> activityClass;
    private BillowSdkResponse.Ad ad;
    private L adListener;

    protected BillowFullscreenAd(BillowSdkFormat.AdFormat format, Class<? extends AdActivity> activityClass) {
        this.format = format;
        this.activityClass = activityClass;
    }

    /** Builds and sends the bid off the main thread; the answer comes on the main looper. */
    public void loadAd(String id, L listener) {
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
                        onLoaded(listener, loaded.getPrice());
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

    protected void onLoaded(L listener, double price) {
        listener.onAdLoaded(price);
    }

    public boolean isReady() {
        return ad != null;
    }

    /** Starts the ad activity with the loaded ad, which is then used up. */
    public void showAd(Activity activity) {
        if (ad == null) {
            return;
        }
        AdActivity.pendingAd = ad;
        AdActivity.pendingListener = events(adListener);
        ad = null;
        activity.startActivity(new Intent(activity, activityClass));
    }

    public void destroy() {
        ad = null;
    }

    /** The shown ad's events, passed on to the ad's listener on the main looper. */
    protected Events events(L listener) {
        return new Events(listener);
    }

    protected static class Events implements AdEventListener {
        private final BillowAdListener listener;

        protected Events(BillowAdListener listener) {
            this.listener = listener;
        }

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

        protected static void onMain(Runnable runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                main.post(runnable);
            }
        }
    }
}
