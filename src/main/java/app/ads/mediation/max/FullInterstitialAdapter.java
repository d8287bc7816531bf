/*
 * Adapts one lazily built MAX interstitial to AdProvider and adds a loading dialog from
 * AdLoadingController. Showing an ad that is ready plays it at once. Otherwise the adapter sets
 * loading, shows the dialog and starts a load. onAdLoaded then dismisses the dialog and calls
 * showInterstitial again through EcpmTracker.activityRef, and this time the ad is ready. The
 * inherited 5-second timeout or a load failure clears loading and reports through onLoadError.
 * Each attachListeners call replaces the previous listeners, so only the latest caller's AdData
 * and callback receive events.
 */
package app.ads.mediation.max;

import app.ads.mediation.AdLoadingController;
import app.ads.mediation.AdProvider;
import app.ads.mediation.EcpmTracker;
import app.events.ReportUtils;
import app.tracking.AdCounter;
import app.tracking.AdjustTracker;
import app.tracking.Analytics;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;

import org.json.JSONObject;

public class FullInterstitialAdapter extends AdLoadingController implements AdProvider {
    public static FullInterstitialAdapter instance;
    public MaxInterstitialAd interstitialAd;
    /**
     * Zero means no load is being timed. It is set by markLoadStart and cleared when a load
     * succeeds or fails.
     */
    public volatile long loadStartTime = 0;
    /**
     * Revenue of the last loaded ad. It is zeroed whenever a new load starts, a load fails, or the
     * ad is hidden.
     */
    public double revenue = 0.0;

    public static FullInterstitialAdapter getInstance() {
        return instance == null ? (instance = new FullInterstitialAdapter()) : instance;
    }

    public final synchronized void markLoadStart() {
        // Only the first start is kept, so overlapping loadAd calls measure from the earliest one
        // until a result resets the value.
        if (loadStartTime == 0) {
            loadStartTime = System.currentTimeMillis();
        }
    }

    public void showInterstitial(Activity activity, AdData adData, XSAdSdk.AdCallback callback) {
        if (interstitialAd == null) {
            // The ad object is built once with the "full_video" unit and the first Activity passed
            // in. Later calls reuse it with whatever Activity they receive.
            interstitialAd = new MaxInterstitialAd(AdUnitIds.getAdUnitId("full_video"), activity);
        }

        if (interstitialAd.isReady()) {
            // Clearing loading here stops the re-entry from onAdLoaded from showing the ad a
            // second time.
            loading = false;
            // 已经预加载好，直接展示
            attachListeners(adData, callback);
            interstitialAd.showAd();
        } else {
            loading = true;
            // 没有预加载，展示加载中状态并开始加载
            showLoading(activity);
            attachListeners(adData, callback);
            revenue = 0;
            interstitialAd.loadAd();
            markLoadStart();
        }
    }

