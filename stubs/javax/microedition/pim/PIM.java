/*
 * Stand-in for the phone's JSR-75 PIM API: javax.microedition.pim.PIM, the entry point to the
 * phone's address book. MicroEmulator 2.0.4 has no PIM package, so the build gets this one.
 *
 * There is one contact list, named "Contacts". Each time it is opened it is read from a small
 * UTF-8 text file whose path is the system property "pim.contacts" (for example
 * -Dpim.contacts=stubs/contacts.txt). When the property is unset or the file does not exist the
 * list is empty; any other read error makes openPIMList throw PIMException. The list is
 * read-only.
 *
 * File format, one contact per line:
 *
 *   formatted name ; given name ; family name ; e-mail, e-mail, ... ; phone, phone, ...
 *
 *   - Columns are separated by ';' and multiple e-mails or phones by ','; surrounding spaces are
 *     trimmed, so values cannot contain ';' or ','.
 *   - An empty column means the contact has no value there. Missing trailing columns count as
 *     empty, and columns after the fifth are ignored.
 *   - An e-mail or phone written with a leading '*' is the contact's preferred one
 *     (Contact.ATTR_PREFERRED); all other values have no attributes (PIMItem.ATTR_NONE).
 *   - Blank lines and lines starting with '#' are skipped; a leading byte order mark is ignored.
 *
 * How the columns map to JSR-75 fields:
 *
 *   formatted name -> Contact.FORMATTED_NAME (one string value, if not empty)
 *   given, family  -> Contact.NAME (one string array value of 5 elements, NAME_GIVEN and
 *                     NAME_FAMILY filled, the others null; present if either is not empty)
 *   e-mails        -> Contact.EMAIL (one string value per address)
 *   phones         -> Contact.TEL (one string value per number)
 *
 * The list supports exactly these four fields, whatever the file holds, so isSupportedField is
 * true for FORMATTED_NAME, NAME, EMAIL and TEL and false for everything else (ADDR included).
 * Reading a supported field a contact has no value for gives countValues 0 and
 * IndexOutOfBoundsException from the getters, as on a phone.
 */
package javax.microedition.pim;

public abstract class PIM {

    /** List type of contact lists. */
    public static final int CONTACT_LIST = 1;
    /** List type of event lists (this stand-in has none). */
    public static final int EVENT_LIST = 2;
    /** List type of to-do lists (this stand-in has none). */
    public static final int TODO_LIST = 3;

    /** Open modes. */
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    /** Returns the single PIM instance, backed by the file named by "pim.contacts". */
    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new TextFilePIM();
        }
        return instance;
    }

    /** Names of the lists of the given type; the default list comes first. */
    public abstract String[] listPIMLists(int pimListType);

    /** Opens the default list of the given type. */
    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** Opens the named list of the given type. */
    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
