// Stand-in for the Cocos engine's activity: runs GL-thread work on the main looper and logs callbacks.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Cocos2dxActivity extends Activity {

    private final Handler glThread = new Handler(Looper.getMainLooper());

    /**
     * Main thread here, not GL.
     */
    public void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }

    public void callback(String type, String content) {
        Log.d("Cocos2dxActivity", "callback: " + type + " " + content);
    }
}
