package deviceid;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device ids; each getter gives "" when the id can't be read.
 */
public class DeviceIds {

    /** Cached by the bid request builder: null until fetched, "" after a failed fetch. */
    public static volatile String widevineId;
    public static volatile String secondaryId;
    public static volatile String contextId;
    /** The advertising id, set once DeviceInfoProvider has fetched it. */
    public static volatile String oaid;

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Catching Throwable also covers platforms lacking getImei and a refused permission.
            // Both give "".
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        // Settings can return null here, and that is turned into "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getOaid(Context context) {
        // Empty until the listener has received the id, and "" after a failed fetch.
        String id = oaid;
        return id == null ? "" : id;
    }
}
