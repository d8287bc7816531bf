// Stand-in for Bigo Ads' interstitial ad.
package sg.bigo.ads.api;

public class InterstitialAd extends FullscreenAd<AdInteractionListener> {

    InterstitialAd(double price) {
        super(price);
    }
}
