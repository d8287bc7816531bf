package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import app.events.DeviceInfo;
import app.events.ReportUtils;
import app.prefs.PrefStore;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrera.android.xsbusi.XSBusiSdk;

import host.LocalServers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Impression counting, Adjust attribution and revenue, analytics events. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @BeforeClass
    public static void servers() throws Exception {
        LocalServers.start();
    }

    /**
     * Clears recorded events and requests. It also drops pending attribution retries from earlier
     * tests so they cannot fire during this one.
     */
    @Before
    public void reset() {
        LocalServers.requests.clear();
        Adjust.tracked.clear();
        Adjust.config = null;
        Adjust.attributionChanged(null);
        FirebaseAnalytics.events.clear();
        XSBusiSdk.adCount = 1;
        AdCounter.getInstance().adLimitReached = false;
        AdjustTracker.getInstance().retryCount = 0;
        AdjustTracker.getInstance().mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Advances the main looper clock and runs delayed posts that fall due.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<String> tokens() {
        return Adjust.tracked.stream().filter(t -> t instanceof AdjustEvent).map(t -> ((AdjustEvent) t).eventToken)
                .collect(Collectors.toList());
    }

    static List<Bundle> logged(String name) {
        return FirebaseAnalytics.events.stream().filter(e -> e.getKey().equals(name)).map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    static int pushes() {
        return LocalServers.requestsTo("/push-event-just").size();
    }

    static AdjustAttribution attribution(String network, String adid, String campaign) {
        AdjustAttribution a = new AdjustAttribution();
        a.network = network;
        a.adid = adid;
        a.campaign = campaign;
        return a;
    }

    @Test
    public void impressionsCountStartAdjustAndFireTheirEventsOnce() {
        // Waits up to 5 s for the GAID to be saved before counting impressions.
        for (int i = 0; i < 100 && PrefStore.loadString("ADJUST_GAID", "").isEmpty(); i++) {
            LocalServers.run(50);
        }
        // With network kwai_ads, the threshold events fire.
        PrefStore.saveString("ADJUST_NETWORK", "kwai_ads");
        AdCounter counter = AdCounter.getInstance();
        // The first impression is what starts Adjust.
        counter.onAdImpression(0.5, "n", "u");
        assertNotNull(Adjust.config);
        // Twenty impressions at 0.5 give a count of 20 and revenue of 10.0. Tokens AD10 and AD15
        // fire once each, and each sends one push.
        for (int i = 2; i <= 20; i++) {
            counter.onAdImpression(0.5, "n", "u");
        }
        assertEquals(20, PrefStore.loadInt("AD_COUNT", 0));
        assertEquals(10.0, Double.parseDouble(PrefStore.loadString("AD_REVENUE", "")), 1e-9);
        assertEquals("[ADJUST_EVENT_TOKEN_AD10, ADJUST_EVENT_TOKEN_AD15]", tokens().toString());
        LocalServers.await("/push-event-just", 2);
        // The extra wait confirms that no third push follows.
        LocalServers.run(300);
        assertEquals(2, pushes());

        // With an organic network, reset counters and threshold flags, and a first launch 25 h
        // ago, twenty more impressions add no tokens or pushes.
        PrefStore.saveString("ADJUST_NETWORK", "organic");
        PrefStore.saveInt("AD_COUNT", 0);
        PrefStore.saveInt("AD_IMPRESSION_10", 0);
        PrefStore.saveInt("AD_IMPRESSION_15", 0);
        PrefStore.saveLong("BLAST_LAUNCH_FIRST_TIME", System.currentTimeMillis() - 25 * 3600000L);
        for (int i = 0; i < 20; i++) {
            counter.onAdImpression(0.5, "n", "u");
        }
        LocalServers.run(300);
        assertEquals(2, tokens().size());
        assertEquals(2, pushes());
    }

    @Test
    public void firstAttributionSavedAndReportedOnceAndRetriesCapped() {
        AdjustTracker tracker = AdjustTracker.getInstance();
        Adjust.attributionChanged(attribution("wai_net", "adid1", "camp1"));
        tracker.initAdjust(SdkBootstrap.application);
        // Attribution is read 5 s after init: not saved at 4.9 s, saved by 5.1 s.
        idleFor(4900);
        assertEquals("", PrefStore.loadString("ADJUST_NETWORK", ""));
        idleFor(200);
        assertEquals("wai_net", PrefStore.loadString("ADJUST_NETWORK", ""));
        assertEquals("adid1", PrefStore.loadString("ADJUST_ID", ""));
        assertEquals("camp1", PrefStore.loadString("ADJUST_CAMPAIGN_NAME", ""));
        // A later attribution neither overwrites the first one nor reports again.
        Adjust.attributionChanged(attribution("other", "adid2", "camp2"));
        List<Bundle> reports = logged("adjust_attr_end");
        assertEquals(1, reports.size());
        assertEquals("wai_net", reports.get(0).getString("channel_attr"));
        assertEquals("adid1", reports.get(0).getString("adId"));
        assertEquals("wai_net", PrefStore.loadString("ADJUST_NETWORK", ""));

        // With no attribution, retries stop at 10 within 51 s. An attribution arriving after that
        // is not saved, and no retry stays pending.
        PrefStore.remove("ADJUST_NETWORK");
        Adjust.config = null;
        Adjust.attributionChanged(null);
        tracker.retryCount = 0;
        tracker.initAdjust(SdkBootstrap.application);
        idleFor(51000);
        assertEquals(10, tracker.retryCount);
        Adjust.config = null;
        Adjust.attributionChanged(attribution("late", "adid3", "camp3"));
        idleFor(20000);
        assertEquals("", PrefStore.loadString("ADJUST_NETWORK", ""));
        assertFalse(tracker.mainHandler.hasCallbacks(tracker.attributionRunnable));
    }

    @Test
    public void analyticsEventsCarryTheCommonParameters() {
        Analytics.logEvent("e1");
        Bundle extra = new Bundle();
        extra.putString("k", "v");
        Analytics.logEventWithBundle("e2", extra);
        Analytics.logAdImpression(0.5, "net", "unit", "INTER");
        // Plain events and bundle events carry the same common parameters. Extra bundle keys are
        // kept.
        for (Bundle b : new Bundle[]{logged("e1").get(0), logged("e2").get(0)}) {
            assertEquals(DeviceInfo.getUuid(), b.getString("uuid"));
            assertFalse(b.getString("uuid").isEmpty());
            assertEquals("1.0", b.getString("versionName"));
            assertEquals(Build.BRAND, b.getString("deviceBrand"));
            assertEquals(ReportUtils.getRandomSuffix(), b.getString("ab"));
        }
        assertEquals("v", logged("e2").get(0).getString("k"));
        // Ad impressions are logged in USD, along with source and format.
        Bundle impression = logged("ad_impression").get(0);
        assertEquals(0.5, impression.getDouble("value"), 0);
        assertEquals("USD", impression.getString("currency"));
        assertEquals("net", impression.getString("ad_source"));
        assertEquals("INTER", impression.getString("ad_format"));
        assertSame(Analytics.firebaseAnalytics, FirebaseAnalytics.getInstance(null));
    }
}
