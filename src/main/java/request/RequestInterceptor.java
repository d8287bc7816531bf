package request;

import api.ApiRequest;
import params.RequestMeta;
import params.RequestParams;

/**
 * Adds common parameters to each API request.
 */
public interface RequestInterceptor {
    /**
     * Adds to params in place; api and arguments describe the call.
     */
    void intercept(ApiRequest<?> api, RequestMeta arguments, RequestParams params);
}
