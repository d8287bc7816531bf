package report;

import static bidding.BidRequestBuilderTest.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.LocalServers;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportHelperTest {

    @Before
    public void setUp() throws Exception {
        // Each test clears the record and the answer; the servers themselves are kept.
        LocalServers.start();
    }

    static JSONObject post(String text) {
        // hits must give 1 for the text, otherwise the test fails with the text as its message.
        assertEquals(text, 1, hits(text, 1));
        for (RecordedRequest r : LocalServers.requestsTo("/sdk/track")) {
            // The body is cloned because reading it consumes the buffer; the clone leaves the
            // recorded body readable for later calls.
            String body = r.getBody().clone().readUtf8();
            if (body.contains(text)) {
                return JSON.parseObject(body);
            }
        }
        // Returns null when no track post contains the text.
        return null;
    }

    @Test
    public void oneEventSlotPerPostWithDeviceDataOnce() {
        ReportHelper helper = ReportHelper.getInstance();
        ClickRecord click = new ClickRecord();
        click.setAction("click");
        ReportRequest first = helper.reportEvent(7, click);
        PlaybackCounter counter = new PlaybackCounter();
        counter.addComplete(1);
        // Later reports return the same request object, yet each event is posted in its own body,
        // as the asserts below show.
        assertSame(first, helper.reportEvent(4, counter));
        assertSame(first, helper.reportEvent(4, null));
        JSONObject clicked = post("\"state\":7");
        JSONObject played = post("\"state\":4");
        assertEquals("click", clicked.getJSONObject("clickRecord").getString("action"));
        assertNull(clicked.get("playbackCounter"));
        assertEquals(1, played.getJSONObject("playbackCounter").getIntValue("complete"));
        assertNull(played.get("clickRecord"));
        JSONObject device = played.getJSONObject("deviceEvent");
        // The device data is identical in both posts, and its 32-character transactionId matches
        // actionEvent's.
        assertEquals(clicked.getJSONObject("deviceEvent"), device);
        assertEquals(device.getString("transactionId"), played.getJSONObject("actionEvent").getString("transactionId"));
        assertEquals(32, device.getString("transactionId").length());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), device.getString("packageName"));
        assertEquals("YOUR_MEDIATION_ID", device.getString("appId"));

        AdReportEvent event = ReportManager.getInstance().obtainEvent(ReportEventIds.SDKCallback_RewardedVideo_OnAdRevenuePaidEvent);
        event.setAdFormat(ReportEventIds.AdFormat_RewardedVideo);
        event.setRevenue(1.5);
        event.setNetworkName("Billow");
        event.setAdId("a9");
        ReportManager.getInstance().submit(event);
        // Compared as exact text, so key order matters too.
        assertEquals(1, hits("{\"adFormat\":\"RewardedVideo\",\"adId\":\"a9\",\"eventId\":303,\"networkName\":\"Billow\",\"revenue\":1.5}", 1));
        // the null event posted nothing
        assertEquals(1, hits("\"state\":4", 1));
    }

    /** A click whose serialization lets another thread report meanwhile (waiting 1 s at most). */
    static class SlowClick extends ClickRecord {
        Thread other;

        /**
         * Serialization reads this getter. The first call starts the other thread and waits for
         * it, so the second report happens mid-serialization. The 1 s cap keeps a blocked reporter
         * from hanging the test.
         */
        public String getAction() {
            if (other.getState() == Thread.State.NEW) {
                other.start();
                try {
                    other.join(1000);
                } catch (InterruptedException ignored) {
                }
            }
            return action;
        }
    }

    @Test
    public void eventsFromTwoThreadsEachPostTheirOwnSlot() throws Exception {
        ReportHelper helper = ReportHelper.getInstance();
        PlaybackCounter counter = new PlaybackCounter();
        counter.addLoad(1);
        SlowClick click = new SlowClick();
        click.setAction("tap");
        click.other = new Thread(() -> helper.reportEvent(4, counter));
        helper.reportEvent(7, click);
        // Waits for the second report before the posts are checked.
        click.other.join();
        JSONObject clicked = post("\"state\":7");
        JSONObject played = post("\"state\":4");
        assertEquals("tap", clicked.getJSONObject("clickRecord").getString("action"));
        assertNull(clicked.get("playbackCounter"));
        assertEquals(1, played.getJSONObject("playbackCounter").getIntValue("load"));
        assertNull(played.get("clickRecord"));
    }
}
