/*
 * Loads and shows one Bigo interstitial ad at a time, using a shared instance created on first
 * use, and reports each stage to the caller's callback, to analytics events and to revenue
 * trackers. showOrLoad shows a held, unexpired ad, or marks a pending show in the inherited
 * loading field and starts loadAd. The loader's onAdLoaded stores the ad and its price, attaches
 * the interaction listener, and calls showOrLoad again on the tracked activity when a show is
 * pending. canLoad allows one request in flight: it is cleared before each request and set again
 * in both load callbacks. Closing the ad destroys it and starts the next load.
 */
package app.ads.mediation.max;

import app.tracking.AdCounter;
import app.events.HttpReporter;
import app.events.ReportUtils;
import app.ads.mediation.AdLoadingController;
import app.ads.mediation.AdProvider;
import app.ads.mediation.EcpmTracker;

import android.app.Activity;
import android.util.Log;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;

import org.json.JSONObject;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.InterstitialAd;
import sg.bigo.ads.api.InterstitialAdLoader;
import sg.bigo.ads.api.InterstitialAdRequest;

/**
 * Bigo 插屏广告适配器
 * 负责加载、展示广告并上报相关事件
 */
public class InterstitialAdapter extends AdLoadingController implements AdProvider {
    public static InterstitialAdapter instance;
    /**
     * The ad that showOrLoad can show; null when none is held, and again after a close, an error
     * or destroyAd.
     */
    public InterstitialAd interstitialAd;
    /**
     * Caller data from the latest showOrLoad; impression, error and close callbacks report against
     * it and the listener below, and a close clears both.
     */
    public AdData adData;
    public XSAdSdk.AdCallback listener;
    /**
     * Start of the running load in milliseconds, or 0 when no load is being timed.
     */
    public volatile long loadStartTime = 0;
    /**
     * Price of the held ad, taken as the bid price divided by 1000; it is 0 whenever no priced ad
     * is held.
     */
    public double cpm = 0;
    /**
     * False while a request is in flight, so a second loadAd returns at once instead of starting
     * another.
     */
    public boolean canLoad = true;

    public static InterstitialAdapter getInstance() {
        if (instance == null) {
            instance = new InterstitialAdapter();
        }
        return instance;
    }

    /**
     * With no ad held, it forgets the caller data and loads. With an expired ad, it destroys the
     * ad and loads but keeps the caller data. With a valid ad, it loads nothing. In every case the
     * pending show is cleared afterwards, so a load started here waits for the next showOrLoad
     * unless a show is requested again before the load lands.
     */
    public void resetExpiredAd() {
        if (interstitialAd == null) {
            adData = null;
            listener = null;
            cpm = 0;
            loadAd();
        } else if (interstitialAd.isExpired() ) {
            interstitialAd.destroy();
            interstitialAd = null;
            cpm = 0;
            loadAd();
        }
        loading = false;
    }

