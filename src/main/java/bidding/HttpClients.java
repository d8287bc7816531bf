package bidding;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client of the ad SDK: bids, reports, tracking and downloads go through it.
 */
public class HttpClients {

    /**
     * Shared, so every call reuses one connection pool and dispatcher.
     */
    public static OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getClient() {
        return client;
    }
}
