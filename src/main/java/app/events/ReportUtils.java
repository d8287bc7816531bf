package app.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.sdk.utils.UtilsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

import app.tracking.Analytics;
import app.tracking.SdkBootstrap;
import sdk.util.PrivacyState;

/**
 * 一些用于激活上报的数据缓存
 */
public class ReportUtils {
    public static String randomSuffix = "";
    public static int randomId = -1;

    public static void markCountryFinished() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("user_country_get_finish", true).commit();
    }

    public static void markAccountSynced() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("user_account_sync", true).commit();
    }

    public static String getTdid() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        return prefs.getString("tdid", "");
    }

    public static int getAbMode() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        return prefs.getInt("ab_mode", 0);
    }

    public static String getTrackingId() {
        SharedPreferences common = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        String trackingId = common.getString("tdid", "");
        if (!TextUtils.isEmpty(trackingId)) {
            return trackingId;
        }
        return common.getString("udid", "");
    }

    public static String getRandomSuffix() {
        if (TextUtils.isEmpty(randomSuffix)) {
            int mod = getRandomId() % 20;
            randomSuffix = mod > 9 ? "" + mod : "0" + mod;
        }

        return randomSuffix;
    }

    public static String formatParams(String eventName, String params) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        if (!TextUtils.isEmpty(eventName)) {
            sb.append("action=" + eventName);
        }
        if (params != null) {
            try {
                JSONObject object = new JSONObject(params);

                if (object.length() > 0) {
                    sb.append(",");
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        sb.append(key).append("=");
                        sb.append(object.optString(key)).append(",");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                }
            } catch (Exception ignored) {

            }
        }
        sb.append("]");
        return sb.toString();
    }

    public static void initAbMode() {
        if (isAccountSynced()) {
            if (getAbMode() == 0) {
                setAbMode(2);
            }
        }
    }

    public static String formatIntParams(String eventName, String params) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        if (!TextUtils.isEmpty(eventName)) {
            sb.append("action=" + eventName);
        }
        if (params != null) {
            try {
                JSONObject object = new JSONObject(params);

                if (object.length() > 0) {
                    sb.append(",");
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        sb.append(key).append("=");
                        sb.append(object.optInt(key)).append(",");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                }
            } catch (Exception ignored) {

            }
        }

        sb.append("]");
        return sb.toString();
    }

    public static void reportEvent(String eventName) {
        try {
            HttpReporter.postReport(formatIntParams(eventName, null));
            Analytics.logEvent(eventName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getUdid() {
        SharedPreferences common = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        return common.getString("udid", "");
    }

    public static boolean isCountryFinished() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        return prefs.getBoolean("user_country_get_finish", false);
    }

    public static boolean isAccountSynced() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        return prefs.getBoolean("user_account_sync", false);
    }

    public static boolean isCountryReported() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        return prefs.getBoolean("user_country_report", false);
    }

    public static boolean isAccountReset() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        return prefs.getBoolean("user_account_reset", false);
    }


    public static String getCodeString() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        return prefs.getInt("tdcode", -1) + ":" + prefs.getInt("pmcode", -1);
    }

    public static String getActiveTtl() {
        try {
            SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
            String activeTtl = prefs.getString("active_ttl", "");
            if (TextUtils.isEmpty(activeTtl)) {
                SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                activeTtl = df.format(new Date());
                prefs.edit().putString("active_ttl", activeTtl).commit();
            }
            return activeTtl;
        } catch (Exception e) {
            return "";
        }
    }

    public static void markCountryReported() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("user_country_report", true).commit();
    }

    public static void markAccountReset() {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("user_account_reset", true).commit();
    }

    public static void reportEventWithParams(String eventName, String params) {
        try {
            HttpReporter.postReport(formatParams(eventName, params));
            JSONObject object = new JSONObject(params);
            Bundle bundle = new Bundle();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                bundle.putString(key, object.optString(key, ""));
            }
            Analytics.logEventWithBundle(eventName, bundle);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static String buildDeviceJson() {
        try {
            Context context = SdkBootstrap.application;
            JSONObject appInfo = new JSONObject();
            appInfo.put("is_root", UtilsHelper.isDeviceRooted());
            appInfo.put("imei", UtilsHelper.getImei(context));
            appInfo.put("mac", DeviceMacUtil.getMacAddress(context));
            appInfo.put("is_emulator", UtilsHelper.isEmulator(context));
            appInfo.put("channel", MarketChannel.getChannel());
            appInfo.put("carrier", UtilsHelper.getOperatorName(context));
            appInfo.put("net", UtilsHelper.getNetWorkType(context));
            appInfo.put("android_ver", UtilsHelper.getSystemVersion());
            appInfo.put("android_sdk", UtilsHelper.getSDKInt());
            appInfo.put("brand", UtilsHelper.getDeviceBrand());
            appInfo.put("model", UtilsHelper.getDeviceModel());
            appInfo.put("version_code", String.valueOf(UtilsHelper.getVersionCode(context)));
            appInfo.put("version_name", UtilsHelper.getVersionName(context));
            appInfo.put("package_name", context.getPackageName());
            appInfo.put("os", "android");
            appInfo.put("android_id", UtilsHelper.getAndroidid(context));
            appInfo.put("permission", "");
            appInfo.put("oaid", IDT.getDeviceID(context));
            appInfo.put("timer", System.nanoTime() + "");
            appInfo.put("phoneid", getTrackingId() + "");
            appInfo.put("udid", getUdid() + "");
            appInfo.put("tdid", getTdid() + "");
            appInfo.put("report", PrivacyState.getPrivacyInfo() + ":" + getCodeString());
            appInfo.put("sdk_version", "2");

            return appInfo.toString();
        } catch (Throwable ignored) {
        }
        return "12345";
    }

    public static String buildDeviceInfo() {
        try {
            Context context = SdkBootstrap.application;
            String separator = " | ";
            String comma = ",";
            StringBuilder builder = new StringBuilder();
            builder.append(separator);
            builder.append("[");
            builder.append(context.getPackageName()).append(comma);
            builder.append(UtilsHelper.getVersionCode(context)).append(comma);
            builder.append("sv=2").append(comma);
            builder.append(MarketChannel.getChannel()).append(comma);
            builder.append("r=").append(getRandomId()).append(comma);
            builder.append("t=").append(getActiveTtl()).append("]");
            builder.append(separator);
            builder.append("[");
            builder.append(UtilsHelper.getDeviceBrand()).append(comma);
            builder.append(UtilsHelper.getDeviceModel()).append(comma);
            builder.append(UtilsHelper.getSDKInt()).append(comma);
            builder.append(PrivacyState.getPrivacyInfo()).append(comma);
            builder.append(getCodeString()).append("]");
            builder.append(separator);
            builder.append("[");
            builder.append(UtilsHelper.getAndroidid(context)).append(comma);
            builder.append(DeviceMacUtil.getMacAddress(context)).append(comma);
            builder.append(UtilsHelper.getIMEI()).append(comma);
            builder.append(IDT.getDeviceID(context)).append(comma);
            builder.append(getUdid()).append(comma);
            builder.append(getTdid()).append(comma);
            builder.append(UtilsHelper.getAndroidid(context)).append("]");
            builder.append(separator);
            builder.append("[");
            builder.append(IDT.getCountryString()).append(comma);
            builder.append(IDT.getChannelAttr()).append(comma);
            builder.append(IDT.getCampaignName()).append("]");

            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static synchronized int getRandomId() {
        try {
            if (-1 == randomId) {
                SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
                randomId = prefs.getInt("randomid", -1);
                if (randomId == -1) {
                    randomId = new Random().nextInt(1000);
                    prefs.edit().putInt("randomid", randomId).commit();
                }
            }
            return randomId;
        } catch (Exception e) {
            return randomId;
        }
    }

    public static void setTdid(String tdid) {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        prefs.edit().putString("tdid", tdid).commit();
    }

    public static void setAbMode(int mode) {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        prefs.edit().putInt("ab_mode", mode).commit();
    }

    public static void setTdcode(int tdcode) {
        SharedPreferences prefs = SdkBootstrap.application.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        prefs.edit().putInt("tdcode", tdcode).commit();
    }
}
