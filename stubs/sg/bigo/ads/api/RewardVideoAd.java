// Stand-in for Bigo Ads' rewarded video ad.
package sg.bigo.ads.api;

public class RewardVideoAd extends FullscreenAd<RewardAdInteractionListener> {

    RewardVideoAd(double price) {
        super(price);
    }

    @Override
    void onShown(RewardAdInteractionListener shownListener) {
        shownListener.onAdRewarded();
    }
}
