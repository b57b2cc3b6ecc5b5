import java.util.TimerTask;

class PollTask extends TimerTask {
    private final SyncService owner;
	OutboxQueue target;

    PollTask(SyncService owner, OutboxQueue target) {
        this.owner = owner;
		this.target = null;
		this.target = target;
    }

    public void run() {
        target.resume();
    }
}
