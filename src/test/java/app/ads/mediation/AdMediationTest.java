package app.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.ads.mediation.max.AdUnitIds;
import app.ads.mediation.max.FullInterstitialAdapter;
import app.ads.mediation.max.InterstitialAdapter;
import app.ads.mediation.max.RewardAdapter;
import app.ads.mediation.max.RewardedAdManager;
import app.prefs.PrefStore;
import app.service.bridge.BridgeLocator;
import app.ui.loading.LoadingDialog;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxStandIn;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.billow.sdk.pb.BillowSdkResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.max.KwaiADFullManager;
import com.valrera.android.sdk.mediation.max.KwaiADRewardManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusiSdk;

import host.LocalServers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sg.bigo.ads.BigoStandIn;
import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.RewardVideoAd;

/** Hand-over and preload, rewarded and interstitial shows, loading dialog, eCPM. */
@RunWith(RobolectricTestRunner.class)
public class AdMediationTest {

    static final byte[] BID = BillowSdkResponse.BidResponse.newBuilder().addAd(BillowSdkResponse.Ad.newBuilder()
            .setAdId("b1").setPrice(3000).setAdAsset(BillowSdkResponse.AdAsset.newBuilder()
                    .setHtml(BillowSdkResponse.HtmlAsset.newBuilder().setAdm("<p>ad</p>")))
            .setEventTrack(BillowSdkResponse.EventTrack.newBuilder().addImpression("http://track.example/imp")))
            .build().toByteArray();

    Cocos2dxActivity activity;
    final List<String> heard = new ArrayList<>();
    /**
     * Each callback method is reduced to one word, so a whole show can be checked as a list like
     * "[shown, revenue, closed]". onAdShow or onAdShown gives "shown", onAdClose or onAdClosed
     * gives "closed", and onAdError or onAdFailed gives "error:" plus the code. Any other method
     * counts as "revenue".
     */
    final XSAdSdk.AdCallback cb = (XSAdSdk.AdCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{XSAdSdk.AdCallback.class}, (p, m, a) -> {
                String n = m.getName();
                heard.add(n.matches("onAdShown?") ? "shown" : n.matches("onAdClosed?") ? "closed"
                        : n.matches("onAd(Error|Failed)") ? "error:" + a[0] : "revenue");
                return null;
            });

    @BeforeClass
    public static void servers() throws Exception {
        LocalServers.start();
    }

    @Before
    public void reset() {
        LocalServers.requests.clear();
        // Only the bid path gets the BID protobuf, priced 3000. Every other request gets an empty
        // JSON object.
        LocalServers.answer = r -> r.getPath().contains("/sdk/v1/ads")
                ? new MockResponse().setBody(new Buffer().write(BID)) : new MockResponse().setBody("{}");
        MaxStandIn.revenue = 0.01;
        BigoStandIn.price = 2.0;
        // This is the Billow age limit: an ad loaded 50 minutes ago still counts at 1 and is
        // expired at 0.5.
        XSBusiSdk.kwaiTimeOut = 1;
        // Drop every manager singleton so each test builds its managers against this test's
        // activity and settings.
        RewardedAdManager.instance = null;
        FullInterstitialAdapter.instance = null;
        RewardAdapter.instance = null;
        InterstitialAdapter.instance = null;
        KwaiADRewardManager.instance = null;
        KwaiADFullManager.instance = null;
        // the stand-in keeps one rewarded ad per unit for the JVM: use up what an earlier test left
        MaxRewardedAd max = MaxRewardedAd.getInstance(AdUnitIds.getRewardAdUnitId(), null);
        // Listeners are cleared first, so the leftover ad's callbacks reach no manager from an
        // earlier test.
        max.setListener(null);
        max.setRevenueListener(null);
        max.showAd();
        idle();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        Adjust.tracked.clear();
        FirebaseAnalytics.events.clear();
    }

