package params;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one API request.
 */
public class RequestParams {

    /**
     * LinkedHashMap keeps insertion order; putting an existing key replaces its value in place.
     */
    public final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }
}
