// Stand-in for the Billow ad SDK's ad activity: renders the ad handed to it through ad.render.AdRenderer.
package com.billow.sdk.common;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.billow.sdk.common.callback.AdEventListener;
import com.billow.sdk.pb.BillowSdkResponse;

import ad.render.AdRenderer;

public abstract class AdActivity extends Activity implements AdRenderer, LifecycleOwner {

    /** Set just before an ad activity is started; taken in its onCreate. */
    public static BillowSdkResponse.Ad pendingAd;
    public static AdEventListener pendingListener;

    private final AdActivityLifecycle lifecycle = new AdActivityLifecycle();
    private BillowSdkResponse.Ad ad;
    private AdEventListener eventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = pendingAd;
        eventListener = pendingListener;
        pendingAd = null;
        pendingListener = null;
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        if (ad == null) {
            finish();
            return;
        }
        setContentView(ad.getAdAsset().hasVideo() ? renderVideoAdView(this) : renderHtmlAdView(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public BillowSdkResponse.Ad getAd() {
        return ad;
    }

    @Override
    public AdEventListener getEventListener() {
        return eventListener;
    }

    /** Video played to its end. */
    @Override
    public void onAdHidden() {
        close();
    }

    @Override
    public void onAdFailed() {
        close();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (!isFinishing()) {
            closeAd();
            finish();
        }
    }
}
