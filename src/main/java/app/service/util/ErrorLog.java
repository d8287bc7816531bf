/*
 * Reports an error name as an event; given a Throwable, it also logs the stack trace as a warning.
 */
package app.service.util;

import app.events.ReportUtils;

import android.util.Log;

public class ErrorLog {

    public static void logError(String err, Throwable tx) {
        Log.w("ErrorLog", err, tx);
        ReportUtils.reportEvent(err);
    }

    public static void logError(String err) {
        ReportUtils.reportEvent(err);
    }
}
