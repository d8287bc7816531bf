/*
 * Counts ad impressions across app runs and uses the running count to trigger one-time tracking
 * actions. It starts Adjust once a configured threshold is met. It fires the 10- and 15-impression
 * events only within 24 hours of the first launch time that Analytics.init records. It also
 * reports every tenth impression for certain attribution channels and keeps a running revenue
 * total. All state lives in PrefStore except adLimitReached, which guards the Adjust start only
 * within one process.
 */
package app.tracking;

import app.prefs.PrefStore;
import app.events.HttpReporter;
import app.events.ReportUtils;

import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.valrera.android.xsbusi.XSBusiSdk;

/**
 * 广告展示次数计数器（单例）
 */
public class AdCounter {

    public static class AdCounterHolder {
        public static final AdCounter instance = new AdCounter();

        public static AdCounter getInstance() {
            return instance;
        }
    }

    public static AdCounter getInstance() {
        return AdCounterHolder.getInstance();
    }

    /**
     * Set here or by Analytics.init; without it, every impression at or past the threshold would
     * call initAdjust again.
     */
    public boolean adLimitReached = false;


    /**
     * 广告展示回调：累加次数 + 达标时触发 Adjust 事件 + 累计收益
     *
     * @param cpmRevenue  本次广告收益，累加到 AD_REVENUE
     * @param network     广告来源
     * @param adUnit      广告单元标识
     */
    public void onAdImpression(double cpmRevenue, String network, String adUnit) {
        try {
            // 1. 展示次数 +1，累计展示广告次数持久化保存
            int before = PrefStore.loadInt("AD_COUNT", 0);
            int count = before + 1;
            PrefStore.saveInt("AD_COUNT", count);

            // 2. 展示次数达标后初始化 Adjust（仅首次达标时执行）
            if (!adLimitReached && count >= XSBusiSdk.getAdCount()) {
                AdjustTracker.getInstance().initAdjust(SdkBootstrap.application);
                adLimitReached = true;
            }

            // 3. 首轮启动的24小时内展示满10次广告，触发 Adjust 事件
            long launchTime = PrefStore.loadLong("BLAST_LAUNCH_FIRST_TIME", 0);
            // If no first-launch time was saved, launchTime is 0 and elapsed is huge, so both
            // 24-hour checks fail. elapsed > 0 also excludes a clock set back before that time.
            long elapsed = System.currentTimeMillis() - launchTime;
            // The saved flag makes each event fire at most once per install, even though count
            // stays at 10 or more on every later impression.
            if (PrefStore.loadInt("AD_IMPRESSION_10", 0) == 0
                    && elapsed > 0 && elapsed < 24 * 60 * 60 * 1000
                    && count >= 10) {
                Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_AD10"));
                PrefStore.saveInt("AD_IMPRESSION_10", 1);

                Log.e("xxx", "ad_impression10");
                ReportUtils.reportEvent("ad_impression10");
            }

            // 4. 首轮启动的24小时内展示满15次广告，触发 Adjust 事件
            if (PrefStore.loadInt("AD_IMPRESSION_15", 0) == 0
                    && elapsed > 0 && elapsed < 24 * 60 * 60 * 1000
                    && count >= 15) {
                Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_AD15"));
                PrefStore.saveInt("AD_IMPRESSION_15", 1);

                Log.e("xxx", "ad_impression15");
                ReportUtils.reportEvent("ad_impression15");
            }

            // 5. 渠道名含 "wai" 时每10次展示上报一次
            String channel = PrefStore.loadString("ADJUST_NETWORK", "");
            // Example: with a channel containing "wai", count 20 reports and count 21 does not.
            if (count % 10 == 0 && !TextUtils.isEmpty(channel) && channel.contains("wai")) {
                Log.e("xxx kwai iap", channel + count);
                HttpReporter.pushAdjustEvent();
            }

            // 6. 累计广告收益并保存
            String revenueStr = PrefStore.loadString("AD_REVENUE", "0");
            // An empty saved string would make parseDouble throw, so it is treated as 0.
            if (TextUtils.isEmpty(revenueStr)) {
                revenueStr = "0";
            }
            double total = Double.parseDouble(revenueStr) + cpmRevenue;
            PrefStore.saveString("AD_REVENUE", String.valueOf(total));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
