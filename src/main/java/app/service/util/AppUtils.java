package app.service.util;

import com.valrera.android.sdk.utils.IDT;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class AppUtils {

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
        if ( time - lastClickTime < 1000) {
            ret = true;
        }else{
            ret = false ;
        }
        lastClickTime = time;
        return ret ;
    }

    public static boolean isSameDay(long timeBefore, long timeAfter) {
        long timeBefore2 = timeBefore;
        Calendar calBefore = Calendar.getInstance();
        calBefore.setTimeInMillis(timeBefore2);

        long timeAfter2 = timeAfter;
        Calendar calAfter = Calendar.getInstance();
        calAfter.setTimeInMillis(timeAfter2);

        if (calBefore.get(1) == calAfter.get(1) && calBefore.get(2) == calAfter.get(2) && calBefore.get(5) == calAfter.get(5)) {
            return true;
        }
        return false;
    }

    public static int floorToInt(double v) {
        return new Double(Math.floor(v)).intValue();
    }

    public static String formatPrice(float value) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(new BigDecimal((double) value).setScale(2, 5).floatValue()).replace(".00","").replace(",",".");
    }

    public static String formatThousands(String value) {
        String country = IDT.getCountry();

        if (!"2".equals(country) && !"6".equals(country)) {

            StringBuffer sb = new StringBuffer();;
            sb.append(String.valueOf(floorToInt(Double.parseDouble(value)))).reverse();;
            if ("1".equals(country)){
                value = Pattern.compile("(\\d{3})(?=\\d)").matcher(sb.toString()).replaceAll("$1.");
            }else{
                value = Pattern.compile("(\\d{3})(?=\\d)").matcher(sb.toString()).replaceAll("$1,");
            }
            StringBuffer sb2 = new StringBuffer();;
            sb2.append(value);
            value = sb2.reverse().toString();;

        }

        return value;
    }
}
