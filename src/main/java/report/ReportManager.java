package report;

import java.io.IOException;

import logging.AdLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends ad callback events to the tracking endpoint that ReportHelper posts to, one post each.
 */
public class ReportManager {

    private static final ReportManager INSTANCE = new ReportManager();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only constructs the event; nothing is sent until submit.
     */
    public AdReportEvent obtainEvent(int eventId) {
        return new AdReportEvent(eventId);
    }

    public void submit(AdReportEvent event) {
        // Each event is one POST; failures are only logged, never retried.
        HttpSender.getInstance().post(ReportHelper.TRACK_URL, event, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AdLogger.log("ReportManager", "onFailure: error is " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body and releases the connection, even if string()
                // throws.
                try (ResponseBody body = response.body()) {
                    AdLogger.log("ReportManager", "onResponse: " + (body != null ? body.string() : ""));
                }
            }
        });
    }
}
