/*
 * Renders one ad as either a video view or an HTML view for the activity that implements this
 * interface, and turns playback, page-load, touch and error events into listener callbacks,
 * tracking-URL sends and internal reports. Implementers supply the ad and the listener. The render
 * methods build the view, attach listeners, send impression tracking and bind click handling. A
 * click tries the ad's deeplink first, then an APK landing (install from cache or download), then
 * opens the landing URL. Click macros live in one TrackingSession that every implementer shares,
 * and deferred work goes to one main-thread handler that closeAd empties.
 */
package ad.render;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;

import com.billow.sdk.BillowSdk;
import com.billow.sdk.common.callback.AdError;
import com.billow.sdk.common.callback.AdEventListener;
import com.billow.sdk.common.widget.BrowserView;
import com.billow.sdk.interstitial.InterstitialAdActivity;
import com.billow.sdk.pb.BillowSdkResponse;
import com.billow.sdk.rewarded.RewardedAdActivity;
import com.safedk.android.utils.Logger;

import report.PlaybackCounter;
import report.AdReportEvent;
import report.ReportEventIds;
import report.ReportHelper;
import report.ReportManager;
import report.ClickRecord;

import tracking.EventTrackSender;
import tracking.TrackingSession;

import banner.BannerAdActivity;
import util.FileNameGenerator;
import cache.AdCacheDirs;
import cache.CacheFiles;
import launch.DeeplinkOpener;
import http.HttpMethod;
import download.DownloadRequest;
import check.NullChecks;
import logging.AdLogger;

import java.io.File;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only getAd and getEventListener are abstract. The other methods are defaults, so an activity
 * gets the full rendering and click flow by implementing these two plus any of the no-op hooks.
 */
public interface AdRenderer {

    /**
     * Interface fields are implicitly public static final, so this one session and its macro map
     * are shared by every renderer and every ad. Coordinates written by one click stay visible to
     * later clicks on any ad.
     */
    TrackingSession trackingSession = new TrackingSession();
    /**
     * Callbacks and hooks are posted here so they run on the UI thread even when the trigger comes
     * from another thread. closeAd removes every pending message on it, including messages posted
     * by other renderers.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    BillowSdkResponse.Ad getAd();

    AdEventListener getEventListener();

    default void onAdEvent(int eventType) {

    }

    /**
     * No-op by default. It is posted after an HTML banner page finishes, 5000 ms after an
     * interstitial page finishes, after the first web error, and after a video error.
     */
    default void onAdFailed() {

    }

    /**
     * No-op by default. It is posted 500 ms after video playback completes, unless closeAd clears
     * it first.
     */
    default void onAdHidden() {

    }

    /**
     * Receives the prepared MediaPlayer on the main thread on every preparation, including a
     * re-preparation after returning from background.
     */
    default void onVideoStart(MediaPlayer mp) {
    }

