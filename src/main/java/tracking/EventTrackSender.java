package tracking;

import java.io.IOException;
import java.util.List;

import bidding.HttpClients;
import logging.AdLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fires an ad's tracking URLs: each one a GET with the session's macros filled in, tagged with
 * its EventType (request.tag(EventType.class)).
 */
public class EventTrackSender {

    public enum EventType {
        IMPRESSION, CLICK, DEEPLINK_TRY, DEEPLINK_SUCCEED, DEEPLINK_FAILED, FALLBACK, WEB_START_LOADING,
        INSTALL_START, INSTALL_FINISH, COMPLETE, START, AUTOPLAY
    }

    public static void send(TrackingSession session, List<String> urls, EventType type) {
        for (String url : urls) {
            // Macros are replaced before the URL is parsed; a URL still malformed after that is
            // skipped.
            String target = session.replaceMacros(url);
            Request request;
            try {
                // OkHttp throws IllegalArgumentException for a URL it cannot parse; a bad URL
                // skips only itself, and the other URLs are still sent.
                request = new Request.Builder().url(target).tag(EventType.class, type).build();
            } catch (IllegalArgumentException e) {
                AdLogger.log("EventTrackSender", type + ": bad url " + target);
                continue;
            }
            HttpClients.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AdLogger.log("EventTrackSender", type + " failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    AdLogger.log("EventTrackSender", type + " sent: " + response.code());
                    // The body is never read; closing the response frees its connection.
                    response.close();
                }
            });
        }
    }
}
