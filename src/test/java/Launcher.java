import host.LocalServers;

import app.ads.mediation.AdManager;
import app.ads.mediation.AdProvider;
import app.ads.mediation.EcpmTracker;
import app.net.ApiClient;
import app.service.bridge.BridgeLocator;
import app.tracking.SdkBootstrap;

import com.applovin.mediation.MaxStandIn;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusi;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the host's part under Robolectric. Robolectric creates the manifest's
 * SdkBootstrap; this hands the engine's activity over as the game does and shows one rewarded
 * and one interstitial ad through AdManager, printing what reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Every server of the project is answered on this machine: the bid server with no fill. */
    @BeforeClass
    public static void servers() throws Exception {
        LocalServers.start();
        // Set before any ad is shown, so every revenue callback carries this value.
        MaxStandIn.revenue = 0.0125;
    }

    @Test
    public void start() {
        // Robolectric has already created SdkBootstrap from the manifest, so application is set by
        // the time this runs.
        System.out.println("start-up: " + SdkBootstrap.application.getClass().getName() + " created, XSBusi.context set: " + (XSBusi.context != null));
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // Both receive the engine activity before any ad is shown, as the game does at start.
        EcpmTracker.getInstance().setActivity(activity);
        BridgeLocator.getJsBridge().setActivity(activity);
        // Runs pending work before the first ad is shown.
        LocalServers.run(3000);
        show("rewarded", AdManager.getBiddingProvider(), activity);
        show("interstitial", AdManager.getInterstitialProvider(), activity);
        ApiClient.postJson("/config/init", "{}");
        LocalServers.run(2000);
        // Prints each script the bridge was asked to evaluate, in order.
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
            System.out.println("JS bridge evaluated: " + script);
        }
    }

    static void show(String name, AdProvider provider, Cocos2dxActivity activity) {
        // A dynamic proxy implements every AdCallback method at once and prints each call with its
        // arguments.
        XSAdSdk.AdCallback callback = (XSAdSdk.AdCallback) Proxy.newProxyInstance(Launcher.class.getClassLoader(),
                new Class<?>[]{XSAdSdk.AdCallback.class}, (proxy, method, args) -> {
                    // AdData is printed by its source id and bidding fields; other arguments go
                    // through String.valueOf, so a null argument shows as "null".
                    String shown = Arrays.stream(args).map(a -> a instanceof AdData ? "AdData(source=" + ((AdData) a).adSourceId
                            + ", bidding=" + ((AdData) a).bidding + ")" : String.valueOf(a)).collect(Collectors.joining(", "));
                    System.out.println(name + " AdCallback." + method.getName() + "(" + shown + ")");
                    // A null return suits void callbacks; a method returning a primitive would
                    // make the proxy throw.
                    return null;
                });
        provider.showAd(activity, new AdData(), callback);
        LocalServers.run(2000);
    }
}
