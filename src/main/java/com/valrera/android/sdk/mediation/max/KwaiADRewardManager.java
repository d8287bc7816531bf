/*
 * Keeps one rewarded ad from the Billow SDK per shared instance, and loads, caches, shows and
 * reports it. ensureAdLoaded preloads the ad, while showOrLoad either shows a ready, unexpired ad
 * or starts a load with loading set. In that case onAdLoaded calls showOrLoad again, using the
 * stored adData and callback and the activity held in EcpmTracker.activityRef. The fields cpm and
 * lastLoadTime are shared state: a successful load sets them, and failures and closes zero them.
 * getRevenue and isExpired read them to judge whether the cached ad still counts. Closing an ad
 * preloads the next one, and release destroys the ad and clears all state.
 */
package com.valrera.android.sdk.mediation.max;

import app.ads.mediation.AdLoadingController;
import app.ads.mediation.AdProvider;
import app.ads.mediation.EcpmTracker;
import app.ads.mediation.max.AdUnitIds;
import app.events.HttpReporter;
import app.events.ReportUtils;
import app.tracking.AdCounter;

import android.app.Activity;

import com.billow.sdk.common.callback.AdError;
import com.billow.sdk.rewarded.BillowRewardedAd;
import com.billow.sdk.rewarded.BillowRewardedAdListener;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusiSdk;

import java.util.Date;

import org.json.JSONObject;

/**
 * Kwai Reward Ad Manager
 */
public class KwaiADRewardManager extends AdLoadingController implements AdProvider {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static KwaiADRewardManager instance;
    public BillowRewardedAd rewardedAd;

    public AdData adData;
    public XSAdSdk.AdCallback callback;
    /**
     * Epoch millis of the last successful load; 0 means none, which makes isExpired true for any
     * non-negative timeout.
     */
    public long lastLoadTime;
    /**
     * Revenue of one impression, derived in onAdLoaded from the SDK's per-mille value.
     */
    public double cpm = 0.0;
    /**
     * Start of the load being timed; 0 means nothing is being timed, and each load callback resets
     * it.
     */
    public volatile long loadStartTime = 0;

    public static KwaiADRewardManager getInstance() {
        if (instance == null) {
            instance = new KwaiADRewardManager();
        }
        return instance;
    }

    @Override
    public String getAdType() { return "Reward2"; }

    @Override
    public double getRevenue() {
        // An ad older than the Kwai timeout reports 0 here, even though cpm itself is not cleared.
        if (isExpired(XSBusiSdk.getKwaiTimeOut())){
            return 0.0;
        }
        return cpm;
    }

