/*
 * Shared contract for each ad source: show with a callback, and report revenue and a type label.
 */
package app.ads.mediation;

import android.app.Activity;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;

public interface AdProvider {

    void showAd(Activity activity, AdData adData, XSAdSdk.AdCallback callback);

    double getRevenue();
    String getAdType();
}
