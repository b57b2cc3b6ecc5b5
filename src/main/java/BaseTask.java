/**
 * Base of the object properties. A property is dirty while it holds a change that is still to be
 * sent, which is the flag AbstractProgressTask keeps as its cancel mark.
 */
public abstract class BaseTask {

    public abstract void markCancelled();

    public abstract boolean isCancelled();

    public void markDirty() {
        markCancelled();
    }

    public boolean isDirty() {
        return isCancelled();
    }
}