    public void preload(Activity activity, AdData adData) {
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(AdUnitIds.getAdUnitId("full_video"), activity);
            // Only the first preload attaches listeners. Later preloads keep whatever a show call
            // attached last.
            attachListeners(adData, null);
            revenue = 0;
            interstitialAd.loadAd();
            markLoadStart();
        } else if (!interstitialAd.isReady()) {
            // 只在广告未准备好时才重新加载
            revenue = 0;
            interstitialAd.loadAd();
            markLoadStart();
        }
        // A show call still waiting stays pending, so the ad this load brings is shown for it.
    }

    public final void attachListeners(AdData adData, XSAdSdk.AdCallback callback) {
        interstitialAd.setListener(new MaxAdListener() {

            @Override public void onAdLoaded(MaxAd ad) {
                revenue = ad.getRevenue();

                // Reached only while a show call is waiting. A plain preload leaves loading false
                // and just caches the ad.
                if (loading) {
                    dismissDialog(); // 隐藏加载动画
                    // activityRef is set only by setActivity; until then the ad is not shown here.
                    if (EcpmTracker.activityRef != null && EcpmTracker.activityRef.get() != null) {
                        showInterstitial(EcpmTracker.activityRef.get(), adData, callback);// 展示广告
                    }
                }

                try {
                    JSONObject params = new JSONObject();

                    if (loadStartTime != 0L) {
                        // For example, a start at 1000 ms and a finish at 3500 ms reports "2500".
                        long duration = System.currentTimeMillis() - loadStartTime;
                        params.put("ad_load_duration", String.valueOf(duration));
                    }
                    ReportUtils.reportEventWithParams(getAdType() + "_LOAD_OVER", params.toString());

                }catch (Exception e) {
                    e.printStackTrace();
                }
                loadStartTime = 0; // 重置
            }

            @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
                revenue = 0;
                if (loading) {
                    loading = false;
                    dismissDialog();
                    // An error code of 7 produces "TimeOut7", which onLoadError reports as
                    // ad_show_error.
                    onLoadError("TimeOut" + error.getCode());
                }

                if (callback != null) callback.onAdFailed(String.valueOf(error.getCode()), adData);

                try {
                    JSONObject params = new JSONObject();
                    params.put("ad_load_errorcode", String.valueOf(error.getCode()));
                    ReportUtils.reportEventWithParams(
                            getAdType() + "_LOAD_FAIL",
                            params.toString()
                    );


                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStartTime = 0; // 重置
            }

            @Override public void onAdDisplayed(MaxAd ad) {
                if ( callback != null)  callback.onAdShown(adData);
            }

            @Override public void onAdHidden(MaxAd ad) {
                revenue = 0;
                // The next ad starts loading as soon as this one closes, so the next show can
                // usually take the ready path.
                interstitialAd.loadAd(); // 自动预加载下一次
                markLoadStart(); // 记录加载开始时间
                if ( callback != null)  callback.onAdClosed(true, adData);
            }

            @Override public void onAdClicked(MaxAd ad) {
            }

            @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if ( callback != null)  callback.onAdFailed(String.valueOf(error.getCode()), adData);

                try {
                    JSONObject params = new JSONObject();
                    params.put("ad_show_error", String.valueOf(error.getCode()));
                    ReportUtils.reportEventWithParams(
                            getAdType() + "_LOAD_SHOW_FAIL",
                            params.toString()
                    );

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        interstitialAd.setRevenueListener(new MaxAdRevenueListener(){
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                double ecpm = ad.getRevenue(); // 广告收益
                if (null != callback) {
                    if(null != ad){
                        // adData is updated only when a callback exists, which keeps the null
                        // AdData passed by a first preload from being touched.
                        adData.setAdSourceId(ad.getNetworkPlacement());
                        adData.setBidding(ecpm + "");
                    }
                    callback.onAdRevenue(adData);
                }

                // Only positive revenue feeds the eCPM averages and the impression counter. Adjust
                // and Analytics receive every revenue event.
                if(ecpm > 0) {
                    EcpmTracker.getInstance().recordRevenue(ecpm);
                    // 简单展示量计数
                    AdCounter.getInstance().onAdImpression(ecpm, ad.getNetworkName(), ad.getFormat().getLabel());
                }

                AdjustTracker.getInstance().trackAdRevenue(
                        ad.getRevenue(),
                        ad.getNetworkName(),
                        ad.getAdUnitId(),
                        ad.getPlacement()
                );

                Analytics.logAdImpression(
                        ad.getRevenue(),
                        ad.getNetworkName(),
                        ad.getAdUnitId(),
                        ad.getFormat().getDisplayName()
                );
            }
        });
    }

    @Override
    public void showAd(Activity activity, AdData adData, XSAdSdk.AdCallback callback) {
        showInterstitial(activity, adData, callback);
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public void onLoadError(String msg) {
        super.onLoadError(msg);
        try {
            JSONObject params = new JSONObject();
            params.put("ad_show_error", msg);
            ReportUtils.reportEventWithParams(
                    getAdType() + "_LOAD_SHOW_FAIL",
                    params.toString()
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAdType() {
        // Prefixes every event name reported here, for example "Full1_LOAD_OVER".
        return "Full1";
    }
}
