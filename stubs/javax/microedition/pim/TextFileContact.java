/*
 * Stand-in for the phone's JSR-75 PIM API: one contact read from a line of the contacts file
 * (format in PIM.java). It holds the four supported fields FORMATTED_NAME, NAME, EMAIL and TEL;
 * errors follow JSR-75 as described in PIMItem.java.
 */
package javax.microedition.pim;

import java.util.Vector;

final class TextFileContact implements Contact {

    /** The supported fields; a field's position here is its slot in values and attributes. */
    private static final int[] FIELDS = { FORMATTED_NAME, NAME, EMAIL, TEL };

    /** Number of elements of a NAME value (family, given, other, prefix, suffix). */
    private static final int NAME_SIZE = 5;

    /** Lowest and highest standard Contact field ids. */
    private static final int FIRST_FIELD = 100;
    private static final int LAST_FIELD = 118;

    /** Per slot, the values (String, or String[] for NAME) and their attribute masks. */
    private final Object[][] values = new Object[FIELDS.length][];
    private final int[][] attributes = new int[FIELDS.length][];

    private TextFileContact() {
    }

    static boolean isSupported(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return true;
            }
        }
        return false;
    }

    /** Builds a contact from one non-comment line of the file. */
    static TextFileContact parse(String line) {
        Vector columns = split(line, ';');
        TextFileContact contact = new TextFileContact();

        String formattedName = column(columns, 0);
        if (formattedName.length() > 0) {
            contact.set(FORMATTED_NAME, new Object[] { formattedName }, new int[1]);
        } else {
            contact.set(FORMATTED_NAME, new Object[0], new int[0]);
        }

        String given = column(columns, 1);
        String family = column(columns, 2);
        if (given.length() > 0 || family.length() > 0) {
            String[] name = new String[NAME_SIZE];
            name[NAME_GIVEN] = given.length() > 0 ? given : null;
            name[NAME_FAMILY] = family.length() > 0 ? family : null;
            contact.set(NAME, new Object[] { name }, new int[1]);
        } else {
            contact.set(NAME, new Object[0], new int[0]);
        }

        contact.setList(EMAIL, column(columns, 3));
        contact.setList(TEL, column(columns, 4));
        return contact;
    }

    /** Fills a field from a ','-separated column; a leading '*' marks the preferred value. */
    private void setList(int field, String column) {
        Vector parts = split(column, ',');
        Vector found = new Vector();
        int preferred = -1;
        for (int i = 0; i < parts.size(); i++) {
            String value = (String) parts.elementAt(i);
            boolean isPreferred = value.startsWith("*");
            if (isPreferred) {
                value = value.substring(1).trim();
            }
            if (value.length() == 0) {
                continue;
            }
            if (isPreferred) {
                // Only one value of a field can be preferred; a later mark replaces an earlier one.
                preferred = found.size();
            }
            found.addElement(value);
        }
        Object[] fieldValues = new Object[found.size()];
        found.copyInto(fieldValues);
        int[] fieldAttributes = new int[fieldValues.length];
        if (preferred >= 0) {
            fieldAttributes[preferred] = ATTR_PREFERRED;
        }
        set(field, fieldValues, fieldAttributes);
    }

    private void set(int field, Object[] fieldValues, int[] fieldAttributes) {
        int slot = slot(field);
        values[slot] = fieldValues;
        attributes[slot] = fieldAttributes;
    }

    public int countValues(int field) {
        return values[slot(field)].length;
    }

    public String getString(int field, int index) {
        int slot = slot(field);
        if (field == NAME) {
            throw new IllegalArgumentException("field " + field + " holds string arrays");
        }
        checkIndex(slot, field, index);
        return (String) values[slot][index];
    }

    public String[] getStringArray(int field, int index) {
        int slot = slot(field);
        if (field != NAME) {
            throw new IllegalArgumentException("field " + field + " holds strings");
        }
        checkIndex(slot, field, index);
        String[] value = (String[]) values[slot][index];
        String[] copy = new String[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }

    public int getAttributes(int field, int index) {
        int slot = slot(field);
        checkIndex(slot, field, index);
        return attributes[slot][index];
    }

    public int getPreferredIndex(int field) {
        int[] fieldAttributes = attributes[slot(field)];
        for (int i = 0; i < fieldAttributes.length; i++) {
            if ((fieldAttributes[i] & ATTR_PREFERRED) != 0) {
                return i;
            }
        }
        return -1;
    }

    /** The slot of a supported field; rejects unknown and unsupported field ids. */
    private static int slot(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return i;
            }
        }
        if (field < FIRST_FIELD || field > LAST_FIELD) {
            throw new IllegalArgumentException("not a contact field: " + field);
        }
        throw new UnsupportedFieldException("contact field " + field + " is not supported");
    }

    private void checkIndex(int slot, int field, int index) {
        if (index < 0 || index >= values[slot].length) {
            throw new IndexOutOfBoundsException("value " + index + " of field " + field
                    + ", which has " + values[slot].length);
        }
    }

    /** The trimmed column at index, or "" when the line has fewer columns. */
    private static String column(Vector columns, int index) {
        return index < columns.size() ? (String) columns.elementAt(index) : "";
    }

    /** Splits text at each separator and trims the parts. */
    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                parts.addElement(text.substring(start).trim());
                return parts;
            }
            parts.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
    }
}
