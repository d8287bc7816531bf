// Stand-in for the Adjust SDK: keeps the config, logs and keeps tracked events and ad revenue, hands attributions to the config's listener.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {

    private static final String TAG = "Adjust";

    public static AdjustConfig config;
    /** The AdjustEvent and AdjustAdRevenue objects tracked in this run, in order. */
    public static final List<Object> tracked = new CopyOnWriteArrayList<>();
    /** The advertising id of this run. */
    public static final String googleAdId = UUID.randomUUID().toString();
    private static volatile AdjustAttribution attribution;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d(TAG, "onCreate: " + adjustConfig.appToken + " " + adjustConfig.environment);
    }

    /** The last attribution handed to the listener, null until then. */
    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    /** A run or test hands in an attribution: it is kept and passed to the config's listener. */
    public static void attributionChanged(AdjustAttribution newAttribution) {
        attribution = newAttribution;
        if (config != null && config.attributionListener != null) {
            config.attributionListener.onAttributionChanged(newAttribution);
        }
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "trackEvent: " + event.eventToken);
        tracked.add(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.d(TAG, "trackAdRevenue: " + adRevenue);
        tracked.add(adRevenue);
    }

    public static void getGoogleAdId(Context context, OnDeviceIdsRead listener) {
        new Thread(() -> listener.onGoogleAdIdRead(googleAdId)).start();
    }
}
