/*
 * Stand-in for the phone's JSR-75 PIM API: the PIM implementation behind PIM.getInstance(). It
 * offers one read-only contact list, "Contacts", read from the UTF-8 file named by the system
 * property "pim.contacts" each time the list is opened. The file format is described in PIM.java.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

final class TextFilePIM extends PIM {

    /** Name of the one contact list. */
    static final String LIST_NAME = "Contacts";

    /** System property naming the contacts file. */
    static final String FILE_PROPERTY = "pim.contacts";

    public String[] listPIMLists(int pimListType) {
        checkListType(pimListType);
        if (pimListType == CONTACT_LIST) {
            return new String[] { LIST_NAME };
        }
        return new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, LIST_NAME);
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        checkListType(pimListType);
        if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
            throw new IllegalArgumentException("invalid PIM list mode " + mode);
        }
        if (name == null) {
            throw new NullPointerException("PIM list name is null");
        }
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("no PIM lists of type " + pimListType);
        }
        if (!LIST_NAME.equals(name)) {
            throw new PIMException("no contact list named " + name);
        }
        if (mode != READ_ONLY) {
            throw new PIMException("the contact list is read-only");
        }
        return new TextFileContactList(readContacts());
    }

    private static void checkListType(int pimListType) {
        if (pimListType != CONTACT_LIST && pimListType != EVENT_LIST && pimListType != TODO_LIST) {
            throw new IllegalArgumentException("invalid PIM list type " + pimListType);
        }
    }

    /** The contacts of the file, in file order; empty when there is no file. */
    private static Vector readContacts() throws PIMException {
        Vector contacts = new Vector();
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return contacts;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            boolean first = true;
            String line;
            while ((line = in.readLine()) != null) {
                if (first && line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                first = false;
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                contacts.addElement(TextFileContact.parse(line));
            }
        } catch (IOException e) {
            throw new PIMException("cannot read contacts file " + path + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return contacts;
    }
}
