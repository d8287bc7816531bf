/*
 * Sends signed JSON POST requests on background threads. The result goes either into the JS bridge
 * cache under the request path or to a caller's callback. postJson adds tracking and device fields
 * to the body before sending, while postRequest sends the body unchanged. Both paths set the same
 * headers, including a millisecond timestamp and a sign value that sign derives from the body plus
 * that same timestamp, so the two must stay paired. Errors never reach the caller: the cache path
 * stores "{}" and the callback path calls onFailure.
 */
package app.net;

import app.service.bridge.BridgeLocator;
import app.events.ReportUtils;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.sdk.utils.Panda;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * HTTP API 调用入口
 * 说明: POST 请求自动附加签名头，结果写入 JS 桥接缓存。
 */
public class ApiClient {

    /**
     * Called on the request's worker thread, not the caller's. onSuccess receives the raw body of
     * a 200 response; onFailure covers non-200 codes and any exception while sending or reading.
     */
    public interface ResponseCallback {
        void onSuccess(String json);
        void onFailure();
    }

    /** 存字符串到 JS 桥接缓存 */
    public static void cacheString(String key, String value) {
        // The bridge is looked up on every call; for postJson the key is the request path.
        BridgeLocator.getJsBridge().put(key, value);
    }

    public static String getBaseUrl() {
        // The literal is on the left, so a null country does not throw. Country "2" or "6" selects
        // the first URL; every other value, including null, selects the second.
        String c = IDT.getCountry();
        return ("2".equals(c) || "6".equals(c))
                ? "https://api2.service.example:9080/overse"
                : "https://api1.service.example:28095/overse";
    }

    /**
     * postJson builds its URL through this alias while postWithCallback calls getBaseUrl, so host
     * selection lives in one place for both.
     */
    public static String getApiUrl() { return getBaseUrl(); }

    public static void storeCache(String key, String value) {
        // Used by the postJson worker for success and failure alike, so readers of the cache see
        // either the body or "{}" under the path key.
        cacheString(key, value);
    }

    // ---------------------------------------------------------------------------
    // POST JSON
    // ---------------------------------------------------------------------------

