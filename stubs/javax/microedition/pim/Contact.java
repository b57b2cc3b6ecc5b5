/*
 * Stand-in for the phone's JSR-75 PIM API: javax.microedition.pim.Contact, one address book
 * entry. Only the members the app calls, with the JSR-75 constant values. See PIM.java for which
 * fields the stand-in fills.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    /** Field ids (JSR-75 values). ADDR and NAME hold string arrays, the others strings. */
    int ADDR = 100;
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    /** Indexes into a NAME value. */
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    /** Attribute bit of a field's preferred value. */
    int ATTR_PREFERRED = 128;

    /** Index of the field's value marked ATTR_PREFERRED, or -1 when none is. */
    int getPreferredIndex(int field);
}
