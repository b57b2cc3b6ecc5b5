/*
 * Timer task that resumes the PersistentQueue it was given each time it runs.
 */
import java.util.TimerTask;

class PollTask extends TimerTask {
    private final CogSyncService owner;
	PersistentQueue target;

    PollTask(CogSyncService owner, PersistentQueue target) {
        this.owner = owner;
		this.target = null;
		this.target = target;
    }

    public void run() {
        target.resume();
    }
}
