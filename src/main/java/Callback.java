/**
 * Listener with two callbacks: one for a typed result carrying two values, one for a typed event.
 */
public interface Callback {

	public void onResult(int type, Object v1, Object v2);
	public void onEvent(int type, Object event);	
	
}
