package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.ServiceManager;
import app.prefs.PrefStore;

import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.InitConfig;

import host.LocalServers;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedPacketServiceV3Test {
    RedPacketServiceV3 service;
    /**
     * JUnit makes a new instance for each test, so every test starts from an empty config that
     * rules() hands to the service.
     */
    InitConfig config = new InitConfig();

    @BeforeClass
    public static void servers() throws Exception {
        LocalServers.start();
    }

    /** Waits for the start's config update, then gives the rules of each test. */
    @Before
    public void rules() {
        InitConfigService init = ServiceManager.getService(InitConfigService.class);
        // Pumps the looper until the start's update latch exists and has counted down, so that
        // update is done before this test's config is set. After 15 s it goes on without failing.
        long end = System.currentTimeMillis() + 15000;
        CountDownLatch u;
        while (((u = init.update) == null || u.getCount() > 0) && System.currentTimeMillis() < end) {
            LocalServers.run(50);
        }
        config.forceCfgs = new ArrayList<>();
        init.config = config;
        service = ServiceManager.getService(RedPacketServiceV3.class);
    }

    void rule(int from, int to, int... rate) {
        AdRule r = new AdRule();
        // times holds {from, to}. In the first test a to of -1 still lets 14 hit.
        r.times = new int[]{from, to};
        r.rate = rate;
        config.forceCfgs.add(r);
    }

    @Test
    public void firstHitThenRateStepsWrapAround() {
        // LAST_FORCE_INFO reads lowerBound_rateIndex_number. The steps here: a hit at 6 (index 0),
        // then +5 to 11 (index 1), then +3 to 14 (index 0 again).
        assertFalse(service.hasExtraReward(10, true));
        rule(4, -1, 3, 5);
        assertFalse(service.hasExtraReward(5, true));
        // A false second argument still answers but stores nothing.
        assertTrue(service.hasExtraReward(6, false));
        assertNull(PrefStore.loadString("LAST_FORCE_INFO", null));
        assertTrue(service.hasExtraReward(6, true));
        assertEquals("4_0_6", PrefStore.loadString("LAST_FORCE_INFO", null));
        assertFalse(service.hasExtraReward(10, true));
        assertTrue(service.hasExtraReward(11, true));
        assertEquals("4_1_11", PrefStore.loadString("LAST_FORCE_INFO", null));
        assertFalse(service.hasExtraReward(13, true));
        assertTrue(service.hasExtraReward(14, true));
        assertEquals("4_0_14", PrefStore.loadString("LAST_FORCE_INFO", null));
    }

    @Test
    public void boundsPickTheRule() {
        rule(-1, 3, 2);
        rule(6, 8, 1);
        assertFalse(service.hasExtraReward(1, true));
        assertTrue(service.hasExtraReward(2, true));
        assertEquals("-1_0_2", PrefStore.loadString("LAST_FORCE_INFO", null));
        assertFalse(service.hasExtraReward(3, true));
        // 3, 5 and 9 give no reward. 7 hits straight after 6 because that rule's step is 1.
        assertFalse(service.hasExtraReward(5, true));
        assertFalse(service.hasExtraReward(9, true));
        assertTrue(service.hasExtraReward(6, true));
        assertEquals("6_0_6", PrefStore.loadString("LAST_FORCE_INFO", null));
        assertTrue(service.hasExtraReward(7, true));
    }
}
