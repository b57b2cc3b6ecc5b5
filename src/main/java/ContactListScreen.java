/*
 * Shows the stored contacts as a selectable list and hands the chosen contact's label back to the
 * main screen. The constructor registers the commands, fills the list from the SyncService, and
 * only then adds OK, so OK exists only when at least one item was loaded. OK and the list's select
 * command both call midlet.showMainWithEvent with the selected label, while Cancel returns to the
 * main screen without posting anything.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ContactListScreen
        extends ItemListCanvas
        implements CommandListener {
    private final Command okCommand = new Command(SnapMIDlet.resources.getString("ok"),
            Command.ITEM, 1);
    private final Command helpCommand = new Command(SnapMIDlet.resources.getString("help"),
            Command.ITEM, 2);
    private final Command aboutCommand = new Command(SnapMIDlet.resources.getString("about"),
            Command.ITEM, 3);
    private final Command exitCommand = new Command(SnapMIDlet.resources.getString("exit"),
            Command.ITEM, 4);
    /**
     * Unlike the other commands, its label is a fixed string rather than a resources lookup.
     */
    private final Command cancelCommand = new Command("Cancel",
            Command.CANCEL, 1);


    private SnapMIDlet midlet;
    private SyncService session;

    public ContactListScreen(SnapMIDlet midlet, SyncService session, String title) {
        super(title, 6, true, true);
        this.midlet = midlet;
        this.session = session;

        // Only platform id 2 gets Help, About and Exit on this screen; other platforms see Cancel
        // and, when contacts were loaded, OK.
        if (SyncService.getPlatformId() == 2) {
            super.addCommand(helpCommand);
            super.addCommand(aboutCommand);
            super.addCommand(exitCommand);
        }

        super.addCommand(cancelCommand);
        super.setCommandListener(this);
        this.loadContacts(session);
        if (getCount() > 0) super.addCommand(okCommand);
    }

    public void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            this.midlet.showMainWithEvent((Object)getItem(getSelectedIndex()).getLabel());
        } else if (c == cancelCommand) {
            this.midlet.showMainScreen();
        } else if (c == List.SELECT_COMMAND) {
            this.midlet.showMainWithEvent((Object)getItem(getSelectedIndex()).getLabel());
        } else if (c == aboutCommand) {
            SnapMIDlet.showAbout(this);
        } else if (c == helpCommand) {
            this.midlet.showHelp(true, this);
        } else if (c == exitCommand) {
            this.midlet.exit(false);
            }
        return;
    }
    /**
     * Each entry is wrapped in a Participant, and excluded ones are skipped. setEmpty(true) is
     * called only when the service returns no entries at all, so a result where every entry is
     * excluded leaves an empty list that is not flagged empty.
     */
    private void loadContacts(SyncService session) {
        Vector contacts = session.listEntries(1537L);
        if (contacts.size() != 0) {
            for (int i = 0; i < contacts.size(); i++) {
                Participant p = new Participant((RecordSet)contacts.elementAt(i));
                if (!p.isExcluded()) {
                    ListItem item = new ListItem(p.getTextValue(), null, null);
                    addItem(item);
                }
            }
        } else setEmpty(true);
    }
}
