// Stand-in for the Billow ad SDK's entry point: keeps the app's settings and starts the project's own SDK internals.
package com.billow.sdk;

import android.app.Application;
import android.content.Context;

import java.io.File;

import cache.AdCacheDirs;
import init.SdkInitializer;
import tracker.ActivityTracker;

public class BillowSdk {

    /** True selects the test bid endpoint. */
    public static boolean mDebugMode;
    private static Context context;
    private static String appId;
    private static int gdpr;
    private static int ccpa;
    private static int coppa;

    public static void init(Application application, String mediationId, boolean debug) {
        context = application;
        appId = mediationId;
        mDebugMode = debug;
        AdCacheDirs.cacheDir = new File(application.getCacheDir(), "billow_ad");
        AdCacheDirs.cacheDir.mkdirs();
        SdkInitializer.initialize(application, debug);
        application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setGDPR(int value) {
        gdpr = value;
    }

    public static int getGDPR() {
        return gdpr;
    }

    public static void setCCPA(int value) {
        ccpa = value;
    }

    public static int getCCPA() {
        return ccpa;
    }

    public static void setCOPPA(int value) {
        coppa = value;
    }

    public static int getCOPPA() {
        return coppa;
    }
}
