/*
 * Keeps two running eCPM averages in PrefStore: one for all time and one reset per calendar day,
 * with the date taken from TimeService. It also holds the current Activity weakly for adapters
 * that show an ad after a delayed load.
 */
package app.ads.mediation;

import android.app.Activity;

import app.core.ServiceManager;
import app.prefs.PrefStore;

import com.valrera.android.xsbusi.service.TimeService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EcpmTracker {

    /**
     * Lazily creates the single tracker. The method is synchronized, so concurrent first calls
     * share one instance.
     */
    public static synchronized EcpmTracker getInstance() {
        if (instance == null) {
            instance = new EcpmTracker();
        }
        return instance;
    }

    public static EcpmTracker instance = null;

    /**
     * Weak, so a finished Activity can be collected; get() may return null after that.
     */
    public static WeakReference<Activity> activityRef;


    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        AdManager.preloadAds(activity);
    }

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd");

    /**
     * Synchronized, so the read-update-write of both averages is not interleaved between revenue
     * callbacks.
     */
    public synchronized void recordRevenue(double revenue) {
        recordEcpm((float) revenue);
        recordDailyEcpm((float) revenue);
    }

    public final void recordEcpm(float ecpm) {
        int count = PrefStore.loadInt("ECPM_COUNT", 0);
        float avg = PrefStore.loadFloat("ECPM_AVG", 0f);

        if (ecpm > 0) {
            count++;
            PrefStore.saveInt("ECPM_COUNT", count);
            // Incremental mean: count 2 with avg 3.0, then ecpm 6, gives count 3 and (3*2+6)/3 =
            // 4.0. Zero or negative values leave both stored values unchanged.
            PrefStore.saveFloat("ECPM_AVG", (avg * (count - 1) + ecpm) / count);
        }
    }

    public final void recordDailyEcpm(float ecpm) {
        resetDailyIfNeeded();
        int count = PrefStore.loadInt("ECPM_DAILY_COUNT", 0);
        float avg = PrefStore.loadFloat("ECPM_DAILY_AVG", 0f);

        if (ecpm > 0) {
            count++;
            PrefStore.saveInt("ECPM_DAILY_COUNT", count);
            PrefStore.saveFloat("ECPM_DAILY_AVG", (avg * (count - 1) + ecpm) / count);
            PrefStore.saveString("ECPM_DAILY_DATE", dateFormat.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
        }
    }

    public final synchronized void resetDailyIfNeeded() {
        String today = dateFormat.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String lastDate = PrefStore.loadString("ECPM_DAILY_DATE", null);

        // A missing date (null) also triggers the reset. The date is written only when a positive
        // eCPM is recorded, so the reset repeats on every call until that happens.
        if (!today.equals(lastDate)) {
            PrefStore.remove("ECPM_DAILY_COUNT");
            PrefStore.remove("ECPM_DAILY_AVG");
        }
    }

    public void onActivityChanged(Activity hostActivity) {
    }
}
