package app.service.bridge.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ads.mediation.EcpmTracker;
import app.events.ReportUtilsTest;
import app.service.bridge.BridgeLocator;
import app.service.bridge.JsBridge;

import host.LocalServers;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CocosJsBridgeTest {
    JsBridge bridge;

    @BeforeClass
    public static void servers() throws Exception {
        LocalServers.start();
    }

    @Before
    public void handOver() {
        Cocos2dxActivity a = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        EcpmTracker.getInstance().setActivity(a);
        bridge = BridgeLocator.getJsBridge();
        bridge.setActivity(a);
        // Cleared so callbacks evaluate at once instead of being queued.
        CocosJsBridge.getInstance().ready = false;
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    /**
     * Idles the main looper so posted evaluations run. It then keeps only scripts whose key starts
     * with "t_".
     */
    static List<String> mine() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        for (String s : Cocos2dxJavascriptJavaBridge.evaluated) {
            if (s.startsWith("window.XSSdkCallback('t_")) {
                found.add(s);
            }
        }
        return found;
    }

    @Test
    public void evaluatesOnTheGlThread() {
        bridge.callback("t_a", "{\"v\":1}");
        assertEquals(List.of("window.XSSdkCallback('t_a','{\"v\":1}')"), mine());
        bridge.put("t_key", "val");
        // Scripts accumulate within a test, so put's script is the second one.
        assertEquals("window.XSSdkCallback('t_key','val')", mine().get(1));
        bridge.callback("t_q", "{\"s\":\"it's \\\"ok\\\"\"}");
        // Single quotes become \' and backslashes are doubled, so the JSON survives inside a
        // single-quoted JS string.
        assertEquals("window.XSSdkCallback('t_q','{\"s\":\"it\\'s \\\\\"ok\\\\\"\"}')", mine().get(2));
    }

    @Test
    public void queuesWhileReadyThenFlushesInOrder() {
        // After onReady, callbacks wait until flush sends them in call order. Later callbacks are
        // evaluated directly.
        bridge.onReady();
        bridge.callback("t_1", "a");
        bridge.callback("t_2", "b");
        assertEquals(List.of(), mine());
        bridge.flush();
        assertEquals(List.of("window.XSSdkCallback('t_1','a')", "window.XSSdkCallback('t_2','b')"), mine());
        bridge.callback("t_3", "c");
        assertEquals(3, mine().size());
    }

    @Test
    public void noActivityIsReported() {
        // With no activity nothing is evaluated, and an error report is sent instead.
        CocosJsBridge.activityRef = null;
        LocalServers.requests.clear();
        bridge.callback("t_x", "{}");
        assertEquals(List.of(), mine());
        assertTrue(ReportUtilsTest.uaOf("ERROR_CocosJsBridge_XSSdkCallback_1").endsWith(" | [action=ERROR_CocosJsBridge_XSSdkCallback_1]"));
    }
}
