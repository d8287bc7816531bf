package bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.billow.sdk.BillowSdk;
import com.billow.sdk.common.callback.AdError;
import com.billow.sdk.pb.BillowSdkFormat.AdFormat;
import com.billow.sdk.pb.BillowSdkRequest;
import com.billow.sdk.pb.BillowSdkResponse;

import config.AppConfig;
import host.LocalServers;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BidRequestBuilderTest {

    /**
     * Kept so tearDown can restore the probe list. The score is reset because a cached score skips
     * probing.
     */
    final String[] files = AppConfig.emulatorFiles;

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    @After
    public void tearDown() {
        AppConfig.emulatorFiles = files;
        AppConfig.emulatorScore = 0;
    }

    /** Requests whose path and body contain the text, once n are there or 5 s have passed. */
    public static int hits(String text, int n) {
        // Recounts all recorded requests on each pass, running the servers for 50 ms in between.
        for (long end = System.currentTimeMillis() + 5000; ; LocalServers.run(50)) {
            int found = 0;
            for (RecordedRequest r : LocalServers.requests) {
                // The body is cloned so counting does not consume it for later reads.
                found += (r.getPath() + r.getBody().clone().readUtf8()).contains(text) ? 1 : 0;
            }
            if (found >= n || System.currentTimeMillis() > end) {
                return found;
            }
        }
    }

    /**
     * Sends the serialized protobuf bytes as the raw body.
     */
    public static MockResponse bid(BillowSdkResponse.BidResponse response) {
        return new MockResponse().setBody(new Buffer().write(response.toByteArray()));
    }

    static BillowSdkRequest.BidRequest build() {
        return new BidRequestBuilder().buildBidRequest("slot", AdFormat.INTERSTITIAL, 320, 480);
    }

    @Test
    public void requestCarriesAppDeviceBatteryAndPrivacy() {
        Context app = RuntimeEnvironment.getApplication();
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // A capacity of 85 is expected to give a battery power of 0.85.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        BillowSdkRequest.BidRequest r = build();
        assertTrue(r.getRequestId().matches("[0-9a-f]{32}"));
        assertEquals("slot", r.getAdSlot().getPlacementId());
        assertEquals(AdFormat.INTERSTITIAL, r.getAdSlot().getAdFormat());
        assertEquals(480, r.getAdSlot().getH());
        assertEquals("YOUR_MEDIATION_ID", r.getApp().getAppId());
        assertEquals(app.getPackageName(), r.getApp().getPackageName());
        assertEquals("1.0", r.getApp().getVersionName());
        BillowSdkRequest.Device d = r.getDevice();
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        assertEquals(Build.MODEL, d.getModel());
        assertEquals(Build.VERSION.RELEASE, d.getOsVersion());
        assertEquals(BillowSdkRequest.Device.OsType.ANDROID, d.getOs());
        assertEquals(m.widthPixels, d.getScreenWidth());
        assertEquals(m.heightPixels, d.getScreenHeight());
        assertEquals(BillowSdkRequest.Device.Orientation.VERTICAL, d.getOrientation());
        assertEquals(Locale.getDefault().getLanguage(), d.getLanguage());
        assertEquals(0.85f, d.getBatteryPower(), 0.001);
        assertEquals(BillowSdkRequest.Device.BatteryStatus.CHARGING, d.getBatteryStatus());
        assertEquals(BillowSdkRequest.Privacy.PrivacyStatus.PRIVACY_YES, r.getPrivacy().getGdpr());
        assertEquals(BillowSdkRequest.Privacy.PrivacyStatus.PRIVACY_NO, r.getPrivacy().getCoppa());
        assertEquals(1, r.getSupportDeeplink());
        // Building a request also posts a state 8 report.
        assertTrue(hits("\"state\":8", 1) > 0);
    }

    @Test
    public void emulatorScoreNeedsFourWeakHitsOrOneStrong() throws Exception {
        // With no files to probe, Robolectric yields three weak hits, a score of 3, which is below
        // four.
        AppConfig.emulatorFiles = new String[0];
        // Robolectric has no baseband, flavor or platform: three weak hits only
        assertEquals(0, build().getDevice().getEmulator());
        assertEquals(3, AppConfig.emulatorScore);
        AppConfig.emulatorScore = 0;
        // An empty board adds the fourth weak hit.
        ShadowSystemProperties.override("ro.product.board", "");
        assertEquals(1, build().getDevice().getEmulator());
        AppConfig.emulatorScore = 0;
        // Device-like baseband, board and platform do not help: the sdk_gphone flavor alone marks
        // an emulator.
        ShadowSystemProperties.override("gsm.version.baseband", "M8996");
        ShadowSystemProperties.override("ro.product.board", "raven");
        ShadowSystemProperties.override("ro.board.platform", "gs101");
        ShadowSystemProperties.override("ro.build.flavor", "sdk_gphone64_arm64-userdebug");
        assertEquals(1, build().getDevice().getEmulator());
        AppConfig.emulatorScore = 0;
        // With a -user flavor there are no hits.
        ShadowSystemProperties.override("ro.build.flavor", "raven-user");
        assertEquals(0, build().getDevice().getEmulator());
        File probe = File.createTempFile("qemud", null);
        probe.deleteOnExit();
        // An existing listed file counts as a strong hit.
        AppConfig.emulatorFiles = new String[]{probe.getPath()};
        AppConfig.emulatorScore = 0;
        assertEquals(1, build().getDevice().getEmulator());
        // a cached score skips the probes
        AppConfig.emulatorScore = 2;
        assertEquals(0, build().getDevice().getEmulator());
    }

    @Test
    public void belowApi26WithoutWifiNetworkInfoTheSsidIsEmpty() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals("", build().getDevice().getSsid());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Waits up to 5 s for a response, "timeout" or an error code. It returns null if no callback
     * arrives.
     */
    static Object call(BillowSdkRequest.BidRequest request) throws Exception {
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(2);
        new BidRequestBuilder().call(request, AdFormat.INTERSTITIAL, new BidRequestBuilder.BidListener() {
            @Override
            public void onSuccess(BillowSdkResponse.BidResponse response) {
                result.add(response);
            }

            @Override
            public void onTimeout() {
                result.add("timeout");
            }

            @Override
            public void onError(AdError error) {
                result.add(error.getErrorCode());
            }
        });
        return result.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void callAnswersFillNoFillTimeoutAndIoError() throws Exception {
        BillowSdkRequest.BidRequest request = build();
        BillowSdkResponse.Ad ad = BillowSdkResponse.Ad.newBuilder().setAdId("a1").setPrice(2.5)
                .setAdAsset(BillowSdkResponse.AdAsset.getDefaultInstance()).build();
        LocalServers.answer = r -> bid(BillowSdkResponse.BidResponse.newBuilder().setCode(200).addAd(ad).build());
        Object fill = call(request);
        assertEquals("a1", ((BillowSdkResponse.BidResponse) fill).getAd(0).getAdId());
        RecordedRequest sent = LocalServers.requestsTo("/api/sdk/v1/ads").get(0);
        // The protobuf body parses back to the exact request.
        assertEquals("application/x-protobuf", sent.getHeader("Content-Type"));
        assertEquals(request, BillowSdkRequest.BidRequest.parseFrom(sent.getBody().readByteArray()));
        // request and response: a state 2 and a state 3 post each
        assertTrue(hits("\"state\":3", 2) >= 2);
        assertTrue(hits("\"state\":2", 2) >= 2);

        // Code 204 gives NO_AD. Code 200 with no ads, or with an ad lacking its asset, gives 204.
        LocalServers.answer = r -> bid(BillowSdkResponse.BidResponse.newBuilder().setCode(204).addAd(ad).build());
        assertEquals(AdError.NO_AD.getErrorCode(), call(request));
        LocalServers.answer = r -> bid(BillowSdkResponse.BidResponse.newBuilder().setCode(200).build());
        assertEquals(204, call(request));
        LocalServers.answer = r -> bid(BillowSdkResponse.BidResponse.newBuilder().setCode(200)
                .addAd(ad.toBuilder().clearAdAsset()).build());
        assertEquals(204, call(request));

        // Debug mode sends to the /test path. A dropped connection gives 500000.
        BillowSdk.mDebugMode = true;
        LocalServers.answer = r -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        assertEquals(500000, call(request));
        BillowSdk.mDebugMode = false;
        assertTrue(LocalServers.requestsTo("/api/sdk/v1/ads/test").size() > 0);

        // A 502 with an HTML body also gives 500000.
        LocalServers.answer = r -> new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>");
        assertEquals(500000, call(request));

        OkHttpClient client = HttpClients.client;
        // A 300 ms read timeout makes a silent server end in onTimeout within the 5 s poll. The
        // client is restored in finally.
        HttpClients.client = client.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build();
        try {
            LocalServers.answer = r -> new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            assertEquals("timeout", call(request));
        } finally {
            HttpClients.client = client;
        }
    }
}
