/*
 * Supplies device and app identifiers for event reports. getUuid and getAppVersion keep their
 * results in static fields so later calls skip storage and package lookups. The other getters
 * return the platform's build values directly.
 */
package app.events;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import app.prefs.PrefStore;
import app.tracking.SdkBootstrap;

import java.util.UUID;

public class DeviceInfo {

    /**
     * 首次调用时生成uuid并持久化保存
     */
    public static String getUuid() {
        // Checks memory first, then PrefStore, and creates a random UUID only when both are empty,
        // so the id stays the same while the stored value remains.
        if (TextUtils.isEmpty(uuid)) {
            uuid = PrefStore.loadString("uuid", "");
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                PrefStore.saveString("uuid", uuid);
            }
        }
        return uuid;
    }


    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDevice() {
        return android.os.Build.DEVICE;
    }

    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    public static String getAppVersion() {
        // An empty cache triggers a lookup, and a failed lookup leaves it empty so the next call
        // tries again.
        if (TextUtils.isEmpty(versionName)) {
            try {
                // Depends on SdkBootstrap.application being set before the first call.
                Context context = SdkBootstrap.application;
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pi.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * Both caches start empty so the first call of each getter fills them.
     */
    public static String versionName = "";
    public static String uuid = "";
}
