/*
 * Stand-in for the phone's JSR-75 PIM API: javax.microedition.pim.PIMException, thrown when a
 * list cannot be opened or read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
