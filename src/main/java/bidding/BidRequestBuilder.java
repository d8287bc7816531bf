/*
 * Builds a protobuf bid request that describes an ad slot, the host app, the device and privacy
 * flags, then posts it asynchronously and turns the reply into listener callbacks. buildBidRequest
 * reads the SDK context, system services, and static caches in DeviceIds and AppConfig. It writes
 * fetched values back into those caches, so later requests skip the lookups. call serializes the
 * request, reports request events, enqueues it on the shared HTTP client and, on the client's
 * callback thread, sorts the reply into success, timeout or error. handleNoAd is where each empty
 * reply ends up, and it also reports a failed response event.
 */
package bidding;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import deviceid.DeviceIds;
import deviceid.IdFetcher;

import text.StringFormatter;

import deviceinfo.DeviceInfoProvider;

import util.FileNameGenerator;

import com.billow.sdk.BillowSdk;
import com.billow.sdk.common.callback.AdError;
import com.billow.sdk.pb.BillowSdkFormat;
import com.billow.sdk.pb.BillowSdkRequest;
import com.billow.sdk.pb.BillowSdkResponse;

import config.AppConfig;

import tracker.ActivityTracker;

import report.EventDetail;
import report.EventParams;
import report.ReportHelper;
import report.RequestEvent;

import check.NullChecks;

