/**
 * Receives an integer event code together with an optional payload object.
 */
public interface EventCallback {
	void onEvent(int command, Object obj);

}
