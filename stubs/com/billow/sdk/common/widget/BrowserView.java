// Stand-in for the Billow ad SDK's web view: passes page events and taps to its client, follows its owner's lifecycle.
package com.billow.sdk.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class BrowserView extends WebView {

    public interface BrowserViewClient {
        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onPageFinished(WebView view, String url);

        void onClick();
    }

    public static class BrowserChromeClient extends WebChromeClient {
        public final BrowserView browserView;

        public BrowserChromeClient(BrowserView browserView) {
            this.browserView = browserView;
        }
    }

    private BrowserViewClient client;

    public BrowserView(Context context) {
        super(context);
    }

    /** Pauses, resumes and destroys the page with the owner. */
    public void setLifecycleOwner(LifecycleOwner owner) {
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                onResume();
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                onPause();
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                destroy();
            }
        });
    }

    public void setBrowserViewClient(BrowserViewClient browserViewClient) {
        client = browserViewClient;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
            }
        });
    }

    public void setBrowserChromeClient(BrowserChromeClient chromeClient) {
        setWebChromeClient(chromeClient);
    }

    /** A tap on the page is a click on the ad. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && client != null) {
            client.onClick();
        }
        return super.onTouchEvent(event);
    }
}
