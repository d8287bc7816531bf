package com.valrera.android.xsbusi.service;

/**
 * The clock the app side counts days by.
 */
public class TimeService extends BaseService<Object> {

    /** Current time in epoch milliseconds. */
    public long getCurrentTime() {
        // This is wall-clock time, so changing the device clock moves the day count.
        return System.currentTimeMillis();
    }
}
