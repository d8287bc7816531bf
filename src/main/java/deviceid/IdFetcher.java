package deviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;

import java.util.UUID;

/**
 * Fetches the ids that DeviceIds caches; each gives null when the id can't be had.
 */
public class IdFetcher {

    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /** Hex of the Widevine DRM device id. */
    public static String fetchWidevineId() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE);
            StringBuilder hex = new StringBuilder();
            for (byte b : drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)) {
                // %02x gives two lowercase digits per byte, unsigned and zero-padded. For example,
                // -1 becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Throwable e) {
            return null;
        } finally {
            // MediaDrm holds native resources, so it is closed even after a failure.
            if (drm != null) {
                drm.close();
            }
        }
    }

    /** The hardware serial number, where the app may read it. */
    public static String fetchSecondaryId() {
        try {
            // Reading the serial can be refused on newer Android versions. The throw then gives
            // null.
            return Build.getSerial();
        } catch (Throwable e) {
            return null;
        }
    }

    /** A random id made once per app install and kept in its preferences. */
    public static String fetchContextId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("billow_ids", Context.MODE_PRIVATE);
        String id = prefs.getString("context_id", null);
        // The first call makes the id and stores it. Later calls return the same id until the
        // app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("context_id", id).apply();
        }
        return id;
    }
}
