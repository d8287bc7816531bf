/*
 * Keeps one shared registry of business services and runs their config refresh on a background
 * thread. Building the singleton fills the static, insertion-ordered map with an init-config
 * service, a time service and a red-packet service, in that order. checkServices then walks the
 * map in that same order, calling checkConfigUpdate and then waitForUpdate on each. The static
 * updating flag keeps a second pass from starting until the first one ends or fails.
 */
package app.core;

import app.service.util.ErrorLog;
import app.events.ReportUtils;

import com.valrera.android.xsbusi.service.BaseService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.TimeService;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceManager {
    /**
     * True while a checkServices pass runs; volatile so the worker thread's reset is seen by other
     * threads.
     */
    public volatile static boolean updating;

    public static ServiceManager instance;

    public synchronized static ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Keyed by fully qualified class name; LinkedHashMap keeps registration order for
     * checkServices. Static, so every instance shares the same map.
     */
    public static Map<String, BaseService> services = new LinkedHashMap<>();

    public static Map<String, BaseService> getServices() {
        return services;
    }

    public ServiceManager() {
        initServices();
    }

    public static boolean isUpdating() {
        return updating;
    }

    public static boolean setUpdating(boolean b) {
        updating = b;
        return b;
    }

    public void initServices() {
        // The A/B mode is initialized here, before it is read for the red-packet choice below.
        ReportUtils.initAbMode();
        registerService(InitConfigService.class);
        registerService(TimeService.class);
        registerRedPacketService(ReportUtils.getAbMode());
    }

    public void checkServices() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Test and set under the class lock, so two threads calling at once cannot
                    // both start a pass.
                    synchronized (ServiceManager.class) {
                        if (ServiceManager.isUpdating()) {
                            return;
                        }

                        ServiceManager.setUpdating(true);
                    }

                    for (Map.Entry<String, BaseService> entry : getServices().entrySet()) {
                        BaseService bs = entry.getValue();
                        bs.checkConfigUpdate();
                        bs.waitForUpdate();
                    }
                    // The flag is cleared on the normal path and again in the catch, otherwise
                    // every later call would return at once.
                    ServiceManager.setUpdating(false);
                } catch (Exception e) {
                    ServiceManager.setUpdating(false);
                    ErrorLog.logError("ERROR_ServiceManager_checkService", e);
                }
            }
        }.start();
    }

    public final <T extends BaseService> void registerService(Class<T> serviceClass) {
        try {
            // newInstance needs an accessible no-argument constructor; any failure leaves the
            // service unregistered, so getService returns null for it. Registering the same class
            // twice replaces the instance but keeps its first position.
            services.put(serviceClass.getName(), serviceClass.newInstance());
        } catch (Exception e) {
        }
    }

    public static <T extends BaseService> T getService(Class<T> serviceClass) {
        // Unchecked cast; null when the class was never registered or failed to construct.
        return (T) services.get(serviceClass.getName());
    }


    public void registerRedPacketService(int abMode) {
        // Every abMode value, including unknown ones, falls to default and registers
        // RedPacketServiceV3.
        switch (abMode) {
            default:
                registerService(RedPacketServiceV3.class);
        }

    }

}
