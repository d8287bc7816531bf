// Stand-in for the Bigo Ads SDK entry point: initialisation answers on the main looper.
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sg.bigo.ads.api.AdConfig;

public class BigoAdSdk {

    public interface InitListener {
        void onInitialized();
    }

    public static AdConfig config;

    public static void initialize(Context context, AdConfig adConfig, InitListener listener) {
        config = adConfig;
        new Handler(Looper.getMainLooper()).post(listener::onInitialized);
    }
}
