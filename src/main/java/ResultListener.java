/**
 * Callback taking a success flag and a result object from an operation.
 */
public interface ResultListener {

    public void onResult(boolean success, Object result);
}
