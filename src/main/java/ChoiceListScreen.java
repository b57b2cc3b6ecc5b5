/*
 * Shows the comma-separated entries of the service's scratch string 3 as a checkable list, one
 * ListItem per entry, all sharing one image. The user toggles entries with the select command. OK
 * hands the checked labels, joined by commas, to the QueueCallback, and cancel hands it an empty
 * string; both carry the resultMode given at construction. The static hasItems lets a caller test
 * the same string before building the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ChoiceListScreen extends PagedListCanvas implements CommandListener {
    private final Command okCommand = new Command(ShoZu.localizer.getString("ok"), Command.ITEM, 1);
    private final Command helpCommand = new Command(ShoZu.localizer.getString("help"), Command.ITEM, 2);
    private final Command aboutCommand = new Command(ShoZu.localizer.getString("about"), Command.ITEM, 3);
    private final Command exitCommand = new Command(ShoZu.localizer.getString("exit"), Command.ITEM, 4);
    private final Command selectCommand = new Command(ShoZu.localizer.getString("select"), Command.OK, 1);
    private final Command cancelCommand = new Command(ShoZu.localizer.getString("cancel"), Command.CANCEL, 1);
    /**
     * Set by a field initializer, which runs after super(...) returns and before the constructor
     * body, so its size is known when the check offsets are set.
     */
    private Image choiceImage = ShoZu.loadImage("/" + "resources" + "/" + "choice_off" + ".png");
    private ShoZu midlet;
    private QueueCallback callback = null;
    private int resultMode = 0;

    public ChoiceListScreen(ShoZu midlet, CogSyncService service, String prompt, QueueCallback callback, int resultMode) {
        super(prompt, 6, true, true);
        // Centres the check mark on the image, shifted by fixed amounts: a 30x20 image gives
        // checkX 15-5 = 10 and checkY 10-7 = 3.
        setCheckX((choiceImage.getWidth() >> 1) - 5);
        setCheckY((choiceImage.getHeight() >> 1) - 7);
        this.midlet = midlet;
        this.callback = callback;
        this.resultMode = resultMode;
        noItemsText = ShoZu.localizer.getString("notags");
        // Only device types 2 and 17 get select, help, about and exit; other devices get cancel,
        // plus OK when there are items.
        if (CogSyncService.getDeviceType() == 2 || CogSyncService.getDeviceType() == 17) {
            addCommand(selectCommand);
            addCommand(helpCommand);
            addCommand(aboutCommand);
            addCommand(exitCommand);
        }
        addCommand(cancelCommand);
        setCommandListener(this);
        loadItems(service);
        // OK is added only after loading, so an empty list never offers it.
        if (countItems() > 0) {
            addCommand(okCommand);
        }
    }

    private void loadItems(CogSyncService service) {
        String choices = null;
        try {
            choices = service.getScratchString(3);
        } catch (Exception ex) {
            // If the string can't be read, the method returns before setNoItems, so the list stays
            // empty without the no-items flag.
            return;
        }
        // Splits on commas: "a,,b" yields "a", "" and "b", while a trailing comma adds nothing
        // because the loop stops once i reaches the length.
        for (int i = 0, j; i < choices.length();) {
            j = choices.indexOf(',', i);
            if (j == -1) {
                j = choices.length();
            }
            addItem(new ListItem(choices.substring(i, j), choiceImage, null));
            i = j + 1;
        }
        if (countItems() == 0) {
            setNoItems(true);
        }

    }

    public static boolean hasItems(CogSyncService service) {

        String choices = null;
        try {
            choices = service.getScratchString(3);
        } catch (Exception ex) {
            return false;
        }
        // Any non-empty string counts, so "," returns true even though loadItems would build a
        // single item with an empty label.
        if (choices.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public void commandAction(Command command, Displayable displayable) {

        if (command == okCommand) {
            StringBuffer s = new StringBuffer();
            // For choices "a,b,c" with items 0 and 2 checked, the callback receives "a,c".
            int selected[] = getSelectedIndices();
            for (int i = 0; i < selected.length; i++) {
                if (i > 0)
                    s.append(",");
                s.append(getItemLabel(selected[i]));
            }
            callback.reportFailure(s.toString(), resultMode);

        } else if (command == cancelCommand) {
            callback.reportFailure("", resultMode);
        } else if (command == List.SELECT_COMMAND || command == selectCommand) {
            // Toggles the focused item; the index is passed on even when it is -1.
            toggleItemSelected(getSelectedIndexOrMinusOne());
            repaint();
        } else if (command == aboutCommand) {
            midlet.showAbout(this);
        } else if (command == helpCommand) {
            midlet.openHelp(true, this);
        } else if (command == exitCommand) {
            midlet.exitApp(false);
        }
    }
}
