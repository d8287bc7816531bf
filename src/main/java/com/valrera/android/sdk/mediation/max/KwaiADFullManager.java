/*
 * Manages a single interstitial ad slot through a lazily created shared instance. preload and
 * showOrLoad start loads through loadAd, whose listener updates the shared cpm, lastLoadTime,
 * loading, adData and callback fields. A show request either displays a ready, unexpired ad at
 * once, or sets loading and waits for onAdLoaded to repeat the show with the stored data and
 * callback. Closing an ad starts the next load, while errors and timeouts clear the price and
 * notify the caller. Each stage reports an analytics event whose name starts with getAdType().
 */
package com.valrera.android.sdk.mediation.max;

import app.tracking.AdCounter;
import app.ads.mediation.AdLoadingController;
import app.ads.mediation.AdProvider;
import app.ads.mediation.EcpmTracker;
import app.ads.mediation.max.AdUnitIds;
import app.events.HttpReporter;
import app.events.ReportUtils;

import android.app.Activity;

import com.billow.sdk.common.callback.AdError;
import com.billow.sdk.interstitial.BillowInterstitialAd;
import com.billow.sdk.interstitial.BillowInterstitialAdListener;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusiSdk;

import java.util.Date;

import org.json.JSONObject;

public class KwaiADFullManager extends AdLoadingController implements AdProvider {

    public static KwaiADFullManager instance;
    public BillowInterstitialAd interstitialAd;
    /**
     * Zero means no load is being timed. recordLoadStart sets it only while it is zero, and every
     * load outcome resets it to zero, so overlapping loads keep the earliest start time.
     */
    public volatile long loadStartTime = 0L;
    public AdData adData;
    public XSAdSdk.AdCallback callback;
    /**
     * Price per impression derived in onAdLoaded by dividing the reported price by 1000, so 2.5
     * becomes 0.0025. Zero means no priced ad is held.
     */
    public double cpm = 0.0D;
    /**
     * Epoch milliseconds of the last successful load. Zero makes isExpired true for any realistic
     * timeout.
     */
    public long lastLoadTime;

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static KwaiADFullManager getInstance() {
        if (instance == null) {
            instance = new KwaiADFullManager();
        }
        return instance;
    }

    @Override
    public String getAdType() {
        return "Full2";
    }

    public void preload() {
        // On the first call the ad object is created and all caller state is cleared before
        // loading.
        if (interstitialAd == null) {
            interstitialAd = new BillowInterstitialAd();
            adData = null;
            callback = null;
            cpm = 0.0D;
            lastLoadTime = 0;
            loadAd();
        } else if (!interstitialAd.isReady() || isExpired(XSBusiSdk.getKwaiTimeOut())) {
            cpm = 0.0D;
            lastLoadTime = 0;
            loadAd();
        }
        // A showOrLoad still waiting stays pending, so the ad this load brings is shown for it.
    }

