/*
 * Builds one HTTP configuration for the SDK's requests from a fresh OkHttpClient, a release server
 * and a request handler bound to the application. It checks that configuration and then publishes
 * it in the static HttpConfig.instance for later use. An interceptor stamps request parameters
 * with the current time and fixed version values. After publishing, on Android N and later it
 * registers a default-network callback whose onLost reads the lifecycle state of the currently
 * tracked activity. Calling initialize again replaces the published configuration and registers
 * one more callback.
 */
package init;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.billow.sdk.common.http.model.RequestHandler;
import com.billow.sdk.common.http.server.ReleaseServer;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;

import request.RequestInterceptor;
import request.ResponseParser;

import params.RequestParams;
import params.RequestMeta;

import api.ApiRequest;

import logging.LogCallback;
import logging.LogLevel;

import tracker.ActivityTracker;

/**
 * sdk初始化
 */
public class SdkInitializer {

    public static void initialize(Application application, boolean debug) {
        ReleaseServer server = new ReleaseServer();
        OkHttpClient httpClient = new OkHttpClient.Builder().build();

        HttpConfig config = new HttpConfig(httpClient);
        config.debug = debug;
        config.server = server;
        config.handler = new RequestHandler(application);
        // When invoked, the interceptor writes into the given parameter map; timestamp is read at
        // interception time, so each intercepted request gets its own millisecond value, while
        // versionName and versionCode are constant strings.
        config.interceptor = new RequestInterceptor() {
            @Override
            public void intercept(ApiRequest<?> api, RequestMeta arguments, RequestParams params) {
                params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                params.put("versionName", "1.1.0.8");
                params.put("versionCode", String.valueOf(1108));
            }
        };
        config.retryCount = 1;
        config.timeout = 2000L;
        if (config.client == null) {
            throw new IllegalArgumentException("Please set up the OkHttpClient object");
        }
        // 校验服务器地址是否合法
        try {
            // The URL is built only for its MalformedURLException: a host without a scheme, such
            // as one given as a bare domain name, fails here, and initialization stops with
            // IllegalArgumentException before the config is published.
            new URL(config.server.getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("The configured host path url address is not correct");
        }
        // A default parser is created only when none is set, so a parser already present on the
        // config is kept.
        if (config.responseParser == null) {
            config.responseParser = new ResponseParser();
        }
        // Assigned only after every check above passes, so a failed check leaves any previously
        // published instance in place.
        HttpConfig.instance = config;

        LogCallback logCallback = (format, type, report) -> {
        };
        int level = LogLevel.level;

        // 监听网络的连接
        ConnectivityManager connectivityManager = ContextCompat.getSystemService(application, ConnectivityManager.class);
        if (connectivityManager != null) {
            // registerDefaultNetworkCallback is available from API 24, so on older devices no
            // network listener is registered at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLost(Network network) {
                        Activity activity = ActivityTracker.getInstance().currentActivity;
                        // instanceof is also false for null, so the callback returns early when no
                        // activity is tracked or the activity is not a LifecycleOwner.
                        if (!(activity instanceof LifecycleOwner)) {
                            return;
                        }
                        LifecycleOwner lifecycleOwner = (LifecycleOwner) activity;
                        // 获取 Activity 当前的生命周期状态
                        lifecycleOwner.getLifecycle().getCurrentState();
                    }
                });
            }
        }
    }
}
