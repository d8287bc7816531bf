package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.Toast;

import app.prefs.PrefStore;
import app.tracking.SdkBootstrap;

import com.google.firebase.analytics.FirebaseAnalytics;

import host.LocalServers;

import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportUtilsTest {
    /**
     * The stats server receives each report in the User-Agent header of a POST.
     */
    static final String STATS = "mvt.stats.example:8082/mvt";

    @BeforeClass
    public static void servers() throws Exception {
        LocalServers.start();
    }

    @Before
    public void reset() {
        LocalServers.requests.clear();
        FirebaseAnalytics.events.clear();
    }

    /** The User-Agent of the stats report for the action, waited for (10 s at most). */
    public static String uaOf(String action) {
        // Returns "" after 10 s so the caller's assert fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (RecordedRequest r : LocalServers.requestsTo(STATS)) {
                String ua = r.getHeader("User-Agent");
                if (ua.contains("[action=" + action)) {
                    assertEquals("POST", r.getMethod());
                    return ua;
                }
            }
            LocalServers.run(100);
        }
        return "";
    }

    @Test
    public void reportsToStatsServerAndAnalytics() {
        ReportUtils.reportEventWithParams("level_up", "{\"lv\":\"3\",\"name\":\"x\"}");
        String ua = uaOf("level_up");
        String pkg = SdkBootstrap.application.getPackageName();
        // The device prefix carries the random id; the time after "t=" varies and is left
        // unchecked.
        assertTrue(ua, ua.contains(" | [" + pkg + ",1,sv=2,MARKET-GP-01,r=" + ReportUtils.getRandomId() + ",t="));
        assertTrue(ua, ua.endsWith(" | [action=level_up,lv=3,name=x]"));
        Bundle b = null;
        for (Map.Entry<String, Bundle> e : FirebaseAnalytics.events) {
            // The last level_up event is the one kept.
            b = "level_up".equals(e.getKey()) ? e.getValue() : b;
        }
        assertEquals("3", b.getString("lv"));
        assertEquals(DeviceInfo.getUuid(), b.getString("uuid"));

        ReportUtils.reportEvent("plain_ev");
        assertTrue(uaOf("plain_ev").endsWith(" | [action=plain_ev]"));
        // formatIntParams turns a value that is not a number into 0, while formatParams keeps
        // every value as text.
        assertEquals("[action=e,n=7,s=0]", ReportUtils.formatIntParams("e", "{\"n\":\"7\",\"s\":\"x\"}"));
        assertEquals("[action=e,n=7,s=x]", ReportUtils.formatParams("e", "{\"n\":7,\"s\":\"x\"}"));
    }

    @Test
    public void pushesAdjustValues() {
        long end = System.currentTimeMillis() + 10000;
        // The GAID arrives asynchronously, so wait for it for up to 10 s.
        while (PrefStore.loadString("ADJUST_GAID", "").isEmpty() && System.currentTimeMillis() < end) {
            LocalServers.run(50);
        }
        String gaid = PrefStore.loadString("ADJUST_GAID", "");
        assertFalse(gaid.isEmpty());
        PrefStore.saveString("ADJUST_ID", "a1");
        HttpReporter.pushAdjustRevenue("0.02", "max", "USD");
        HttpReporter.pushAdjustEvent();
        String pkg = SdkBootstrap.application.getPackageName();
        RecordedRequest r = LocalServers.await("/ad-just/push-just?", 1).get(0);
        assertEquals("GET", r.getMethod());
        // The trailing space ends the query in the request line, so aid must be the last
        // parameter.
        assertTrue(r.getRequestLine(), r.getRequestLine().contains("AdId=" + gaid + "&revenue=0.02&network=max&adRevenueUnit=USD&packageName=" + pkg + "&aid=a1 "));
        r = LocalServers.await("/ad-just/push-event-just?", 1).get(0);
        assertTrue(r.getRequestLine(), r.getRequestLine().contains("gpsAdId=" + gaid + "&adId=a1&packageName=" + pkg + " "));
    }

    @Test
    public void toastIsReused() {
        // With no cached toast the first call creates one; the second must reuse it and update its
        // text and duration.
        ToastUtil.toast = null;
        ToastUtil.showToast(SdkBootstrap.application, "first", Toast.LENGTH_SHORT);
        LocalServers.run(100);
        Toast t = ShadowToast.getLatestToast();
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        ToastUtil.showToast(SdkBootstrap.application, "second", Toast.LENGTH_LONG);
        LocalServers.run(100);
        assertSame(t, ShadowToast.getLatestToast());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, t.getDuration());
    }

    @Test
    public void deviceIdentity() throws Exception {
        // An empty uuid forces a reload, and the second read must return the stored value rather
        // than a new one.
        DeviceInfo.uuid = "";
        String uuid = DeviceInfo.getUuid();
        // 36 is the length of a UUID in its standard text form.
        assertEquals(36, uuid.length());
        DeviceInfo.uuid = "";
        assertEquals(uuid, DeviceInfo.getUuid());
        assertEquals(uuid, PrefStore.loadString("uuid", ""));
        DeviceInfo.versionName = "";
        assertEquals("1.0", DeviceInfo.getAppVersion());

        // -1 means unset. The id is stored, so clearing it gives back the same value. The suffix
        // is id % 20 in two digits: 437 gives "17".
        ReportUtils.randomId = -1;
        ReportUtils.randomSuffix = "";
        int id = ReportUtils.getRandomId();
        assertTrue(id >= 0 && id < 1000);
        ReportUtils.randomId = -1;
        assertEquals(id, ReportUtils.getRandomId());
        assertEquals(String.format("%02d", id % 20), ReportUtils.getRandomSuffix());

        // The mode is 0 by default, 2 after an account sync, and any mode set explicitly wins.
        ReportUtils.initAbMode();
        assertEquals(0, ReportUtils.getAbMode());
        ReportUtils.markAccountSynced();
        ReportUtils.initAbMode();
        assertEquals(2, ReportUtils.getAbMode());
        ReportUtils.setAbMode(1);
        ReportUtils.initAbMode();
        assertEquals(1, ReportUtils.getAbMode());

        assertEquals("", ReportUtils.getTrackingId());
        ReportUtils.setTdid("td1");
        ReportUtils.setTdcode(4);
        JSONObject json = new JSONObject(ReportUtils.buildDeviceJson());
        assertEquals("td1", json.getString("phoneid"));
        assertEquals(SdkBootstrap.application.getPackageName(), json.getString("package_name"));
        assertEquals("1", json.getString("version_code"));
        // The report ends with the tdcode 4 and then -1.
        assertTrue(json.getString("report").endsWith(":4:-1"));
        String info = ReportUtils.buildDeviceInfo();
        assertTrue(info, info.contains(",r=" + id + ",t=" + ReportUtils.getActiveTtl() + "]"));
        assertTrue(info, info.contains(",4:-1] | ["));
        assertTrue(info, info.contains(",td1,"));
    }
}
