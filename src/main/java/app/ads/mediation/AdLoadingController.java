package app.ads.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ui.loading.LoadingDialog;

/**
 * Base for ad adapters: shows a loading dialog while an ad loads and closes it after five seconds
 * if nothing arrives.
 */
public class AdLoadingController {

    public boolean loading = false;
    public LoadingDialog loadingDialog;
    /** True from showLoading until its posted dialog creation has run on the main thread. */
    public volatile boolean dialogPending = false;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public void showLoading(Activity activity) {
        // Skips a second dialog while one is already visible or its creation is still queued.
        if (!dialogPending && (loadingDialog == null || !loadingDialog.isShowing())) {
            dialogPending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog = new LoadingDialog.Builder(activity).create();
                    loadingDialog.show();
                    loadingDialog.showIndicator();
                    dialogPending = false;
                }
            });
            // 超时自动关闭（5秒）
            // Posted with this controller as its token, so dismissDialog can cancel it.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // The timeout reports an error only if a load is still pending; the dialog is
                    // closed either way.
                    if (loading) {
                        loading = false;
                        onLoadError("TimeOut");
                    }
                    dismissDialog();
                }
            }, this, SystemClock.uptimeMillis() + 5000);
        }
    }

    public void dismissDialog() {
        // The load has ended: its timeout must not fire during a later load.
        handler.removeCallbacksAndMessages(this);
        // A dialog whose creation is still queued counts too; the posts below run after it.
        if (dialogPending || loadingDialog != null && loadingDialog.isShowing()) {
            // 先关闭 indicator
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.hideIndicator();
                    }
                }
            });

            // 再延迟一点关闭 Dialog
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                        loadingDialog = null;
                    }
                }
            }, 100);
        }
    }

    /**
     * Hook for load failures and timeouts; subclasses report them.
     */
    public void onLoadError(String msg) {
        // 子类重写，默认空
    }
}
