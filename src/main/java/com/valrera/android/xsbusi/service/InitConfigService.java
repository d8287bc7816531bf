package com.valrera.android.xsbusi.service;

import app.events.ReportUtils;
import app.net.ApiClient;
import app.service.util.ErrorLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.InitConfig;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches the game's InitConfig from its API and keeps the last one received.
 */
public class InitConfigService extends BaseService<InitConfig> {

    public static final String PATH = "/config/init";

    @Override
    public void checkConfigUpdate() {
        // The latch is published before the request starts, so waitForUpdate finds it even if the
        // answer comes back at once.
        final CountDownLatch latch = new CountDownLatch(1);
        update = latch;
        JSONObject body = new JSONObject();
        body.put("phoneId", ReportUtils.getTrackingId());
        body.put("mobileInfo", ReportUtils.buildDeviceJson());
        body.put("flag", ReportUtils.getRandomId());
        body.put("ab", ReportUtils.buildDeviceInfo());
        ApiClient.postWithCallback(PATH, body.toJSONString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    InitConfig received = JSON.parseObject(json, InitConfig.class);
                    // A null parse keeps the previous config rather than clearing it.
                    if (received != null) {
                        config = received;
                    }
                } catch (Exception e) {
                    ErrorLog.logError("ERROR_InitConfigService_parse", e);
                } finally {
                    // Counted down in finally, so a bad body never leaves waiters blocked for the
                    // full timeout.
                    latch.countDown();
                }
            }

            @Override
            public void onFailure() {
                // A failure also releases waiters, and the old config stays.
                latch.countDown();
            }
        });
    }

    /** The forced extra-reward rules; null until a config has arrived. */
    public List<AdRule> getForceCfgs() {
        // Read once, so a config swapped in meanwhile can't change between the null check and the
        // read.
        InitConfig c = config;
        return c == null ? null : c.forceCfgs;
    }
}
