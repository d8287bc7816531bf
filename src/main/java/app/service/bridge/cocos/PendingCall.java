/*
 * One deferred bridge event, its type and payload, held until flush replays it.
 */
package app.service.bridge.cocos;

public class PendingCall {
    public String eventName;
    public String payload;
}