    /**
     * Returns at once while canLoad is false. Otherwise it marks the start, builds a request for
     * the full ad unit and a loader whose listener handles both outcomes, and clears canLoad just
     * before sending the request.
     */
    public final void loadAd() {
        if (!canLoad) {
            return;
        }
        markLoadStart();
        InterstitialAdRequest adRequest = new InterstitialAdRequest.Builder().withSlotId(AdUnitIds.getFullAdUnitId()).build();
        InterstitialAdLoader loader = new InterstitialAdLoader.Builder().withAdLoadListener(new AdLoadListener<InterstitialAd>() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                canLoad = true;
                interstitialAd = ad;
                interstitialAd.setAdInteractionListener(new AdInteractionListener() {
                    @Override
                    public void onAdError(AdError adError) {
                        int errorCode = adError.getCode();
                        cpm = 0;
                        // The failed ad is dropped, so the next show loads a fresh one.
                        ad.destroy();
                        interstitialAd = null;
                        // The pending getter and setter read and write the inherited loading
                        // field.
                        if (isPendingShow()) {
                            setPendingShow(false);
                            InterstitialAdapter.this.onLoadError("Timeout" + errorCode);
                        }
                        if (getListener() != null) {
                            getListener().onAdError(String.valueOf(errorCode), getAdData());
                        }
                        try {
                            JSONObject params = new JSONObject();
                            params.put("ad_load_errorcode", String.valueOf(errorCode));
                            ReportUtils.reportEventWithParams(getAdType() + "_ERROR", params.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        // The caller first gets the show, then the same ad data tagged with the ad
                        // unit and the cpm as bidding text. The trackers below receive revenue
                        // only when cpm is above 0.
                        ReportUtils.reportEvent(getAdType() + "_LOAD_SHOW_SUCESS");
                        if (getListener() != null) {
                            getListener().onAdShow(getAdData());
                        }
                        if (getListener() != null) {
                            getAdData().setAdSourceId(AdUnitIds.getFullAdUnitId());
                            getAdData().setBidding("" + getCpm());
                            getListener().onAdRevenue(getAdData());
                        }
                        if (getCpm() > 0) {
                            EcpmTracker.getInstance().recordRevenue(getCpm());
                            
                            // 记录广告展示到分析模块
                            AdCounter.getInstance().onAdImpression(getCpm(), "Bigo", "INTER");
                            
                            try {
                                HttpReporter.pushAdjustRevenue(getCpm()+"", "Bigo", "interstitial_video");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClosed() {
                        // The used ad is destroyed and dropped, so a show before the reload ends
                        // waits for it; price is cleared and the next load begins before the
                        // caller is told about the close.
                        cpm = 0;
                        ad.destroy();
                        interstitialAd = null;
                        reloadAd();
                        if (getListener() != null) {
                            getListener().onAdClose(true, getAdData());
                        }
                        // The pending flag is cleared only after reloadAd has started, so the
                        // fresh ad does not show itself and waits for the next showOrLoad.
                        setAdData(null);
                        setListener(null);
                        setPendingShow(false);
                    }
                });
                // For example, a bid price of 4.0 gives cpm 0.004, and no bid leaves cpm at 0, so
                // impressions skip the revenue trackers. The price is set before the auto-show
                // below, so that show's impression reads it.
                cpm = interstitialAd.getBid() == null ? 0 : interstitialAd.getBid().getPrice()/1000.0;
                Log.e("xxx", "bigo full load success" + getCpm());

                // The auto-show runs only if a show is pending and the tracked activity is set and
                // has not been collected.
                if (isPendingShow() && EcpmTracker.activityRef != null && EcpmTracker.activityRef.get() != null) {
                    showOrLoad(EcpmTracker.activityRef.get(), getAdData(), getListener());
                }
                try {
                    JSONObject params = new JSONObject();
                    // For example, a load started at 1000 ms and finished at 3500 ms reports
                    // ad_load_duration 2500. A start of 0 sends the event with empty params.
                    if (getLoadStartTime() != 0) {
                        params.put("ad_load_duration", String.valueOf(System.currentTimeMillis() - getLoadStartTime()));
                        params.put("ad_load_cpm", String.valueOf(getCpm()));
                    }
                    ReportUtils.reportEventWithParams(getAdType() + "_LOAD_OVER", params.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setLoadStartTime(0);
            }

            @Override
            public void onError(AdError adError) {
                Log.e("xxx", "bigo full load error" + adError.getCode() + "\n" +adError.getMessage());
                canLoad = true;
                int errorCode = adError.getCode();
                cpm = 0;
                if (isPendingShow()) {
                    setPendingShow(false);
                    InterstitialAdapter.this.onLoadError("Timeout" + errorCode);
                }
                if (getListener() != null) {
                    getListener().onAdError(String.valueOf(errorCode), getAdData());
                }
                try {
                    JSONObject params = new JSONObject();
                    params.put("ad_load_errorcode", String.valueOf(errorCode));
                    ReportUtils.reportEventWithParams(getAdType() + "_ERROR", params.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setLoadStartTime(0);
            }
        }).build();
        Log.e("xxx", "bigo full loading");
        canLoad = false;
        loader.loadAd(adRequest);
    }

    private void reloadAd() {
        loadAd();
    }

    /**
     * Drops the held ad and all caller state. canLoad is left unchanged, so while a request is in
     * flight a further loadAd still returns at once.
     */
    public void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        loading = false;
        adData = null;
        listener = null;
        cpm = 0;
    }

    /**
     * Records the start time under the instance lock and reports the start event, here
     * Full3_LOAD_START.
     */
    public final synchronized void markLoadStart() {
        loadStartTime = System.currentTimeMillis();
        ReportUtils.reportEvent(getAdType() +"_LOAD_START");
    }

    /**
     * The caller data is stored first so that later callbacks of this ad report to this caller. If
     * a load is already in flight, loadAd returns at once and that load's onAdLoaded serves the
     * pending show by calling back here.
     */
    public void showOrLoad(Activity activity, AdData adData, XSAdSdk.AdCallback listener) {
        this.adData = adData;
        this.listener = listener;

        // 检查广告是否可用且未过期
        if (interstitialAd != null && !interstitialAd.isExpired()) {
            loading = false;
            interstitialAd.show();
        } else {
            // 广告为空或已过期时，销毁旧广告并重新加载，加载完成后再展示
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
            setPendingShow(true);
            cpm = 0;
            loadAd();
        }
    }

    @Override
    public void showAd(Activity activity, AdData adData, XSAdSdk.AdCallback listener) {
        showOrLoad(activity, adData, listener);
    }

    @Override
    public double getRevenue() {
        return cpm;
    }

    @Override
    public void onLoadError(String error) {
        super.onLoadError(error);
        try {
            JSONObject params = new JSONObject();
            params.put("ad_show_error", error);
            ReportUtils.reportEventWithParams(getAdType() + "_LOAD_SHOW_FAIL", params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAdType() {
        return "Full3";
    }


    private AdData getAdData() {
        return adData;
    }

    private boolean isPendingShow() {
        return loading;
    }

    private XSAdSdk.AdCallback getListener() {
        return listener;
    }

    private long getLoadStartTime() {
        return loadStartTime;
    }

    private double getCpm() {
        return cpm;
    }

    private void setPendingShow(boolean pendingShow) {
        loading = pendingShow;
    }

    private void setAdData(AdData adData) {
        this.adData = adData;
    }

    private void setListener(XSAdSdk.AdCallback listener) {
        this.listener = listener;
    }

    private void setLoadStartTime(long loadStartTime) {
        this.loadStartTime = loadStartTime;
    }

}
