package init;

import com.billow.sdk.common.http.model.RequestHandler;
import com.billow.sdk.common.http.server.ReleaseServer;

import okhttp3.OkHttpClient;
import request.RequestInterceptor;
import request.ResponseParser;

/**
 * The SDK's HTTP settings; SdkInitializer publishes them as instance.
 */
public class HttpConfig {

    /**
     * Set by SdkInitializer. It stays null until then, so nothing may read it before
     * initialization.
     */
    public static HttpConfig instance;

    public OkHttpClient client;
    public boolean debug;
    public ReleaseServer server;
    public RequestHandler handler;
    public RequestInterceptor interceptor;
    public int retryCount;
    public long timeout;
    public ResponseParser responseParser;

    public HttpConfig(OkHttpClient client) {
        this.client = client;
    }
}
