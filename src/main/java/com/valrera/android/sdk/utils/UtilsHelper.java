package com.valrera.android.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.valrera.android.xsbusi.XSBusi;

import config.AppConfig;
import deviceid.DeviceIds;

/**
 * Device facts read from the Android API; a fact the app may not read comes back empty.
 */
public class UtilsHelper {

    public static boolean isDeviceRooted() {
        // && binds tighter than ||. Either test-keys in the build tags or an su file in a known
        // directory counts as rooted.
        return Build.TAGS != null && Build.TAGS.contains("test-keys") || AppConfig.isRooted();
    }

    public static String getImei(Context context) {
        return DeviceIds.getImei(context);
    }

    public static String getIMEI() {
        // Before SdkBootstrap sets XSBusi.context, this gives "" because getImei catches the
        // failure.
        return getImei(XSBusi.context);
    }

    public static boolean isEmulator(Context context) {
        // Any one of these build values is enough to count as an emulator. The context is never
        // read.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator");
    }

    public static String getOperatorName(Context context) {
        try {
            // A missing telephony service or a refused read lands in the catch and gives "".
            String name = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** The active network's type name, e.g. "WIFI" or "MOBILE"; "NONE" without a network. */
    public static String getNetWorkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A network that exists but is not connected also counts as "NONE".
            return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
        } catch (Exception e) {
            return "NONE";
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static int getVersionCode(Context context) {
        try {
            // A failed package lookup gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidid(Context context) {
        return DeviceIds.getAndroidId(context);
    }
}
