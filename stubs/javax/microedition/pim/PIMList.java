/*
 * Stand-in for the phone's JSR-75 PIM API: javax.microedition.pim.PIMList, a list of PIM items.
 * Only the members the app calls. See PIM.java for where the data comes from.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    /** All items of the list, in file order. */
    Enumeration items() throws PIMException;

    /** Whether items of this list can hold the field; false for unknown field ids. */
    boolean isSupportedField(int field);
}
