package com.valrera.android.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import app.prefs.PrefStore;

import deviceid.DeviceIds;

/**
 * Identity facts of this install: the country the ad SDK reported, the Adjust attribution and a
 * device id.
 */
public class IDT {

    /**
     * Volatile, so a country set on one thread is seen by readers on other threads.
     */
    public static volatile String country;

    public static void putCountry(String value) {
        country = value;
    }

    /** The country last kept by putCountry; null until then. */
    public static String getCountry() {
        return country;
    }

    public static String getCountryString() {
        // Same as getCountry, but gives "" instead of null before putCountry.
        return country == null ? "" : country;
    }

    public static String getChannelAttr() {
        return PrefStore.loadString("ADJUST_NETWORK", "");
    }

    public static String getCampaignName() {
        return PrefStore.loadString("ADJUST_CAMPAIGN_NAME", "");
    }

    /** The advertising id fetched through Adjust, else the Android id. */
    public static String getDeviceID(Context context) {
        // An empty stored GAID falls back to the Android id, which is itself "" when unreadable.
        String gaid = PrefStore.loadString("ADJUST_GAID", "");
        if (!TextUtils.isEmpty(gaid)) {
            return gaid;
        }
        return DeviceIds.getAndroidId(context);
    }
}
