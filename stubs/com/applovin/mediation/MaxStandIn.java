// Stand-in setting for the AppLovin MAX stand-in: what a run or test makes its loads answer.
package com.applovin.mediation;

public class MaxStandIn {

    /** Revenue of a filled ad (USD per impression); null makes loads fail with errorCode. */
    public static Double revenue;
    /** Error code of a failed load (204: no fill). */
    public static int errorCode = 204;
}
