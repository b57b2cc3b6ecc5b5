/**
 * Callback that takes a result code and data and may throw any exception.
 */
public interface ResponseHandler {
  
  public void handle( int code, Object data) throws Exception;
  
}
