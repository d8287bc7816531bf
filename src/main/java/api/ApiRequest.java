package api;

/**
 * One API request answering T.
 */
public class ApiRequest<T> {
}
