package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bidding.HttpClients;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The servers of the project answered on this machine: one MockWebServer reached through HttpClients'
 * client (OkHttp callers), and one over TLS through the JVM's https proxy settings (HttpURLConnection
 * callers), both answering and recording alike.
 */
public class LocalServers {

    public static MockWebServer server;
    /** The same server over TLS, reached through the JVM's https proxy settings. */
    static MockWebServer tls;
    /**
     * Kept in a static field because java.util.logging holds loggers only weakly, and a collected
     * logger would lose the WARNING level.
     */
    static Logger serverLog = Logger.getLogger(MockWebServer.class.getName());
    /** Every request the server got, in order. */
    public static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /** How the server answers; by default the bid server with no fill and everything else with {}. */
    public static Function<RecordedRequest, MockResponse> answer;

    public static synchronized void start() throws Exception {
        // The answer and the record are reset on every call. The servers below are made once per
        // class loader, so later calls only clear these.
        answer = r -> new MockResponse().setBody(r.getPath().contains("/sdk/v1/ads") ? "" : "{}");
        requests.clear();
        if (server != null) {
            return;
        }
        serverLog.setLevel(Level.WARNING);
        server = new MockWebServer();
        tls = new MockWebServer();
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // HttpURLConnection opens each https request through the proxy with a CONNECT. It
                // is answered with an empty response and left out of requests.
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse();
                }
                requests.add(request);
                return answer.apply(request);
            }

            @Override
            public MockResponse peek() {
                // Together with useHttps(..., true), this switches the socket to TLS after the
                // CONNECT answer, so the tunnelled request reaches tls as https.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        server.setDispatcher(dispatcher);
        tls.setDispatcher(dispatcher);
        // HttpURLConnection checks the host name against these names, so a host that is not listed
        // fails the handshake.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("mvt.stats.example")
                .addSubjectAlternativeName("data.stats.example").addSubjectAlternativeName("api1.service.example")
                .addSubjectAlternativeName("api2.service.example").build();
        tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        // Replaces the JVM-wide default and trusts only this certificate. SdkInitializerTest puts
        // its saved factory back.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        server.start();
        tls.start();
        // Routes every https HttpURLConnection request through tls as a proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tls.getPort()));
        HttpClients.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // Any scheme, host and port go to the plain server. Path and query are kept, so
            // requests are matched by path.
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(server.getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
    }

    /** The requests whose request line, or host and path for the TLS ones, contains the text. */
    public static List<RecordedRequest> requestsTo(String path) {
        List<RecordedRequest> found = new CopyOnWriteArrayList<>();
        for (RecordedRequest r : requests) {
            if (r.getRequestLine().contains(path) || (r.getHeader("Host") + r.getPath()).contains(path)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Runs until n requests whose request line contains the text have arrived (10 s at most). */
    public static List<RecordedRequest> await(String path, int n) {
        long end = System.currentTimeMillis() + 10000;
        while (requestsTo(path).size() < n && System.currentTimeMillis() < end) {
            run(100);
        }
        // After 10 s without n matching requests, the test fails here.
        assertTrue("no request to " + path, requestsTo(path).size() >= n);
        return requestsTo(path);
    }

    /** Lets the main looper (its clock too) and the worker threads run for about the given time. */
    public static void run(long millis) {
        // Works in 50 ms steps: run(120) makes 3 steps, about 150 ms, and run(0) makes none. An
        // interrupt ends the loop early.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
