/**
 * The Interface ValueListener.
 */
public interface ValueListener {
	
	/**
	 * On long changed.
	 * 
	 * @param value the value
	 */
	public void onLongChanged(long value);

	/**
	 * On int changed.
	 * 
	 * @param value the value
	 */
	public void onIntChanged(int value);
	
	
}
