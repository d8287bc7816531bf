package app.tracking;

import android.app.Application;

import app.ads.mediation.AdManager;
import app.core.ServiceManager;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The application named in the manifest: keeps the Application for the app side and starts what
 * the app side expects to be running.
 */
public class SdkBootstrap extends Application {

    public static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are filled before the inits below run.
        application = this;
        XSBusi.context = this;
        Analytics.init(this);
        AdManager.initSdks(this);
        ServiceManager.getInstance().checkServices();
    }
}
