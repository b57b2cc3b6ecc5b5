/*
 * Builds a checkable list of address-book contacts and writes the ticked values into a
 * ServerAddress. Mode 0, 1 or 2 picks the e-mail, phone or postal-address field. The constructor
 * does all the loading: it checks that name and field are supported, switches to another contact
 * list if the default one lacks the field, then adds one row per contact that has a value in that
 * field. Each row's label is the contact name, and its stored value is one field value. When OK is
 * pressed, commandAction joins the stored values of the ticked rows with commas and passes them to
 * the target.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;

// Lets the user pick contact values (e-mail, phone or address) for a target.
public class ContactPickerForm extends ItemListCanvas implements CommandListener {
    private SnapMIDlet midlet;
    private ServerAddress target;
    private final Command okCommand = new Command(SnapMIDlet.resources.getText("ok"), Command.ITEM, 1);
    private final Command helpCommand = new Command(SnapMIDlet.resources.getText("help"), Command.ITEM, 2);
    private final Command aboutCommand = new Command(SnapMIDlet.resources.getText("about"), Command.ITEM, 3);
    private final Command exitCommand = new Command(SnapMIDlet.resources.getText("exit"), Command.ITEM, 4);
    private final Command selectCommand = new Command("Select", Command.OK, 1);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);    

    /**
     * Chooses the contact field (0 e-mail, 1 phone, 2 address) and which ServerAddress setter OK
     * writes to.
     */
    private int mode;
    /**
     * Counts rows added; stays 0 when the constructor returns early.
     */
    private int itemCount = 0;
    /**
     * Static, so it is loaded once for the class; its size also sets the tick offsets below.
     */
    private static Image choiceOffIcon = SnapMIDlet.loadImage("/resources/choice_off.png");

    public ContactPickerForm(SnapMIDlet midlet, ServerAddress target, String title, int mode) {
        super(title, 6, true, true);

        // Centres the tick on the choice icon; a 16x16 icon gives 16>>1=8, so X offset 8-5=3 and Y
        // offset 8-7=1.
        setTickX((choiceOffIcon.getWidth() >> 1) - 5);
        setTickY((choiceOffIcon.getHeight() >> 1) - 7);

        this.mode = mode;
        this.target = target;
        this.midlet = midlet;

        addCommand(okCommand);

        // Platform 2 also gets select, help, about and exit; cancel is added last on every
        // platform.
        if (SyncService.getPlatform() == 2) {
            addCommand(selectCommand);
            addCommand(helpCommand);
            addCommand(aboutCommand);
            addCommand(exitCommand);
        }
        addCommand(cancelCommand);

        setCommandListener(this);

        // With no contacts the alert is shown and the form stays empty, so getContactCount reports
        // 0.
        Enumeration e = PimAccess.getContacts();
        if (e == null) {
            midlet.showAlert(SnapMIDlet.resources.getText("nocontacts"),
                    5000, midlet.getMainScreen());
            return;
        }

        // Verify the name fields are supported
        boolean fullName = true;  // formatted name is available
        // The formatted name is preferred; the structured NAME field is the fallback, and with
        // neither the form stops.
        if (!PimAccess.isFieldSupported(Contact.FORMATTED_NAME)) {
            fullName = false;
            if (!PimAccess.isFieldSupported(Contact.NAME)) {
                midlet.showAlert(SnapMIDlet.resources.getText("pime"),
                        5000, midlet.getMainScreen());
                return;
            }
        }

        // Stays 0 for a mode outside 0 to 2.
        int field = 0;
        switch (mode) {
            case 0:
                field = Contact.EMAIL;
                break;

            case 1:
                field = Contact.TEL;
                break;

            case 2:
                field = Contact.ADDR;
                break;
        }

        // Verify the specified field is supported
        if (PimAccess.isFieldSupported(field) == false) {
            // Look for a contact list supporting the field
            String[] lists = PimAccess.getContactListNames();
            if (lists.length == 0)
                midlet.showAlert(SnapMIDlet.resources.getText("pime"), 5000, midlet.getMainScreen());

            boolean found = false;
            // The first list supporting the field replaces the enumeration; later lists are not
            // checked.
            for (int i = 0; i < lists.length; i++) {
                if (PimAccess.isFieldSupportedInList(lists[i], field)) {
                    e = PimAccess.openContactList(lists[i]);
                    found = true;
                    break;
                }
            }
            if (found == false) {
                midlet.showAlert(SnapMIDlet.resources.getText("pime"), 5000, midlet.getMainScreen());
                return;
            }
        }

        // Iterate through all Contact objects
        while (e.hasMoreElements()) {
            Contact con = (Contact) e.nextElement();
            // Index of the field value to show; it stays 0, the first value, unless a later rule
            // changes it.
            int fav = 0;

            // Select the last phone value that carries attributes
            if (mode == 1) {
                int values = con.countValues(field);
                for (int i = 0; i < values; i++) {
                    if (con.getAttributes(field, i) != 0) {
                        fav = i;
                    }
                }
            }

            // Contacts with no value in the field get no row, so row indices do not follow
            // enumeration order.
            if (con.countValues(field) > 0) {
                String label;
                if (fullName == false) {
                    // With no NAME value, an array of five nulls leaves both parts absent, so the
                    // label becomes "No name".
                    String str[] = (con.countValues(Contact.NAME) > 0)
                            ? con.getStringArray(Contact.NAME, 0) : new String[5];
                    label = "";
                    if (str[Contact.NAME_GIVEN] != null) {
                        label += str[Contact.NAME_GIVEN];

                        // The space is added only after a non-empty given name; given "Ann" and
                        // family "Lee" give "Ann Lee", while family "Lee" alone gives "Lee".
                        if (!label.equals("")) {
                            label += " ";
                        }
                    }
                    if (str[Contact.NAME_FAMILY] != null) {
                        label += str[Contact.NAME_FAMILY];
                    }
                    if (label.equals("")) {
                        label = "No name";
                    }
                } else if (con.countValues(Contact.FORMATTED_NAME) > 0) {
                    label = con.getString(Contact.FORMATTED_NAME, 0);
                } else {
                    label = "No name";
                }
                // addItem returns the new row's index, which ties the stored value to this row.
                int index = addItem(new ListItem(label, choiceOffIcon, null));

                // On this platform use the preferred value of the field, if it has one
                if (SyncService.getPlatform() == 5 && con.getPreferredIndex(field) >= 0) {
                    fav = con.getPreferredIndex(field);
                }
                // Only one value per contact is stored; it is what OK later joins.
                setItemValue(index, con.getString(field, fav));
                itemCount++;
            }
        }

        // An empty list is not repainted; callers can detect this through getContactCount.
        if (itemCount == 0) {
            return;
        }

        repaint();
    }


    /**
     * OK writes the joined values and shows the target. Cancel goes back. Select toggles the
     * focused row. About, help and exit are handed to the midlet.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {  // pass the selected values to the target
            switch (mode) {
                case 0:
                    // An empty selection shows an error and leaves the target unchanged and the
                    // form open.
                    if (getSelectedCount() == 0) {
                        midlet.showError(SnapMIDlet.resources.getText("emptyaddress"));
                        return;
                    } else {
                        int[] selected = getSelectedIndices();

                        // Ticked rows holding "a@x" and "b@y" give "a@x,b@y", with no trailing
                        // comma.
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < selected.length; i++) {
                            if (i > 0) {
                                buffer.append(",");
                            }
                            buffer.append(getItemValue(selected[i]));
                        }
                        // E-mail addresses go into the host name; phone numbers go into the query
                        // and postal addresses into the path.
                        target.setHostName(buffer.toString());
                    }
                    break;

                case 1:
                    if (getSelectedCount() == 0) {
                        midlet.showError(SnapMIDlet.resources.getText("emptyaddress"));
                        return;
                    } else {
                        int[] selected = getSelectedIndices();

                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < selected.length; i++) {
                            if (i > 0) {
                                buffer.append(",");
                            }
                            buffer.append(getItemValue(selected[i]));
                        }
                        target.setQuery(buffer.toString());
                    }
                    break;

                case 2:
                    if (getSelectedCount() == 0) {
                        midlet.showError(SnapMIDlet.resources.getText("emptyaddress"));
                        return;
                    } else {
                        int[] selected = getSelectedIndices();

                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < selected.length; i++) {
                            if (i > 0) {
                                buffer.append(",");
                            }
                            buffer.append(getItemValue(selected[i]));
                        }
                        target.setPath(buffer.toString());
                    }
                    break;
            }
            // Reached for every mode; for a mode outside 0 to 2 the target is shown unchanged.
            midlet.showAddress(target);
        } else if (command == cancelCommand) {
            midlet.goBack();
        } else if (command == List.SELECT_COMMAND || command == selectCommand) {
            // Toggles only the focused row; the repaint shows the new tick state.
            int i = getFocusedIndex();
            toggleChecked(i);
            repaint();
        } else if (command == aboutCommand) {
            SnapMIDlet.showAbout(this);
        } else if (command == helpCommand) {
            midlet.showHelp(true, this);
        } else if (command == exitCommand) {
            midlet.exit(false);
        }
    }


    /**
     * Returns the number of rows added, which is 0 if loading stopped early or no contact had the
     * field.
     */
    public int getContactCount() {  // used externally
        return itemCount;
    }

}
