package com.valrera.android.xsbusi.service;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the services ServiceManager keeps: a config, and an update that ServiceManager starts
 * and then waits for.
 */
public class BaseService<T> {

    public T config;

    /** Counted down when the update started by checkConfigUpdate ends; null when none runs. */
    public volatile CountDownLatch update;

    /** Starts fetching the config; a service without a remote config has nothing to fetch. */
    public void checkConfigUpdate() {
    }

    /** Blocks until the running update ends, at most 10 seconds. */
    public void waitForUpdate() {
        // Read once, so a new update set meanwhile can't swap the latch during the wait.
        CountDownLatch latch = update;
        if (latch == null) {
            return;
        }
        try {
            // The timeout result is ignored. After 10 seconds the caller goes on with the config
            // as it stands.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers up the stack still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
