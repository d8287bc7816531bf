package launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import logging.AdLogger;

public class DeeplinkOpener {

    /**
     * Opens the URL with ACTION_VIEW in a new task; true when an activity resolves and starts.
     */
    public static boolean open(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when the context is not an activity, such as the application context;
            // startActivity would throw otherwise.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // No activity handles the URI: return false without starting anything.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            AdLogger.log("DeeplinkOpener", "open failed: " + e.getMessage());
            return false;
        }
    }
}
