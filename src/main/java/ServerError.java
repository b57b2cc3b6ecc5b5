/**
 * An error that the sync service reports with status 12: a code and the text shown to the user.
 */
public class ServerError {

    private long code;
    private String text;

    public ServerError(long code, String text) {
        this.code = code;
        this.text = text;
    }

    public long getCode() {
        return code;
    }

    public String toString() {
        return text;
    }
}
