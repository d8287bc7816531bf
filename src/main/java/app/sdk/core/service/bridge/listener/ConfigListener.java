/*
 * Receives an InitConfig through its single onConfig callback.
 */
package app.sdk.core.service.bridge.listener;

import com.valrera.android.xsbusi.module.InitConfig;

public interface ConfigListener {
    void onConfig(InitConfig config);
}
