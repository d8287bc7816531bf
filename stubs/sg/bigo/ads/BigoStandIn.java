// Stand-in setting for the Bigo Ads stand-in: what a run or test makes its loads answer.
package sg.bigo.ads;

public class BigoStandIn {

    /** Bid price of a filled ad (per 1000 impressions); null makes loads fail with errorCode. */
    public static Double price;
    /** Error code of a failed load (204: no fill). */
    public static int errorCode = 204;
}
