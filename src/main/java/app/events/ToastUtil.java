/*
 * Shows toasts on the main thread by reusing one Toast. The first Toast it creates is wrapped so
 * that errors raised while the Toast handles its internal messages are ignored. The static block
 * finds the hidden mTN and mHandler fields by reflection. hookToastHandler then replaces that
 * handler with a SafeToastHandler that forwards messages to the original.
 */
package app.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastUtil {
    /**
     * The single reused Toast, written and read only inside runnables posted to mainHandler.
     */
    public static Toast toast;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Field tnField;
    public static Field handlerField;

    static {
        //通过反射拿到Toast内部的Handler,用于拦截其异常
        try {
            // If either field is missing, the fields stay null and hookToastHandler fails inside
            // its own catch, leaving the toast unwrapped.
            tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            handlerField = tnField.getType().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
        } catch (Exception ignored) {
        }
    }

    public static void hookToastHandler(Toast toast) {
        try {
            Object tn = tnField.get(toast);
            Handler preHandler = (Handler) handlerField.get(tn);
            // This runs inside the main-thread runnable, so the no-argument Handler constructor
            // ties the wrapper to the main looper.
            handlerField.set(tn, new SafeToastHandler(preHandler));
        } catch (Exception e) {
        }
    }

    public static class SafeToastHandler extends Handler {
        public Handler target;

        public SafeToastHandler(Handler target) {
            this.target = target;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // The base dispatch calls handleMessage below, so any exception from the original
                // handler stops here.
                super.dispatchMessage(msg);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void handleMessage(Message msg) {
            target.handleMessage(msg);
        }
    }

    public static Toast getToast() {
        return toast;
    }

    public static Toast setToast(Toast toast) {
        ToastUtil.toast = toast;
        return toast;
    }

    public static void showToast(Context context, final CharSequence tip, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getToast() == null) {
                    // Using the application context means the cached Toast does not hold on to the
                    // caller's context.
                    setToast(Toast.makeText(context.getApplicationContext(), tip, duration));
                    hookToastHandler(getToast());
                } else {
                    // Later calls update the existing Toast instead of creating a new one, so
                    // rapid calls replace the text shown.
                    getToast().setDuration(duration);
                    getToast().setText(tip);
                }
                getToast().show();
            }
        });
    }

}
