package app.service.util;

import app.events.ReportUtils;

public class ErrorLog {

    public static void logError(String err, Throwable tx) {
        ReportUtils.reportEvent(err);
    }

    public static void logError(String err) {
        ReportUtils.reportEvent(err);
    }
}
