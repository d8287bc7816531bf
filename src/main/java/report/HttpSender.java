package report;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import bidding.HttpClients;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts report bodies as JSON through the SDK's shared OkHttp client.
 */
public class HttpSender {

    private static final HttpSender INSTANCE = new HttpSender();

    public static HttpSender getInstance() {
        return INSTANCE;
    }

    /**
     * The body is serialized at once, so later changes to a shared body do not reach this post.
     */
    public void post(String url, Object body, Callback callback) {
        // Serialized with fastjson, which by default leaves null fields out of the JSON.
        byte[] json = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json)).build();
        // enqueue runs the call asynchronously; the callback fires on an OkHttp thread, not the
        // caller's.
        HttpClients.getClient().newCall(request).enqueue(callback);
    }
}
