/*
 * Hands out the single CocosJsBridge instance through the JsBridge interface.
 */
package app.service.bridge;

import app.service.bridge.cocos.CocosJsBridge;

public class BridgeLocator {
    public static JsBridge getJsBridge() {
        return CocosJsBridge.getInstance();
    }
}
