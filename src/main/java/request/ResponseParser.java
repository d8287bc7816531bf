package request;

/**
 * The default parser of API responses, installed by SdkInitializer when none is set.
 */
public class ResponseParser {
}
