import java.util.TimerTask;

/**
 * The TimerTask calling back to the owner.
 */
final class OwnerTimerTask extends TimerTask {

	PersistentQueue owner = null;

	/**
	 * Construct OwnerTimerTask for PersistentQueue.
	 * @param owner PersistentQueue for callback.
	 */
	OwnerTimerTask( PersistentQueue owner) {
		this.owner = owner;
	}

	/**
	 * Calls resume on the owner queue.
	 */
	public void run() {
		// Runs on the Timer thread, so resume is called from there and not from the UI thread.
		owner.resume();
	}
	
}