    /** 异步 POST JSON 请求；响应存入桥接缓存，非 200 或请求失败时存 "{}" */
    public static void postJson(final String path, String json) {
        // Parsing and enrichment run on the caller's thread; invalid JSON is swallowed by the
        // outer catch, and then no request is sent and nothing is cached.
        try {
            Map<String, Object> obj = JSON.parseObject(json);
            // fastjson returns null for null input, so a null body still gets sent with the four
            // added fields.
            if (obj == null) {
                obj = new HashMap<>();
            }
            // These fields overwrite any caller keys with the same names. They are added before
            // serialising, so the signature covers them.
            obj.put("phoneId", ReportUtils.getTrackingId());
            obj.put("mobileInfo", ReportUtils.buildDeviceJson());
            obj.put("flag", ReportUtils.getRandomId());
            obj.put("ab", ReportUtils.buildDeviceInfo());
            // Serialised once and captured as final, so the worker signs and sends the exact same
            // string.
            final String finalJson = JSON.toJSONString(obj);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        // The path is appended with no separator, so callers pass it with its
                        // leading slash.
                        String urlStr = getApiUrl() + path;
                        URL url = new URL(urlStr);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        // 45 seconds each for connect and read; a timeout throws and ends in the
                        // catch below, which stores "{}".
                        conn.setReadTimeout(45000);
                        conn.setConnectTimeout(45000);
                        conn.setRequestProperty("Connection", "keep-alive");
                        conn.setRequestProperty("X-Online-Host", url.getHost());
                        conn.setRequestProperty("x-ct-ETag", "millfarm");
                        // Read once so the header and the signed string share one value; reading
                        // the clock twice could make them differ.
                        long time = System.currentTimeMillis();
                        conn.setRequestProperty("timestamp", String.valueOf(time));
                        String sign = sign(finalJson, time);
                        conn.setRequestProperty("sign", sign);

                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        dos.write(finalJson.getBytes());
                        dos.close();

                        // Only exactly 200 counts as success; another 2xx code such as 204 is
                        // cached as "{}".
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            InputStream is = conn.getInputStream();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buf = new byte[1024];
                            int len;
                            // Copies in 1024-byte chunks until read returns -1, so a body of any
                            // length is collected whole before caching.
                            while ((len = is.read(buf)) != -1) {
                                bos.write(buf, 0, len);
                            }
                            is.close();
                            bos.close();
                            String response = new String(bos.toByteArray());
                            storeCache(path, response);
                        } else {
                            storeCache(path, "{}");
                        }
                    } catch (Exception e) {
                        // Any exception after the thread starts, including URL, connect or read
                        // errors, is reduced to "{}", so the path still gets a cached value.
                        storeCache(path, "{}");
                    } finally {
                        // Runs on every path and releases the connection whether the request
                        // succeeded or failed.
                        if (conn != null) conn.disconnect();
                    }
                }
            }).start();
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------------------
    // POST 带回调
    // ---------------------------------------------------------------------------

    /** POST JSON with callback */
    public static void postWithCallback(String path, String json, ResponseCallback cb) {
        // Unlike postJson, the caller's json is sent as given, with no tracking fields added.
        postRequest(getBaseUrl(), path, json, cb);
    }

    /**
     * The base URL is a parameter, so callers can target a host other than those chosen by
     * getBaseUrl; headers and signing match postJson.
     */
    public static void postRequest(final String baseUrl, final String path,
                                     final String json, final ResponseCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String urlStr = baseUrl + path;
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setReadTimeout(45000);
                    conn.setConnectTimeout(45000);
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("X-Online-Host", url.getHost());
                    conn.setRequestProperty("x-ct-ETag", "millfarm");
                    long time = System.currentTimeMillis();
                    conn.setRequestProperty("timestamp", String.valueOf(time));
                    // json is signed as given; if it is not a JSON object, sign returns its
                    // fallback constant instead of failing the request.
                    String sign = sign(json, time);
                    conn.setRequestProperty("sign", sign);

                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.write(json.getBytes());
                    dos.close();
                    int code = conn.getResponseCode();
                    // Any code other than 200 skips this branch and falls through to the onFailure
                    // call below.
                    if (code == 200) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
                        is.close();
                        bos.close();
                        String response = new String(bos.toByteArray());
                        if (cb != null) {
                            try {
                                cb.onSuccess(response);
                            } catch (Exception ex) {
                                // 成功回调自身的异常不算请求失败
                            }
                            // Returning skips the failure call, so a 200 with a callback yields
                            // exactly one onSuccess, even if that callback throws.
                            return;
                        }

                    }

                } catch (Exception e) {
                    // 异常时同样走失败回调
                } finally {
                    // Runs before both the return above and the failure call below, so either
                    // callback runs after the connection is released.
                    if (conn != null) conn.disconnect();
                }
                // 非 200 响应或异常时调用失败回调
                try {
                    // Reached for non-200 codes, for exceptions, and for a 200 when cb is null; in
                    // that last case the null check makes it a no-op.
                    if (cb != null) cb.onFailure();
                } catch (Exception ex) {
                    // 忽略回调执行异常
                }
            }
        }).start();
    }

    /**
     * 生成请求签名
     *
     * @param json      请求体JSON字符串
     * @param timestamp 请求时间戳
     * @return 签名字符串
     */
    public static String sign(String json, long timestamp) {
        // The signed string uses only top-level keys; it is built from the body's keys plus the
        // timestamp, ordered by key name.
        try {
            // 解析JSON对象
            JSONObject jsonObject = new JSONObject(json);

            // 将timestamp放入TreeMap（自动按key排序）
            TreeMap<String, Object> sortedMap = new TreeMap<>();
            // Put first, so a body key named "timestamp" replaces this entry and the body's value
            // is what gets signed.
            sortedMap.put("timestamp", timestamp);

            // 遍历JSON对象的所有key-value到TreeMap
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                // Nested objects and arrays are appended via their own toString, so their JSON
                // text becomes part of the signed string.
                Object value = jsonObject.get(key);
                sortedMap.put(key, value);
            }

            // 拼接所有参数（key1value1key2value2...）
            StringBuilder sb = new StringBuilder();
            // Example: body {"b":2,"a":1} with timestamp 5 gives "a1b2timestamp5", since the
            // TreeMap iterates keys in ascending order.
            Set<Map.Entry<String, Object>> entrySet = sortedMap.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                sb.append(entry.getKey()).append(entry.getValue());
            }

            // 调用Panda.sign计算签名
            return Panda.sign(sb.toString());
        } catch (Exception e) {
            // Any parse or signing error returns this fixed string instead of throwing, so the
            // request still carries a sign header.
            return "wszbd";
        }

    }
}