    @SuppressLint("ClickableViewAccessibility")
    default void bindTouchAction(View adView, PlaybackCounter... counters) {

        // One record per bound view, reused for every click: each press overwrites its position
        // and each release overwrites its duration.
        final ClickRecord clickRecord = new ClickRecord();
        clickRecord.setAction("click");

        adView.setOnTouchListener(new View.OnTouchListener() {
            public MotionEvent downEvent;
            public long downTime;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 按压
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 事件对象会被系统回收复用，需保存副本
                    downEvent = MotionEvent.obtain(event);
                    // The press timestamp is kept so the release can compute how long the finger
                    // was down.
                    downTime = System.currentTimeMillis();
                    // Raw screen coordinates in a small text form, e.g. "{x:120.0,y:340.0}".
                    clickRecord.setPosition("{x:" + downEvent.getRawX() + ",y:" + downEvent.getRawY() + "}");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // These four macro values are substituted into click, deeplink and landing
                    // URLs by replaceMacros. Writing them before clickActionInAd runs means its
                    // -999 placeholders are skipped.
                    trackingSession.macros.put("__down_x__", String.valueOf(downEvent.getRawX()));
                    trackingSession.macros.put("__down_y__", String.valueOf(downEvent.getRawY()));
                    trackingSession.macros.put("__up_x__", String.valueOf(event.getRawX()));
                    trackingSession.macros.put("__up_y__", String.valueOf(event.getRawY()));
                    long clickTime = System.currentTimeMillis();
                    // E.g. a press at 1000 ms and a release at 1150 ms gives a duration of 150 ms.
                    long clickLength = clickTime - downTime;
                    clickRecord.setDuration(clickLength);

                    // Sends the click record under report code 7, before any listener callback or
                    // tracking send.
                    ReportHelper.getInstance().reportEvent(7, clickRecord);

                    // The counters are varargs, so a caller may pass none. In that case the click
                    // is only logged, not counted.
                    boolean countersEmpty = counters == null || counters.length == 0;

                    if (countersEmpty) {
                        AdLogger.log("AdAction", "setOnTouchAction: counters is empty");
                    } else {
                        AdLogger.log("AdAction", "setOnTouchAction: counters is available");

                        for (PlaybackCounter counter : counters) {
                            // Each counter passed in, such as the one for this video, gets one
                            // click per release.
                            counter.addClick(1);
                        }
                    }

                    // Every release triggers full click handling. There is no movement or duration
                    // threshold, so a drag also counts as a click.
                    clickActionInAd(adView.getContext());
                }

                // Consuming every event keeps the release events coming after the press, and stops
                // the view's own click handling from running.
                return true;
            }
        });

    }

    /**
     * Picks one of the three event ids by the implementer's concrete activity class. Any other
     * implementer reports nothing.
     */
    default void reportEvent(int bannerId, int interstitialId, int rewardedId) {
        ReportManager reportManager = ReportManager.getInstance();
        AdReportEvent adReportEvent = null;

        if (this instanceof BannerAdActivity) {
            adReportEvent = reportManager.obtainEvent(bannerId);
            adReportEvent.setAdFormat(ReportEventIds.AdFormat_Banner);
        } else if (this instanceof InterstitialAdActivity) {
            adReportEvent = reportManager.obtainEvent(interstitialId);
            adReportEvent.setAdFormat(ReportEventIds.AdFormat_Interstitial);
        } else if (this instanceof RewardedAdActivity) {
            adReportEvent = reportManager.obtainEvent(rewardedId);
            adReportEvent.setAdFormat(ReportEventIds.AdFormat_RewardedVideo);
        } else {
            return;
        }

        reportManager.submit(adReportEvent);
    }

    /**
     * Unlike reportEvent, any implementer that is neither interstitial nor rewarded falls back to
     * the banner id and format, so a revenue event is always submitted with the ad's price and id.
     */
    default void reportRevenue(int bannerId, int interstitialId, int rewardedId) {
        ReportManager reportManager = ReportManager.getInstance();
        double price = getAd().getPrice();
        String adId = getAd().getAdId();
        AdReportEvent adReportEvent;

        if (this instanceof InterstitialAdActivity) {
            adReportEvent = reportManager.obtainEvent(interstitialId);
            adReportEvent.setAdFormat(ReportEventIds.AdFormat_Interstitial);
        } else if (this instanceof RewardedAdActivity) {
            adReportEvent = reportManager.obtainEvent(rewardedId);
            adReportEvent.setAdFormat(ReportEventIds.AdFormat_RewardedVideo);
        } else {
            adReportEvent = reportManager.obtainEvent(bannerId);
            adReportEvent.setAdFormat(ReportEventIds.AdFormat_Banner);
        }

        adReportEvent.setRevenue(price);
        // A fixed network name is tagged on every revenue event.
        adReportEvent.setNetworkName("Billow");
        adReportEvent.setAdId(adId);
        reportManager.submit(adReportEvent);
    }

    /**
     * Returns the view before the media is prepared. Impression tracking is sent right away, while
     * display reports, counters and the progress timer wait for onVideoPrepared. The three flags
     * are shared by the prepare, completion and error listeners of this one view.
     */
    default VideoView renderVideoAdView(Context context) {

        AdLogger.log("AdAction", "renderVideoAdView");

        final PlaybackCounter counter = new PlaybackCounter();

        AdEventListener eventListener = getEventListener();

        BillowSdkResponse.Ad ad = getAd();

        BillowSdkResponse.VideoAsset videoCreative = ad.getAdAsset().getVideo();
        int rewardPercent = videoCreative.getRewardPercent();

        // 奖励进度最多为99
        if (rewardPercent >= 100) {
            // E.g. 120 becomes 99, while 80 is left unchanged. The value becomes the threshold
            // passed to RewardProgressTask.
            rewardPercent = 99;
        }

        AdLogger.log("AdAction", "renderVideoAdView: rewardPercent is " + rewardPercent);

        BillowSdkResponse.EventTrack eventTrack = ad.getEventTrack();

        final String videoUrl = videoCreative.getUrl();
        String cover = videoCreative.getCover();
        int videoW = videoCreative.getW();
        int videoH = videoCreative.getH();
        float videoDuration = videoCreative.getDuration();

        // Scheduled on first preparation and cancelled on completion or error.
        Timer timer = new Timer();
        // Set by completion or error, so a later prepare callback returns early.
        AtomicBoolean isPlayComplete = new AtomicBoolean(false);
        // False until the first preparation, which is how re-preparations are told apart.
        AtomicBoolean isPlaying = new AtomicBoolean(false);
        // Handed to RewardProgressTask.
        AtomicBoolean isReported = new AtomicBoolean(false);

        AdLogger.log("AdAction", "renderVideoAdView: videoW is " + videoW + ", videoH is " + videoH + ", videoDuration is " + videoDuration);

        VideoView videoView = new VideoView(context);
        // Landscape or square video gets full width and wrapped height, e.g. 1280x720. Portrait
        // video gets wrapped width and full height.
        videoView.setLayoutParams(videoW >= videoH ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The lambda needs an effectively final copy, because rewardPercent was reassigned above.
        final int finalRewardPercent = rewardPercent;

        // 视频准备播放
        videoView.setOnPreparedListener(mp -> onVideoPrepared(isPlayComplete, eventListener, isPlaying, counter,
                eventTrack, videoView, timer, finalRewardPercent, isReported, context, mp));

        // 视频状态监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Returning false leaves every info event unhandled.
            videoView.setOnInfoListener((mp, what, extra) -> false);
        }

        // 播放完成
        videoView.setOnCompletionListener(mediaPlayer -> onVideoCompleted(eventTrack, counter, timer, isPlayComplete, mediaPlayer));

        // 播放失败
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> onVideoError(eventListener, ad, timer, isPlayComplete, mediaPlayer, what, extra));

        // The cache file name is derived from the URL. A copy already in the cache directory is
        // played locally; otherwise the URL is streamed.
        String fileName = FileNameGenerator.fromUrl(videoUrl);
        File videoFile = new File(AdCacheDirs.cacheDir, fileName);

        if (CacheFiles.exists(videoFile)) {
            videoView.setVideoPath(videoFile.getAbsolutePath());
            AdLogger.log("AdAction", "renderVideoAdView: file is exist");
        } else {
            videoView.setVideoPath(videoUrl);
            AdLogger.log("AdAction", "renderVideoAdView: videoUrl is " + videoUrl);
        }

        // Called before preparation: VideoView defers the actual start until the media is
        // prepared.
        videoView.start();

        // 视频加载并准备播放中
        EventTrackSender.send(trackingSession, eventTrack.getImpressionList(), EventTrackSender.EventType.IMPRESSION);

        // Passing this counter makes clicks on the video count toward the same playback
        // statistics.
        bindTouchAction(videoView, counter);

        return videoView;
    }

    /**
     * Notifies the listener first, then drops all pending main-handler work. This cancels a
     * delayed onAdHidden or onAdFailed that has not run yet.
     */
    default void closeAd() {
        AdLogger.log("AdAction", "closeAd thread is " + Thread.currentThread().getName());

        AdEventListener eventListener = getEventListener();

        if (NullChecks.isNotNull(eventListener)) {
            eventListener.onAdClosed();
        }

        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Order of steps: listener, click report, click tracking, deeplink-try tracking, then the open
     * attempt. The tracking is sent before the outcome of the open attempt is known.
     */
    private void clickActionInAd(Context context) {
        AdLogger.log("AdAction", "clickAction thread is " + Thread.currentThread().getName());

        AdEventListener eventListener = getEventListener();

        if (NullChecks.isNotNull(eventListener)) {
            eventListener.onAdClicked();
        }

        reportEvent(ReportEventIds.SDKCallback_Banner_OnAdClickedEvent, ReportEventIds.SDKCallback_Interstitial_OnAdClickedEvent, ReportEventIds.SDKCallback_RewardedVideo_OnAdClickedEvent);

        BillowSdkResponse.Ad ad = getAd();
        BillowSdkResponse.EventTrack eventTrack = ad.getEventTrack();
        String deeplink = ad.getDeeplink();
        String landing = ad.getLanding();

        // If no touch has filled the macros yet, -999 placeholders are set so substitution still
        // has values. The shared map is never cleared here, so once it holds any entry this block
        // is skipped.
        if (trackingSession.macros.size() == 0) {
            trackingSession.macros.put("__down_x__", "-999");
            trackingSession.macros.put("__down_y__", "-999");
            trackingSession.macros.put("__up_x__", "-999");
            trackingSession.macros.put("__up_y__", "-999");
        }

        // 广告点击
        EventTrackSender.send(trackingSession, eventTrack.getClickList(), EventTrackSender.EventType.CLICK);

        // deeplink尝试唤起
        EventTrackSender.send(trackingSession, eventTrack.getDplTryList(), EventTrackSender.EventType.DEEPLINK_TRY);

        String deeplinkOfMacro = trackingSession.replaceMacros(deeplink);

        AdLogger.log("AdAction", "clickAction deeplink is " + deeplink);
        AdLogger.log("AdAction", "clickAction deeplinkOfMacro is " + deeplinkOfMacro);

        // A successful open sends only the succeeded tracking. The landing URL is not used.
        if (DeeplinkOpener.open(context, deeplinkOfMacro)) {
            AdLogger.log("AdAction", "clickAction deeplink is succeed");

            // 唤起成功
            EventTrackSender.send(trackingSession, eventTrack.getDplSucceedList(), EventTrackSender.EventType.DEEPLINK_SUCCEED);
        } else {
            // For an APK landing, a cached file is installed directly. This skips the failed and
            // fallback tracking.
            if (landing.endsWith(".apk")) {
                String fileName = FileNameGenerator.fromUrl(landing);
                File apkFile = new File(AdCacheDirs.cacheDir, fileName);

                if (CacheFiles.exists(apkFile)) {
                    AdLogger.log("AdAction", "clickAction: file is exist");
                    installApk(context, apkFile);
                    return;
                }

                // A download needs a LifecycleOwner. ApkDownloadCallback takes over the outcome.
                // When the context is not an owner, control falls through and the APK URL is
                // opened like any landing page.
                if (context instanceof LifecycleOwner) {
                    LifecycleOwner owner = (LifecycleOwner) context;
                    DownloadRequest downloadRequest = new DownloadRequest(owner).method(HttpMethod.GET);
                    downloadRequest.file = apkFile;
                    downloadRequest = downloadRequest.url(landing);
                    downloadRequest.callback = new ApkDownloadCallback(this, eventTrack, context);
                    downloadRequest.start();

                    return;
                }
            }

            // deeplink 唤起失败
            EventTrackSender.send(trackingSession, eventTrack.getDplFailedList(), EventTrackSender.EventType.DEEPLINK_FAILED);

            // Macros are substituted into the landing URL the same way as into the deeplink.
            String landingOfMacro = trackingSession.replaceMacros(landing);

            AdLogger.log("AdAction", "clickAction landing is " + landing);
            AdLogger.log("AdAction", "clickAction landingOfMacro is " + landingOfMacro);

            // The result of this open is ignored: fallback tracking below is sent either way.
            DeeplinkOpener.open(context, landingOfMacro);

            // 兜底上报
            EventTrackSender.send(trackingSession, eventTrack.getFallbackList(), EventTrackSender.EventType.FALLBACK);
        }
    }

    /**
     * Loads the HTML asset's URL or its inline markup. isReported makes the show callback,
     * impression and revenue fire once across repeated page starts; isFailed allows one reload on
     * the first error.
     */
    default BrowserView renderHtmlAdView(Context context) {
        AdLogger.log("AdAction", "renderHtmlAdView");
        AdEventListener eventListener = getEventListener();
        BillowSdkResponse.Ad ad = getAd();
        BillowSdkResponse.HtmlAsset htmlAsset = ad.getAdAsset().getHtml();
        String landing = htmlAsset.getUrl();
        String adm = htmlAsset.getAdm();

        BillowSdkResponse.EventTrack eventTrack = ad.getEventTrack();

        AtomicBoolean isReported = new AtomicBoolean(false);
        AtomicBoolean isFailed = new AtomicBoolean(false);

        BrowserView browserView = new BrowserView(context);
        browserView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WebSettings webSettings = browserView.getSettings();
        // Wide viewport together with overview mode scales the page to fit the view's width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // A transparent background lets the container show through while the page is empty.
        browserView.setBackgroundColor(Color.TRANSPARENT);

        if (context instanceof LifecycleOwner) {
            // Lifecycle binding happens only when the context can provide one.
            browserView.setLifecycleOwner((LifecycleOwner) context);
        }

        browserView.setBrowserViewClient(new BrowserView.BrowserViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // onPageStarted can fire again on reloads or redirects, so only the first start
                // posts onAdShown.
                if (NullChecks.isNotNull(eventListener) && !isReported.get()) {
                    mainHandler.post(eventListener::onAdShown);
                }

                if (isReported.get()) {
                    return;
                }

                EventTrackSender.send(trackingSession, eventTrack.getImpressionList(), EventTrackSender.EventType.IMPRESSION);

                // 上报
                reportEvent(ReportEventIds.SDKCallback_Banner_OnAdShowEvent, ReportEventIds.SDKCallback_Interstitial_OnAdDisplayedEvent, ReportEventIds.SDKCallback_RewardedVideo_OnAdDisplayedEvent);
                reportRevenue(ReportEventIds.SDKCallback_Banner_OnAdRevenuePaidEvent, ReportEventIds.SDKCallback_Interstitial_OnAdRevenuePaidEvent, ReportEventIds.SDKCallback_RewardedVideo_OnAdRevenuePaidEvent);

                // Set last, so a later start returns early and reports nothing.
                isReported.set(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // 只处理首次失败：重新加载一次，若重新加载也失败则不再重试和上报
                if (isFailed.getAndSet(true)) {
                    return;
                }

                // The reload is posted to the WebView's own handler at the current uptime, so it
                // runs after this callback returns rather than inside it.
                view.getHandler().postAtTime(() -> browserView.reload(), SystemClock.uptimeMillis());

                if (NullChecks.isNotNull(eventListener)) {
                    AdError adError = AdError.getAdError(errorCode, description);

                    // The error callback and then onAdFailed are posted in this order, and only
                    // when a listener exists.
                    mainHandler.post(() -> eventListener.onAdError(adError, ad.getAdId()));
                    mainHandler.post(this::runOnErrorFinished);

                }

                // The display-failed report is submitted even without a listener.
                reportEvent(ReportEventIds.SDKCallback_Banner_OnAdDisplayed_FailedEvent, ReportEventIds.SDKCallback_Interstitial_OnAdDisplayFailedEvent, ReportEventIds.SDKCallback_RewardedVideo_OnAdDisplayFailedEvent);

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // A banner gets onAdFailed posted on every page finish, an interstitial gets it
                // 5000 ms later, and a rewarded ad gets nothing. closeAd can cancel a pending
                // delayed post.
                if (AdRenderer.this instanceof BannerAdActivity) {
                    mainHandler.post(this::runOnPageFinished);
                } else if (AdRenderer.this instanceof InterstitialAdActivity) {
                    mainHandler.postDelayed(this::runDelayedPageFinished, 5000);
                }

            }

            private void runOnPageFinished() {

                AdRenderer.this.onAdFailed();
            }

            private void runOnErrorFinished() {

                AdRenderer.this.onAdFailed();
            }

            private void runDelayedPageFinished() {

                AdRenderer.this.onAdFailed();
            }

            // A lighter path than a touch click: listener, click tracking and click report only.
            // There is no deeplink, no landing page and no code-7 record.
            @Override
            public void onClick() {
                if (NullChecks.isNotNull(eventListener)) {
                    mainHandler.post(eventListener::onAdClicked);
                }

                EventTrackSender.send(trackingSession, eventTrack.getClickList(), EventTrackSender.EventType.CLICK);

                reportEvent(ReportEventIds.SDKCallback_Banner_OnAdClickedEvent, ReportEventIds.SDKCallback_Interstitial_OnAdClickedEvent, ReportEventIds.SDKCallback_RewardedVideo_OnAdClickedEvent);

            }
        });

        // The empty overrides leave progress, title and icon updates unhandled.
        browserView.setBrowserChromeClient(new BrowserView.BrowserChromeClient(browserView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
            }
        });

        // The landing URL takes priority over inline markup. With neither, a blank view is
        // returned and no web-start tracking is sent.
        if (NullChecks.isNotEmpty(landing)) {
            browserView.loadUrl(landing);
        } else if (NullChecks.isNotEmpty(adm)) {
            // A null base URL loads the markup as standalone HTML in UTF-8.
            browserView.loadDataWithBaseURL(null, adm, "text/html", "utf-8", null);
        } else {
            return browserView;
        }

        // 开始加载活动加载
        EventTrackSender.send(trackingSession, eventTrack.getWebStartLoadingList(), EventTrackSender.EventType.WEB_START_LOADING);

        return browserView;
    }

    // 安装apk
    default void installApk(Context context, File file) {
        // Starts the system installer for the file, then watches for the matching package to be
        // added in order to send the finish tracking.
        BillowSdkResponse.EventTrack eventTrack = getAd().getEventTrack();

        Context appContext = BillowSdk.getContext();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N, file URIs cannot be handed to other apps, so a content URI is built
            // from this authority and read/write access is granted.
            uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".billow.provider", file);//在AndroidManifest中的android:authorities值
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Needed because the activity is started from the application context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safeStartActivity(appContext, intent);

        // 开始安装
        EventTrackSender.send(trackingSession, eventTrack.getInstallStartList(), EventTrackSender.EventType.INSTALL_START);

        String filePath = file.getAbsolutePath();
        // Parsing the archive gives the package name that the install broadcast is matched
        // against. If it cannot be parsed, no receiver is registered and finish tracking never
        // fires.
        PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        String packageName = apkInfo == null ? null : apkInfo.applicationInfo.packageName;

        if (apkInfo == null) {
            AdLogger.log("AdAction", "installApk: apkInfo is null");
        } else {
            PackageManager packageManager = context.getPackageManager();
            CharSequence appName = apkInfo.applicationInfo.loadLabel(packageManager);
            String appNameStr = String.valueOf(appName);
            String packageNameStr = apkInfo.packageName;
            int versionCode = apkInfo.versionCode;

            AdLogger.log("AdAction", "installApk: appName is " + appNameStr + ", packageName is " + packageNameStr +
                    ", versionCode is " + versionCode);

            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    String dataString = intent.getDataString();
                    AdLogger.log("AdAction", "installApk: action is " + action + ", dataString is " + dataString);

                    Uri data = intent.getData();

                    if (TextUtils.equals(action, Intent.ACTION_PACKAGE_ADDED)) {
                        String schemeSpecificPart = data.getSchemeSpecificPart();

                        AdLogger.log("AdAction", "installApk: schemeSpecificPart is " + schemeSpecificPart);

                        // Installs of other packages are only logged, and the receiver stays
                        // registered. A match unregisters it, so finish tracking fires once per
                        // receiver.
                        if (TextUtils.equals(packageNameStr, schemeSpecificPart)) {
                            // 安装完成
                            EventTrackSender.send(trackingSession, eventTrack.getInstallFinishList(), EventTrackSender.EventType.INSTALL_FINISH);

                            AdLogger.log("AdAction", "installApk: app finished installing");
                            context.unregisterReceiver(this);
                        } else {
                            AdLogger.log("AdAction", "installApk: app didn't finish installing");
                        }
                    }
                }
            };

            // PACKAGE_ADDED intents carry package: URIs, so the filter must declare that scheme or
            // no broadcast matches.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            // Registered on the caller's context, which then also receives the unregister call on
            // a match.
            context.registerReceiver(broadcastReceiver, filter);

            AdLogger.log("AdAction", "installApk: registerReceiver");
        }

    }

    /**
     * Posts the error and then onAdFailed in order, only when a listener exists. It always reports
     * the failure, stops the progress timer and marks playback complete so a later prepare is
     * ignored.
     */
    private boolean onVideoError(AdEventListener eventListener, BillowSdkResponse.Ad ad, Timer timer, AtomicBoolean isPlayComplete,
                                 MediaPlayer mediaPlayer, int what, int extra) {
        AdLogger.log("AdAction", "onError: video failed to play");

        if (NullChecks.isNotNull(eventListener)) {
            mainHandler.post(() -> {
                eventListener.onAdError(AdError.AD_PLAYBACK_FAILED, ad.getAdId());
            });
            mainHandler.post(this::onAdFailed);
        }

        reportEvent(ReportEventIds.SDKCallback_Banner_OnAdDisplayed_FailedEvent, ReportEventIds.SDKCallback_Interstitial_OnAdDisplayFailedEvent, ReportEventIds.SDKCallback_RewardedVideo_OnAdDisplayFailedEvent);

        timer.cancel();

        isPlayComplete.set(true);

        // 已处理：返回false会让播放器再回调播放完成
        return true;
    }

    /**
     * onAdHidden is posted 500 ms later, so closeAd can still cancel it. Stopping the timer and
     * setting the flag end progress updates and block later prepares.
     */
    private void onVideoCompleted(BillowSdkResponse.EventTrack eventTrack, PlaybackCounter counter, Timer timer, AtomicBoolean isPlayComplete, MediaPlayer mediaPlayer) {

        AdLogger.log("AdAction", "onCompletion: play completed report");

        mainHandler.postDelayed(this::onAdHidden, 500);

        // 视频播放完成
        EventTrackSender.send(trackingSession, eventTrack.getCompleteList(), EventTrackSender.EventType.COMPLETE);

        // 记录完成
        counter.addComplete(1);

        timer.cancel();

        isPlayComplete.set(true);

    }

    /**
     * Runs on every preparation. Only the first one counts the display, sends start and autoplay
     * tracking, schedules the progress task and registers lifecycle callbacks. Each later one only
     * re-attaches the buffering listener and the start hook.
     */
    private void onVideoPrepared(AtomicBoolean isPlayComplete, AdEventListener eventListener, AtomicBoolean isPlaying,
                                 PlaybackCounter counter, BillowSdkResponse.EventTrack eventTrack, VideoView videoView,
                                 Timer timer, int rewardPercent, AtomicBoolean isReported, Context context, MediaPlayer mediaPlayer) {

        if (isPlayComplete.get()) {
            // 注意，视频播放完毕后,如果没有提前释放MediaPlayer资源，可能会调用该方法。
            AdLogger.log("AdAction", "onPrepared: play complete");
            return;
        }

        AdLogger.log("AdAction", "onPrepared: the timer is working");

        // The start hook is posted, so it runs after this callback returns.
        mainHandler.post(() -> startVideoPlayback(mediaPlayer));

        if (NullChecks.isNotNull(eventListener) && !isPlaying.get()) {
            mainHandler.post(eventListener::onAdShown);
        }

        // Display and revenue reports are gated the same way as onAdShown, by isPlaying before it
        // is set below.
        if (!isPlaying.get()) {
            reportEvent(ReportEventIds.SDKCallback_Banner_OnAdShowEvent, ReportEventIds.SDKCallback_Interstitial_OnAdDisplayedEvent, ReportEventIds.SDKCallback_RewardedVideo_OnAdDisplayedEvent);
            reportRevenue(ReportEventIds.SDKCallback_Banner_OnAdRevenuePaidEvent, ReportEventIds.SDKCallback_Interstitial_OnAdRevenuePaidEvent, ReportEventIds.SDKCallback_RewardedVideo_OnAdRevenuePaidEvent);
        }

        // 从后台返回后会再次准备：新的播放器只需设置缓冲监听，计数、上报、进度任务和生命周期回调已有
        boolean isPreparedAgain = isPlaying.getAndSet(true);

        if (!isPreparedAgain) {
            // 记录显示
            counter.addDisplay(1);
            counter.addExposure(1);

            // 视频开始播放
            EventTrackSender.send(trackingSession, eventTrack.getStartList(), EventTrackSender.EventType.START);

            // 视频开始自动播放
            EventTrackSender.send(trackingSession, eventTrack.getAutoplayList(), EventTrackSender.EventType.AUTOPLAY);
        }

        // Each new player needs its own listener. Every update reporting 100 percent adds one
        // load.
        mediaPlayer.setOnBufferingUpdateListener((player, percent) -> {

            if (percent == 100) {
                // 记录加载
                counter.addLoad(1);
            }
        });

        if (isPreparedAgain) {
            return;
        }

        int duration = videoView.getDuration();
        // E.g. a 30000 ms clip gives a 300 ms period, so the task runs about 100 times, the first
        // time immediately.
        long sectionTime = duration / 100;

        AdLogger.log("AdAction", "onPrepared: duration is " + duration + ", period is " + sectionTime);

        // 100%视频的间隔大小缓冲区
        timer.scheduleAtFixedRate(new RewardProgressTask(this, videoView, duration, rewardPercent, isReported, eventListener, eventTrack), 0, sectionTime);

        Context applicationContext = context.getApplicationContext();

        // Registered only when the context is an Activity backed by an Application. Because
        // re-preparations return earlier, each view registers at most once.
        if (context instanceof Activity && NullChecks.isNotNull(applicationContext) && applicationContext instanceof Application) {
            Activity activity = (Activity) context;
            Application application = (Application) applicationContext;
            application.registerActivityLifecycleCallbacks(new PlaybackLifecycleCallbacks(this, counter, activity, isPlayComplete, videoView, application, timer));
        }
    }

    /**
     * Gives the prepare lambda a method reference that forwards to the overridable hook.
     */
    private void startVideoPlayback(MediaPlayer mp) {
        onVideoStart(mp);
    }

    /**
     * Logs a fixed call-marker string, skips a null intent, and otherwise starts the activity on
     * the given context.
     */
    static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }


}
