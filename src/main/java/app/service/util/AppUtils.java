/*
 * Small static helpers for parsing, click throttling, date comparison and number formatting. Each
 * method stands alone except two. formatThousands relies on floorToInt. isFastClick keeps its last
 * call time in a static field shared by all callers.
 */
package app.service.util;

import com.valrera.android.sdk.utils.IDT;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Returns 0 for null, blank, spaced, decimal or out-of-int-range text; "12a", " 5" and "3.5"
     * all give 0.
     */
    public static int parseIntSafe(String content){
        try {
            return Integer.valueOf(content) ;
        } catch (Exception e) {
            return 0 ;
        }
    }

    public static long lastClickTime;
    public static boolean isFastClick(){
        long time = System.currentTimeMillis();
        boolean ret;
        // Every call records its time, so a steady run of taps under 1000 ms apart keeps returning
        // true. The first call compares against 0 and returns false.
        if ( time - lastClickTime < 1000) {
            ret = true;
        }else{
            ret = false ;
        }
        lastClickTime = time;
        return ret ;
    }

    public static boolean isSameDay(long timeBefore, long timeAfter) {
        // Calendar.getInstance uses the default time zone, so the two instants are compared by
        // local calendar date.
        Calendar calBefore = Calendar.getInstance();
        calBefore.setTimeInMillis(timeBefore);

        Calendar calAfter = Calendar.getInstance();
        calAfter.setTimeInMillis(timeAfter);

        if (calBefore.get(Calendar.YEAR) == calAfter.get(Calendar.YEAR) && calBefore.get(Calendar.MONTH) == calAfter.get(Calendar.MONTH)
                && calBefore.get(Calendar.DAY_OF_MONTH) == calAfter.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }

    public static int floorToInt(double v) {
        return (int) Math.floor(v);
    }

    public static String formatPrice(float value) {
        // new BigDecimal(float) takes the float's exact binary value before HALF_DOWN rounding to
        // two places. DecimalFormat follows the default locale. The replaces then drop a trailing
        // .00 (3.0 gives "3", 3.5 gives "3.50") and turn a comma into a dot.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(new BigDecimal(value).setScale(2, RoundingMode.HALF_DOWN).floatValue()).replace(".00","").replace(",",".");
    }

    public static String formatThousands(String value) {
        String country = IDT.getCountry();

        // Codes "2" and "6" return the input untouched; every other code floors the value and
        // groups its digits.
        if (!"2".equals(country) && !"6".equals(country)) {

            StringBuffer sb = new StringBuffer();
            // Digits are reversed so the regex can group in threes from the right: 1234567.8
            // floors to 1234567, reverses to 7654321, becomes 765,432,1 and reverses to 1,234,567.
            // Non-numeric text throws NumberFormatException here.
            sb.append(String.valueOf(floorToInt(Double.parseDouble(value)))).reverse();
            // Code "1" groups with a dot, every other code with a comma.
            if ("1".equals(country)){
                value = Pattern.compile("(\\d{3})(?=\\d)").matcher(sb.toString()).replaceAll("$1.");
            }else{
                value = Pattern.compile("(\\d{3})(?=\\d)").matcher(sb.toString()).replaceAll("$1,");
            }
            StringBuffer sb2 = new StringBuffer();
            sb2.append(value);
            value = sb2.reverse().toString();

        }

        return value;
    }
}
