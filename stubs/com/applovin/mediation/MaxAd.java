// Stand-in for AppLovin MAX's loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    double getRevenue();

    String getNetworkPlacement();

    String getNetworkName();

    MaxAdFormat getFormat();

    String getAdUnitId();

    String getPlacement();
}
