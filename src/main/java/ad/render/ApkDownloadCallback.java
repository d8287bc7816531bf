package ad.render;

import android.content.Context;

import com.billow.sdk.pb.BillowSdkResponse;

import java.io.File;

import download.DownloadRequest;
import logging.AdLogger;

/**
 * Installs the ad's APK once its download is done; installApk sends the install start and
 * finish tracking of the ad's EventTrack.
 */
public class ApkDownloadCallback implements DownloadRequest.DownloadCallback {

    private final AdRenderer renderer;
    private final Context context;

    public ApkDownloadCallback(AdRenderer renderer, BillowSdkResponse.EventTrack eventTrack, Context context) {
        this.renderer = renderer;
        this.context = context;
    }

    /**
     * Called on the main thread, because DownloadRequest posts its result there. installApk also
     * sends the install start and finish tracking.
     */
    @Override
    public void onDownloaded(File file) {
        AdLogger.log("AdAction", "apk downloaded: " + file);
        renderer.installApk(context, file);
    }

    /**
     * A failed download is only logged. Nothing is installed and no tracking is sent.
     */
    @Override
    public void onFailed(String message) {
        AdLogger.log("AdAction", "apk download failed: " + message);
    }
}
