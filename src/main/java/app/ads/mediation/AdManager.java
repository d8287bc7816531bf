/*
 * Exposes the ad singletons through the AdProvider interface, starts the AppLovin, Billow and Bigo
 * SDKs, and warms the ad caches. initSdks expects an Application context, because BillowSdk.init
 * casts it. preloadAds is reached through EcpmTracker.setActivity once an Activity exists. The SDK
 * init callbacks run later and on their own: AppLovin's stores the country code, and Bigo's resets
 * expired ads in two adapters.
 */
package app.ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.ads.mediation.max.AdUnitIds;
import app.ads.mediation.max.FullInterstitialAdapter;
import app.ads.mediation.max.InterstitialAdapter;
import app.ads.mediation.max.RewardAdapter;
import app.ads.mediation.max.RewardedAdManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.billow.sdk.BillowSdk;
import com.valrera.android.sdk.mediation.max.KwaiADFullManager;
import com.valrera.android.sdk.mediation.max.KwaiADRewardManager;
import com.valrera.android.sdk.utils.IDT;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.api.AdConfig;

public class AdManager {


    /**
     * Each getter returns a lazily created singleton. What it returns follows the code, not the
     * getter name: getAdLoader yields RewardAdapter and getSplashProvider yields
     * InterstitialAdapter.
     */
    public static AdProvider getAdLoader() {
        return RewardAdapter.getInstance();
    }

    public static AdProvider getRewardProvider() {
        return KwaiADRewardManager.getInstance();
    }

    public static AdProvider getInterstitialProvider() {
        return FullInterstitialAdapter.getInstance();
    }

    public static AdProvider getBiddingProvider() {
        return RewardedAdManager.getInstance();
    }

    public static AdProvider getSplashProvider() {
        return InterstitialAdapter.getInstance();
    }

    public static AdProvider getFullProvider() {
        return KwaiADFullManager.getInstance();
    }

    public static void initSdks(Context context) {
        // The privacy flags are applied before initializeSdk, so they are already in place when
        // the SDK starts.
        AppLovinPrivacySettings.setHasUserConsent(true, context);
        AppLovinPrivacySettings.setDoNotSell(false, context);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);

        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
                // The country is stored only when a configuration arrives with a non-empty code.
                if (appLovinSdkConfiguration != null && !TextUtils.isEmpty(appLovinSdkConfiguration.getCountryCode())) {
                    Log.e("xxx", appLovinSdkConfiguration.getCountryCode());
                    IDT.putCountry(appLovinSdkConfiguration.getCountryCode());
                }
            }
        });


        // The cast throws ClassCastException if an Activity context is passed instead of the
        // Application.
        BillowSdk.init((Application) context, AdUnitIds.getMediationId(), false);
        BillowSdk.setCCPA(0);
        BillowSdk.setGDPR(1);
        BillowSdk.setCOPPA(2);

        AdConfig adConfig = new AdConfig.Builder().setAppId(AdUnitIds.getAppId()).build();
        BigoAdSdk.initialize(context, adConfig, new BigoAdSdk.InitListener() {
            @Override
            public void onInitialized() {
                Log.e("xxx", "Bigo onInitialized");
                // Resetting expired ads on both Bigo-backed adapters waits until Bigo reports it
                // is ready.
                InterstitialAdapter.getInstance().resetExpiredAd();
                RewardAdapter.getInstance().resetExpiredAd();
            }
        });
    }


    public static void preloadAds(Activity activity) {
        // The MAX adapters get a null AdData here, so their first listeners carry no callback
        // until a show call replaces them.
        RewardedAdManager.getInstance().preload(activity, null);
        FullInterstitialAdapter.getInstance().preload(activity, null);
        KwaiADFullManager.getInstance().preload();
        KwaiADRewardManager.getInstance().ensureAdLoaded();
    }
}
