/*
 * Holds one FirebaseAnalytics instance and uses app start to set up state the tracking classes
 * rely on. That state is the first-launch time read by AdCounter's 24-hour window, an Adjust start
 * when the saved impression count already meets the threshold, and an early GAID fetch. Event
 * methods do nothing until init has run. Generic events get device and version parameters merged
 * in by addCommonParams, while ad impressions carry only their own revenue fields.
 */
package app.tracking;

import app.prefs.PrefStore;
import app.events.DeviceInfo;
import app.events.ReportUtils;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrera.android.xsbusi.XSBusiSdk;

/**
 * Firebase Analytics 事件上报包装类
 * 说明: 封装 FirebaseAnalytics，自动附加 uuid / versionName / deviceBrand 公共参数。
 */
public class Analytics {
    // -------------------------------------------------------------------------
    // 状态字段
    // -------------------------------------------------------------------------

    public static FirebaseAnalytics firebaseAnalytics;

    // -------------------------------------------------------------------------
    // 初始化
    // -------------------------------------------------------------------------

    public static void init(Application app) {
        // Repeated init calls keep the first instance, but the rest of init still runs each time.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(app);
        }

        // 首次启动时间，AdCounter 的 24 小时窗口由此起算
        if (PrefStore.loadLong("BLAST_LAUNCH_FIRST_TIME", 0) == 0) {
            PrefStore.saveLong("BLAST_LAUNCH_FIRST_TIME", System.currentTimeMillis());
        }

        // 广告次数已达上限时直接初始化 Adjust
        int count = PrefStore.loadInt("AD_COUNT", 0);
        // Covers installs that crossed the threshold in an earlier run; setting adLimitReached
        // stops AdCounter from calling initAdjust again in this process.
        if (count >= XSBusiSdk.getAdCount()) {
            AdjustTracker.getInstance().initAdjust(app);
            AdCounter.getInstance().adLimitReached = true;
        }

        // 提前获取 GAID
        AdjustTracker.getInstance().fetchGaid(app);
    }

    // -------------------------------------------------------------------------
    // 事件上报
    // -------------------------------------------------------------------------

    /** 上报简单事件 */
    public static void logEvent(String name) {
        // Events logged before init are dropped, not queued.
        if (firebaseAnalytics == null) return;
        Bundle params = addCommonParams(null);
        firebaseAnalytics.logEvent(name, params);

    }

    /** 上报带自定义参数的事件 */
    public static void logEventWithBundle(String name, Bundle params) {
        if (firebaseAnalytics == null) return;
        // Common keys overwrite caller values with the same names, and the caller's own Bundle is
        // modified and then logged.
        Bundle merged = addCommonParams(params);
        firebaseAnalytics.logEvent(name, merged);
    }

    /** 上报广告展示事件 ad_impression */
    public static void logAdImpression(Double cpmRevenue, String network, String adUnit, String adType) {
        if (firebaseAnalytics == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", "appLovin");
        bundle.putString("ad_source", network);
        bundle.putString("ad_format", adType);
        bundle.putString("ad_unit_name", adUnit);
        // Logged without the common device parameters, using the value and currency keys for
        // revenue.
        bundle.putDouble("value", cpmRevenue);
        bundle.putString("currency", "USD");
        firebaseAnalytics.logEvent("ad_impression", bundle);
    }

    // -------------------------------------------------------------------------
    // 内部方法
    // -------------------------------------------------------------------------

    /** 将公共设备参数注入 Bundle */
    public static Bundle addCommonParams(Bundle params) {
        if (params == null) params = new Bundle();
        // An exception from any lookup stops the remaining puts, but the Bundle is still returned
        // with whatever was added so far.
        try {
            params.putString("uuid", DeviceInfo.getUuid());
            params.putString("versionName", DeviceInfo.getAppVersion());
            params.putString("deviceBrand", DeviceInfo.getBrand());
            params.putString("systemVersion", DeviceInfo.getOsVersion());
            params.putString("deviceModel", DeviceInfo.getModel());
            params.putString("deviceName", DeviceInfo.getDevice());
            params.putString("ab", ReportUtils.getRandomSuffix());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }
}
