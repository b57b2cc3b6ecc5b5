/*
 * Shows an exit prompt that reports how many items the session still has queued and offers Cancel,
 * About, Help and Exit through a pop-up options menu. Soft-key commands and menu choices both lead
 * to the same few actions on the app object: exit, restore the previous screen, or minimise.
 * Minimising takes two steps on this same form. First, minimise() swaps the minimise command for a
 * resume command and drops Cancel from the menu. Then resume() swaps in a second OK command,
 * retitles the form and calls app.setScreen(null). Device types 1, 2, 5, 10 and 17 get a different
 * text and no minimise command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class ExitForm extends Form implements CommandListener, MenuListener
{

    /**
     * The label and text are set in the constructor and then overwritten by minimise() and
     * resume(), so this one item carries every message the form shows.
     */
    StringItem textItem = new StringItem(MarkupForm.labelPrefix, "",
            Item.PLAIN);
    private MenuScreen menuDisplay = null;
    private MenuItem exitMenu = null;
    private MenuItem cancelMenuItem = null;
    private MenuItem aboutMenuItem = null;
    private MenuItem helpMenuItem = null;
    private MenuItem exitMenuItem = null;
    private final Command optionsCommand = ShoZu.getOptionsCommand();
    private final Command minimiseCommand = ShoZu.makeDefaultCommand(ShoZu.localizer.getString("minimise"));
    private final Command exitAppCommand = ShoZu.getExitCommand();
    private final Command resumeCommand = ShoZu.getOkCommand();
    private final Command minimiseAltCommand = ShoZu.getOkCommand();
    private ShoZu app;

    public ExitForm(ShoZu app, CogSyncService session)
    {
        super(ShoZu.localizer.getString("exitquerytitle"));

        this.app = app;

        textItem.setFont(PagedListCanvas.smallPlainFont);
        textItem.setLabel(ShoZu.localizer.getString("exittitle"));
        String qText;
        // These five device types must match the list that withholds the minimise command below;
        // if only one list changes, the text and the commands will disagree.
        if ((CogSyncService.getDeviceType() == 1) ||
            (CogSyncService.getDeviceType() == 2) ||
            (CogSyncService.getDeviceType() == 17) ||
            (CogSyncService.getDeviceType() == 5) ||
            (CogSyncService.getDeviceType() == 10))
        {
            // The format fills one integer placeholder with the session's queue size and takes no
            // string arguments. For example, a queue of 3 yields the localized text with 3 in it.
            qText = ShoZu.localizer.format("nominexittextf", new String[0],
                new int[]
                {
                    session.getQueueSize()
                });
        }
        else
        {
            qText = ShoZu.localizer.format("exittextf", new String[0],
                new int[]
                {
                    session.getQueueSize()
                });
        }
        textItem.setText(qText);

        this.setCommandListener(this);
        this.append(textItem);

        // The menu is only displayed when the options command is chosen; building it here keeps
        // the same MenuItem objects alive, so minimise() can later remove one of them.
        menuDisplay = new MenuScreen(app.getDisplay());
        exitMenu = new MenuItem(this,
                ShoZu.localizer.getString("exitm"), null,
                null, null);
        // cancelMenuItem is kept in a field because minimise() removes this exact object from the
        // menu.
        cancelMenuItem = new MenuItem(1, null,
                ShoZu.localizer.getString("cancel"), null,
                null, this);
        exitMenu.addChild(cancelMenuItem);
        exitMenu.addChild(new MenuItem(2, null,
                ShoZu.localizer.getString("about"), null,
                null, this));
        exitMenu.addChild(new MenuItem(3, null,
                ShoZu.localizer.getString("help"), null,
                null, this));
        exitMenu.addChild(new MenuItem(4, null,
                ShoZu.localizer.getString("exit"), null,
                null, this));
        // This is the negation of the device test above: only the device types that get the plain
        // exit text also get a minimise command.
        if ((CogSyncService.getDeviceType() != 1) &&
            (CogSyncService.getDeviceType() != 2) &&
            (CogSyncService.getDeviceType() != 17) &&
            (CogSyncService.getDeviceType() != 5) &&
            (CogSyncService.getDeviceType() != 10))
        {
            this.addCommand(minimiseCommand);
        }
        this.addCommand(optionsCommand);
    }

    /**
     * Choices are told apart by comparing the item's label with localized strings, not by the
     * numeric ids given at construction, so two entries with the same localized text would trigger
     * the first matching branch.
     */
    public void onMenuAction(MenuItem e)
    {
        if (e.getLabel().equals(ShoZu.localizer.getString("exit")))
        {
            app.exitApp(true);
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("about")))
        {
            app.showAbout(this);
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("help")))
        {
            app.openHelp(false, this);
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("cancel")))
        {
            app.restoreScreen();
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("minimise")))
        {
            minimise();
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("ok")))
        {
            resume();
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("resume")))
        {
            app.restoreScreen();
        }
    }

    /**
     * Commands are matched by object identity against the fields above. The branches are tested in
     * order, so the first field that is the same object as c wins.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == minimiseCommand)
        {
            minimise();
        }
        else if (c == optionsCommand)
        {
            menuDisplay.show(exitMenu);
        }
        else if (c == resumeCommand)
        {
            resume();
        }
        else if (c == minimiseAltCommand)
        {
            app.restoreScreen();
        }
        else if (c == exitAppCommand)
        {
            app.exitApp(true);
        }
    }

    /**
     * This runs after minimise() has put resumeCommand on the form. It replaces that command with
     * minimiseAltCommand, which commandAction maps to restoreScreen, and then calls
     * setScreen(null).
     */
    private void resume()
    {
        this.removeCommand(resumeCommand);
        this.addCommand(minimiseAltCommand);
        this.setTitle(ShoZu.localizer.getString("resumeh"));
        textItem.setText(ShoZu.localizer.getString("resumet"));
        app.setScreen(null);
    }

    /**
     * Cancel is removed so the menu no longer offers to cancel once the user chose to minimise.
     * The label is cleared so only the warning text is shown.
     */
    private void minimise()
    {
        exitMenu.removeChild(cancelMenuItem);
        this.removeCommand(minimiseCommand);
        this.addCommand(resumeCommand);
        textItem.setLabel("");
        textItem.setText(ShoZu.localizer.getString("minimisew"));
    }
}
