package app.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrera.android.sdk.utils.IDT;

import host.LocalServers;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @BeforeClass
    public static void servers() throws Exception {
        LocalServers.start();
    }

    @Test
    public void formatsByCountry() {
        // After the servers run, the country resolves to US.
        LocalServers.run(200);
        assertEquals("US", IDT.getCountry());
        // For US, commas group the digits and the fraction is dropped. Country "1" groups with
        // dots, "2" returns the input unchanged, and "6" does not group.
        assertEquals("1,234,567", AppUtils.formatThousands("1234567.8"));
        assertEquals("999", AppUtils.formatThousands("999"));
        IDT.putCountry("1");
        assertEquals("12.345", AppUtils.formatThousands("12345"));
        IDT.putCountry("2");
        assertEquals("1234567.8", AppUtils.formatThousands("1234567.8"));
        IDT.putCountry("6");
        assertEquals("12345", AppUtils.formatThousands("12345"));
        // Rounded to two decimals (0.126 gives 0.13), and whole prices have no decimals.
        assertEquals("1.50", AppUtils.formatPrice(1.5f));
        assertEquals("2", AppUtils.formatPrice(2f));
        assertEquals("0.13", AppUtils.formatPrice(0.126f));
    }

    @Test
    public void smallHelpers() {
        assertEquals(12, AppUtils.parseIntSafe("12"));
        // Unparseable input gives 0.
        assertEquals(0, AppUtils.parseIntSafe("x"));
        Calendar c = Calendar.getInstance();
        c.set(2024, 4, 10, 1, 0);
        long t = c.getTimeInMillis();
        // From 01:00, adding 20 h stays on the same day, while adding 24 h reaches the next day.
        assertTrue(AppUtils.isSameDay(t, t + 20 * 3600_000L));
        assertFalse(AppUtils.isSameDay(t, t + 24 * 3600_000L));
        // With no earlier click the first call is not fast; an immediate second call is.
        AppUtils.lastClickTime = 0;
        assertFalse(AppUtils.isFastClick());
        assertTrue(AppUtils.isFastClick());
    }
}