    public final void loadAd() {
        recordLoadStart();
        // Each load registers a new listener. That listener reads and writes this instance's
        // shared fields rather than any per-load state.
        interstitialAd.loadAd(AdUnitIds.getSecretKey(), new BillowInterstitialAdListener() {
            @Override
            public void onAdClosed() {
                // The close handler starts the next load before the caller is notified, unless
                // destroy has dropped the ad. The caller's data is cleared only after onAdClose
                // has received it.
                cpm = 0.0D;
                lastLoadTime = 0;
                if (interstitialAd != null) {
                    loadAd();
                }
                if (callback != null) {
                    callback.onAdClose(true, adData);
                }
                adData = null;
                callback = null;
                loading = false;
            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdError(AdError error, String billowAdsId) {
                int errorCode = error.getErrorCode();
                cpm = 0.0D;
                lastLoadTime = 0;
                // onLoadError runs only when a show is waiting. Its message joins "Timeout" and
                // the code, so error code 3 gives "Timeout3".
                if (loading) {
                    loading = false;
                    onLoadError("Timeout" + errorCode);
                }
                if (callback != null) {
                    callback.onAdError(String.valueOf(errorCode), adData);
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ad_load_errorcode", String.valueOf(errorCode));
                    ReportUtils.reportEventWithParams(getAdType() + "_ERROR", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing the start time lets the next recordLoadStart time a fresh load.
                loadStartTime = 0;
            }

            @Override
            public void onAdLoadTimeout() {
                cpm = 0.0D;
                lastLoadTime = 0;
                if (loading) {
                    loading = false;
                    onLoadError("Timeout");
                }
                if (callback != null) {
                    callback.onAdError("Timeout", adData);
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ad_load_errorcode", "Timeout");
                    ReportUtils.reportEventWithParams(getAdType() + "_LOAD_TIMEOUT", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStartTime = 0;
            }

            @Override
            public void onAdLoaded(double price) {
                cpm = price / 1000D;
                // Stamping the load time restarts the expiry window used by getRevenue, preload
                // and showOrLoad.
                lastLoadTime = new Date().getTime();
                // A show that arrived while nothing was ready is completed here, using the data
                // and callback that showOrLoad stored. The show is dropped when the activity
                // reference has not been set or has been cleared.
                if (loading && EcpmTracker.activityRef != null && EcpmTracker.activityRef.get() != null) {
                    showOrLoad(EcpmTracker.activityRef.get(), adData, callback);
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    // Duration and price are added only when a start time was recorded; otherwise
                    // the event carries an empty object.
                    if (loadStartTime != 0) {
                        jsonObject.put("ad_load_duration", String.valueOf(System.currentTimeMillis() - loadStartTime));
                        jsonObject.put("ad_load_cpm", String.valueOf(cpm));
                    }
                    ReportUtils.reportEventWithParams(getAdType() + "_LOAD_OVER", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                loadStartTime = 0;
            }

            @Override
            public void onAdShown() {
                //ad show
                ReportUtils.reportEvent(getAdType() + "_LOAD_SHOW_SUCESS");
                if (callback != null) {
                    callback.onAdShow(adData);
                }
                // adData is dereferenced here on the assumption that it is set whenever callback
                // is. showOrLoad sets both together, and every reset clears both.
                if (callback != null) {
                    adData.setAdSourceId(AdUnitIds.getSecretKey());
                    adData.setBidding(cpm + "");
                    callback.onAdImpression(adData);
                }

                // Revenue is recorded only for a priced ad. Every reset path sets cpm to zero,
                // which skips all three reports.
                if (cpm > 0) {
                    EcpmTracker.getInstance().recordRevenue(cpm);
                    AdCounter.getInstance().onAdImpression(cpm, "KWAI", "INTER");
                    try {
                        HttpReporter.pushAdjustRevenue(String.valueOf(cpm), "Kwai", "interstitial_video");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public double getRevenue() {
        // With a timeout of 0.5 hours and a load 40 minutes ago, 2,400,000 ms exceeds 1,800,000
        // ms, so 0 is returned even though cpm is still set.
        if (isExpired(XSBusiSdk.getKwaiTimeOut())) {
            return 0.0D;
        } else {
            return cpm;
        }
    }

    @Override
    public void onLoadError(String error) {
        // The base class handles the failure first, and the show-failure event is sent afterwards.
        super.onLoadError(error);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ad_show_error", error);
            ReportUtils.reportEventWithParams(getAdType() + "_LOAD_SHOW_FAIL", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * destroy drops interstitialAd, so preload and showOrLoad create a new object afterwards.
     */
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        loading = false;
        adData = null;
        callback = null;
        cpm = 0.0D;
    }

    public final synchronized void recordLoadStart() {
        // While a load is already being timed, later calls keep its start time but still report
        // another start event.
        if (loadStartTime == 0) {
            loadStartTime = System.currentTimeMillis();
        }
        ReportUtils.reportEvent(getAdType() + "_LOAD_START");
    }

    // timeOut is given in hours
    public final boolean isExpired(float timeOut) {
        // Hours are converted to milliseconds in float arithmetic, so a timeout of 2 gives
        // 7,200,000 ms.
        return new Date().getTime() - lastLoadTime > timeOut * 3600000;
    }

    public void showOrLoad(Activity activity, AdData data, XSAdSdk.AdCallback callback) {
        // The ad object is created here if destroy has dropped it, but unlike preload the other
        // state is not cleared first, because the new data and callback are stored next.
        if (interstitialAd == null) {
            interstitialAd = new BillowInterstitialAd();
        }
        this.adData = data;
        this.callback = callback;
        // An ad is shown immediately only if it is ready and unexpired. Otherwise the show is
        // queued through loading and a new load starts; onAdLoaded then shows it, or
        // onAdError/onAdLoadTimeout reports the failure.
        if (interstitialAd.isReady() && (!isExpired(XSBusiSdk.getKwaiTimeOut()))) {
            loading = false;
            interstitialAd.showAd(activity);
        } else {
            loading = true;
            // Clearing the price and the load time makes getRevenue report zero until the new load
            // succeeds.
            cpm = 0.0D;
            lastLoadTime = 0;
            loadAd();
        }
    }

    @Override
    public void showAd(Activity activity, AdData data, XSAdSdk.AdCallback callback) {
        // Delegates to showOrLoad, so the AdProvider entry point gets the same ready-or-queue
        // behaviour.
        showOrLoad(activity, data, callback);
    }
}
