package com.valrera.android.sdk.bean;

/**
 * The caller's data for one ad show; the adapters fill in where the shown ad came from and what it
 * earned before reporting revenue.
 */
public class AdData {
    /**
     * Null until an adapter fills it in, before onAdRevenue and onAdImpression.
     */
    public String adSourceId;
    /** Revenue of the shown ad, as text. */
    public String bidding;

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    public void setBidding(String bidding) {
        this.bidding = bidding;
    }
}
