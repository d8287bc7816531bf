package config;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.security.NetworkSecurityPolicy;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.billow.sdk.BillowSdk;

import java.io.File;

/**
 * Device, network and SDK facts for the bid request and the reports. String getters give ""
 * when the value can't be read, except getSystemProperty.
 */
public class AppConfig {

    /** Cache of the wlan0 MAC. */
    public static String macAddress;
    /** Emulator probe score; above 3 means an emulator. */
    public static int emulatorScore;
    /**
     * The presence of any one of these files counts toward the emulator probe.
     */
    public static String[] emulatorFiles = {"/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd"};

    /**
     * Indexed by getConnectionType's 0 to 7, so the two must change together.
     */
    private static final String[] NETWORK_NAMES = {"unknown", "ethernet", "wifi", "cellular", "2g", "3g", "4g", "5g"};
    private static String userAgent;

    /** The system property, or null when it is not set. */
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is not in the public API, hence the reflection. Any failure gives
            // null.
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getWifiMac() {
        try {
            WifiManager wifi = (WifiManager) BillowSdk.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A missing WiFi service or missing connection info lands in the catch and gives "".
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getUserAgent() {
        // Cached after the first call. If the WebView lookup throws, the JVM's http.agent is used
        // instead, or "" when that is unset.
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(BillowSdk.getContext());
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent", "");
            }
        }
        return userAgent;
    }

    public static boolean isTablet() {
        int size = BillowSdk.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE screen size buckets both count as a tablet.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** MCC+MNC of the SIM's operator. */
    public static String getCarrier() {
        TelephonyManager tm = telephony();
        String carrier = tm == null ? null : tm.getSimOperator();
        return carrier == null ? "" : carrier;
    }

    public static String getOperatorName() {
        TelephonyManager tm = telephony();
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /** The number of the bid request's Device.ConnectionType. */
    public static int getConnectionType() {
        // Returns 0 when there is no service or no connected network.
        ConnectivityManager cm = (ConnectivityManager) BillowSdk.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 2;
        }
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return 1;
        }
        // Mobile data maps by radio generation: 4 is 2G, 5 is 3G, 6 is 4G, and 7 is 5G. Any other
        // subtype gives 3, which means cellular of unknown kind.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN: case TelephonyManager.NETWORK_TYPE_GSM:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS: case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A: case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA: case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA: case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD: case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 5;
            case TelephonyManager.NETWORK_TYPE_LTE: case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 6;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 7;
            default:
                return 3;
        }
    }

    /** "wifi", "4g" and so on, after getConnectionType. */
    public static String getNetworkType() {
        // The index is always between 0 and 7, because getConnectionType returns no other value.
        return NETWORK_NAMES[getConnectionType()];
    }

    /** Whether the app may use cleartext HTTP. */
    public static boolean supportsHttp() {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }

    public static int getSdkVersionCode() {
        // Fixed SDK build number used in reports.
        return 1108;
    }

    public static boolean isRooted() {
        // Only checks whether an su file exists at these paths. It need not be runnable.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    private static TelephonyManager telephony() {
        // Needs BillowSdk.getContext to be set. The result may be null on devices without
        // telephony, and the callers handle that.
        return (TelephonyManager) BillowSdk.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
