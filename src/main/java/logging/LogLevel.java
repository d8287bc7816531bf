package logging;

import android.util.Log;

public class LogLevel {
    /**
     * Mutable global threshold, holding an android.util.Log priority; defaults to Log.DEBUG.
     */
    public static int level = Log.DEBUG;
}
