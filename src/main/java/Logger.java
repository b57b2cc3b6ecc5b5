/*
 * Builds timestamped log lines and prints them to standard output; logError also prints the
 * exception's stack trace. Both writers are synchronized on the instance, so concurrent callers
 * never interleave a half-built line. close shuts the output stream and storage connection fields
 * if set, ignores their failures and nulls each, so a repeated call does nothing.
 */
import java.io.DataOutputStream;
import java.util.Date;

public class Logger {
    StorageConnection connection = null;
    DataOutputStream output = null;
    
	public synchronized void logError(Object o, String message, Throwable ex) {
        StringBuffer sb = new StringBuffer();
        sb.append("<ERROR><");
        sb.append((new Date()).toString());
        sb.append("><");
        // Both o and ex are dereferenced, so neither may be null.
        sb.append(o.getClass().getName());
        sb.append(":").append(message);
        sb.append("> ");
        sb.append(ex.toString());
        sb.append("\n");
        
        ex.printStackTrace();
		writeLine(sb);
	}
    private void writeLine(StringBuffer sb) {
		System.out.println(sb.toString());
    }
    public synchronized void log(int type, String message) {
        // Only error messages are written
        if(type > 1) {
            return;
        }
		StringBuffer sb = new StringBuffer();
		switch(type) {
			case 1: 
				sb.append("<ERROR><");
				break;
            case 2: 
                sb.append("<INFO><");
                break;
			case 3:
				sb.append("<DEBUG><");
				break;
		}
		sb.append((new Date()).toString());
		sb.append("> ");
		sb.append(message);
		message = null;
		sb.append("\n");
		writeLine(sb);
    }
    public void close() {
        if(output != null) {
            try {
                output.close();
            } catch (Exception ex) {}
            output=null;
        }
        if(connection != null) {
            try {
                connection.close();
            } catch (Exception ex) {}
            connection=null;
        }
    }
}
