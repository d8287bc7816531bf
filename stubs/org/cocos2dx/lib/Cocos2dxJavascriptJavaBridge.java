// Stand-in for the Cocos engine's JavaScript bridge: logs and keeps each evaluated script.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {

    public static final List<String> evaluated = new CopyOnWriteArrayList<>();

    /**
     * Records script; evaluates nothing.
     */
    public static void evalString(String script) {
        Log.d("Cocos2dxJavascriptJavaBridge", "evalString: " + script);
        evaluated.add(script);
    }
}
