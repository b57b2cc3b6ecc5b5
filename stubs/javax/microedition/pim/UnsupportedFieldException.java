/*
 * Stand-in for the phone's JSR-75 PIM API: javax.microedition.pim.UnsupportedFieldException,
 * thrown when an item is asked for a field its list does not support.
 */
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException {

    public UnsupportedFieldException(String message) {
        super(message);
    }
}
