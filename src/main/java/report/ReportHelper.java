/*
 * Sends tracking reports to a fixed endpoint through a lazily created singleton. On first use,
 * reportEvent builds one ReportRequest from device and action details gathered from the Context,
 * device identifier helpers and AppConfig, and keeps it for the object's lifetime. Each later call
 * reuses that object, clears all eight event slots, then sets the state and the one slot matching
 * the event's type. It then posts the request asynchronously and only logs the result. Because the
 * same object is mutated on every call, the device fields, including request time and transaction
 * id, stay those of the first call.
 */
package report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.billow.sdk.BillowSdk;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import config.AppConfig;
import deviceid.DeviceIds;
import logging.AdLogger;
import util.FileNameGenerator;

public class ReportHelper {

    /** The SDK's tracking endpoint; ReportManager posts there too. */
    static final String TRACK_URL = "https://track.sdk-host.example/sdk/track";

    /**
     * volatile so the double-checked getInstance cannot hand out a partly constructed instance to
     * another thread.
     */
    private static volatile ReportHelper sInstance = null;

    /**
     * Null until the first reportEvent call completes; from then on it is the single request
     * object every report reuses, mutated only inside the synchronized reportEvent.
     */
    private ReportRequest mSdkData;

    /**
     * The first call collects device and action data once and caches it in mSdkData. A null event
     * returns that cached request without sending anything. Any other event replaces the event
     * slot and posts the request. Synchronized, so calls from several threads each build or post the
     * shared request in turn.
     */
    public synchronized ReportRequest reportEvent(int state, Object event) {
        if (mSdkData == null) {
            Context context = BillowSdk.getContext();
            // A random UUID is lowercased and stripped of hyphens, giving 32 hex characters; for
            // example 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3a456426614174000. The device and action events share this id.
            String trackId = UUID.randomUUID().toString().toLowerCase().replaceAll("-", "");
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            String androidId = DeviceIds.getAndroidId(context);
            String imei = DeviceIds.getImei(context);
            String adId = DeviceIds.getOaid(context);
            int versionCode = AppConfig.getSdkVersionCode();
            Resources resources = context.getResources();
            Locale locale = resources.getConfiguration().locale;
            DisplayMetrics screen = resources.getDisplayMetrics();
            int width = screen.widthPixels;
            int height = screen.heightPixels;
            //首次调用时收集公共设备信息并缓存，后续上报只替换事件内容
            ReportRequest data = new ReportRequest();
            DeviceEvent deviceEvent = new DeviceEvent();
            deviceEvent.setAppId(BillowSdk.getAppId());
            // The value from getOaid fills adId and deviceId directly, and hashedAdId after
            // passing through FileNameGenerator.generate.
            deviceEvent.setHashedAdId(FileNameGenerator.generate(adId));
            deviceEvent.setAdId(adId);
            deviceEvent.setDeviceId(adId);
            deviceEvent.setAndroidId(androidId);
            deviceEvent.setImei(imei);
            deviceEvent.setOperatorName(AppConfig.getOperatorName());
            // Flags are sent as strings: rooted is 1 or 0, and device type is 2 for a tablet and 1
            // otherwise.
            deviceEvent.setRooted(AppConfig.isRooted() ? "1" : "0");
            deviceEvent.setModel(Build.MODEL);
            deviceEvent.setBrand(Build.BRAND);
            deviceEvent.setDeviceType(AppConfig.isTablet() ? "2" : "1");
            deviceEvent.setPlatform(2);
            deviceEvent.setOsVersion(Build.VERSION.RELEASE);
            deviceEvent.setSdkVersion("1.1.0.8");
            deviceEvent.setNetworkType(AppConfig.getNetworkType());
            deviceEvent.setSdkChannel("ExampleSdk");
            deviceEvent.setSdkVersionCode(versionCode);
            deviceEvent.setScreenWidth(width);
            deviceEvent.setScreenHeight(height);
            deviceEvent.setPackageName(packageName);
            // Captured once here, so every later report resends this first timestamp.
            deviceEvent.setRequestTime(System.currentTimeMillis());
            deviceEvent.setDensityDpi(String.valueOf(screen.densityDpi));
            deviceEvent.setTransactionId(trackId);
            deviceEvent.setUserAgent(AppConfig.getUserAgent());
            try {
                // If the package lookup fails, appVersionName is left unset and collection
                // continues.
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                deviceEvent.setAppVersionName(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            deviceEvent.setLanguage(locale.getLanguage());
            // The action event repeats the identifiers and version data, so either event alone
            // identifies the device and transaction.
            ActionEvent actionEvent = new ActionEvent();
            actionEvent.setAdId(adId);
            actionEvent.setAndroidId(androidId);
            actionEvent.setImei(imei);
            //系统版本
            actionEvent.setOsVersion(Build.VERSION.RELEASE);
            //SDK版本
            actionEvent.setSdkVersion("1.1.0.8");
            actionEvent.setSdkChannel("ExampleSdk");
            actionEvent.setSdkVersionCode(versionCode);
            //请求时间
            actionEvent.setRequestTime(System.currentTimeMillis());
            //事务id
            actionEvent.setTransactionId(trackId);
            data.setDeviceEvent(deviceEvent);
            data.setActionEvent(actionEvent);
            // Cached only after both events are attached; if any helper above throws, mSdkData
            // stays null and the next call collects everything again.
            mSdkData = data;
        }
        ReportRequest data = mSdkData;
        // On this path the state and whichever slot the previous report set are returned
        // unchanged, since clearing happens only below.
        if (event == null) {
            return data;
        }
        // Every slot is cleared first so a report carries only this call's event. An object of
        // none of the matched types leaves all slots null but is still posted with the new state.
        data.setExposureEvent(null);
        data.setVideoEvent(null);
        data.setPlayEvent(null);
        data.setPlaybackCounter(null);
        data.setErrorEvent(null);
        data.setRewardEvent(null);
        data.setClickRecord(null);
        data.setImpressionEvent(null);
        data.setState(state);
        if (event instanceof ExposureEvent) {
            data.setExposureEvent((ExposureEvent) event);
        } else if (event instanceof VideoEvent) {
            data.setVideoEvent((VideoEvent) event);
        } else if (event instanceof PlayEvent) {
            data.setPlayEvent((PlayEvent) event);
        } else if (event instanceof PlaybackCounter) {
            data.setPlaybackCounter((PlaybackCounter) event);
        } else if (event instanceof ErrorEvent) {
            data.setErrorEvent((ErrorEvent) event);
        } else if (event instanceof RewardEvent) {
            data.setRewardEvent((RewardEvent) event);
        } else if (event instanceof ClickRecord) {
            data.setClickRecord((ClickRecord) event);
        } else if (event instanceof ImpressionEvent) {
            data.setImpressionEvent((ImpressionEvent) event);
        }
        // HttpSender serializes the shared object before post returns, so a later reportEvent call
        // does not change what is sent. The callbacks only log.
        HttpSender.getInstance().post(TRACK_URL, data, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged; the report is not retried or queued.
                AdLogger.log("ReportHelper", "onFailure: error is " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    // body.string() reads the whole response body; an IOException from that read
                    // is printed rather than rethrown.
                    AdLogger.log("ReportHelper", "onResponse: " + (body != null ? body.string() : ""));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The returned object is the shared cached request, so a caller holding it will see it
        // change on the next reportEvent call.
        return data;
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two threads that both saw null from creating two instances.
     */
    public static ReportHelper getInstance() {
        if (sInstance == null) {
            synchronized (ReportHelper.class) {
                if (sInstance == null)
                    sInstance = new ReportHelper();
            } // end synchronized block
        } // end if
        return sInstance;
    }
}
