/*
 * Stand-in for the phone's JSR-75 PIM API: the read-only "Contacts" list returned by
 * PIM.openPIMList, holding the contacts read from the file named by "pim.contacts" (format in
 * PIM.java).
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

final class TextFileContactList implements ContactList {

    private final Vector contacts;

    TextFileContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() throws PIMException {
        return ((Vector) contacts.clone()).elements();
    }

    public boolean isSupportedField(int field) {
        return TextFileContact.isSupported(field);
    }
}
