package app.events;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.prefs.PrefStore;
import app.tracking.SdkBootstrap;

public class HttpReporter {
    public static void postReport(final String params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userAgent = "";
                try {
                    userAgent = System.getProperty("http.agent");
                } catch (Exception ignored) {

                }
                try {
                    if (TextUtils.isEmpty(userAgent)) {
                        userAgent = "Android";
                    }
                    URL url = new URL("https://mvt.stats.example:8082/mvt");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setReadTimeout(45000);
                    urlConnection.setConnectTimeout(45000);
                    urlConnection.setRequestProperty("Connection", "keep-alive");
                    urlConnection.setRequestProperty("X-Online-Host", url.getHost());
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("User-Agent", userAgent + ReportUtils.buildDeviceInfo() + " | " + params);

                    urlConnection.getResponseCode();
                    urlConnection.disconnect();

                } catch (Exception ignored) {

                }

            }
        }).start();
    }


    public static void pushAdjustRevenue(String revenue, String network, String adRevenueUnit) {
        String gaid = PrefStore.loadString("ADJUST_GAID", "");
        if (TextUtils.isEmpty(gaid)) {
            return;
        }
        String adjustId = PrefStore.loadString("ADJUST_ID", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userAgent = "";
                try {
                    userAgent = System.getProperty("http.agent");
                } catch (Exception ignored) {

                }

                try {
                    if (TextUtils.isEmpty(userAgent)) {
                        userAgent = "Android";
                    }
                    String adjustRevenue = "https://data.stats.example:9080/ad-just/push-just?AdId=" + gaid + "&revenue="
                            + URLEncoder.encode(revenue, "UTF-8") + "&network=" + URLEncoder.encode(network, "UTF-8")
                            + "&adRevenueUnit=" + URLEncoder.encode(adRevenueUnit, "UTF-8") + "&packageName="
                            + SdkBootstrap.application.getPackageName() + "&aid=" + adjustId;
                    URL url = new URL(adjustRevenue);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setReadTimeout(45000);
                    urlConnection.setConnectTimeout(45000);
                    urlConnection.setRequestProperty("Connection", "keep-alive");
                    urlConnection.setRequestProperty("X-Online-Host", url.getHost());
                    urlConnection.setRequestProperty("x-ct-ETag", "millfarm");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("User-Agent", userAgent + ReportUtils.buildDeviceInfo());
                    urlConnection.getResponseCode();
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("xxx", "reportAdjust Exception");

                }

            }
        }).start();
    }

    public static void pushAdjustEvent() {
        String gaid = PrefStore.loadString("ADJUST_GAID", "");
        String adjustId = PrefStore.loadString("ADJUST_ID", "");
        if (TextUtils.isEmpty(gaid) && TextUtils.isEmpty(adjustId)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userAgent = "";
                try {
                    userAgent = System.getProperty("http.agent");
                } catch (Exception ignored) {

                }

                try {
                    if (TextUtils.isEmpty(userAgent)) {
                        userAgent = "Android";
                    }
                    String adjustEvent = "https://data.stats.example:9080/ad-just/push-event-just?gpsAdId=" + gaid + "&adId=" + adjustId
                            + "&packageName=" + SdkBootstrap.application.getPackageName();
                    URL url = new URL(adjustEvent);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setReadTimeout(45000);
                    urlConnection.setConnectTimeout(45000);
                    urlConnection.setRequestProperty("Connection", "keep-alive");
                    urlConnection.setRequestProperty("X-Online-Host", url.getHost());
                    urlConnection.setRequestProperty("x-ct-ETag", "millfarm");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("User-Agent", userAgent + ReportUtils.buildDeviceInfo());
                    urlConnection.getResponseCode();
                    urlConnection.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
}
