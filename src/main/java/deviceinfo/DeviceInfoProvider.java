package deviceinfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import logging.AdLogger;

/**
 * Fetches the advertising id from the system's advertising id service and hands it to the
 * registered listeners ("" when no such service answers).
 */
public class DeviceInfoProvider {

    public interface Listener {
        void onAdId(String adId);
    }

    private static DeviceInfoProvider instance;

    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean started;
    private String adId;

    private DeviceInfoProvider(Context context) {
        this.context = context;
    }

    public static synchronized DeviceInfoProvider getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds on to an activity.
            instance = new DeviceInfoProvider(context.getApplicationContext());
        }
        return instance;
    }

    /** Starts the fetch once. */
    public synchronized void init() {
        // started is set before binding, so a second call never binds again, even after a failed
        // bind.
        if (started) {
            return;
        }
        started = true;
        // Setting the package means only Google Play services can answer this action.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceConnection self = this;
                // The binder call blocks, so it runs off the main thread, where onServiceConnected
                // is called.
                new Thread(() -> {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    String id = "";
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // readException rethrows any error the service wrote into the reply.
                        binder.transact(1, data, reply, 0);
                        reply.readException();
                        id = reply.readString();
                    } catch (Exception e) {
                        AdLogger.log("DeviceInfoProvider", "ad id failed: " + e.getMessage());
                    } finally {
                        data.recycle();
                        reply.recycle();
                        // Unbound in finally, so the connection is dropped whether the read worked
                        // or not.
                        context.unbindService(self);
                    }
                    // A failed read delivers "".
                    deliver(id);
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            AdLogger.log("DeviceInfoProvider", "bind failed: " + e.getMessage());
        }
        // Without a bind, onServiceConnected never runs, so listeners get "" right away.
        if (!bound) {
            deliver("");
        }
    }

    /** The listener hears the id at once when it is known, else when it arrives. */
    public void register(Listener listener) {
        String id;
        synchronized (this) {
            // The check and the add share one lock, so deliver can't run in between and miss this
            // listener.
            id = adId;
            if (id == null) {
                listeners.add(listener);
                return;
            }
        }
        // Called outside the lock, so a slow listener does not block deliver.
        listener.onAdId(id);
    }

    private void deliver(String id) {
        List<Listener> waiting;
        synchronized (this) {
            // A null id becomes "", so register treats the id as known from now on.
            adId = id == null ? "" : id;
            // Listeners are copied and cleared under the lock, then called outside it. Each
            // listener hears the id only once.
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Listener listener : waiting) {
            listener.onAdId(adId);
        }
    }
}
