// Stand-in for Bigo Ads: what its interstitial and rewarded video ads share. Loads and shows answer on the main looper.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.DoubleFunction;

import sg.bigo.ads.BigoStandIn;

abstract class FullscreenAd<L extends AdInteractionListener> {

    static final Handler main = new Handler(Looper.getMainLooper());

    /** A test sets it to make the ad expired. */
    public boolean expired;
    public boolean destroyed;
    private final AdBid bid;
    L listener;

    FullscreenAd(double price) {
        bid = () -> price;
    }

    public boolean isExpired() {
        return expired;
    }

    public void destroy() {
        destroyed = true;
    }

    public AdBid getBid() {
        return bid;
    }

    public void setAdInteractionListener(L listener) {
        this.listener = listener;
    }

    /** Opened, impression, rewarded (rewarded video), closed. */
    public void show() {
        if (destroyed) {
            return;
        }
        main.post(() -> {
            if (listener != null) {
                listener.onAdOpened();
                listener.onAdImpression();
                onShown(listener);
                listener.onAdClosed();
            }
        });
    }

    void onShown(L shownListener) {
    }

    /** Fills with an ad of BigoStandIn.price, or fails with BigoStandIn.errorCode when no price is set. */
    static <T> void load(AdLoadListener<T> listener, DoubleFunction<T> newAd) {
        Double price = BigoStandIn.price;
        int code = BigoStandIn.errorCode;
        main.post(() -> {
            if (price != null) {
                listener.onAdLoaded(newAd.apply(price));
            } else {
                listener.onError(new AdError(code, "no fill"));
            }
        });
    }
}
