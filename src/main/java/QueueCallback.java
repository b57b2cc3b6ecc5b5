/**
 * Receives completion and failure reports, with an object id or a retry count.
 */
public interface QueueCallback {
    void onComplete();
    void reportFailure(String message, int objectId);
    void reportItemFailure(Object msg, int retries);
}
