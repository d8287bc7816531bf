/*
 * Returns a fixed channel name used to identify the app's store.
 */
package app.events;

public class MarketChannel {

    public static String getChannel() {
        return "MARKET-GP-01";
    }

}
