package http;

/**
 * Only GET is listed, so no other method can be named through this enum.
 */
public enum HttpMethod {
    GET
}