    /**
     * Destroys the SDK ad and drops the reference, so ensureAdLoaded and showOrLoad create a new one
     * afterwards.
     */
    public void release() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        loading = false;
        adData = null;
        callback = null;
        cpm = 0;
    }
    public void ensureAdLoaded() {
        if (rewardedAd == null) {
            rewardedAd = new BillowRewardedAd();
            // A fresh SDK ad drops any earlier request's data and callback.
            callback = null;
            adData = null;
            cpm = 0;
            lastLoadTime = 0;
            loadAd();
        } else if ( !rewardedAd.isReady() || isExpired(XSBusiSdk.getKwaiTimeOut())) {
            cpm = 0;
            lastLoadTime = 0;
            loadAd();
        }
        // A showOrLoad still waiting stays pending, so the ad this load brings is shown for it.
    }

    @Override
    public void showAd(Activity activity, AdData data, XSAdSdk.AdCallback cb) {
        showOrLoad(activity, data, cb);
    }
    public void showOrLoad(Activity activity, AdData data, XSAdSdk.AdCallback cb) {
        if (rewardedAd == null) {
            rewardedAd = new BillowRewardedAd();
        }

        adData = data;
        callback = cb;

        // Only a ready ad within the timeout is shown, and showing clears any pending-show flag.
        if (rewardedAd.isReady() && !isExpired(XSBusiSdk.getKwaiTimeOut())) {
            loading = false;
            rewardedAd.showAd(activity);
        } else {
            // loading marks a pending show: onAdLoaded re-enters showOrLoad, while the failure
            // callbacks clear it and call onLoadError.
            loading = true;
            cpm = 0;
            lastLoadTime = 0;
            loadAd();
        }
    }

    public final void loadAd() {
        markLoadStart();
        rewardedAd.loadAd(AdUnitIds.getApiKey(), new BillowRewardedAdListener() {
            @Override
            public void onAdLoaded(double revenue) {
                // For example, a revenue of 5.0 gives a cpm of 0.005.
                cpm = revenue / 1000;
                // Resetting the load timestamp restarts the expiry window used by getRevenue and
                // showOrLoad.
                lastLoadTime = new Date().getTime();
                if (loading) {
                    // If no activity is held, the pending show is skipped and loading stays true
                    // for the next load.
                    Activity activity = EcpmTracker.activityRef == null ? null : EcpmTracker.activityRef.get();
                    if (activity != null) {
                        showOrLoad(activity, adData, callback);
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Duration and cpm are added only while markLoadStart's timestamp is set;
                    // otherwise the event carries empty params.
                    if (loadStartTime != 0) {
                        jsonObject.put("ad_load_duration", String.valueOf(System.currentTimeMillis() - loadStartTime));
                        jsonObject.put("ad_load_cpm", String.valueOf(cpm));
                    }
                    ReportUtils.reportEventWithParams(getAdType() + "_LOAD_OVER", jsonObject.toString());
                }catch (Exception err){
                    err.printStackTrace();
                }
                loadStartTime = 0;
            }

            @Override
            public void onAdLoadTimeout() {
                cpm = 0;
                lastLoadTime = 0;
                if (loading) {
                    loading = false;
                    onLoadError("Timeout");
                }
                // The callback is told of the failure whether or not a show was pending.
                if (callback != null) callback.onAdError("Timeout", adData);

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
            public void onAdError(AdError adError, String billowAdsId) {
                int errorCode = adError.getErrorCode();
                cpm = 0;
                lastLoadTime = 0;
                if (loading) {
                    loading = false;
                    // The message joins "Timeout" and the code, so code 3 gives "Timeout3".
                    onLoadError("Timeout" + errorCode);
                }
                if (callback != null) callback.onAdError(String.valueOf(errorCode), adData);

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ad_load_errorcode", String.valueOf(errorCode));
                    ReportUtils.reportEventWithParams(getAdType() + "_ERROR", jsonObject.toString());
                }catch (Exception err){
                    err.printStackTrace();
                }
                loadStartTime = 0;
            }

            @Override
            public void onAdCached() {

            }

            @Override
            public void onAdShown() {
                // 广告曝光成功
                ReportUtils.reportEvent(getAdType() + "_LOAD_SHOW_SUCESS");
                if (callback != null) callback.onAdShow(adData);
                
                // The revenue report carries the API key as source id and cpm as text, for example
                // "0.005".
                if (callback != null) {
                    adData.setAdSourceId(AdUnitIds.getApiKey());
                    adData.setBidding("" + cpm);
                    callback.onAdRevenue(adData);
                }

                // Revenue trackers and the attribution report receive only a positive cpm.
                if (cpm > 0) {
                    EcpmTracker.getInstance().recordRevenue(cpm);
                    AdCounter.getInstance().onAdImpression(cpm, "KWAI", "REWARDED");
                    try {
                        HttpReporter.pushAdjustRevenue(String.valueOf(cpm), "Kwai", "rewarded_video");
                    }catch (Exception err){
                        err.printStackTrace();
                    }
                }
            }

            @Override
            public void onAdClicked() {
                // 广告点击
            }

            @Override
            public void onAdRewarded() {

            }

            @Override
            public void onAdClosed() {
                // 广告关闭，随后预加载下一条 (none once release has dropped the ad)
                cpm = 0;
                lastLoadTime = 0;
                // Preloading runs before the close notification, and adData and callback are
                // cleared only after the notification has used them.
                if (rewardedAd != null) loadAd();
                if (callback != null) callback.onAdClose(true, adData);
                adData = null;
                callback = null;
                loading = false;
            }
        });
    }


    /**
     * Keeps the earliest start when loads overlap, but still reports LOAD_START on every call.
     */
    public final synchronized void markLoadStart(){
        if (loadStartTime == 0){
            loadStartTime = System.currentTimeMillis();
        }
        ReportUtils.reportEvent(getAdType()+"_LOAD_START");
    }

    public final boolean isExpired( float hours) {
        long current = new Date().getTime();
        // The timeout is given in hours and compared in millis: 0.5 hours gives 1,800,000 ms.
        return (current - lastLoadTime) > 60*60*1000*hours;
    }

    @Override
    public void onLoadError(String message) {
        // Runs the parent's load-error handling first, then reports the message as a show failure.
        super.onLoadError(message);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ad_show_error", message);
            ReportUtils.reportEventWithParams(getAdType() + "_LOAD_SHOW_FAIL", jsonObject.toString());
        }catch (Exception err){
            err.printStackTrace();
        }
    }
}
