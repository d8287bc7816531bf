package tracking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Macro values (such as the touch coordinates `__down_x__`) filled into tracking and landing URLs.
 */
public class TrackingSession {

    /**
     * A concurrent map, so macros may be set while URLs are being filled on another thread.
     */
    public final Map<String, String> macros = new ConcurrentHashMap<>();

    public String replaceMacros(String url) {
        // A null URL returns null rather than throwing.
        if (url == null) {
            return null;
        }
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            url = url.replace(macro.getKey(), macro.getValue());
        }
        return url;
    }
}