    void handOver() {
        EcpmTracker.getInstance().setActivity(activity);
        BridgeLocator.getJsBridge().setActivity(activity);
        // Setting the activity starts the preloads. The hand-over is done once both Billow formats
        // report revenue, meaning their bids have loaded.
        until(() -> KwaiADFullManager.getInstance().getRevenue() > 0 && KwaiADRewardManager.getInstance().getRevenue() > 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean until(BooleanSupplier done) {
        // Polls at most 200 rounds of 50 ms, about 10 s. It returns the final check so callers can
        // assert on it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            LocalServers.run(50);
        }
        return done.getAsBoolean();
    }

    static int bids() {
        return LocalServers.requestsTo("/sdk/v1/ads").size();
    }

    static String reported(String prefix) {
        return FirebaseAnalytics.events.stream().map(Map.Entry::getKey).filter(n -> n.startsWith(prefix))
                .collect(Collectors.toList()).toString();
    }

    static String lastParam(String key) {
        return FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1).getValue().getString(key);
    }

    /** Shows through the provider; a Billow ad activity is run as the WebView would: page started, then back. */
    void show(AdProvider provider, AdData data) throws Exception {
        show(provider, data, () -> { });
    }

    /** The same, with what the host does right after the show call. */
    void show(AdProvider provider, AdData data, Runnable meanwhile) throws Exception {
        heard.clear();
        provider.showAd(activity, data, cb);
        meanwhile.run();
        // MAX and Bigo answer through the callback, but a Billow ad starts its own activity
        // instead.
        until(() -> !heard.isEmpty() || shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            @SuppressWarnings("unchecked")
            Activity ad = Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()),
                    started).setup().get();
            WebView web = (WebView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
            // Page start counts as the impression, and back closes the ad. That gives the same
            // three callbacks as the other networks.
            shadowOf(web).getWebViewClient().onPageStarted(web, "about:blank", null);
            idle();
            ad.onBackPressed();
        }
        idle();
    }

    @Test
    public void handOverPreloadsMaxAndBillowFormats() {
        handOver();
        assertSame(activity, EcpmTracker.activityRef.get());
        assertEquals(0.01, AdManager.getBiddingProvider().getRevenue(), 1e-9);
        assertEquals(0.01, AdManager.getInterstitialProvider().getRevenue(), 1e-9);
        // The bid price 3000 becomes revenue 3.0.
        assertEquals(3.0, AdManager.getFullProvider().getRevenue(), 1e-9);
        assertEquals(3.0, AdManager.getRewardProvider().getRevenue(), 1e-9);
        // One bid per Billow format, full and reward.
        assertEquals(2, bids());
    }

    @Test
    public void everyProviderShowsAReadyAdAtOnceAndLoadsTheNext() throws Exception {
        handOver();
        AdProvider[] providers = {AdManager.getBiddingProvider(), AdManager.getAdLoader(), AdManager.getRewardProvider(),
                AdManager.getInterstitialProvider(), AdManager.getSplashProvider(), AdManager.getFullProvider()};
        String[] sources = {"YOUR_REWARD_VIDEO_AD_UNIT_ID", "YOUR_BIDDING_SLOT_ID", "YOUR_API_KEY",
                "YOUR_FULL_VIDEO_AD_UNIT_ID", "YOUR_FULL_SLOT_ID", "YOUR_SECRET_KEY"};
        // Values are divided by 1000: Bigo's 2.0 becomes 0.002 and the bid's 3000 becomes 3.0. MAX
        // reports 0.01 directly.
        String[] bidding = {"0.01", "0.002", "3.0", "0.01", "0.002", "3.0"};
        for (int i = 0; i < 6; i++) {
            AdData data = new AdData();
            AdProvider provider = providers[i];
            show(provider, data);
            assertEquals(sources[i], "[shown, revenue, closed]", heard.toString());
            assertEquals(sources[i], data.adSourceId);
            assertEquals(bidding[i], data.bidding);
            assertTrue(sources[i], until(() -> provider.getRevenue() > 0));
        }
        // After a show, each MAX manager already holds the next ready ad.
        assertTrue(RewardedAdManager.getInstance().rewardedAd.isReady() && FullInterstitialAdapter.getInstance().interstitialAd.isReady());
        // A ready ad shows at once, so no loading dialog was opened.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(6, PrefStore.loadInt("AD_COUNT", 0));
        // Each revenue appears twice over six shows: 2 × 3.012 = 6.024 in total, an average of
        // 1.004.
        assertEquals(2 * (0.01 + 0.002 + 3.0) / 6, PrefStore.loadFloat("ECPM_AVG", 0), 1e-4);
        assertEquals(2 * (0.01 + 0.002 + 3.0), Double.parseDouble(PrefStore.loadString("AD_REVENUE", "")), 1e-6);
        // Only the two MAX shows send their 0.01 to Adjust.
        assertEquals(2, Adjust.tracked.stream().filter(t -> t instanceof AdjustAdRevenue
                && ((AdjustAdRevenue) t).revenue == 0.01).count());
    }

    @Test
    public void maxLoadFailuresDialogAndItsTimeout() throws Exception {
        // Without revenue every MAX load fails.
        MaxStandIn.revenue = null;
        handOver();
        AdProvider max = AdManager.getBiddingProvider();
        RewardedAdManager manager = RewardedAdManager.getInstance();
        assertEquals("[Reward1_LOAD_FAIL]", reported("Reward1"));

        manager.loading = true;
        manager.showLoading(activity);
        // The dialog times out after 5 s. At 4.9 s it is still open with no new event, and by 5.1
        // s it has closed and reported TimeOut.
        idleFor(4900);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        assertNotNull(((LoadingDialog) dialog).indicator);
        assertEquals("[Reward1_LOAD_FAIL]", reported("Reward1"));
        idleFor(200);
        assertFalse(dialog.isShowing());
        assertFalse(manager.loading);
        assertEquals("[Reward1_LOAD_FAIL, Reward1_LOAD_SHOW_FAIL]", reported("Reward1"));
        assertEquals("TimeOut", lastParam("ad_show_error"));

        show(max, new AdData());
        assertEquals("[error:204]", heard.toString());
        // The failed show reports LOAD_SHOW_FAIL, then its retry load fails as well.
        assertEquals("[Reward1_LOAD_FAIL, Reward1_LOAD_SHOW_FAIL, Reward1_LOAD_SHOW_FAIL, Reward1_LOAD_FAIL]",
                reported("Reward1"));
        assertFalse(manager.loading);
        // Even after a failure the dialog closes within 150 ms.
        idleFor(150);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        MaxStandIn.revenue = 0.02;
        heard.clear();
        // With loads working again the show waits behind the dialog, which closes once the ad has
        // been shown.
        max.showAd(activity, new AdData(), cb);
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("[shown, revenue, closed]", heard.toString());
        idleFor(150);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bigoResetsExpiredAdsAndFailsWaitingShows() throws Exception {
        handOver();
        RewardAdapter bigo = RewardAdapter.getInstance();
        RewardVideoAd first = bigo.rewardVideoAd;
        // An ad that has not expired is kept.
        bigo.resetExpiredAd();
        idle();
        assertSame(first, bigo.rewardVideoAd);
        first.expired = true;
        bigo.resetExpiredAd();
        idle();
        assertTrue(first.destroyed);
        assertNotSame(first, bigo.rewardVideoAd);
        assertEquals(0.002, bigo.getRevenue(), 1e-9);

        // An expired ad is reloaded at show time and still shown.
        bigo.rewardVideoAd.expired = true;
        show(bigo, new AdData());
        assertEquals("[shown, revenue, closed]", heard.toString());

        BigoStandIn.price = null;
        bigo.rewardVideoAd.expired = true;
        FirebaseAnalytics.events.clear();
        show(bigo, new AdData());
        assertEquals("[error:204]", heard.toString());
        // The reload fails, so the waiting show fails with 204.
        assertEquals("[Reward3_LOAD_START, Reward3_LOAD_SHOW_FAIL, Reward3_ERROR]", reported("Reward3"));
        heard.clear();
        bigo.resetExpiredAd();
        idle();
        assertEquals("[Reward3_LOAD_START, Reward3_LOAD_SHOW_FAIL, Reward3_ERROR, Reward3_LOAD_START, Reward3_ERROR]",
                reported("Reward3"));
        // A later failed reload only reports. It never reaches the callback of the show that
        // already failed.
        assertEquals("[]", heard.toString());
    }

    @Test
    public void billowExpiryWindowAndLoadFailures() throws Exception {
        handOver();
        KwaiADFullManager full = KwaiADFullManager.getInstance();
        full.lastLoadTime = System.currentTimeMillis() - 50 * 60000;
        assertEquals(3.0, full.getRevenue(), 1e-9);
        XSBusiSdk.kwaiTimeOut = 0.5f;
        assertEquals(0, full.getRevenue(), 0);
        show(full, new AdData());
        assertEquals("[shown, revenue, closed]", heard.toString());
        // The two preload bids, then two more for the full format around its show.
        assertTrue(until(() -> bids() == 4));

        // An empty bid body makes every Billow load fail.
        LocalServers.answer = r -> new MockResponse().setBody(r.getPath().contains("/sdk/v1/ads") ? "" : "{}");
        KwaiADRewardManager billow = KwaiADRewardManager.getInstance();
        FirebaseAnalytics.events.clear();
        // A load time of 1 ms after the epoch makes the held ad old, so a new load is requested.
        billow.lastLoadTime = 1;
        billow.ensureAdLoaded();
        until(() -> reported("Reward2").contains("ERROR"));
        assertEquals("[Reward2_LOAD_START, Reward2_ERROR]", reported("Reward2"));
        show(billow, new AdData());
        assertEquals("[error:204]", heard.toString());
        assertEquals("[Reward2_LOAD_START, Reward2_ERROR, Reward2_LOAD_START, Reward2_LOAD_SHOW_FAIL, Reward2_ERROR]",
                reported("Reward2"));
    }

    @Test
    public void oneLoadingDialogPerLoadAndOnlyItsOwnTimeout() {
        FullInterstitialAdapter max = FullInterstitialAdapter.getInstance();
        max.loading = true;
        max.showLoading(activity);
        // A second call while loading must not open a second dialog.
        max.showLoading(activity);
        idle();
        max.loading = false;
        max.dismissDialog();
        // About 2 s pass here. The old dialog's 5 s timer would then fire 3 s into the next load.
        idleFor(2000);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        max.loading = true;
        max.showLoading(activity);
        idleFor(3100);
        // The new dialog outlives the old timer, and no failure is reported.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[]", reported("Full1"));
        idleFor(2200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[Full1_LOAD_SHOW_FAIL]", reported("Full1"));
    }

    @Test
    public void showsBeforeAndDuringTheHandOver() throws Exception {
        // Simulates the time before the hand-over: no activity, and no Bigo ads held.
        EcpmTracker.activityRef = null;
        RewardAdapter.getInstance().destroyAd();
        InterstitialAdapter.getInstance().destroyAd();
        AdProvider[] all = {AdManager.getBiddingProvider(), AdManager.getInterstitialProvider(), AdManager.getAdLoader(),
                AdManager.getSplashProvider(), AdManager.getRewardProvider(), AdManager.getFullProvider()};
        for (AdProvider provider : all) {
            provider.showAd(activity, new AdData(), cb);
            assertTrue(until(() -> provider.getRevenue() > 0));
        }

        List<Supplier<AdProvider>> preloaded = List.of(AdManager::getBiddingProvider, AdManager::getInterstitialProvider,
                AdManager::getRewardProvider, AdManager::getFullProvider);
        for (Supplier<AdProvider> provider : preloaded) {
            // Each provider starts fresh, and the activity is handed over right after the show
            // call.
            reset();
            show(provider.get(), new AdData(), () -> EcpmTracker.getInstance().setActivity(activity));
            assertEquals(provider.get().getAdType(), "[shown, revenue, closed]", heard.toString());
        }
    }

    @Test
    public void bigoShowsNoUsedOrFailedAdAgain() throws Exception {
        handOver();
        for (AdProvider bigo : new AdProvider[]{AdManager.getAdLoader(), AdManager.getSplashProvider()}) {
            // No new ad can load, so a second show can only reuse the first ad.
            BigoStandIn.price = null;
            show(bigo, new AdData());
            assertEquals("[shown, revenue, closed]", heard.toString());
            show(bigo, new AdData());
            assertEquals("[error:204]", heard.toString());

            BigoStandIn.price = 2.0;
            show(bigo, new AdData());
            Object ad = bigo instanceof RewardAdapter ? ((RewardAdapter) bigo).rewardVideoAd : ((InterstitialAdapter) bigo).interstitialAd;
            // The show failure is raised through the listener held by the ad's superclass.
            Field listener = ad.getClass().getSuperclass().getDeclaredField("listener");
            listener.setAccessible(true);
            ((AdInteractionListener) listener.get(ad)).onAdError(new AdError(1001, "show failed"));
            BigoStandIn.price = null;
            show(bigo, new AdData());
            assertEquals("[error:204]", heard.toString());
        }
    }

    @Test
    public void billowMakesNewAdsAfterDestroy() throws Exception {
        handOver();
        KwaiADFullManager full = KwaiADFullManager.getInstance();
        KwaiADRewardManager reward = KwaiADRewardManager.getInstance();
        Object destroyedFull = full.interstitialAd;
        Object destroyedReward = reward.rewardedAd;
        // Destroyed ads must be replaced, never reused, by the next load.
        full.destroy();
        reward.release();
        full.preload();
        reward.ensureAdLoaded();
        assertNotSame(destroyedFull, full.interstitialAd);
        assertNotSame(destroyedReward, reward.rewardedAd);
        show(full, new AdData());
        assertEquals("[shown, revenue, closed]", heard.toString());
    }

    @Test
    public void ecpmMeansRestartDailyAndIgnoreZero() {
        EcpmTracker tracker = EcpmTracker.getInstance();
        tracker.recordRevenue(1);
        // Zero and negative revenue are skipped, so only 1 and 2 count: average 1.5.
        tracker.recordRevenue(0);
        tracker.recordRevenue(-1);
        tracker.recordRevenue(2);
        assertEquals(2, PrefStore.loadInt("ECPM_COUNT", 0));
        assertEquals(1.5f, PrefStore.loadFloat("ECPM_AVG", 0), 1e-6);
        assertEquals(2, PrefStore.loadInt("ECPM_DAILY_COUNT", 0));
        assertEquals(1.5f, PrefStore.loadFloat("ECPM_DAILY_AVG", 0), 1e-6);
        assertEquals(new SimpleDateFormat("yy-MM-dd").format(new Date()), PrefStore.loadString("ECPM_DAILY_DATE", ""));
        // A past date makes the next record start a new day.
        PrefStore.saveString("ECPM_DAILY_DATE", "00-01-01");
        tracker.recordRevenue(4.5);
        assertEquals(3, PrefStore.loadInt("ECPM_COUNT", 0));
        // The overall mean continues, (1 + 2 + 4.5) / 3 = 2.5, while the daily mean restarts at
        // 4.5.
        assertEquals(2.5f, PrefStore.loadFloat("ECPM_AVG", 0), 1e-6);
        assertEquals(1, PrefStore.loadInt("ECPM_DAILY_COUNT", 0));
        assertEquals(4.5f, PrefStore.loadFloat("ECPM_DAILY_AVG", 0), 1e-6);
    }
}
