package report;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter keys and their values, in the same order (reported as state 8).
 */
public class EventParams {
    /**
     * keys and values pair by index; add one of each per parameter to keep them aligned.
     */
    public List<String> keys = new ArrayList<>();
    public List<Object> values = new ArrayList<>();

    public void addKey(String key) { keys.add(key); }

    public void addValue(Object value) { values.add(value); }
}
