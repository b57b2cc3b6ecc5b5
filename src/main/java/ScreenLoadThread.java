/**
 * Runs createScreen(6, false) on its own thread, so that screen is built and shown away from the
 * caller's thread.
 */
class ScreenLoadThread extends Thread {

	private final ShoZu shell;
	
	ScreenLoadThread(ShoZu shell) {
		this.shell = shell;
	}
	
	public void run() {
		shell.createScreen(6, false);
	}
}