import logging.AdLogger;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BidRequestBuilder {

    /**
     * At most one of these methods runs per call. It runs on the HTTP client's background thread,
     * so any UI work has to be posted to the main thread by the implementation.
     */
    public interface BidListener {
        void onSuccess(BillowSdkResponse.BidResponse response);
        void onTimeout();
        void onError(AdError error);
    }

    /**
     * id becomes the placement id, and width and height become the slot size.
     * BillowSdk.getContext() has to be non-null, because its package name and resources are read
     * unguarded. Each build also registers a new DeviceListener and reports a gdpr event as side
     * effects.
     */
    public BillowSdkRequest.BidRequest buildBidRequest(String id, BillowSdkFormat.AdFormat adFormat, int width, int height) {
        String uuid = UUID.randomUUID().toString();
        BillowSdkRequest.BidRequest.Builder builder = BillowSdkRequest.BidRequest.newBuilder();
        // A random UUID with its dashes removed gives a 32-character hex request id, for example
        // "1b4e28ba-2fa1-11d2-883f-0016d3cca427" becomes "1b4e28ba2fa111d2883f0016d3cca427".
        builder.setRequestId(uuid.toLowerCase().replaceAll("-", ""))
                .setApiVersion("v1")
                .setSdkVersion("1.1.0.8")
                .setAdSlot(BillowSdkRequest.AdSlot.newBuilder()
                        .setPlacementId(id)
                        .setAdFormat(adFormat)
                        .setW(width)
                        .setH(height)
                        .build())
                .setSite(BillowSdkRequest.Site.newBuilder()
                        .build());

        Context context = BillowSdk.getContext();
        String packageName = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();
        final ApplicationInfo appInfo = context.getApplicationInfo();
        String appName = String.valueOf(appInfo.loadLabel(packageManager));
        // FLAG_SYSTEM is a single bit, so the masked value is nonzero exactly when the app is a
        // system app.
        boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;

        BillowSdkRequest.App.Builder appBuilder = BillowSdkRequest.App.newBuilder()
                .setAppId(BillowSdk.getAppId())
                .setAppName(appName)
                .setPackageName(packageName)
                .setSystem(isSystemApp ? 1 : 0);

        // Looking up the app's own package can throw NameNotFoundException. In that case the app
        // message keeps only the id, name, package and system fields set above.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            appBuilder
                    .setFirstInstallTime(packageInfo.firstInstallTime)
                    .setLastUpdateTime(packageInfo.lastUpdateTime)
                    .setVersionName(packageInfo.versionName)
                    .setVersionCode(packageInfo.versionCode);

            // No activity may be tracked yet, for example when a request is built from a
            // background component. The activity field is then left unset.
            final Activity activity = ActivityTracker.getInstance().currentActivity;
            if (NullChecks.isNotNull(activity)) {
                appBuilder.setActivity(activity.getClass().getName());
            }

            String[] permissions = packageInfo.requestedPermissions;
            List<String> permissionList = Arrays.asList(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        builder = builder.setApp(appBuilder.build());

        // device
        Resources resources = context.getResources();
        // The locale read here supplies the language and country fields when the device message is
        // finished at the end of the method.
        Locale locale = resources.getConfiguration().locale;
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // These pixel sizes follow the current configuration, so width and height swap when the
        // screen rotates.
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int densityDpi = displayMetrics.densityDpi;

        String imei = DeviceIds.getImei(context);
        String aid = DeviceIds.getAndroidId(context);

        // ids are fetched once and cached, empty when unavailable
        if (DeviceIds.widevineId == null) {
            // Double-checked locking under the DeviceIds class lock means only one thread runs the
            // fetch. Once the value is set, later calls skip the lock entirely.
            synchronized (DeviceIds.class) {
                if (DeviceIds.widevineId == null) {
                    DeviceIds.widevineId = IdFetcher.fetchWidevineId();
                }
            }
        }
        // Storing "" keeps the field non-null, so the fetch above is not tried again in this
        // process, even after a failure.
        if (DeviceIds.widevineId == null) {
            DeviceIds.widevineId = "";
        }
        String widevineId = DeviceIds.widevineId;

        if (DeviceIds.secondaryId == null) {
            synchronized (DeviceIds.class) {
                if (DeviceIds.secondaryId == null) {
                    DeviceIds.secondaryId = IdFetcher.fetchSecondaryId();
                }
            }
        }
        if (DeviceIds.secondaryId == null) {
            DeviceIds.secondaryId = "";
        }

        if (DeviceIds.contextId == null) {
            synchronized (DeviceIds.class) {
                if (DeviceIds.contextId == null) {
                    DeviceIds.contextId = IdFetcher.fetchContextId(context);
                }
            }
        }
        if (DeviceIds.contextId == null) {
            DeviceIds.contextId = "";
        }

        // The provider is initialised before the OAID is read, and a fresh DeviceListener is
        // registered on every build.
        DeviceInfoProvider.getInstance(context).init();
        String oaid = DeviceIds.getOaid(context);
        DeviceListener deviceListener = new DeviceListener();
        DeviceInfoProvider.getInstance(context).register(deviceListener);

        // The labelled block lets a missing hardware address skip the assignment below. mac then
        // stays null and is sent as "".
        String mac = null;
        macLookup:
        {
            // A non-empty cached address in AppConfig skips the interface scan entirely.
            if (!NullChecks.isNotEmpty(AppConfig.macAddress)) {
                try {
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface nif : interfaces) {
                        // Only the interface named wlan0 is read. Other interfaces are ignored
                        // even if they have a hardware address.
                        if (nif.getName().equalsIgnoreCase("wlan0")) {
                            byte[] macBytes = nif.getHardwareAddress();
                            if (macBytes == null) {
                                // no hardware address: report no MAC
                                break macLookup;
                            }
                            StringBuilder buf = new StringBuilder();
                            int length = macBytes.length;
                            for (int i = 0; i < length; i++) {
                                byte aMacByte = macBytes[i];
                                // Formatter prints a negative byte as its unsigned value, so 0xAB
                                // prints "AB". Bytes {0x02, 0xAB} build "02:AB:", and the trailing
                                // colon is then removed.
                                buf.append(String.format("%02X:", aMacByte));
                            }
                            // The guard covers an empty address array, which would otherwise have
                            // no trailing colon to delete.
                            if (buf.length() > 0) {
                                buf.deleteCharAt(buf.length() - 1);
                            }
                            // The result is cached in AppConfig, so the next request takes the
                            // early path.
                            AppConfig.macAddress = buf.toString();
                        }
                    }
                } catch (Throwable e) {
                    // After an error, mac takes whatever AppConfig.macAddress held before, and the
                    // scan runs again on the next request.
                    AdLogger.e("a", "getMacAddress: error is " + e.getMessage());
                }
            }

            mac = AppConfig.macAddress;
        }



        String wifimac = AppConfig.getWifiMac();

        String userAgent = AppConfig.getUserAgent();


        float batteryPower = 0.0f;
        // Below API 21, or without the service, the battery level stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {
                // The capacity property is a percentage, so 87 becomes 0.87.
                batteryPower = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0f;
                AdLogger.d("a", "getBatteryPower: batteryPower is " + batteryPower);
            } else {
                AdLogger.d("a", "getBatteryPower: batteryManager is null");
            }
        }

        long totalMem = 0L;
        // Below API 16, or if the lookup throws, the memory size is sent as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                if (NullChecks.isNotNull(activityManager)) {
                    activityManager.getMemoryInfo(mi);
                    AdLogger.d("a", "getSystemTotalMemorySize: totalMem is " + mi.totalMem);
                    totalMem = mi.totalMem;
                }
            } catch (Throwable e) {
                AdLogger.e("a", "getSystemTotalMemorySize: error is " + e.getMessage());
            }
        }

        // A positive cached score from an earlier request is reused, and a score above 3 marks an
        // emulator. A score of 0 runs the checks again on every request.
        int emulatorScore = AppConfig.emulatorScore;
        int emulator;
        // For example, a cached score of 2 (say an empty flavor and an empty board) gives 0, while
        // 11 gives 1.
        if (emulatorScore > 0) {
            emulator = emulatorScore > 3 ? 1 : 0;
        } else {
            try {
                String baseband = AppConfig.getSystemProperty("gsm.version.baseband");
                // Each weak signal adds 1 and each strong signal adds 10. A single strong signal,
                // such as a board containing "goldfish", therefore clears the threshold of 3 on
                // its own.
                if (NullChecks.isEmpty(baseband) || baseband.contains("1.0.0.0")) {
                    AppConfig.emulatorScore++;
                }

                String flavor = AppConfig.getSystemProperty("ro.build.flavor");
                if (NullChecks.isEmpty(flavor)) {
                    AppConfig.emulatorScore += 1;
                } else if (flavor.contains("vbox") || flavor.contains("sdk_gphone")) {
                    AppConfig.emulatorScore += 10;
                }

                String board = AppConfig.getSystemProperty("ro.product.board");
                if (NullChecks.isEmpty(board)) {
                    AppConfig.emulatorScore += 1;
                } else if (board.contains("android") || board.contains("goldfish")) {
                    AppConfig.emulatorScore += 10;
                }

                String platform = AppConfig.getSystemProperty("ro.board.platform");
                if (NullChecks.isEmpty(platform) || platform.contains("android")) {
                    AppConfig.emulatorScore++;
                }

                String hardware = AppConfig.getSystemProperty("ro.hardware");
                // Unlike the other properties, only a null hardware value adds a point; an empty
                // string adds nothing.
                if (hardware == null) {
                    AppConfig.emulatorScore += 1;
                } else if (hardware.toLowerCase().contains("ttvm") || hardware.toLowerCase().contains("nox")) {
                    AppConfig.emulatorScore += 10;
                }

                // Each path in AppConfig.emulatorFiles that exists on disk adds 10.
                for (String url : AppConfig.emulatorFiles) {
                    File file = new File(url);
                    if (file.exists()) {
                        AppConfig.emulatorScore += 10;
                    }
                }
            } catch (Throwable e) {
                // If a check throws, the points added before the failure still count toward the
                // threshold below.
                AdLogger.e("a", "isEmulator: error is " + e.getMessage());
            }
            emulator = AppConfig.emulatorScore > 3 ? 1 : 0;
        }

        String cpuArch = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The first entry of SUPPORTED_ABIS is the device's most preferred ABI.
            cpuArch = Build.SUPPORTED_ABIS[0].toString();
        } else {
            cpuArch = Build.CPU_ABI.toString();
        }

        String ssid = null;
        // On API 26 and above the SSID is taken exactly as WifiManager returns it; only the older
        // path below strips quotes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WifiManager wifiManager = (WifiManager) BillowSdk.getContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                ssid = wifiManager.getConnectionInfo().getSSID();
            } else {
                AdLogger.d("a", "getSSID: wifiManager is null");
            }
        } else {
            ConnectivityManager cm = (ConnectivityManager) BillowSdk.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // On older API levels cm may be null, and this path has no null check for it. info is null
            // without a Wi-Fi network entry, which leaves the SSID empty.
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            String extraInfo = info == null ? null : info.getExtraInfo();
            if (NullChecks.isNotEmpty(extraInfo)) {
                // The surrounding quotes are removed at whichever ends they are.
                if (extraInfo.startsWith("\"")) {
                    extraInfo = extraInfo.substring(1);
                    ssid = extraInfo;
                }
                // For "\"Home\"", the first branch leaves "Home\"" and this branch gives "Home".
                // Text with no quotes at either end leaves ssid null, so "" is sent.
                if (extraInfo.endsWith("\"")) {
                    ssid = extraInfo.substring(0, extraInfo.length() - 1);
                }
            }
        }


        boolean isTablet = AppConfig.isTablet();

        BillowSdkRequest.Device.Builder deviceBuilder = BillowSdkRequest.Device.newBuilder()
                .setDeviceType(isTablet ? BillowSdkRequest.Device.DeviceType.TABLET : BillowSdkRequest.Device.DeviceType.PHONE);
        // A null id is sent as "", while its raw value goes to md5. The same OAID value fills the
        // oaid, aaid and gaid fields.
        deviceBuilder.setAndroidId(aid == null ? "" : aid)
                .setAndroidIdMd5(FileNameGenerator.md5(aid))
                .setImei(imei == null ? "" : imei)
                .setImeiMd5(FileNameGenerator.md5(imei))
                .setOaid(oaid == null ? "" : oaid)
                .setAaid(oaid == null ? "" : oaid)
                .setGaid(oaid == null ? "" : oaid)
                .setWidevineId(widevineId == null ? "" : widevineId)
                .setSsid(ssid == null ? "" : ssid)
                .setMac(mac == null ? "" : mac)
                .setWifiMac(wifimac == null ? "" : wifimac)
                .setUa(userAgent == null ? "" : userAgent)
                .setBrand(Build.BRAND)
                .setModel(Build.MODEL)
                .setOs(BillowSdkRequest.Device.OsType.ANDROID)
                .setOsVersion(Build.VERSION.RELEASE)
                .setHwv(Build.HARDWARE)
                .setMemorySize(totalMem);

        // Values other than undefined, portrait and landscape keep UNKNOWN_ORIENTATION.
        int orientation = BillowSdk.getContext().getResources().getConfiguration().orientation;
        BillowSdkRequest.Device.Orientation orientationType = BillowSdkRequest.Device.Orientation.UNKNOWN_ORIENTATION;
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            orientationType = BillowSdkRequest.Device.Orientation.BOTH;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationType = BillowSdkRequest.Device.Orientation.VERTICAL;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationType = BillowSdkRequest.Device.Orientation.HORIZON;
        }

        String carrier = AppConfig.getCarrier();

        // This subtracts the time since boot from the current wall-clock time, giving the boot
        // moment in epoch milliseconds. For example, 1,000,000 minus 400,000 is 600,000. The
        // formatted date is only logged.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String formattedBootTime = dateFormat.format(new Date(bootTime));
        AdLogger.d("a", StringFormatter.concat("getBootTimeSec: format is ", formattedBootTime));

        int connectionType = AppConfig.getConnectionType();

        deviceBuilder
                .setRomVersion("")
                .setScreenWidth(screenWidth)
                .setScreenHeight(screenHeight)
                .setDensityDpi(densityDpi)
                .setOrientation(orientationType)
                .setCarrier(carrier)
                .setBootTimeSec(bootTime)
                .setConnectionType(BillowSdkRequest.Device.ConnectionType.forNumber(connectionType))
                .setEmulator(emulator);

        // Status codes sent are 0 when unknown, 1 when discharging or not charging, 2 when
        // charging and 3 when full.
        int batteryStatus = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {

                int plugged;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    plugged = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                } else {
                    // Below API 26 the status is 0. No BATTERY_STATUS constant is 0, so
                    // batteryStatus stays 0.
                    plugged = 0;
                }
                if (plugged == BatteryManager.BATTERY_STATUS_CHARGING) {
                    batteryStatus = 2;
                } else if (plugged == BatteryManager.BATTERY_STATUS_DISCHARGING || plugged == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    batteryStatus = 1;
                } else if (plugged == BatteryManager.BATTERY_STATUS_FULL) {
                    batteryStatus = 3;
                }
            }
        }

        // The user message and both block lists are always sent empty.
        builder = builder
                .setDevice(deviceBuilder
                        .setBatteryStatus(BillowSdkRequest.Device.BatteryStatus.forNumber(batteryStatus))
                        .setBatteryPower(batteryPower)
                        .setLanguage(locale.getLanguage())
                        .setCountry(locale.getCountry())
                        .build())
                .setUser(BillowSdkRequest.User.newBuilder().build())
                .addAllBlockedCategory(new ArrayList<>())
                .addAllBlockedDomain(new ArrayList<>());

        int gdpr = BillowSdk.getGDPR();
        int coppa = BillowSdk.getCOPPA();
        int ccpa = BillowSdk.getCCPA();

        // Event 8 carries the GDPR value and is reported on every build.
        EventParams params = new EventParams();
        params.addKey("gdpr");
        params.addValue(gdpr);
        ReportHelper.getInstance().reportEvent(8, params);


        // preloading is fixed at 0 here, so the preloading branch in call does not run for
        // requests built by this method. HTTPS support is always 1, and HTTP support follows
        // AppConfig.
        return builder
                .setPrivacy(BillowSdkRequest.Privacy.newBuilder()
                        .setGdpr(BillowSdkRequest.Privacy.PrivacyStatus.forNumber(gdpr))
                        .setCoppa(BillowSdkRequest.Privacy.PrivacyStatus.forNumber(coppa))
                        .setCcpa(BillowSdkRequest.Privacy.PrivacyStatus.forNumber(ccpa))
                        .build())
                .setBidToken("")
                .setPreloading(0)
                .setSupportHttp(AppConfig.supportsHttp() ? 1 : 0)
                .setSupportHttps(1)
                .setSupport302(1)
                .setSupportDeeplink(1)
                .build();
    }

    public void call(BillowSdkRequest.BidRequest request, BillowSdkFormat.AdFormat adFormat, BidListener listener) {
        // The request goes out as its raw protobuf bytes.
        RequestBody body = RequestBody.create(MediaType.get("application/x-protobuf"), request.toByteArray());

        // The debug flag switches between the test and the production endpoint.
        String url = BillowSdk.mDebugMode ? "https://dsp-global.billowlink.com/api/sdk/v1/ads/test" : "https://dsp-global.billowlink.com/api/sdk/v1/ads";
        Request httpRequest = new Request.Builder().url(url).post(body).build();

        String placementId = request.getAdSlot().getPlacementId();
        // startTime is taken before enqueueing, so the reported duration includes queueing as well
        // as the network round trip.
        long startTime = System.currentTimeMillis();

        RequestEvent requestEvent = new RequestEvent();
        requestEvent.setAction("request");
        // Event 2 carries the short request or response record, and event 3 carries the detailed
        // one. Both events are sent again when an ad is filled.
        ReportHelper.getInstance().reportEvent(2, requestEvent);

        EventDetail eventDetail = new EventDetail();
        eventDetail.setAction("request");
        eventDetail.setTimestamp(System.currentTimeMillis());
        eventDetail.setPlacementId(placementId);
        eventDetail.setMode(0);
        eventDetail.setApiVersion("v1");
        eventDetail.setRequestId(request.getRequestId());
        ReportHelper.getInstance().reportEvent(3, eventDetail);

        // enqueue returns at once. Both callbacks below run later on the client's worker thread.
        HttpClients.getClient().newCall(httpRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                AdLogger.d("BidRequestBuilder", "onFailure: error is " + e.getMessage());
                if (NullChecks.isNotNull(listener)) {
                    if (e instanceof SocketTimeoutException) {
                        listener.onTimeout();
                    } else {
                        listener.onError(AdError.getAdError(500000, e.getMessage()));
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The duration is measured when the response arrives. For example, a start at
                // 10,000 ms and an end at 11,200 ms gives 1,200.
                long endTime = System.currentTimeMillis();

                RequestEvent responseEvent = new RequestEvent();
                responseEvent.setAction("response");
                long requestTime = endTime - startTime;
                responseEvent.setDuration(requestTime);

                AdLogger.d("BidRequestBuilder", "onResponse: success");
                // The HTTP status is not checked, so a body from any status code is handed to the
                // protobuf parser.
                ResponseBody body = response.body();
                if (body != null) {
                    // A body that can't be read or parsed (an error page, say) is an IO failure.
                    BillowSdkResponse.BidResponse bidResponse;
                    try {
                        bidResponse = BillowSdkResponse.BidResponse.parseFrom(body.bytes());
                    } catch (IOException e) {
                        // Routing through onFailure makes a timeout while reading the body reach
                        // onTimeout, and any other read or parse error reach onError.
                        onFailure(call, e);
                        return;
                    }
                    if (bidResponse != null) {
                        AdLogger.d("BidRequestBuilder", "onResponse: " + bidResponse);
                        int code = bidResponse.getCode();
                        // A server code equal to NO_AD's code counts as no fill, whatever ads the
                        // response lists.
                        if (code == AdError.NO_AD.getErrorCode()) {
                            handleNoAd(listener, responseEvent);
                            return;
                        }
                        String requestId = bidResponse.getRequestId();
                        List<BillowSdkResponse.Ad> adList = bidResponse.getAdList();
                        if (adList.size() == 0) {
                            handleNoAd(listener, responseEvent);
                            return;
                        }
                        // Only the first ad decides between success and no fill.
                        BillowSdkResponse.Ad ad = adList.get(0);
                        if (ad.hasAdAsset()) {
                            if (NullChecks.isNotNull(listener)) {
                                // The listener receives the whole response, not just the first ad.
                                listener.onSuccess(bidResponse);
                            }

                            // Result 1 together with the duration set above marks a filled
                            // response.
                            responseEvent.setResult(1);
                            ReportHelper.getInstance().reportEvent(2, responseEvent);

                            EventDetail eventDetail = new EventDetail();
                            eventDetail.setAction("response");
                            eventDetail.setTimestamp(System.currentTimeMillis());
                            eventDetail.setPlacementId(placementId);
                            eventDetail.setMode(0);
                            eventDetail.setApiVersion("v1");
                            eventDetail.setRequestId(request.getRequestId());
                            eventDetail.setFilled(1);
                            eventDetail.setCode(code);
                            eventDetail.setAdFormat(adFormat.getNumber());
                            eventDetail.setInteractionType(ad.getInteractionType().getNumber());
                            eventDetail.setPrice(ad.getPrice());
                            eventDetail.setLanding(ad.getLanding());
                            ReportHelper.getInstance().reportEvent(3, eventDetail);

                            if (request.getPreloading() == 1) {
                                System.currentTimeMillis();
                                bidResponse.getAdList().get(0).getExpirationTime();

                            }

                        } else {
                            // An ad without an asset is treated as no fill.
                            handleNoAd(listener, responseEvent);
                        }
                    } else {
                        handleNoAd(listener, responseEvent);
                    }
                } else {
                    handleNoAd(listener, responseEvent);
                }
            }
        });
    }

    /**
     * With a null listener only a log line is written, and no response event is reported.
     * Otherwise the listener gets NO_AD and the event goes out with result 0 and its duration.
     */
    public final void handleNoAd(BidListener listener, RequestEvent requestEvent) {
        if (listener == null) {
            AdLogger.d("BidRequestBuilder", "listener is null");
        } else {
            AdLogger.d("BidRequestBuilder", "no ad fill");
            listener.onError(AdError.NO_AD);

            requestEvent.setResult(0);
            ReportHelper.getInstance().reportEvent(2, requestEvent);
        }
    }
}
