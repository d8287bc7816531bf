package bidding;

import deviceid.DeviceIds;
import deviceinfo.DeviceInfoProvider;

/**
 * Keeps the advertising id DeviceInfoProvider fetched, for DeviceIds.getOaid.
 */
public class DeviceListener implements DeviceInfoProvider.Listener {

    @Override
    public void onAdId(String adId) {
        // The id is "" when no advertising id service answered.
        DeviceIds.oaid = adId;
    }
}
