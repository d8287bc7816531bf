/*
 * Starts the Adjust SDK, records its first attribution result in PrefStore, forwards ad revenue to
 * Adjust, and caches the Google advertising ID. Attribution arrives two ways: through the SDK's
 * change listener, or through attributionRunnable. initAdjust schedules that runnable on the main
 * looper every 5 seconds when no network is cached. Both feed processAttribution, which saves
 * network, adid and campaign each only if not yet stored. It sends the attribution report only for
 * the first non-empty network. Polling stops once a network is cached or ten polls have run.
 */
package app.tracking;

import app.prefs.PrefStore;
import app.events.ReportUtils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;

import org.json.JSONObject;

/**
 * Adjust SDK 事件追踪包装类（单例）
 * 说明: 负责 Adjust 初始化、归因上报、广告收益上报，以及 GAID 的异步获取。
 */
public class AdjustTracker {

    public static class AdjustHolder {
        public static final AdjustTracker instance = new AdjustTracker();

        public static AdjustTracker getInstance() {
            return instance;
        }
    }

    public static AdjustTracker getInstance() {
        return AdjustHolder.getInstance();
    }

    // -------------------------------------------------------------------------
    // 状态字段
    // -------------------------------------------------------------------------

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Start point for the elapsed time that the polling path reports; reset in initAdjust just
     * before polling begins.
     */
    public long initTime = System.currentTimeMillis();
    /**
     * Counts completed polls and is never reset, so a later initAdjust in the same process gets no
     * more polls once this reaches 10.
     */
    public int retryCount;

    // -------------------------------------------------------------------------
    // 初始化 Adjust SDK
    // -------------------------------------------------------------------------

    /** 初始化 Adjust SDK */
    public void initAdjust(Application app) {
        Log.e("xxx", "initAdjust");
        AdjustConfig config = new AdjustConfig(app, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Captured per call, so the listener's reported attr_time counts from this SDK start.
        final long startTime = System.currentTimeMillis();
        // 归因回调：首次获取到归因信息时上报并保存到本地
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                processAttribution(attribution, System.currentTimeMillis() - startTime);
            }
        });
        // Runs before the cache check, so the SDK starts even when attribution is already known;
        // only the polling is skipped then.
        Adjust.onCreate(config);

        // 归因已获取则无需定时重试
        String cached = PrefStore.loadString("ADJUST_NETWORK", "");
        if (!TextUtils.isEmpty(cached)) {
            return;
        }
        initTime = System.currentTimeMillis();
        // 每5秒重试一次，最多10次，直到获取到归因信息为止
        mainHandler.postDelayed(attributionRunnable, 5000);
    }

    // -------------------------------------------------------------------------
    // 内部归因处理
    // -------------------------------------------------------------------------

    /** 定时轮询归因 Runnable，最多重试10次，获取到 channel 后停止 */
    public Runnable attributionRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked before the cache, so after ten polls this returns without reading prefs or
            // rescheduling.
            if (retryCount >= 10) return;
            String channel = PrefStore.loadString("ADJUST_NETWORK", "");
            if (!TextUtils.isEmpty(channel)) return;

            AdjustAttribution attribution = Adjust.getAttribution();
            long elapsed = System.currentTimeMillis() - initTime;
            processAttribution(attribution, elapsed);
            // Rescheduled even when this poll just saved a network; the next run then finds it
            // cached and stops.
            mainHandler.postDelayed(attributionRunnable, 5000);
            retryCount++;
        }
    };

    /** 解析归因信息，首次有效数据上报并落盘到 PrefStore */
    public final void processAttribution(AdjustAttribution attribution, long elapsed) {
        // A null attribution, as a poll may get before any is available, is ignored, so that poll
        // only reschedules.
        if (attribution == null) return;
        String adid = attribution.adid;
        String campaign = attribution.campaign;
        String network = attribution.network; // channel

        Log.e("xxx adjust", network + "\n" + adid + "\n" + campaign);

        if (!TextUtils.isEmpty(network)) {
            // 仅首次有效归因时上报，避免重复上报
            String cached = PrefStore.loadString("ADJUST_NETWORK", "");
            // This check and the save below make the adjust_attr_end report happen once per
            // install, whichever path sees a network first.
            if (TextUtils.isEmpty(cached)) {
                PrefStore.saveString("ADJUST_NETWORK", network);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("channel_attr", network);
                    obj.put("attr_time", String.valueOf(elapsed));
                    // An empty adid is sent as "novalue", so the report field is never empty.
                    String adidValue = TextUtils.isEmpty(adid) ? "novalue" : adid;
                    obj.put("adId", adidValue);
                    ReportUtils.reportEventWithParams("adjust_attr_end", obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // adid and campaign are saved independently of network, each on its first non-empty value
        // only, so later changes are not recorded.
        if (!TextUtils.isEmpty(adid)) {
            String cached = PrefStore.loadString("ADJUST_ID", "");
            if (TextUtils.isEmpty(cached)) {
                PrefStore.saveString("ADJUST_ID", adid);
            }
        }

        if (!TextUtils.isEmpty(campaign)) {
            String cached = PrefStore.loadString("ADJUST_CAMPAIGN_NAME", "");
            if (TextUtils.isEmpty(cached)) {
                PrefStore.saveString("ADJUST_CAMPAIGN_NAME", campaign);
            }
        }
    }

    // -------------------------------------------------------------------------
    // 事件上报
    // -------------------------------------------------------------------------

    /** 上报广告收益事件（MAX 聚合） */
    public void trackAdRevenue(Double cpmRevenue, String network, String adUnit, String adType) {
        // The source string marks the revenue as coming from AppLovin MAX; the amount is sent in
        // USD, and adType is used as the placement.
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        adRevenue.setRevenue(cpmRevenue, "USD");
        adRevenue.setAdRevenueNetwork(network);
        adRevenue.setAdRevenueUnit(adUnit);
        adRevenue.setAdRevenuePlacement(adType);
        Adjust.trackAdRevenue(adRevenue);
    }

    // -------------------------------------------------------------------------
    // GAID 异步获取
    // -------------------------------------------------------------------------

    /** 异步获取 GAID 并本地缓存 */
    public void fetchGaid(Application app) {
        // Skips the lookup once a GAID is cached, so the ID is fetched only until it has been
        // saved once.
        String cached = PrefStore.loadString("ADJUST_GAID", "");
        if (!TextUtils.isEmpty(cached)) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only non-empty IDs are saved, so an empty result leaves the cache empty and the
                // next fetchGaid call tries again.
                Adjust.getGoogleAdId(app, new OnDeviceIdsRead() {
                    @Override
                    public void onGoogleAdIdRead(String gaid) {
                        if (!TextUtils.isEmpty(gaid)) {
                            PrefStore.saveString("ADJUST_GAID", gaid);
                            Log.e("xxx gaid", gaid);
                        }
                    }
                });
            }
        }).start();
    }
}
