package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.tracking.SdkBootstrap;

import com.valrera.android.xsbusi.XSBusi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

    @Test
    public void roundTripWithHiddenKeysAndValues() {
        // PrefStore works against XSBusi.context, which must be the application SdkBootstrap set.
        assertEquals(SdkBootstrap.application, XSBusi.context);
        PrefStore.saveString("p_name", "value 1");
        PrefStore.saveInt("p_int", 42);
        PrefStore.saveLong("p_long", 1L << 40);
        PrefStore.saveFloat("p_float", 1.5f);
        assertEquals("value 1", PrefStore.loadString("p_name", ""));
        assertEquals(42, PrefStore.loadInt("p_int", 0));
        assertEquals(1L << 40, PrefStore.loadLong("p_long", 0));
        assertEquals(1.5f, PrefStore.loadFloat("p_float", 0), 0);
        // Missing keys return the caller's default.
        assertEquals(7, PrefStore.loadInt("p_none", 7));
        assertEquals("dflt", PrefStore.loadString("p_none", "dflt"));
        String stored = PrefStore.prefs().getAll().toString();
        // Keys and string values are not stored as plain text. The int value still appears as
        // "=42".
        assertFalse(stored, stored.contains("p_name") || stored.contains("value 1") || stored.contains("p_int"));
        assertTrue(stored, stored.contains("=42"));
        PrefStore.remove("p_name");
        PrefStore.remove("p_int");
        assertEquals("", PrefStore.loadString("p_name", ""));
        assertEquals(0, PrefStore.loadInt("p_int", 0));
    }
}
