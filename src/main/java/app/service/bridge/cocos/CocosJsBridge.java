/*
 * Delivers SDK events to a Cocos game script through reflection, with the engine classes looked up
 * by name at runtime. Each callback goes two ways: directly to the activity's callback method, and
 * through a main-thread post that either queues it in pending or runs window.XSSdkCallback on the
 * GL thread. The ready flag decides which: onReady turns queueing on, and flush turns it off and
 * replays the queue in order through callback. setActivity must come first, since callback drops
 * events while no activity is held.
 */
package app.service.bridge.cocos;

import app.service.bridge.JsBridge;
import app.service.util.ErrorLog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrera.android.xsbusi.XSBusi;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class CocosJsBridge implements JsBridge {
    
    public static CocosJsBridge instance;
    /**
     * Posting through this handler makes dispatchCallback, and with it every queue write, run on
     * the main thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public static CocosJsBridge getInstance() {
        if (instance == null) {
            instance = new CocosJsBridge();
        }
        return instance;
    }

    /**
     * Weak and static: the bridge does not keep the activity alive, and callback treats a
     * collected activity like a missing one.
     */
    public static WeakReference<Activity> activityRef;

    public Method evalStringMethod;
    public Method runOnGLThreadMethod;
    public Method callbackMethod;

    /**
     * While true, dispatchCallback queues calls in pending instead of evaluating them; onReady
     * sets it and flush clears it.
     */
    public volatile boolean ready = false;
    public LinkedList<PendingCall> pending = new LinkedList<>();
    
    public CocosJsBridge() {

        try {
            // initialize=false loads the class without running its static initializers. A failure
            // in this block leaves the remaining lookups null; dispatchCallback then fails inside
            // its try and logs an error.
            Class<?> javascriptJavaBridge = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge", false, XSBusi.context.getClassLoader());
            evalStringMethod = javascriptJavaBridge.getDeclaredMethod("evalString", String.class);
            evalStringMethod.setAccessible(true);

            Class<?> cocos2dxActivity = Class.forName("org.cocos2dx.lib.Cocos2dxActivity", false, XSBusi.context.getClassLoader());
            runOnGLThreadMethod = cocos2dxActivity.getDeclaredMethod("runOnGLThread", Runnable.class);
            runOnGLThreadMethod.setAccessible(true);
        } catch (Exception ex) {
            ErrorLog.logError("ERROR_CocosJsBridge_Init");
            Log.w("foox", "CocosJsBridge init error", ex);
        }

        // Looked up in its own block, so a missing callback method does not undo the two lookups
        // above. When it stays null, the invoke in callback throws and is ignored.
        try {
            Class<?> cocos2dxActivity = Class.forName("org.cocos2dx.lib.Cocos2dxActivity", false, XSBusi.context.getClassLoader());
            callbackMethod = cocos2dxActivity.getDeclaredMethod("callback", String.class, String.class);
            callbackMethod.setAccessible(true);
        } catch (Exception ignored) {
        }

    }

    public void onReady() {
        ready = true;
    }

    public void setActivity(Activity ref) {
        activityRef = new WeakReference<>(ref);
        // Calls queued before the activity change are discarded, not replayed.
        pending.clear();
    }

    public void flush() {
        // Cleared before the replay, so each replayed call, once posted, is evaluated rather than
        // queued again.
        ready = false;
        if (pending == null || pending.isEmpty()) {
            return;
        }
        // Replays in insertion order; each goes through callback again, so the activity's callback
        // method is invoked for it again too.
        while (pending.size() > 0) {
            PendingCall call = pending.removeFirst();
            callback(call.eventName, call.payload);
        }
    }
    
    public void callback(String type, String content) {
        // With no live activity the event is logged and dropped; nothing is queued.
        if (activityRef == null || activityRef.get() == null){
            ErrorLog.logError("ERROR_CocosJsBridge_XSSdkCallback_1");
            return;
        }
        // ready is read when the posted task runs on the main thread, not at this call.
        mainHandler.post(() -> dispatchCallback(type, content));
        try {
            callbackMethod.invoke(activityRef.get(), type, content);
        } catch (Exception ignored) {
        }
    }

    public void put(String key, String value) {
        callback(key, value);
    }

    private void dispatchCallback(String type, String content) {
        if (ready) {
            PendingCall call = new PendingCall();
            call.eventName = type;
            call.payload = content;
            pending.add(call);
        } else {
            try {
                runOnGLThreadMethod.invoke(activityRef.get(), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both arguments are escaped so quotes or line breaks cannot end the
                            // script's string literal, e.g. it's becomes it\'s. A null argument is
                            // formatted as the text null.
                            evalStringMethod.invoke(null, String.format("window.XSSdkCallback('%s','%s')", jsString(type), jsString(content)));
                        } catch (Exception ex) {
                            ErrorLog.logError("ERROR_CocosJsBridge_XSSdkCallback_2");
                        }
                    }
                });
            } catch (Exception ex) {
                ErrorLog.logError("ERROR_CocosJsBridge_XSSdkCallback_3");
            }
        }
    }

    /** The text as the inside of a single-quoted script string: the script reads back the same text. */
    private static String jsString(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
}
