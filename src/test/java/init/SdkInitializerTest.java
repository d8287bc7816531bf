package init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.billow.sdk.common.http.server.ReleaseServer;

import host.LocalServers;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import params.RequestParams;

/** Its own sandbox (the server's host is shadowed), whose proxy settings and TLS trust are handed back after. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.billow.sdk.common.http.server", shadows = SdkInitializerTest.Host.class)
public class SdkInitializerTest {

    /**
     * Replaces ReleaseServer.getHost. The instrumentedPackages entry above makes Robolectric load
     * that package so this shadow can apply.
     */
    @Implements(ReleaseServer.class)
    public static class Host {
        static String host = "https://bid.example";

        @Implementation
        protected String getHost() {
            return host;
        }
    }

    static String port;
    static SSLSocketFactory factory;

    @BeforeClass
    public static void servers() throws Exception {
        // Saved before start(). In this class's own sandbox, start() makes new servers and sets
        // the JVM-wide proxy port and default factory again.
        port = System.getProperty("https.proxyPort");
        factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        LocalServers.start();
    }

    @AfterClass
    public static void restore() {
        // Only done when an earlier class had set a port. The servers of the other sandboxes were
        // started once and would not set it again.
        if (port != null) {
            System.setProperty("https.proxyPort", port);
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        }
    }

    @Test
    public void startPublishesHttpConfigAndBadHostThrows() {
        Application app = RuntimeEnvironment.getApplication();
        HttpConfig config = HttpConfig.instance;
        assertSame(app, config.handler.application);
        assertNotNull(config.client);
        assertNotNull(config.responseParser);
        assertEquals("https://bid.example", config.server.getHost());
        assertEquals(1, config.retryCount);
        assertEquals(2000L, config.timeout);
        RequestParams params = new RequestParams();
        config.interceptor.intercept(null, null, params);
        assertEquals("1.1.0.8", params.values.get("versionName"));
        assertEquals("1108", params.values.get("versionCode"));
        // The timestamp must be within 5 s of now.
        assertEquals(System.currentTimeMillis(), Long.parseLong(params.values.get("timestamp")), 5000);
        assertFalse(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());

        // Without a scheme, initialize must throw, and the published HttpConfig must stay the same
        // object.
        Host.host = "bid.example";
        try {
            assertThrows(IllegalArgumentException.class, () -> SdkInitializer.initialize(app, false));
        } finally {
            Host.host = "https://bid.example";
        }
        assertSame(config, HttpConfig.instance);
    }
}
