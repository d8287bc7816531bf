// Stand-in for the Billow ad SDK's HTTP request handler: keeps the application.
package com.billow.sdk.common.http.model;

import android.app.Application;

public class RequestHandler {

    public final Application application;

    public RequestHandler(Application application) {
        this.application = application;
    }
}
