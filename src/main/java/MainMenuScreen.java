/*
 * Shows the application's main screen as a paged list of up to three rows: all files,
 * destinations, and the latest visitor comment when there are any, rebuilt whenever the session
 * reports event 0. Opening a row from the list or from the options menu switches screens by row
 * position (0, 1, or any other), in most branches after removing this screen as a session
 * listener. The options command refreshes the transfers label and the account-details entry before
 * showing the menu, whose choices arrive in onMenuAction matched by label text.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MainMenuScreen extends PagedListCanvas implements CommandListener, TaskListener, MenuListener, QueueCallback {
    private final Command openCommand;
    private final Command exitCommand;
    private final Command optionsCommand;
    private ShoZu app;
    private MenuScreen screenManager;
    private MenuItem mainMenu;
    private MenuItem transfersItem;
    private MenuItem settingsMenu;
    private MenuItem accountDetailsItem;
    private CogSyncService session;
    private ProgressForm waitAlert;
    /**
     * Loaded here and scaled in the constructor; newCommentsIcon is the unread badge added to the
     * comments row.
     */
    private Image allFilesIcon;
    private Image destinationsIcon;
    private Image commentsIcon;
    private Image newCommentsIcon;
    /**
     * Whether the app holds file permissions; without them the file count is never queried.
     */
    private boolean hasFiles;

    public MainMenuScreen(ShoZu app, CogSyncService session, String title) {
        super(title, 4, true, true);
        this.openCommand = ShoZu.makePositiveCommand(ShoZu.localizer.getString("open"));
        this.exitCommand = ShoZu.getExitCommand();
        this.optionsCommand = ShoZu.getOptionsCommand();
        this.screenManager = null;
        this.mainMenu = null;
        this.transfersItem = null;
        this.settingsMenu = null;
        this.accountDetailsItem = null;
        this.session = null;
        this.waitAlert = null;
        this.allFilesIcon = ShoZu.loadImage("/resources/AllFiles.png");
        this.destinationsIcon = ShoZu.loadImage("/resources/Destinations.png");
        this.commentsIcon = ShoZu.loadImage("/resources/VisitorComments.png");
        this.newCommentsIcon = ShoZu.loadImage("/resources/NewVisitorComments.png");
        this.hasFiles = false;
        this.app = app;
        this.session = session;
        this.hasFiles = app.hasFilePermissions();
        // The first three icons are scaled to the inherited row dimensions, and the row dimensions
        // are then reset to the scaled all-files icon so rows match the real icon size.
        this.allFilesIcon = ImageLoader.scaleDownToHeight(this.allFilesIcon, this.imageWidth, this.itemHeight);
        this.destinationsIcon = ImageLoader.scaleDownToHeight(this.destinationsIcon, this.imageWidth, this.itemHeight);
        this.commentsIcon = ImageLoader.scaleDownToHeight(this.commentsIcon, this.imageWidth, this.itemHeight);
        this.imageWidth = this.allFilesIcon.getWidth();
        this.itemHeight = this.allFilesIcon.getHeight();
        // The "new comments" badge is shown at half size when the remaining row width holds 20 characters or fewer
        this.labelWidth = ((getWidth() - this.imageWidth) - computeImageWidth(5)) / ListItem.getTextFont().charWidth(' ') > 20 ? this.newCommentsIcon.getWidth() : this.newCommentsIcon.getWidth() >> 1;
        this.thumbHeight = ((getWidth() - this.imageWidth) - computeRowHeight(5)) / ListItem.getTextFont().charWidth(' ') > 20 ? this.newCommentsIcon.getHeight() : this.newCommentsIcon.getHeight() >> 1;
        // labelWidth and thumbHeight act as the badge's target size here and are then set to the
        // size it actually scaled to.
        this.newCommentsIcon = ImageLoader.scaleDownToHeight(this.newCommentsIcon, this.labelWidth, this.thumbHeight);
        this.labelWidth = this.newCommentsIcon.getWidth();
        this.thumbHeight = this.newCommentsIcon.getHeight();
        if ((CogSyncService.getDeviceType() == 2 || CogSyncService.getDeviceType() == 17) && CogSyncService.getScreenClass() != 0) {
            this.textInset = -4;
        }
        this.screenManager = new MenuScreen(app.getDisplay());
        this.mainMenu = new MenuItem(this, ShoZu.localizer.getString("mainm"), null, null, null);
        // The Open menu entry exists only on non-SEMC devices, so onMenuAction's open branch can't
        // be reached on them.
        if (!StorageLocations.isSemcDevice()) {
            this.mainMenu.addChild(new MenuItem(1, null, ShoZu.localizer.getString("open"), null, null, this));
        }
        this.settingsMenu = new MenuItem(this.mainMenu, ShoZu.localizer.getString("settings"), null, null, null);
        // transfersItem and accountDetailsItem are kept in fields because commandAction relabels
        // the first and removes or reinserts the second each time the menu opens.
        this.transfersItem = new MenuItem(1, null, ShoZu.localizer.getString("transfers"), null, null, this);
        this.settingsMenu.addChild(this.transfersItem);
        this.settingsMenu.addChild(new MenuItem(2, null, ShoZu.localizer.getString("ping"), null, null, this));
        this.accountDetailsItem = new MenuItem(3, null, ShoZu.localizer.getString("accountdetails"), null, null, this);
        this.settingsMenu.addChild(this.accountDetailsItem);
        this.mainMenu.addChild(new MenuItem(1, null, ShoZu.localizer.getString("settings"), null, null, this.settingsMenu));
        this.mainMenu.addChild(new MenuItem(2, null, ShoZu.localizer.getString("about"), null, null, this));
        this.mainMenu.addChild(new MenuItem(3, null, ShoZu.localizer.getString("help"), null, null, this));
        this.mainMenu.addChild(new MenuItem(4, null, ShoZu.localizer.getString("exit"), null, null, this));
        addCommand(this.openCommand);
        addCommand(this.optionsCommand);
        setCommandListener(this);
        // Registering as a session listener is what drives refreshItems through onEvent.
        session.addListener(this);
        session.addObserver(new ActionEvent(0));
    }

    /**
     * Rebuilds the rows from scratch in a fixed order: row 0 all files, row 1 destinations, row 2
     * comments. The order matters because both open handlers dispatch on selectedIndex.
     */
    public void refreshItems() {
        clearItems();
        setNoItems(false);
        if (CogSyncService.getDeviceType() == 1) {
            setFont(PagedListCanvas.smallPlainFont);
        }
        this.textAlign = 1;
        int numFiles = 0;
        // Without file permissions the count stays 0 and the all-files row gets an empty subtitle.
        if (this.hasFiles) {
            numFiles = FileBrowser.countAllFiles();
        }
        int numDests = this.session.countObjects(1537L);
        addItem(new ListItem(this.allFilesIcon, ShoZu.localizer.getString("allfiles"), numFiles > 0 ? ShoZu.localizer.format("files", new String[0], new int[]{numFiles}) : ""));
        int destListIndex = addItem(new ListItem(this.destinationsIcon, ShoZu.localizer.getString("destinations"), numDests > 0 ? ShoZu.localizer.format("dstcount", new String[0], new int[]{numDests}) : ""));
        // With neither file permissions nor destinations, the selection moves to the destinations
        // row.
        if (!this.hasFiles && numDests == 0) {
            setSelectedIndex(destListIndex);
        }
        Vector comments = this.session.getObjectsOfType(1363L);
        Vector responses = this.session.getObjectsOfType(1362L);
        // The comments row is added only when comments exist; otherwise the list has just two
        // rows.
        if (comments != null && comments.size() != 0) {
            Record latest = new Record(Record.findLatest(comments, null, 0L));
            Calendar now = Calendar.getInstance();
            now.setTime(new Date(latest.getDate()));
            int minute = now.get(Calendar.MINUTE);
            // Formats H:MM D/M/YYYY; minutes below 10 are zero-padded (hour 9, minute 5 gives
            // 9:05), and one is added to the month because Calendar months count from 0.
            String formattedDate = now.get(Calendar.HOUR_OF_DAY) + ":" + (minute < 10 ? "0" : "") + minute + " " + now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
            ListItem commentsItem = new ListItem(this.commentsIcon, ShoZu.localizer.getString("comments"), formattedDate);
            // The new-comments badge appears when the latest comment is unread or any response
            // is unread
            if (latest.isUnread() || EntryRecord.hasUnread(responses)) {
                commentsItem.addImage(this.newCommentsIcon);
            }
            if (CogSyncService.getDeviceType() == 1) {
                commentsItem.setEllipsize(false);
            }
            addItem(commentsItem);
            repaint();
            return;
        }
        repaint();
    }

    @Override
    public void onMenuAction(MenuItem item) {
        // Dispatch compares the item's label with localized strings, so the labels set in the
        // constructor and in commandAction must keep matching these keys.
        if (item.getLabel().equals(ShoZu.localizer.getString("help"))) {
            this.app.openHelp(false, this);
        } else if (item.getLabel().equals(ShoZu.localizer.getString("about"))) {
            this.app.showAbout(this);
        } else if (item.getLabel().equals(ShoZu.localizer.getString("exit"))) {
            this.app.exitApp(false);
        } else if (item.getLabel().equals(ShoZu.localizer.getString("ping"))) {
            InputForm testForm = new InputForm(ShoZu.localizer.getString("title"), this.app, this, this);
            testForm.setContent(ShoZu.localizer.getString("pingwarn"), "");
            testForm.setCommands(0);
            Display.getDisplay(this.app).setCurrent(testForm);
        } else if (item.getLabel().equals(ShoZu.localizer.getString("accountdetails"))) {
            this.session.removeListener(this);
            this.app.createScreen(11, false);
        } else if (item.getLabel().equals(ShoZu.localizer.getString("open"))) {
            // Row 0 shows a wait form before building screen 5; row 1 opens destinations and, on
            // this path, keeps the session listener; any other row builds screen 10.
            if (this.selectedIndex == 0) {
                this.session.removeListener(this);
                this.waitAlert = new ProgressForm(ShoZu.localizer.getString("title"), ShoZu.localizer.getString("pleasewaitsave"), 10, this.app.getDisplay(), null, false);
                this.app.setScreen(this.waitAlert);
                this.app.createScreen(5, false);
            } else if (this.selectedIndex == 1) {
                this.app.showDestinations(0, null);
            } else {
                this.session.removeListener(this);
                this.app.createScreen(10, false);
            }
        } else if (item.getLabel().startsWith(ShoZu.localizer.getString("transfers"))) {
            this.session.removeListener(this);
            this.app.createScreen(8, false);
        }
    }

    @Override // javax.microedition.lcdui.CommandListener
    public void commandAction(Command c, Displayable d) {
        // Open and the list's select command follow the same row dispatch as the menu, but remove
        // the session listener before every branch.
        if (c == this.openCommand || c == List.SELECT_COMMAND) {
            this.session.removeListener(this);
            if (this.selectedIndex == 0) {
                this.waitAlert = new ProgressForm(ShoZu.localizer.getString("title"), ShoZu.localizer.getString("pleasewaitsave"), 10, this.app.getDisplay(), null, false);
                this.app.setScreen(this.waitAlert);
                this.app.createScreen(5, false);
            } else if (this.selectedIndex == 1) {
                this.app.showDestinations(0, null);
            } else {
                this.app.createScreen(10, false);
            }
        } else if (c != this.optionsCommand) {
            // Exit and the inherited back command both quit the app.
            if (c == this.exitCommand || c == this.backCommand) {
                this.app.exitApp(false);
            }
        } else {
            // The transfers label carries the pending count only when it is above zero.
            int n = this.session.countPending(113L);
            if (n > 0) {
                this.transfersItem.setLabel(ShoZu.localizer.format("transfersn", new String[0], new int[]{n}));
            } else {
                this.transfersItem.setLabel(ShoZu.localizer.getString("transfers"));
            }
            // Account details appear only while the session holds objects of type 1400; the item
            // is removed or reinserted on each opening of the menu.
            if (!this.session.hasObjectType(1400L)) {
                this.settingsMenu.removeChild(this.accountDetailsItem);
            } else {
                this.settingsMenu.insertChild(this.accountDetailsItem);
            }
            // The menu is drawn over this screen.
            this.screenManager.setOverlay(this);
            this.screenManager.show(this.mainMenu);
        }
    }

    @Override
    public void onEvent(int event, Object data) {
        // Only event 0 triggers a rebuild; other events are ignored.
        if (event == 0) {
            refreshItems();
        }
    }

    @Override
    public void onEventWithData(int event, Object data1, Object data2) {
    }

    @Override
    public void reportFailure(String message, int errorCode) {
        // Only an error code of 0 makes FileBrowser request status from the session.
        if (errorCode == 0) {
            FileBrowser.requestStatus(this.session);
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void reportItemFailure(Object item, int errorCode) {
    }
}
