package params;

/**
 * Call details of one API request, handed to RequestInterceptor.
 */
public class RequestMeta {
}
