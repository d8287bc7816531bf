// Stand-in for Bigo Ads' bid of a loaded ad.
package sg.bigo.ads.api;

public interface AdBid {
    /** Price per 1000 impressions. */
    double getPrice();
}
