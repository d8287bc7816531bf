/*
 * Wraps one rewarded ad unit from the AppLovin MAX SDK and either shows a ready ad at once or
 * starts a load and shows the ad when it arrives. loadAndShow and preload create the ad, attach
 * listeners through setListeners and start loads. The listeners re-enter loadAndShow when a
 * pending request's ad loads, report load timing and errors as events, and start a new load after
 * each close. The loading flag from AdLoadingController and loadStartTime are shared between these
 * calls and the SDK callbacks.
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
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;

import org.json.JSONObject;

public class RewardedAdManager extends AdLoadingController implements AdProvider {
    /**
     * Created lazily by loadAndShow or preload; reloadAd and setListeners assume it is already
     * set.
     */
    public MaxRewardedAd rewardedAd;
    /**
     * Revenue of the last loaded ad, reset to 0 before each load and on load failure.
     */
    public double revenue;
    /**
     * Shared instance set on the first getInstance call and returned by every later call.
     */
    public static RewardedAdManager instance;
    /**
     * Start of the pending load in milliseconds, with 0 meaning no load is being timed; the load
     * callbacks reset it to 0.
     */
    public volatile long loadStartTime = 0;

    public static RewardedAdManager getInstance() {
        if (instance == null) {
            instance = new RewardedAdManager();
        }
        return instance;
    }


    public RewardedAdManager() {
        revenue = 0;
    }

    /**
     * Keeps the earliest start while a load is pending, so overlapping reloads time from the first
     * request: a start at 1000 and a load at 3500 report a duration of "2500".
     */
    public final synchronized void markLoadStart() {
        if (loadStartTime == 0) {
            loadStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Clears revenue before starting a new load so getRevenue never reports the previous ad's
     * value.
     */
    public final void reloadAd() {
        revenue = 0;
        rewardedAd.loadAd();
    }

    public void loadAndShow(final Activity activity, final AdData adData,final XSAdSdk.AdCallback callback) {
        if (rewardedAd == null) {
            rewardedAd = createAd(activity, AdUnitIds.getRewardAdUnitId());
        }

        // Once the ad is ready it is shown right away; otherwise the loading flag marks a pending
        // show that onAdLoaded completes later.
        if (rewardedAd.isReady()) {
            loading = false;
            setListeners(adData,callback);
            rewardedAd.showAd();
        } else {
            loading = true;
            showLoading(activity);
            // Listeners are attached before the load starts so that the load's callbacks carry
            // this request's adData and callback.
            setListeners(adData,callback);
            reloadAd();
            markLoadStart();
        }
    }

    /**
     * The SDK's getInstance returns the rewarded ad for this ad unit id, bound to the given
     * activity.
     */
    public final MaxRewardedAd createAd(Activity activity, String adUnitId) {
        return MaxRewardedAd.getInstance(adUnitId, activity);
    }

    //预加载
    public void preload(Activity activity,AdData adData) {
        // Listeners are attached only when the ad is first created, with no callback, so later
        // preloads keep whatever listeners an earlier call set.
        if (rewardedAd == null) {
            rewardedAd = createAd(activity, AdUnitIds.getRewardAdUnitId());
            setListeners(adData,null);
            reloadAd();
            markLoadStart();
        } else if (!rewardedAd.isReady()) {
            reloadAd();
            markLoadStart();
        }
        // A loadAndShow still waiting stays pending, so the ad this load brings is shown for it.
    }


    /**
     * Each call replaces both listeners, so SDK events go to the adData and callback from the most
     * recent call only.
     */
    public final void setListeners(final AdData adData, final XSAdSdk.AdCallback callback) {
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                revenue = ad.getRevenue();
                // With a show pending, the second loadAndShow call finds the ad ready, clears
                // loading and shows it.
                if (loading) {
                    dismissDialog();
                    if (EcpmTracker.activityRef != null && EcpmTracker.activityRef.get() != null) {
                        // Shows the ad on whatever activity EcpmTracker currently holds, so
                        // nothing is shown before setActivity or once that reference has been
                        // cleared.
                        loadAndShow(EcpmTracker.activityRef.get(), adData, callback);
                    }
                }
                try {
                    JSONObject object = new JSONObject();
                    // With no timed start the event is sent with no duration parameter.
                    if (loadStartTime!=0){
                        object.put("ad_load_duration",String.valueOf(System.currentTimeMillis() - loadStartTime));
                    }
                    ReportUtils.reportEventWithParams(getAdType()+"_LOAD_OVER",object.toString());


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Resetting here lets the next markLoadStart record a fresh start time.
                loadStartTime = 0;
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                revenue = 0;
                // Only a pending show turns a failure into an error, for example code 204 becomes
                // "TimeOut204" in onLoadError.
                if (loading) {
                    loading = false;
                    dismissDialog();
                    onLoadError("TimeOut" + error.getCode());
                }
                // A preload-only listener has a null callback, so its failures are only reported
                // as events.
                if (callback!=null){
                    callback.onAdFailed(String.valueOf(error.getCode()),adData);
                }

                try {
                    JSONObject object = new JSONObject();
                    object.put("ad_load_errorcode",String.valueOf(error.getCode()));
                    ReportUtils.reportEventWithParams(getAdType()+"_LOAD_FAIL",object.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                loadStartTime = 0;
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, MaxError error) {
                // A display failure only reports the error and does not start a reload here.
                if (callback!=null){
                    callback.onAdFailed(String.valueOf(error.getCode()),adData);
                }              try {
                    JSONObject object = new JSONObject();
                    object.put("ad_show_error",String.valueOf(error.getCode()));
                    ReportUtils.reportEventWithParams(getAdType()+"_LOAD_SHOW_FAIL",object.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                if (callback!=null){
                    callback.onAdShown(adData);
                }
            }


            @Override
            public void onAdHidden(final MaxAd ad) {
                // Starts loading the next ad as soon as this one closes, so a later show can often
                // run without waiting.
                reloadAd();

                markLoadStart();

                if (callback!=null){
                    // true is passed on every close; onUserRewarded does nothing, so the reward is
                    // not checked.
                    callback.onAdClosed(true,adData);
                }
            }

            @Override
            public void onAdClicked(final MaxAd ad) {
            }


            @Override
            public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            }

            @Override
            public void onRewardedVideoStarted(final MaxAd ad) {
            }

            @Override
            public void onRewardedVideoCompleted(final MaxAd ad) {
            }
        });

        //启用广告收益
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                // This local shadows the revenue field and is the paid amount for this impression.
                final double revenue = ad.getRevenue();
                if (callback!=null){
                    if (ad!=null){
                        // Writes the network placement and the revenue as text onto the shared
                        // adData, e.g. 0.0123 becomes "0.0123", before it is passed to
                        // onAdRevenue.
                        adData.setAdSourceId(ad.getNetworkPlacement());
                        adData.setBidding(revenue+"");
                    }

                    callback.onAdRevenue(adData);
                }

                // Log ad revenue for tracking
                if (revenue > 0) {
                    // Only positive revenue goes to EcpmTracker and AdCounter, while Adjust and
                    // Analytics below receive every paid event, including zero.
                    EcpmTracker.getInstance().recordRevenue(revenue);

                    AdCounter.getInstance().onAdImpression(
                            revenue,
                            ad.getNetworkName(),
                            ad.getFormat().getLabel());
                }
                AdjustTracker.getInstance().trackAdRevenue(
                        ad.getRevenue(),
                        ad.getNetworkName(),
                        ad.getAdUnitId(),
                        ad.getPlacement()
                );
                // 记录到分析系统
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
    public void showAd(final Activity activity, AdData adData, XSAdSdk.AdCallback callback) {
        // The AdProvider entry point is the same show-or-load path.
        loadAndShow(activity, adData, callback);
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public void onLoadError(String error) {
        // After the inherited handling, the error is also sent as a show-failure event.
        super.onLoadError(error);

        try {
            JSONObject object = new JSONObject();
            object.put("ad_show_error",error);
            ReportUtils.reportEventWithParams(getAdType()+"_LOAD_SHOW_FAIL",object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAdType() {
        // Prefixes every event name reported here, e.g. "Reward1_LOAD_OVER".
        return "Reward1";
    }
}
