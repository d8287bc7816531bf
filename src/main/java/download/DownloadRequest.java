package download;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bidding.HttpClients;
import http.HttpMethod;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into file; the callback hears the result on the main thread, unless the owner
 * was destroyed first, which cancels the download and drops the callback.
 */
public class DownloadRequest {

    public interface DownloadCallback {
        void onDownloaded(File file);

        void onFailed(String message);
    }

    public File file;
    /**
     * Cleared by ON_DESTROY. A null callback means the result is dropped.
     */
    public volatile DownloadCallback callback;

    private final LifecycleOwner owner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HttpMethod method = HttpMethod.GET;
    private String url;
    private Call call;

    public DownloadRequest(LifecycleOwner owner) {
        this.owner = owner;
    }

    public DownloadRequest method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public DownloadRequest url(String url) {
        this.url = url;
        return this;
    }

    public void start() {
        // file and callback must be set before start. With a null body, only bodiless methods such
        // as GET can be used.
        call = HttpClients.getClient().newCall(new Request.Builder().url(url).method(method.name(), null).build());
        LifecycleEventObserver observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                // The callback is cleared first, so an already posted finish drops its result. The
                // cancel then makes the call fail quietly.
                callback = null;
                call.cancel();
            }
        };
        // start must run on the main thread, as LifecycleRegistry requires for addObserver.
        owner.getLifecycle().addObserver(observer);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                finish(observer, false, e.getMessage());
            }

            @Override
            public void onResponse(Call c, Response response) {
                // Closing the body on every path frees the connection.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        finish(observer, false, "HTTP " + response.code());
                        return;
                    }
                    // Writing to .part and renaming means a half-written download never sits at
                    // file's path, where CacheFiles.exists would take it as complete.
                    File part = new File(file.getPath() + ".part");
                    File dir = file.getParentFile();
                    if (dir != null) {
                        // The result is ignored. A directory that can't be made fails at the
                        // FileOutputStream instead.
                        dir.mkdirs();
                    }
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // A failed rename is reported as a failed download.
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot rename " + part);
                    }
                    finish(observer, true, null);
                } catch (IOException e) {
                    finish(observer, false, e.getMessage());
                }
            }
        });
    }

    private void finish(LifecycleEventObserver observer, boolean done, String message) {
        mainHandler.post(() -> {
            // The observer is removed on the main thread in every outcome, so the owner stops
            // referring to this download.
            owner.getLifecycle().removeObserver(observer);
            // Read once. Null here means the owner was destroyed and the result is dropped.
            DownloadCallback cb = callback;
            if (cb == null) {
                return;
            }
            if (done) {
                cb.onDownloaded(file);
            } else {
                cb.onFailed(message);
            }
        });
    }
}
