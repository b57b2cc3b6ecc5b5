/**
 * Observers implement TaskListener to receive event messages.
 */
public interface TaskListener {

  /**
   * 
   * @param type
   * @param topic
   * @param data
   */
  public void onEventWithData(int type, Object topic, Object data);

  /**
   * 
   * @param type
   * @param data
   */
  public void onEvent(int type, Object data);
}
