/*
 * Stand-in for the phone's JSR-75 PIM API: javax.microedition.pim.PIMItem, one record of a PIM
 * list. Only the members the app calls. A field holds zero or more values, each with an
 * attribute bit mask.
 *
 * Errors follow JSR-75: an id that is not a field of the item type gives
 * IllegalArgumentException, a field the list does not support gives UnsupportedFieldException,
 * a getter of the wrong data type gives IllegalArgumentException, and a value index outside
 * 0..countValues(field)-1 gives IndexOutOfBoundsException.
 */
package javax.microedition.pim;

public interface PIMItem {

    /** Attribute mask of a value that has no attributes. */
    int ATTR_NONE = 0;

    /** Number of values the field holds. */
    int countValues(int field);

    /** The value at index of a string field. */
    String getString(int field, int index);

    /** The value at index of a string array field (elements without data are null). */
    String[] getStringArray(int field, int index);

    /** The attribute bit mask of the value at index. */
    int getAttributes(int field, int index);
}
