package ad.render;

import static bidding.BidRequestBuilderTest.bid;
import static bidding.BidRequestBuilderTest.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import app.ads.mediation.AdManager;
import app.ads.mediation.EcpmTracker;
import app.service.bridge.BridgeLocator;

import banner.BannerAdActivity;

import com.billow.sdk.common.callback.AdError;
import com.billow.sdk.common.callback.AdEventListener;
import com.billow.sdk.common.widget.BrowserView;
import com.billow.sdk.interstitial.InterstitialAdActivity;
import com.billow.sdk.pb.BillowSdkResponse;
import com.billow.sdk.rewarded.RewardedAdActivity;
import com.google.protobuf.Descriptors;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.max.KwaiADRewardManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusiSdk;

import host.LocalServers;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Renders ads through the real activities under Robolectric. LocalServers answers every HTTP
 * request, and hits counts the requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRendererTest {

    /**
     * Thread-safe list: callbacks may arrive from OkHttp or from main-thread tasks while the test
     * reads it.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Records each listener call as a short string, so a test compares the whole sequence at once.
     */
    static final AdEventListener listener = new AdEventListener() {
        public void onAdShown() {
            calls.add("shown");
        }

        public void onAdClicked() {
            calls.add("clicked");
        }

        public void onAdClosed() {
            calls.add("closed");
        }

        // An error records its code and ad id, e.g. "error -2 a1" for a failed page.
        public void onAdError(AdError error, String adId) {
            calls.add("error " + error.getErrorCode() + " " + adId);
        }

        public void onAdRewarded() {
            calls.add("rewarded");
        }
    };

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        calls.clear();
        // calls and the macros are static and would otherwise carry over from an earlier test or
        // touch.
        AdRenderer.trackingSession.macros.clear();
    }

    /** An ad whose every tracking list has one URL named after the list, with the touch macros. */
    static BillowSdkResponse.Ad.Builder ad(BillowSdkResponse.AdAsset.Builder asset) {
        // Fills every repeated field of EventTrack by reflection, so each tracking list gets a URL
        // at a path named after it, e.g. /impression or /click.
        BillowSdkResponse.EventTrack.Builder track = BillowSdkResponse.EventTrack.newBuilder();
        for (Descriptors.FieldDescriptor f : track.getDescriptorForType().getFields()) {
            track.addRepeatedField(f, "http://t.example/" + f.getName() + "?d=__down_x__,__down_y__&u=__up_x__,__up_y__");
        }
        // The 2.5 price is what the revenue event later reports.
        return BillowSdkResponse.Ad.newBuilder().setAdId("a1").setPrice(2.5).setAdAsset(asset).setEventTrack(track);
    }

    /**
     * rewardPercent is the share of playback at which the reward is given; the reward test shows
     * 100 acting as 99.
     */
    static BillowSdkResponse.Ad video(int rewardPercent) {
        return ad(BillowSdkResponse.AdAsset.newBuilder().setVideo(BillowSdkResponse.VideoAsset.newBuilder()
                .setUrl("http://cdn.example/v.mp4").setW(720).setH(1280).setRewardPercent(rewardPercent))).build();
    }

    /**
     * setup() runs create, start and resume and makes the activity visible, so the ad is on screen
     * when this returns.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The ad view is the first child of the content frame; the caller chooses the type, and the
     * cast is unchecked.
     */
    static <V> V content(Activity a) {
        return (V) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void rewardedVideoShownThroughRewardProvider() {
        // Bid requests get one video ad; every other request gets an empty JSON object.
        LocalServers.answer = r -> r.getPath().contains("/sdk/v1/ads")
                ? bid(BillowSdkResponse.BidResponse.newBuilder().setCode(200).addAd(video(50)).build())
                : new MockResponse().setBody("{}");
        // Clearing the singleton makes it build again against this test's servers.
        KwaiADRewardManager.instance = null;
        XSBusiSdk.kwaiTimeOut = 1;
        Cocos2dxActivity host = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        EcpmTracker.getInstance().setActivity(host);
        BridgeLocator.getJsBridge().setActivity(host);
        // Polls up to 200 rounds until the rewarded ad has loaded.
        for (int i = 0; i < 200 && !KwaiADRewardManager.getInstance().rewardedAd.isReady(); i++) {
            LocalServers.run(100);
        }
        AdData data = new AdData();
        AdManager.getRewardProvider().showAd(host, data, (XSAdSdk.AdCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{XSAdSdk.AdCallback.class}, (p, m, args) -> calls.add(m.getName())));
        // Robolectric records the started intent instead of launching it, so the test opens the
        // activity itself.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(RewardedAdActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<RewardedAdActivity> c = open(RewardedAdActivity.class, started);
        ShadowVideoView v = shadowOf((VideoView) content(c.get()));
        assertEquals("http://cdn.example/v.mp4", v.getVideoPath());
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
        // There is no real player, so the duration and the prepared event are driven by hand.
        v.setDuration(1000);
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        LocalServers.run(200);
        // Once the video is prepared, show and revenue reach the game's callback, but close does
        // not yet.
        assertEquals("[onAdShow, onAdRevenue]", calls.toString());
        assertEquals("YOUR_API_KEY", data.adSourceId);
        // Equals the ad's 2.5 price divided by 1000.
        assertEquals("0.0025", data.bidding);
        v.getOnCompletionListener().onCompletion(new MediaPlayer());
        LocalServers.run(600);
        assertTrue(c.get().isFinishing());
        assertEquals("[onAdShow, onAdRevenue, onAdClose]", calls.toString());
        // Over the whole show, each tracking URL and each ad event (302 displayed, 303 revenue)
        // fires exactly once.
        for (String t : new String[]{"/impression", "/start", "/autoplay", "/complete", "\"eventId\":302", "\"eventId\":303"}) {
            assertEquals(t, 1, hits(t, 1));
        }
    }

    @Test
    public void videoRewardAtPercentPausesWithActivityAndReportsCounters() {
        // Ad and listener are handed over through static fields, which the activity reads when it
        // is created.
        RewardedAdActivity.pendingAd = video(100);
        RewardedAdActivity.pendingListener = listener;
        ActivityController<RewardedAdActivity> c = open(RewardedAdActivity.class, null);
        VideoView view = content(c.get());
        ShadowVideoView v = shadowOf(view);
        v.setDuration(1000);
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        // 980 of 1000 is 98 %, short of the 99 % cap, so no reward is given yet.
        view.seekTo(980);
        LocalServers.run(200);
        assertEquals("[shown]", calls.toString());
        // Playback follows the activity: it pauses on pause and starts again on resume.
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, v.getCurrentVideoState());
        c.resume();
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
        // a reward percent of 100 is capped at 99
        view.seekTo(990);
        // The reward may arrive asynchronously, so wait up to 50 rounds for a second call.
        for (int i = 0; i < 50 && calls.size() < 2; i++) {
            LocalServers.run(100);
        }
        assertEquals("[shown, rewarded]", calls.toString());
        // Destroying the activity posts the playback counters: one display and one exposure, with
        // no click and no completion.
        c.pause().stop().destroy();
        // The exact substring relies on the keys appearing in alphabetical order in the posted
        // JSON.
        assertEquals(1, hits("\"playbackCounter\":{\"click\":0,\"complete\":0,\"display\":1,\"exposure\":1", 1));
    }

    @Test
    public void htmlPageStartReportedOnceAndErrorFailsTheAd() {
        InterstitialAdActivity.pendingAd = ad(BillowSdkResponse.AdAsset.newBuilder().setHtml(
                BillowSdkResponse.HtmlAsset.newBuilder().setUrl("http://page.example/ad.html"))).build();
        InterstitialAdActivity.pendingListener = listener;
        BrowserView web = content(open(InterstitialAdActivity.class, null).get());
        assertEquals("http://page.example/ad.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Two starts of the same page must count as one page start and one shown.
        client.onPageStarted(web, "http://page.example/ad.html", null);
        client.onPageStarted(web, "http://page.example/ad.html", null);
        LocalServers.run(200);
        assertEquals("[shown]", calls.toString());
        // A touch up on the page counts as a click.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        hits("\"eventId\":201", 1);
        LocalServers.run(300);
        for (String t : new String[]{"/web_start_loading", "/impression", "\"eventId\":202", "\"eventId\":203", "/click", "\"eventId\":201"}) {
            assertEquals(t, 1, hits(t, 1));
        }
        // The revenue event carries the format, the ad id, the network and the 2.5 price, with
        // keys sorted.
        assertEquals(1, hits("\"adFormat\":\"Interstitial\",\"adId\":\"a1\",\"eventId\":203,\"networkName\":\"Billow\",\"revenue\":2.5", 1));

        // A banner with inline markup loads it as data instead of a URL.
        BannerAdActivity.pendingAd = ad(BillowSdkResponse.AdAsset.newBuilder().setHtml(
                BillowSdkResponse.HtmlAsset.newBuilder().setAdm("<p>ad</p>"))).build();
        BannerAdActivity.pendingListener = listener;
        ActivityController<BannerAdActivity> banner = open(BannerAdActivity.class, null);
        web = content(banner.get());
        assertEquals("<p>ad</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Robolectric's WebView has no handler; the one on a device posts to the main thread
        WebView device = new WebView(banner.get()) {
            @Override
            public Handler getHandler() {
                return AdRenderer.mainHandler;
            }
        };
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The first failure reloads the page once and fails
        // the ad.
        shadowOf(web).getWebViewClient().onReceivedError(device, -2, "host lookup", "http://page.example");
        LocalServers.run(200);
        // The list spans both ads: shown and clicked come from the interstitial, error and closed
        // from the banner.
        assertEquals("[shown, clicked, error -2 a1, closed]", calls.toString());
        assertTrue(banner.get().isFinishing());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // 104 is the banner display-failed event.
        assertEquals(1, hits("\"eventId\":104", 1));
    }

    @Test
    public void videoErrorFailsTheAdWithoutCompletingIt() {
        RewardedAdActivity.pendingAd = video(50);
        RewardedAdActivity.pendingListener = listener;
        ActivityController<RewardedAdActivity> c = open(RewardedAdActivity.class, null);
        ShadowVideoView v = shadowOf((VideoView) content(c.get()));
        v.setDuration(1000);
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        // as the player does, an error its listener leaves unhandled ends in completion too
        MediaPlayer mp = new MediaPlayer();
        if (!v.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)) {
            v.getOnCompletionListener().onCompletion(mp);
        }
        LocalServers.run(600);
        // A video error reports 4001, AD_PLAYBACK_FAILED, then closes, with no reward.
        assertEquals("[shown, error 4001 a1, closed]", calls.toString());
        c.pause().stop().destroy();
        // The counters are still sent with one display. A failed video fires 304 and never the
        // completion URL.
        assertEquals(1, hits("\"playbackCounter\":{\"click\":0,\"complete\":0,\"display\":1", 1));
        assertEquals(1, hits("\"eventId\":304", 1));
        assertEquals(0, hits("/complete", 0));
    }

    @Test
    public void videoPreparedAgainAfterTheBackgroundCountsAndTracksOnce() {
        RewardedAdActivity.pendingAd = video(50);
        RewardedAdActivity.pendingListener = listener;
        ActivityController<RewardedAdActivity> c = open(RewardedAdActivity.class, null);
        ShadowVideoView v = shadowOf((VideoView) content(c.get()));
        v.setDuration(1000);
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        c.pause().stop();
        // back in front, the video view prepares a new player
        c.start().resume();
        // A second prepare after returning from the background must not count another display or
        // fire start and autoplay again.
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        LocalServers.run(200);
        assertEquals("[shown]", calls.toString());
        c.pause().stop().destroy();
        assertEquals(1, hits("\"playbackCounter\":{\"click\":0,\"complete\":0,\"display\":1,\"exposure\":1", 1));
        // The counter report with state 4 is posted once.
        assertEquals(1, hits("\"state\":4", 1));
        assertEquals(1, hits("/start", 1));
        assertEquals(1, hits("/autoplay", 1));
    }

    @Test
    public void htmlPageFailingAgainOnItsReloadIsNeitherRetriedNorReportedAgain() {
        InterstitialAdActivity.pendingAd = ad(BillowSdkResponse.AdAsset.newBuilder().setHtml(
                BillowSdkResponse.HtmlAsset.newBuilder().setUrl("http://page.example/ad.html"))).build();
        InterstitialAdActivity.pendingListener = listener;
        InterstitialAdActivity a = open(InterstitialAdActivity.class, null).get();
        BrowserView web = content(a);
        WebView device = new WebView(a) {
            @Override
            public Handler getHandler() {
                return AdRenderer.mainHandler;
            }
        };
        // offline: the page fails, then its reload fails too
        for (int i = 0; i < 2; i++) {
            shadowOf(web).getWebViewClient().onReceivedError(device, -2, "host lookup", "http://page.example/ad.html");
            LocalServers.run(200);
        }
        // Only the first failure reloads; the second is neither retried nor reported.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Error and close reach the listener once; 204 is the interstitial display-failed event.
        assertEquals("[error -2 a1, closed]", calls.toString());
        assertEquals(1, hits("\"eventId\":204", 1));
        // the page's error code is not written into the shared playback error
        assertEquals(4001, AdError.AD_PLAYBACK_FAILED.getErrorCode());
    }

    static InterstitialAdActivity tap(String deeplink, String landing) {
        // Clears the recorded requests so hits count only this tap's traffic. The touch goes down
        // at (10,20) and up at (30,40) 80 ms later.
        LocalServers.requests.clear();
        InterstitialAdActivity.pendingAd = video(50).toBuilder().setDeeplink(deeplink).setLanding(landing).build();
        InterstitialAdActivity.pendingListener = listener;
        InterstitialAdActivity a = open(InterstitialAdActivity.class, null).get();
        View v = content(a);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 30, 40, 0));
        return a;
    }

    @Test
    public void clickOpensDeeplinkElseDownloadsApkOrOpensLanding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName("com.game", "com.game.Main");
        // Registers an activity for game: and https: links so those deep links and landings
        // resolve; nope: has no handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("game");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, filter);

        // __up_x__ becomes 30.0, the up x written as a float.
        tap("game://open?at=__up_x__", "https://land.example/p");
        assertEquals("game://open?at=30.0", shadowOf(app).getNextStartedActivity().getDataString());
        // The click URL carries both touch points. Deeplink try and succeed fire, plus the 201
        // click event and a click record with the down position.
        for (String t : new String[]{"/click?d=10.0,20.0&u=30.0,40.0", "/dpl_try", "/dpl_succeed", "\"eventId\":201",
                "\"clickRecord\":{\"action\":\"click\",\"duration\":", "\"position\":\"{x:10.0,y:20.0}\"},\"deviceEvent\""}) {
            assertEquals(t, 1, hits(t, 1));
        }
        assertEquals(0, hits("/fallback", 0));
        assertTrue(calls.contains("clicked"));

        // The deeplink cannot resolve, so it fails, and the landing opens with its macro filled
        // (down y 20.0) while fallback fires.
        tap("nope://x", "https://land.example/p?at=__down_y__");
        assertEquals("https://land.example/p?at=20.0", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(1, hits("/dpl_failed", 1));
        assertEquals(1, hits("/fallback", 1));

        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        // These bytes are served as the body of the .apk download.
        LocalServers.answer = r -> new MockResponse().setBody(new Buffer().write(apk));
        // An empty deeplink with an .apk landing downloads the file and starts an install instead
        // of opening a page.
        InterstitialAdActivity a = tap("", "http://apk.example/game.apk");
        assertEquals(1, hits("/game.apk", 1));
        assertEquals(1, hits("/install_start", 1));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content: URI from the SDK's provider, since Android 7 and later forbid file: URIs in
        // intents.
        assertTrue(install.getDataString().startsWith("content://com.valrera.android.sdk.billow.provider/billow_ad/"));
        // Sends the broadcast the system would send after the install; it triggers install_finish.
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.valrera.android.sdk")));
        assertEquals(1, hits("/install_finish", 1));
        // No fallback fires when the APK path is taken.
        assertEquals(0, hits("/fallback", 0));
    }
}
