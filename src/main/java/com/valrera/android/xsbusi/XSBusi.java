package com.valrera.android.xsbusi;

import android.content.Context;

/**
 * Holds the application context; set by SdkBootstrap before anything else runs.
 */
public class XSBusi {
    /**
     * Null until SdkBootstrap.onCreate runs.
     */
    public static Context context;
}
