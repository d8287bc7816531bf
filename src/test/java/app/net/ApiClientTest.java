package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ads.mediation.EcpmTracker;
import app.events.ReportUtils;
import app.events.ReportUtilsTest;
import app.service.bridge.BridgeLocator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.utils.IDT;

import host.LocalServers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    static final String API = "api1.service.example:28095/overse";

    @BeforeClass
    public static void servers() throws Exception {
        LocalServers.start();
        Function<RecordedRequest, MockResponse> others = LocalServers.answer;
        // Wraps the handler already installed. /game/down drops the connection after reading the
        // request, /game/bad answers 500, and any other /game/ path answers {"ok":1}. Every other
        // request falls through to the earlier handler.
        LocalServers.answer = r -> r.getPath().contains("/game/down") ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                : r.getRequestLine().contains("/game/bad") ? new MockResponse().setResponseCode(500)
                : r.getRequestLine().contains("/game/") ? new MockResponse().setBody("{\"ok\":1}") : others.apply(r);
    }

    @Before
    public void handOver() {
        Cocos2dxActivity a = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        EcpmTracker.getInstance().setActivity(a);
        BridgeLocator.getJsBridge().setActivity(a);
        // Runs the local servers for 200 ms before the country is forced to US, the country whose
        // requests go to API.
        LocalServers.run(200);
        IDT.putCountry("US");
        // Clears what earlier tests recorded, so awaits and script checks see only this test's
        // traffic.
        LocalServers.requests.clear();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    /**
     * Rebuilds the expected sign from the body fields plus the timestamp header. Keys are sorted,
     * and each key is joined to its value with no separator, e.g. {"lv":2} with timestamp 5 gives
     * "lv2timestamp5". The result is hashed with MD5.
     */
    static void assertSigned(RecordedRequest r, String body) throws Exception {
        TreeMap<String, Object> sorted = new TreeMap<>(JSON.parseObject(body));
        sorted.put("timestamp", r.getHeader("timestamp"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            sb.append(e.getKey()).append(e.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        // %032x keeps leading zeros, so the hex string is always 32 characters long.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), r.getHeader("sign"));
        // The timestamp must be within 60 s of the test clock.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(r.getHeader("timestamp"))) < 60000);
    }

    /**
     * Polls for up to 10 s, running the servers in 50 ms steps. A failure message lists every
     * evaluated script.
     */
    static void awaitScript(String script) {
        long end = System.currentTimeMillis() + 10000;
        while (!Cocos2dxJavascriptJavaBridge.evaluated.contains(script) && System.currentTimeMillis() < end) {
            LocalServers.run(50);
        }
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.toString(), Cocos2dxJavascriptJavaBridge.evaluated.contains(script));
    }

    @Test
    public void postJsonSignsAndAnswersTheGame() throws Exception {
        ReportUtils.setTdid("td9");
        ApiClient.postJson("/game/level", "{\"lv\":2}");
        RecordedRequest r = LocalServers.await(API + "/game/level", 1).get(0);
        assertEquals("POST", r.getMethod());
        String body = r.getBody().readUtf8();
        JSONObject sent = JSON.parseObject(body);
        assertEquals(2, sent.getIntValue("lv"));
        assertEquals("td9", sent.getString("phoneId"));
        assertEquals("td9", JSON.parseObject(sent.getString("mobileInfo")).getString("phoneid"));
        // flag carries the random id, and ab contains it as ",r=<id>,".
        assertEquals(ReportUtils.getRandomId(), sent.getIntValue("flag"));
        assertTrue(sent.getString("ab").contains(",r=" + ReportUtils.getRandomId() + ","));
        assertSigned(r, body);
        awaitScript("window.XSSdkCallback('/game/level','{\"ok\":1}')");

        // A 500 answer and a dropped connection both still reach the game, each with '{}'.
        ApiClient.postJson("/game/bad", null);
        awaitScript("window.XSSdkCallback('/game/bad','{}')");
        ApiClient.postJson("/game/down", null);
        awaitScript("window.XSSdkCallback('/game/down','{}')");
    }

    @Test
    public void postWithCallback() throws Exception {
        BlockingQueue<String> got = new ArrayBlockingQueue<>(2);
        ApiClient.ResponseCallback cb = new ApiClient.ResponseCallback() {
            public void onSuccess(String json) {
                got.add(json);
            }

            public void onFailure() {
                got.add("failure");
            }
        };
        // With country "2" the request goes to the api2 host on port 9080 instead of API.
        IDT.putCountry("2");
        ApiClient.postWithCallback("/game/cb", "{\"x\":\"y\"}", cb);
        assertEquals("{\"ok\":1}", got.poll(10, TimeUnit.SECONDS));
        RecordedRequest r = LocalServers.requestsTo("api2.service.example:9080/overse/game/cb").get(0);
        // The signature covers only the caller's body, which postWithCallback sends unchanged.
        assertSigned(r, "{\"x\":\"y\"}");
        assertEquals("{\"x\":\"y\"}", r.getBody().readUtf8());
        ApiClient.postWithCallback("/game/bad", "{}", cb);
        assertEquals("failure", got.poll(10, TimeUnit.SECONDS));
        assertNotNull(LocalServers.requestsTo("api2.service.example:9080/overse/game/bad").get(0));
    }
}
