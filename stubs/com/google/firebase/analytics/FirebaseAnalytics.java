// Stand-in for Firebase Analytics: logs the events it gets and keeps them for tests.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {

    /** Logged events in order: name and a copy of the parameters (null when none). */
    public static final List<Map.Entry<String, Bundle>> events = new CopyOnWriteArrayList<>();
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Keeps every name; Firebase drops events with invalid names.
     */
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? null : new Bundle(params);
        Log.d("FirebaseAnalytics", "logEvent: " + name + " " + copy);
        events.add(new AbstractMap.SimpleImmutableEntry<>(name, copy));
    }
}
