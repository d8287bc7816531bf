package logging;

/**
 * Receives the SDK's log lines.
 */
public interface LogCallback {
    /**
     * Implementations receive every line together with its type and report flag.
     */
    void onLog(String format, int type, boolean report);
}
