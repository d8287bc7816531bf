package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ads.mediation.AdManager;
import app.core.ServiceManager;
import app.prefs.PrefStore;

import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.billow.sdk.BillowSdk;
import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.service.InitConfigService;

import host.LocalServers;

import init.HttpConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.bigo.ads.BigoStandIn;

/** What the manifest's SdkBootstrap starts. */
@RunWith(RobolectricTestRunner.class)
public class SdkBootstrapTest {

    /**
     * Resets static state left by other test classes before the startup checks run. Country is
     * cleared so it must resolve again. A price of 2.0 is expected to come out as revenue 0.002,
     * that is 2.0 / 1000.
     */
    @BeforeClass
    public static void fresh() throws Exception {
        LocalServers.start();
        ServiceManager.instance = null;
        ServiceManager.services.clear();
        ServiceManager.updating = false;
        // With adCount at 0, startup is expected to leave adLimitReached set. The value 1 is
        // restored afterwards.
        XSBusiSdk.adCount = 0;
        Adjust.config = null;
        AdCounter.getInstance().adLimitReached = false;
        IDT.country = null;
        BigoStandIn.price = 2.0;
        app.ads.mediation.max.RewardAdapter.instance = null;
        app.ads.mediation.max.InterstitialAdapter.instance = null;
    }

    @AfterClass
    public static void restore() {
        XSBusiSdk.adCount = 1;
    }

    @Test
    public void startUp() {
        assertSame(SdkBootstrap.application, XSBusi.context);
        assertNotNull(Analytics.firebaseAnalytics);
        assertNotNull(Adjust.config);
        assertTrue(AdCounter.getInstance().adLimitReached);
        assertTrue(AppLovinPrivacySettings.hasUserConsent);
        assertEquals("max", AppLovinSdk.getInstance(null).mediationProvider);
        assertEquals("YOUR_MEDIATION_ID", BillowSdk.getAppId());
        assertNotNull(HttpConfig.instance);
        // Startup registers exactly three services.
        assertEquals(3, ServiceManager.services.size());
        // Waits up to 200 × 50 ms = 10 s for three things: the GAID saved, the init config loaded
        // and splash revenue recorded.
        for (int i = 0; i < 200 && !(Adjust.googleAdId.equals(PrefStore.loadString("ADJUST_GAID", ""))
                && ServiceManager.getService(InitConfigService.class).config != null
                && AdManager.getSplashProvider().getRevenue() > 0); i++) {
            LocalServers.run(50);
        }
        assertEquals(Adjust.googleAdId, PrefStore.loadString("ADJUST_GAID", ""));
        LocalServers.await("/overse/config/init", 1);
        assertNotNull(ServiceManager.getService(InitConfigService.class).config);
        assertEquals("US", IDT.getCountry());
        assertEquals(0.002, AdManager.getSplashProvider().getRevenue(), 1e-9);
        assertEquals(0.002, AdManager.getAdLoader().getRevenue(), 1e-9);
        // Waits up to 5 s for any update to finish, so checkServices sends a second /config/init
        // request.
        for (int i = 0; i < 100 && ServiceManager.isUpdating(); i++) {
            LocalServers.run(50);
        }
        ServiceManager.getInstance().checkServices();
        LocalServers.await("/overse/config/init", 2);
    }
}
