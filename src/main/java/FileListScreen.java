/*
 * Lists photo and video files from the device's media folders as a checkable list and runs menu
 * actions on them: open, rotate, delete, add or edit details, and send. Commands and menu picks
 * are queued on the SyncService as ActionMessage codes and come back as onEvent calls. There a
 * null value means "ask the user" and a non-null one carries the answer. Folders are scanned once
 * into the static fileList cache. Rows and thumbnails are fed through the PostStatusThread request
 * queue, and saving dispatches PhotoMetadata and ShareRecord tasks.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Builds on ItemListCanvas, whose requestQueue, items, selectedIndex, icon sizes and check state
 * are used throughout.
 */
public class FileListScreen extends ItemListCanvas
        implements CommandListener, Callback, ItemSelectListener {
    TreeNode addDetailItem;
    /**
     * In MIDP, command type 4 is Command.OK; openCommand and markCommand use it too, while
     * moreCommand uses 3, Command.CANCEL.
     */
    private final Command backCommand3 = new Command(
            SnapMIDlet.resources.getString("back"), 4, 1);
    TreeNode backItem;
    TreeNode cancelSaveItem;
    /**
     * Static cache of scanned files shared by every instance. initFileCache fills it only while it
     * is null, and reloadList and clearFileCache set it back to null so the next load rescans.
     */
    public static SortableVector fileList = null;
    private SyncService controller;
    TreeNode deleteItem;
    TreeNode editDetailItem;
    /**
     * Set by openFile; cleanup closes it if present.
     */
    private ProgressForm progressDialog;
    /**
     * The open photo viewer; onItemSelected releases it before handling any menu pick.
     */
    private PhotoView viewer;
    /**
     * When the constructor gets null, onEvent(2) sets this to the photos path.
     */
    private String rootPath;
    TreeNode mainMenu;
    private final Command openCommand;
    private final Command markCommand;
    private final Command moreCommand;
    private MenuScreen menuDisplay;
    private final SnapMIDlet midlet;
    private static Font font;
    TreeNode openItem;
    /**
     * Filled by loadRoots with separator-prefixed root names.
     */
    private Vector rootNames;
    TreeNode rotateItem;
    TreeNode selectItem;
    TreeNode selectMenuItem;
    TreeNode selectMenu;
    TreeNode sendItem;
    TreeNode sendMenu;
    TreeNode sendOtherItem;
    TreeNode sendToWebItem;
    private Ticker ticker = new Ticker("");
    String tickerText = SnapMIDlet.resources.getString("fileticker");
    TreeNode transfersItem;
    TreeNode unselectItem;

    public FileListScreen(final SnapMIDlet m, final SyncService c, final String root) {
        super(SnapMIDlet.resources.getString("fileselectortitle"), 5, true, true);
        this.openCommand = new Command(SnapMIDlet.resources.getString("open"), 4, 1);
        this.markCommand = new Command(SnapMIDlet.resources.getString("mark"), 4, 1);
        this.moreCommand = new Command(SnapMIDlet.resources.getString("more"), 3, 2);
        this.menuDisplay = null;
        this.rootNames = new Vector();
        this.rootPath = null;
        this.mainMenu = null;
        this.openItem = null;
        this.backItem = null;
        this.cancelSaveItem = null;
        this.transfersItem = null;
        this.sendToWebItem = null;
        this.deleteItem = null;
        this.addDetailItem = null;
        this.editDetailItem = null;
        this.sendItem = null;
        this.sendMenu = null;
        this.rotateItem = null;
        this.selectMenuItem = null;
        this.sendOtherItem = null;
        this.selectMenu = null;
        this.selectItem = null;
        this.unselectItem = null;
        // The shared static icons are rescaled to this list's icon size on every construction.
        ItemListCanvas.fileIcon = ImageUtils.scaleImageNearest(ItemListCanvas.fileIcon, this.iconWidth, this.iconHeight);
        ItemListCanvas.videoIcon = ImageUtils.scaleImageNearest(ItemListCanvas.videoIcon, this.iconWidth, this.iconHeight);
        this.rootPath = root;
        this.controller = c;
        this.midlet = m;
        c.addListener(this);
        // Merges an empty record of each type for the current service; contacts are added only
        // when allowed.
        c.mergeEntry(new ShareRecord(ServerConnection.serviceId).toRecord());
        c.mergeEntry(new AccountRecord(ServerConnection.serviceId).toRecord());
        c.mergeEntry(new PhotoMetadata(ServerConnection.serviceId).toRecord());
        c.mergeEntry(new ProfileRecord(ServerConnection.serviceId).toRecord());
        c.mergeEntry(new Participant(ServerConnection.serviceId).toRecord());
        c.mergeEntry(new CommentRecord(ServerConnection.serviceId).toRecord());
        c.mergeEntry(new ConfigRecord(ServerConnection.serviceId).toRecord());
        if (SyncService.isContactsAllowed()) {
            c.mergeEntry(new ContactData(ServerConnection.serviceId).toRecord());
        }
        // Platform 2 gets the mark command and others the open command; reloadList repeats this
        // choice.
        if (SyncService.getPlatformId() == 2) {
            this.addCommand(this.markCommand);
        } else {
            this.addCommand(this.openCommand);
        }
        this.menuDisplay = new MenuScreen(m.getDisplay());
        this.menuDisplay.setScreen(this);
        this.mainMenu = new TreeNode(this, SnapMIDlet.resources.getString("mainm"), null, null, null);
        final TreeNode rotateMenu = new TreeNode(this.mainMenu, SnapMIDlet.resources.getString("rotate"), null, null, null);
        TreeNode child = new TreeNode(null, SnapMIDlet.resources.getString("rotateleft"), null, null, this);
        rotateMenu.addChild(child);
        child = new TreeNode(null, SnapMIDlet.resources.getString("rotateright"), null, null, this);
        rotateMenu.addChild(child);
        this.selectMenu = new TreeNode(this.mainMenu, SnapMIDlet.resources.getString("select"), null, null, null);
        this.selectItem = new TreeNode(0, null, SnapMIDlet.resources.getString("select"), null, null, this);
        this.selectMenu.addChild(this.selectItem);
        child = new TreeNode(1, null, SnapMIDlet.resources.getString("selectall"), null, null, this);
        this.selectMenu.addChild(child);
        this.unselectItem = new TreeNode(2, null, SnapMIDlet.resources.getString("unselect"), null, null, this);
        this.selectMenu.addChild(this.unselectItem);
        child = new TreeNode(3, null, SnapMIDlet.resources.getString("unselectall"), null, null, this);
        this.selectMenu.addChild(child);
        this.sendMenu = new TreeNode(this.mainMenu, SnapMIDlet.resources.getString("send"), null, null, null);
        if (SnapMIDlet.baseResources.getBoolean("email")) {
            child = new TreeNode(0, null, SnapMIDlet.resources.getString("sende"), null, null, this);
            this.sendMenu.addChild(child);
        }
        if (SnapMIDlet.baseResources.getBoolean("mms")) {
            child = new TreeNode(1, null, SnapMIDlet.resources.getString("sendp"), null, null, this);
            this.sendMenu.addChild(child);
        }
        if (SnapMIDlet.baseResources.getBoolean("postcard")) {
            child = new TreeNode(2, null, SnapMIDlet.resources.getString("sendpst"), null, null, this);
            this.sendMenu.addChild(child);
        }
        this.sendOtherItem = new TreeNode(3, null, SnapMIDlet.resources.getString("sendother"), null, null, this);
        this.sendMenu.addChild(this.sendOtherItem);
        this.openItem = new TreeNode(0, null, SnapMIDlet.resources.getString("open"), null, null, this);
        this.mainMenu.addChild(this.openItem);
        this.backItem = new TreeNode(1, null, SnapMIDlet.resources.getString("back"), null, null, this);
        this.mainMenu.addChild(this.backItem);
        this.sendToWebItem = new TreeNode(2, null, SnapMIDlet.resources.getString("sendtoweb"), null, null, this);
        this.mainMenu.addChild(this.sendToWebItem);
        this.cancelSaveItem = new TreeNode(3, null, SnapMIDlet.resources.getString("cancelsave"), null, null, this);
        // The cancel-save item starts visible only when transfers are queued; onResult, reloadList
        // and the save methods keep it in step later.
        if (c.getQueueSize() > 0) {
            this.mainMenu.addChild(this.cancelSaveItem);
        }
        // A new-photo item is added only when the midlet state is 1; it shares number 2 with
        // sendToWebItem.
        if (SnapMIDlet.state == 1) {
            child = new TreeNode(2, null, SnapMIDlet.resources.getString("newphoto"), null, null, this);
            this.mainMenu.addChild(child);
        }
        // Send, rotate and select open submenus, so their last argument is the submenu node rather
        // than this screen.
        this.sendItem = new TreeNode(4, null, SnapMIDlet.resources.getString("send"), null, null, this.sendMenu);
        this.rotateItem = new TreeNode(5, null, SnapMIDlet.resources.getString("rotate"), null, null, rotateMenu);
        this.selectMenuItem = new TreeNode(6, null, SnapMIDlet.resources.getString("select"), null, null, this.selectMenu);
        this.mainMenu.addChild(this.sendItem);
        this.mainMenu.addChild(this.selectMenuItem);
        this.mainMenu.addChild(this.rotateItem);
        // addDetailItem and editDetailItem share number 7 and are not added here; updateMenuState
        // includes whichever applies.
        this.addDetailItem = new TreeNode(7, null, SnapMIDlet.resources.getString("adddetail"), null, null, this);
        this.editDetailItem = new TreeNode(7, null, SnapMIDlet.resources.getString("editdetail"), null, null, this);
        this.deleteItem = new TreeNode(8, null, SnapMIDlet.resources.getString("delete"), null, null, this);
        this.mainMenu.addChild(this.deleteItem);
        final TreeNode settingsMenu = new TreeNode(this.mainMenu, SnapMIDlet.resources.getString("settings"), null, null, null);
        // Opens the settings submenu, whose contacts entry exists only when contacts are allowed.
        final TreeNode settingsItem = new TreeNode(9, this.mainMenu, SnapMIDlet.resources.getString("settings"), null, null, settingsMenu);
        this.transfersItem = new TreeNode(0, null, SnapMIDlet.resources.getString("transfers"), null, null, this);
        settingsMenu.addChild(this.transfersItem);
        child = new TreeNode(1, null, SnapMIDlet.resources.getString("ping"), null, null, this);
        settingsMenu.addChild(child);
        if (SyncService.isContactsAllowed()) {
            child = new TreeNode(2, null, SnapMIDlet.resources.getString("contacts"), null, null, this);
            settingsMenu.addChild(child);
        }
        this.mainMenu.addChild(settingsItem);
        child = new TreeNode(10, null, SnapMIDlet.resources.getString("about"), null, null, this);
        this.mainMenu.addChild(child);
        child = new TreeNode(11, null, SnapMIDlet.resources.getString("help"), null, null, this);
        this.mainMenu.addChild(child);
        child = new TreeNode(12, null, SnapMIDlet.resources.getString("exit"), null, null, this);
        this.mainMenu.addChild(child);
        this.addCommand(this.moreCommand);
        this.setCommandListener(this);
        // Setup is deferred: this message comes back as onEvent(2), which creates the request
        // queue that reloadList and the rotation code need.
        c.enqueueAction(new ActionMessage(2));
    }

    static Font getFont() {
        return FileListScreen.font;
    }

    /**
     * Static accessors for code that holds a FileListScreen.
     */
    static SyncService getController(final FileListScreen m) {
        return m.controller;
    }

    static MenuScreen getMenuDisplay(final FileListScreen m) {
        return m.menuDisplay;
    }

    static void updateMenuStateOf(final FileListScreen m) {
        m.updateMenuState();
    }

    /**
     * Bumps the quarter-turn count stored as an "r=N" entry in the metadata's comma-separated
     * uploads string and returns the new count, wrapping between 0 and 3. Turning right from
     * "a,r=3" gives "a,r=0", and left from r=0 gives r=3. With no r entry, ",r=1" (right) or
     * ",r=3" (left) is appended. The record is then saved and the item queued again for redraw.
     */
    private long applyRotation(final ListItem item, final int dir, final PhotoMetadata prMeta) throws NumberFormatException {
        int notFound = 1;
        long rot = -1L;
        // the rotation is kept as an "r=0..3" entry in the comma separated list
        final String[] uploads = StringSplitter.split(prMeta.getUploads(), ',');
        for (int i = 0; i < uploads.length; ++i) {
            if (uploads[i].indexOf("r=") > -1) {
                rot = Integer.parseInt(uploads[i].substring(2));
                rot = ((dir == 1) ? (rot + 1L) : (rot - 1L));
                if (rot > 3L) {
                    rot = 0L;
                }
                if (rot < 0L) {
                    rot = 3L;
                }
                uploads[i] = "r=" + rot;
                notFound = 0;
                break;
            }
        }
        if (notFound == 0) {
            final StringBuffer buf = new StringBuffer();
            for (int j = 0; j < uploads.length; ++j) {
                if (j > 0) {
                    buf.append(',');
                }
                buf.append(uploads[j]);
            }
            prMeta.setUploads(buf.toString());
        } else {
            rot = ((dir == 1) ? 1L : 3L);
            prMeta.setUploads(prMeta.getUploads() + ",r=" + rot);
        }
        this.controller.updateEntry(prMeta.toRecord(), true);
        prMeta.toRecord().setStatus(18);
        // The focused item is queued again with its order key, followed by the -99 key that also
        // closes each batch reloadList and onResult queue.
        this.requestQueue.addMessage(new ItemKey(this.getFocusedIndex(), item.getPath(), item.getLabel(), item.getOrder()));
        this.requestQueue.addMessage(new ItemKey(-99, null, null));
        return rot;
    }

    /**
     * Sums the on-disk sizes of checked rows that have no record id yet, or of the selectedIndex
     * row when nothing is checked. Rows that already have an id add nothing, and each long size is
     * cast to int.
     */
    private int getSelectedSize() {
        final int[] sels = this.getCheckedIndices();
        int size = 0;
        if (sels.length > 0) {
            for (int i = 0; i < sels.length; ++i) {
                if (this.getItemData(sels[i]) == null) {
                    size += (int) FileUtils.getFileSize(this.getItemDetail(sels[i]) + this.getItemValue(sels[i]));
                }
            }
            return size;
        }
        if (this.getItemData(this.selectedIndex) == null) {
            size += (int) FileUtils.getFileSize(this.getItemDetail(this.selectedIndex) + this.getItemValue(this.selectedIndex));
        }
        return size;
    }

    /**
     * Stops pending transfers with stopSync while work is paused. It pauses only if the session
     * was running and then resumes it, so a session that was already paused stays paused.
     */
    private void cancelSave() {
        boolean itPaused = false;
        if (!this.controller.isPaused()) {
            itPaused = true;
            this.controller.pauseWork();
        }
        this.controller.stopSync();
        if (itPaused) {
            this.controller.resumeWork();
        }
        this.mainMenu.excludeChild(this.cancelSaveItem);
        this.reloadList();
    }

    /**
     * True only for 0 < size < sizelimit. A zero size fails silently. An oversize file shows both
     * sizes in Kb: 2097152 bytes against a 1048576 limit reads 2048Kb and 1024Kb.
     */
    private boolean checkSizeLimit(final long size, final String name) {
        final int limit = SnapMIDlet.baseResources.getInt("sizelimit");
        if (size > 0L && size < limit) {
            return true;
        }
        if (size >= limit) {
            this.midlet.showMessage(SnapMIDlet.resources.getString("continueerr") + name + " (" + size / 1024L + "Kb) " + SnapMIDlet.resources.getString("uploadsizeerr") + limit / 1024 + "Kb");
        }
        return false;
    }

    /**
     * Commands are mapped to action codes and queued, and onEvent does the work later (3 opens, 11
     * toggles the check). The more command only refreshes the menu, which updateMenuState then
     * shows.
     */
    public void commandAction(final Command c, final Displayable act) {
        if (c == actionCommand || c == this.openCommand) {
            this.controller.enqueueAction(new ActionMessage(3));
        } else if (c == List.SELECT_COMMAND || c == this.markCommand) {
            this.controller.enqueueAction(new ActionMessage(11));
        } else if (c == this.moreCommand) {
            this.mainMenu.setReturnScreen(this);
            this.updateMenuState();
        }
    }

    /**
     * The 14 passed to showConfirm is the code onEvent answers with cancelSave when a value is
     * present.
     */
    private void showCancelSaveDialog() {
        this.midlet.showConfirm(SnapMIDlet.resources.getString("cancelsavetitle"), SnapMIDlet.resources.getString("cancelsavetitle"), "", 0, 14);
    }

    /**
     * Directories are refused. If any selected row is still in the transfer queue, the prompt
     * states that count. Otherwise it uses the checked count, or 1 for just the focused row. The 4
     * passed along is the code onEvent answers with deleteSelected.
     */
    private void confirmDelete() {
        final int index = this.getFocusedIndex();
        if (index >= 0) {
            if (this.getItemValue(index).endsWith(ItemListCanvas.fileSeparator)) {
                this.midlet.showMessage(SnapMIDlet.resources.getString("deldir"));
            } else {
                int count = this.countChangedSelected();
                if (count > 0) {
                    this.midlet.showConfirm(SnapMIDlet.resources.getString("deletetitle"), Integer.toString(count) + SnapMIDlet.resources.getString("deleteinchangelog"), "", 0, 4);
                } else {
                    count = this.getCheckedCount();
                    if (count == 0) {
                        count = 1;
                    }
                    this.midlet.showConfirm(SnapMIDlet.resources.getString("deletetitle"), SnapMIDlet.resources.getString("deleteitems") + count + SnapMIDlet.resources.getString("selecteditems"), "", 0, 4);
                }
            }
        }
    }

    private void dispatchAction(final int type, final String detail) {
        final int index = this.getFocusedIndex();
        if (index >= 0) {
            this.midlet.openDetails(type, this.getItem(index), detail);
        }
    }

    /**
     * Above sizelimitwarn, a multi-item send gets a general warning, a single file under sizelimit
     * a named warning, and a file at or over sizelimit is refused. Otherwise, more than one
     * unsaved checked row asks with the count and total Kb, and anything else saves at once.
     */
    private void confirmSend(final boolean sizeConfirmed) {
        final int index = this.getFocusedIndex();
        final int warnLimit = SnapMIDlet.baseResources.getInt("sizelimitwarn");
        final int maxSize = SnapMIDlet.baseResources.getInt("sizelimit");
        if (index >= 0) {
            final String name = this.getItemValue(index);
            if (name.endsWith(ItemListCanvas.fileSeparator)) {
                this.midlet.showMessage(SnapMIDlet.resources.getString("senddir"));
            } else {
                int unsaved = this.countUnsaved();
                final int size = this.getSelectedSize();
                if (size > warnLimit && !sizeConfirmed) {
                    if (unsaved > 1) {
                        this.midlet.showConfirm(SnapMIDlet.resources.getString("confirmsendtitle"), SnapMIDlet.resources.getString("muploadsizewarn"), "", 0, 5);
                    } else if (size < maxSize) {
                        this.midlet.showConfirm(SnapMIDlet.resources.getString("confirmsendtitle"), SnapMIDlet.resources.getString("uploadsizewarn") + name + ". " + SnapMIDlet.resources.getString("continueq"), "", 0, 5);
                    } else {
                        this.midlet.showMessage(SnapMIDlet.resources.getString("continueerr") + name + " (" + size / 1024 + "Kb) " + SnapMIDlet.resources.getString("uploadsizeerr") + maxSize / 1024 + "Kb");
                    }
                } else if (unsaved > 1) {
                    if (unsaved == 0) {
                        unsaved = 1;
                    }
                    if (size == 0) {
                        this.midlet.showMessage(SnapMIDlet.resources.getString("nothingsaved"));
                    } else {
                        this.midlet.showConfirm(SnapMIDlet.resources.getString("confirmsendtitle"), SnapMIDlet.resources.getString("senditems") + unsaved + " (" + size / 1024 + "Kb)" + SnapMIDlet.resources.getString("itemstoweb"), "", 0, 5);
                    }
                } else {
                    this.saveSelected();
                }
            }
        }
    }

    /**
     * Counts a folder's entries, skipping names whose ListItem kind is 2. A missing folder, a null
     * listing or any exception counts as 0. The connection is closed before the enumeration is
     * walked.
     */
    public static int countEntries(final String path) {
        Enumeration files = null;
        try {
            final StorageFileConnection fc = (StorageFileConnection) MediaPaths.openConnection(path, 1);
            if (!fc.exists()) {
                return 0;
            }
            files = fc.list();
            fc.getPath();
            fc.close();
        } catch (Exception ex) {
            return 0;
        }
        if (files == null) {
            return 0;
        }
        int num = 0;
        String name;
        while (files.hasMoreElements()) {
            name = (String) files.nextElement();
            if (ListItem.kindOf(name) != 2) {
                ++num;
            }
        }
        return num;
    }

    public void onResult(final int type, final Object session, final Object values) {
        // Every result first hides cancel-save once the transfer queue is empty; null payloads
        // stop here.
        if (this.controller.getQueueSize() == 0) {
            this.mainMenu.excludeChild(this.cancelSaveItem);
        }
        if (values == null) {
            return;
        }
        // For these results, a type-115 share record makes the list queue its first shared file
        // again. A type-1536 profile with status "0" reloads resources and rebuilds the
        // send-to-web item with the new text.
        if (type == 6 || type == 9 || type == 7 || type == 10) {
            final RecordSet rs = (RecordSet) values;
            if (rs.getType() == 115L) {
                final ShareRecord sr = new ShareRecord(rs);
                // The share's first item id is looked up as a type-113 record, whose field 1 holds
                // the ThumbnailItem that describes the file.
                final ThumbnailItem ti = (ThumbnailItem) this.controller.findEntry(113L, Long.parseLong(sr.getItemIds()[0])).getField(1L);
                if (this.requestQueue != null) {
                    this.requestQueue.clearItems();
                    this.requestQueue.addMessage(new ItemKey(-1, ti.getFileItem().getFolder(), ti.getFileItem().getFileName(), ti.getFileItem().getSortKey()));
                    this.requestQueue.addMessage(new ItemKey(-99, null, null));
                }
            }
            if (rs.getType() == 1536L && new ProfileRecord(rs).getStatus().equals("0")) {
                SnapMIDlet.resources.update(this.controller);
                this.mainMenu.excludeChild(this.sendToWebItem);
                // The rebuilt node is not added back here; updateMenuState includes it when it
                // applies.
                this.sendToWebItem = new TreeNode(1, null, SnapMIDlet.resources.getString("sendtoweb"), null, null, this);
            }
        }
        // For type 8, every row whose stored id equals the record's id loses its side image and
        // its id, so the methods here treat it as unsaved again.
        if (type == 8) {
            final RecordSet rs = (RecordSet) values;
            for (int i = 0; i < this.getCount(); ++i) {
                final Long id = (Long) this.getItemData(i);
                if (id != null && rs.getId() == id.longValue()) {
                    this.setItemSideImage(i, null);
                    this.setItemData(i, (Object) null);
                    this.repaint();
                }
            }
        }
    }

    /**
     * Deletes the file at path plus name and sends task 4 with a metadata record if it has an id.
     * It then deletes the thumbnail under thumb/, named from the text before the first dot:
     * /Photos/a.b.jpg removes /Photos/thumb/a.cpg. Failures go to handleException.
     */
    private void deleteFileAt(final int index) {
        try {
            StorageFileConnection fc = (StorageFileConnection) MediaPaths.openConnection(this.getItemDetail(index) + this.getItemValue(index), 3);
            if (fc.exists()) {
                fc.delete();
                fc.close();
                final Long id = (Long) this.getItemData(index);
                if (id != null) {
                    this.controller.dispatchTask(new TaggedValue(4, new PhotoMetadata(id.longValue(), ServerConnection.serviceId).toRecord()));
                }
                final String fname = this.getItemValue(index);
                final String base = fname.substring(0, fname.indexOf("."));
                fc = (StorageFileConnection) MediaPaths.openConnection(this.getItemDetail(index) + "thumb/" + base + ".cpg", 3);
                if (fc.exists()) {
                    fc.delete();
                }
            } else {
                this.midlet.showMessage(SnapMIDlet.resources.getString("file") + fc.getName() + SnapMIDlet.resources.getString("notexist"));
            }
            fc.close();
        } catch (Exception ex) {
            this.midlet.handleException(ex);
        }
    }

    /**
     * With checked rows, each one is dequeued if needed and deleted, then the whole list is
     * reloaded. Otherwise only the focused file is deleted and its row removed in place. The menu
     * then shows or hides item actions by whether rows remain.
     */
    private void deleteSelected() {
        final int[] sels = this.getCheckedIndices();
        Object id = null;
        if (sels.length > 0) {
            for (int i = 0; i < sels.length; ++i) {
                // Only ids that indexOfRecord finds at a position above 0 are removed from the
                // transfer queue before the file is deleted; the single-row path below dequeues
                // any id.
                if ((id = this.getItemData(sels[i])) != null && this.controller.indexOfRecord(((Long) id).longValue()) > 0) {
                    this.controller.removeFromQueue(((Long) id).longValue());
                }
                this.deleteFileAt(sels[i]);
            }
            this.reloadList();
        } else {
            if ((id = this.getItemData(this.getFocusedIndex())) != null) {
                this.controller.removeFromQueue(((Long) id).longValue());
            }
            this.deleteFileAt(this.selectedIndex);
            this.removeItem(this.selectedIndex);
            this.refresh();
        }
        if (this.getCount() > 0) {
            this.mainMenu.includeChild(this.sendItem);
            this.mainMenu.includeChild(this.deleteItem);
            this.updateTicker();
        } else {
            this.mainMenu.excludeChild(this.openItem);
            this.mainMenu.excludeChild(this.sendItem);
            this.mainMenu.excludeChild(this.rotateItem);
            this.mainMenu.excludeChild(this.deleteItem);
            this.mainMenu.excludeChild(this.selectMenuItem);
        }
    }

    /**
     * Rebuilds the rows from the file cache after resetting both queues. Photos (kind 0) are
     * appended first and videos (kind 1) after, so photos always precede videos, and rows of other
     * kinds are not shown. Every appended row is queued for its thumbnail. The cache is dropped
     * afterwards, so the next reload rescans the folders.
     */
    public void reloadList() {
        try {
            this.requestQueue.reset();
            this.requestQueue.clearItems();
            this.clearItems();
            int count = 0;
            initFileCache(this);
            this.empty = (fileList.countItems() == 0);
            if (!this.empty) {
                final ListItem[] items = fileList.toItemArray();
                final int top = this.selectedIndex - this.itemsPerPage;
                final int bot = this.selectedIndex + this.itemsPerPage;
                for (int i = 0; i < items.length; ++i) {
                    if (items[i].getKind() == 0) {
                        items[i].setIcon(ItemListCanvas.fileIcon);
                        count = this.appendItem(items[i]);
                        // Photo rows for which appendItem returns a value below 10 are also queued
                        // with their order key.
                        if (count < 10) {
                            this.requestQueue.addMessage(new ItemKey(count, items[i].getPath(), items[i].getLabel(), items[i].getOrder()));
                        }
                        this.requestQueue.addMessage(new ItemKey(count, items[i].getPath(), items[i].getLabel()));
                    }
                    // Repainting at every fifth count shows progress on long lists.
                    if (count % 5 == 0) {
                        this.repaint();
                    }
                }
                for (int i = 0; i < items.length; ++i) {
                    if (items[i].getKind() == 1) {
                        items[i].setIcon(ItemListCanvas.videoIcon);
                        count = this.appendItem(items[i]);
                        this.requestQueue.addMessage(new ItemKey(count, items[i].getPath(), items[i].getLabel()));
                    }
                    if (count % 5 == 0) {
                        this.repaint();
                    }
                }
                fileList = null;
            }
            // The -99 key closes the batch even when the list is empty.
            this.requestQueue.addMessage(new ItemKey(-99, null, null));
            if (count == 0) {
                this.empty = true;
            }
            this.repaint();
        } catch (Throwable th) {
            SnapMIDlet.showFatalError(SnapMIDlet.resources.getString("outofmem"));
        }
        // Commands and menu items are brought in line with the new row count; a platform-2 list
        // with rows gets the mark command, as in the constructor.
        if (this.controller.getQueueSize() > 0) {
            this.mainMenu.includeChild(this.cancelSaveItem);
        } else {
            this.mainMenu.excludeChild(this.cancelSaveItem);
        }
        if (this.getCount() > 0) {
            if (SyncService.getPlatformId() == 2) {
                this.addCommand(this.markCommand);
            } else {
                this.addCommand(this.openCommand);
            }
            this.mainMenu.includeChild(this.openItem);
            this.mainMenu.includeChild(this.sendItem);
            this.mainMenu.includeChild(this.deleteItem);
            this.mainMenu.includeChild(this.selectMenuItem);
            this.updateTicker();
        } else {
            this.mainMenu.excludeChild(this.openItem);
            this.mainMenu.excludeChild(this.sendItem);
            this.mainMenu.excludeChild(this.rotateItem);
            this.removeCommand(this.openCommand);
            this.mainMenu.excludeChild(this.deleteItem);
        }
    }

    /**
     * Used when the chosen address lacks the needed field. MMS (6) and email (7) use the address
     * picker on some platforms and manual entry on others. Postcard (8) always uses the picker but
     * refuses .3gp files, checked case-insensitively.
     */
    private void showAddressDialog(final ServerAddress sa, final int type) {
        switch (type) {
            case 6: {
                if (SyncService.getPlatformId() == 1) {
                    this.midlet.selectAddress(sa, SnapMIDlet.resources.getString("paddress"), 1, 6);
                } else {
                    this.midlet.enterAddress(sa, SnapMIDlet.resources.getString("paddress"), 1, 6);
                }
                break;
            }
            case 7: {
                if (SyncService.getPlatformId() == 1 || SyncService.getPlatformId() == 5) {
                    this.midlet.selectAddress(sa, SnapMIDlet.resources.getString("eaddress"), 0, 7);
                } else {
                    this.midlet.enterAddress(sa, SnapMIDlet.resources.getString("eaddress"), 0, 7);
                }
                break;
            }
            case 8: {
                if (this.getItemValue(this.getFocusedIndex()).toLowerCase().endsWith(".3gp")) {
                    this.midlet.showMessage(SnapMIDlet.resources.getString("sendpsterror"));
                } else {
                    this.midlet.selectAddress(sa, SnapMIDlet.resources.getString("pstaddress"), 2, 8);
                }
                break;
            }
        }
    }

    /**
     * Shifts a UTC millisecond time into the default zone; without daylight time, only the raw
     * offset is added. The last getOffset argument is the millisecond of that day. With a +1h raw
     * offset during daylight time, getOffset gives 7200000, so 10:00 UTC becomes 12:00.
     */
    private long toLocalTime(final long tm) {
        final Calendar cal = Calendar.getInstance();
        if (cal.getTimeZone().useDaylightTime()) {
            // The zone's offset on that date, daylight hour only while in effect, asked with the
            // date in the zone's standard time (era 1 is AD).
            final long standard = tm + cal.getTimeZone().getRawOffset();
            final Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            date.setTime(new Date(standard));
            return tm + cal.getTimeZone().getOffset(1, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                    date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.DAY_OF_WEEK), (int) (standard % 86400000L));
        }
        return tm + cal.getTimeZone().getRawOffset();
    }

    public String getStoragePath() {
        return MediaPaths.getPhotosPath();
    }

    /**
     * Counts files in the photo and picture folders, and adds a video folder only when it differs
     * from the matching one. A folder shared by photos and videos is therefore counted once;
     * initFileCache uses the same rule.
     */
    public static int getStorageTotal() {
        final String photoPath = MediaPaths.getPhotosPath();
        final String picPath = MediaPaths.getPicturesPath();
        int numEntries = countEntries(photoPath) + countEntries(picPath);
        final String videoDirPath = MediaPaths.getVideosDirPath();
        final String extVideoDirPath = MediaPaths.getVideoPath();
        if (!videoDirPath.equals(photoPath)) {
            numEntries += countEntries(videoDirPath);
        }
        if (!extVideoDirPath.equals(picPath)) {
            numEntries += countEntries(MediaPaths.getVideoPath());
        }
        return numEntries;
    }

    public MenuScreen getMenuDisplayHolder() {
        return this.menuDisplay;
    }

    /**
     * Asks for an MMS, email or postcard address, passing the same type code that the onEvent
     * cases use for the returned ServerAddress.
     */
    private void showShareDialog(final int type) {
        final int index = this.getFocusedIndex();
        if (index >= 0) {
            final Long id = (Long) this.getItemData(index);
            switch (type) {
                case 6: {
                    this.midlet.askAddress(SnapMIDlet.resources.getString("amms"), "", 6);
                    break;
                }
                case 7: {
                    this.midlet.askAddress(SnapMIDlet.resources.getString("aemail"), "", 7);
                    break;
                }
                case 8: {
                    this.midlet.askAddress(SnapMIDlet.resources.getString("apostcard"), "", 8);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing unless a row has focus.
     */
    private void notifyMidlet(final int type) {
        if (this.getFocusedIndex() >= 0) {
            this.midlet.requestAction(type);
        }
    }

    /**
     * Counts checked rows that have no record id yet.
     */
    private int countUnsaved() {
        int num = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.isChecked(i) && this.getItemData(i) == null) {
                ++num;
            }
        }
        return num;
    }

    /**
     * Forwards only the listed event codes, each with its object, as queued action messages; other
     * codes are dropped.
     */
    public void postEvent(final Object o, final int event) {
        switch (event) {
            case 1: {
                this.controller.enqueueAction(new ActionMessage(o, 1));
                break;
            }
            case 4: {
                this.controller.enqueueAction(new ActionMessage(o, 4));
                break;
            }
            case 5: {
                this.controller.enqueueAction(new ActionMessage(o, 5));
                break;
            }
            case 6: {
                this.controller.enqueueAction(new ActionMessage(o, 6));
                break;
            }
            case 7: {
                this.controller.enqueueAction(new ActionMessage(o, 7));
                break;
            }
            case 8: {
                this.controller.enqueueAction(new ActionMessage(o, 8));
                break;
            }
            case 14: {
                this.controller.enqueueAction(new ActionMessage(o, 14));
                break;
            }
            case 21: {
                this.controller.enqueueAction(new ActionMessage(o, 21));
                break;
            }
            case 24: {
                this.controller.enqueueAction(new ActionMessage(o, 24));
                break;
            }
            case 28: {
                this.controller.enqueueAction(new ActionMessage(o, 28));
                break;
            }
        }
    }

    /**
     * Adds a ListItem with its file timestamp for each folder entry except kind 2. A missing
     * folder, a null connection, a failed listing or an exception adds nothing. One StringBuffer
     * holding the base path is truncated and reused for each entry's full path.
     */
    public static void collectFiles(final Vector files, final String path) {
        Enumeration e = null;
        String basePath;
        try {
            final StorageFileConnection fc = (StorageFileConnection) MediaPaths.openConnection(path, 1);
            if (fc == null || !fc.exists()) {
                return;
            }
            e = fc.list();
            basePath = fc.getPath();
            fc.close();
        } catch (Exception ex) {
            return;
        }
        if (e == null) {
            return;
        }
        final int baseLen = basePath.length();
        final StringBuffer fullPathBuf = new StringBuffer(basePath.length() + 32);
        fullPathBuf.append(basePath);
        String fname;
        while (e.hasMoreElements()) {
            fname = (String) e.nextElement();
            fullPathBuf.setLength(baseLen);
            fullPathBuf.append(fname);
            final ListItem fi = new ListItem(fname, basePath);
            final int kind = fi.getKind();
            if (kind == 0) {
                fi.setTimestamp(ImageUtils.getFileTimestamp(fullPathBuf.toString()));
                files.addElement(fi);
            } else if (kind != 2) {
                fi.setTimestamp(ImageUtils.getFileTimestamp(fullPathBuf.toString()));
                files.addElement(fi);
            }
        }
    }

    /**
     * Scans only while the cache is null, so later calls reuse it; the SortableVector sorts the
     * result before use.
     */
    public static void initFileCache(final ItemListCanvas screen) {
        if (FileListScreen.fileList == null) {
            FileListScreen.fileList = new SortableVector();
            final String photoPath = MediaPaths.getPhotosPath();
            final String picPath = MediaPaths.getPicturesPath();
            collectFiles(FileListScreen.fileList, photoPath);
            collectFiles(FileListScreen.fileList, picPath);
            final String videoDirPath = MediaPaths.getVideosDirPath();
            final String extVideoDirPath = MediaPaths.getVideoPath();
            if (!videoDirPath.equals(photoPath)) {
                collectFiles(FileListScreen.fileList, videoDirPath);
            }
            if (!extVideoDirPath.equals(picPath)) {
                collectFiles(FileListScreen.fileList, MediaPaths.getVideoPath());
            }
            FileListScreen.fileList.sortItems();
        }
    }

    /**
     * Refills rootNames with each file-system root prefixed by the separator; an error stops the
     * listing and shows its message.
     */
    private void loadRoots() {
        if (!this.rootNames.isEmpty()) {
            this.rootNames.removeAllElements();
        }
        try {
            final Enumeration en = FileRoots.listRoots();
            while (en.hasMoreElements()) {
                this.rootNames.addElement(ItemListCanvas.fileSeparator + (String) en.nextElement());
            }
        } catch (Throwable t) {
            this.midlet.showMessage(t.getMessage());
        }
    }

    /**
     * Releases any open viewer first. Items are matched by their shown text against localized
     * strings, and most are turned into queued action codes for onEvent. Transfers uses startsWith
     * because updateMenuState appends a [count] to its text.
     */
    @Override
    public void onItemSelected(final TreeNode n) {
        if (this.viewer != null) {
            this.viewer.release(true);
            this.viewer = null;
        }
        if (n.getText().equals(SnapMIDlet.resources.getString("sendtoweb"))) {
            this.controller.enqueueAction(new ActionMessage(5));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("contacts"))) {
            OptionForm.show(this.midlet, this.controller, null);
        } else if (n.getText().equals(SnapMIDlet.resources.getString("about"))) {
            SnapMIDlet.showAbout(this);
        } else if (n.getText().equals(SnapMIDlet.resources.getString("sende"))) {
            this.controller.enqueueAction(new ActionMessage(7));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("sendp"))) {
            this.controller.enqueueAction(new ActionMessage(6));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("sendpst"))) {
            this.controller.enqueueAction(new ActionMessage(8));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("adddetail"))) {
            this.controller.enqueueAction(new ActionMessage(21));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("editdetail"))) {
            this.controller.enqueueAction(new ActionMessage(28));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("delete"))) {
            this.controller.enqueueAction(new ActionMessage(4));
        } else if (n.getText().startsWith(SnapMIDlet.resources.getString("transfers"))) {
            this.controller.enqueueAction(new ActionMessage(12));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("cancelsave"))) {
            this.controller.enqueueAction(new ActionMessage(14));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("open"))) {
            this.controller.enqueueAction(new ActionMessage(3));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("back"))) {
            // Back goes to screen 9 and unregisters from the session.
            this.midlet.switchScreen(9, false);
            this.controller.removeListener(this);
        } else if (n.getText().equals(SnapMIDlet.resources.getString("rotateleft"))) {
            this.controller.enqueueAction(new ActionMessage(22));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("rotateright"))) {
            this.controller.enqueueAction(new ActionMessage(23));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("rshareb"))) {
            this.controller.enqueueAction(new ActionMessage(18));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("help"))) {
            this.midlet.showHelp(false, this);
        } else if (n.getText().equals(SnapMIDlet.resources.getString("exit"))) {
            this.midlet.exitApp(false);
        } else if (n.getText().equals(SnapMIDlet.resources.getString("select"))) {
            this.controller.enqueueAction(new ActionMessage(11));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("selectall"))) {
            this.controller.enqueueAction(new ActionMessage(25));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("unselect"))) {
            this.controller.enqueueAction(new ActionMessage(26));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("unselectall"))) {
            this.controller.enqueueAction(new ActionMessage(27));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("sendother"))) {
            this.controller.enqueueAction(new ActionMessage(24));
        } else if (n.getText().equals(SnapMIDlet.resources.getString("ping"))) {
            // Ping starts a sync directly instead of queueing an action.
            startSync(this.controller);
        }
    }

    /**
     * Rebuilds the menu for the current selection and then shows it. The title becomes the checked
     * count or the focused file name. Select and unselect follow the focused row's check state.
     */
    private void updateMenuState() {
        if (this.controller.getQueueSize() > 0) {
            this.transfersItem.setText(SnapMIDlet.resources.getString("transfers") + " [" + this.controller.getQueueSize() + "]");
        } else {
            this.transfersItem.setText(SnapMIDlet.resources.getString("transfers"));
        }
        // With an empty list or no focus, none of the menu rules below run, but the menu is still
        // shown.
        if (this.getItems().size() > 0 && this.getFocusedIndex() != -1) {
            if (this.getCheckedCount() > 1) {
                this.mainMenu.setText(Integer.toString(this.getCheckedCount()) + SnapMIDlet.resources.getString("filesselected"));
            } else {
                final String caption = this.getItemValue(this.getFocusedIndex());
                if (!caption.endsWith(ItemListCanvas.fileSeparator)) {
                    this.mainMenu.setText(caption);
                }
            }
            if (this.isChecked(this.getSelectedIndex())) {
                this.selectMenu.excludeChild(this.selectItem);
                this.selectMenu.includeChild(this.unselectItem);
            } else {
                this.selectMenu.includeChild(this.selectItem);
                this.selectMenu.excludeChild(this.unselectItem);
            }
            // Back is hidden and shown again only when the session holds a type-1362 entry.
            this.mainMenu.excludeChild(this.backItem);
            if (this.controller.countEntries(1362L) > 0) {
                this.mainMenu.includeChild(this.backItem);
            }
            // isMultipleFullyValid stays true only if every checked row has an id and is synced,
            // and isFileEditable is cleared when the single focused row lacks either. hasVideos
            // and hasPhotos record which kinds are involved.
            boolean isFileEditable = true;
            boolean isMultipleAllowed = false;
            boolean isMultipleFullyValid = true;
            boolean hasVideos = false;
            boolean hasPhotos = false;
            final int[] sels = this.getCheckedIndices();
            if (sels.length > 1) {
                isMultipleAllowed = true;
            }
            if (sels.length > 0) {
                for (int i = 0; i < sels.length; ++i) {
                    if (this.getItemData(sels[i]) == null) {
                        isMultipleFullyValid = false;
                        break;
                    }
                    if (!this.getItem(sels[i]).isSynced()) {
                        isMultipleFullyValid = false;
                        break;
                    }
                }
                for (int i = 0; i < sels.length; ++i) {
                    if (this.getItem(sels[i]).getKind() == 1) {
                        hasVideos = true;
                        break;
                    }
                }
                for (int i = 0; i < sels.length; ++i) {
                    if (this.getItem(sels[i]).getKind() == 0) {
                        hasPhotos = true;
                        break;
                    }
                }
            } else if (this.getFocusedIndex() != -1) {
                if (this.getItemData(this.getFocusedIndex()) == null) {
                    isFileEditable = false;
                } else if (!this.getItem(this.getFocusedIndex()).isSynced()) {
                    isFileEditable = false;
                }
                if (this.getItem(this.getFocusedIndex()).getKind() == 1) {
                    hasVideos = true;
                }
                if (this.getItem(this.getFocusedIndex()).getKind() == 0) {
                    hasPhotos = true;
                }
            }
            // All conditional items are hidden first, then the branches below show those that
            // apply.
            this.mainMenu.excludeChild(this.addDetailItem);
            this.mainMenu.excludeChild(this.sendToWebItem);
            this.mainMenu.excludeChild(this.editDetailItem);
            this.mainMenu.excludeChild(this.rotateItem);
            this.sendMenu.excludeChild(this.sendOtherItem);
            // One editable, synced row offers edit details, send-other if any participant is not a
            // web account, and rotate unless it is a video.
            if (isFileEditable && !isMultipleAllowed && isMultipleFullyValid) {
                this.mainMenu.includeChild(this.editDetailItem);
                final Vector participants = this.controller.listEntries(1537L);
                if (participants.size() != 0) {
                    for (int i = 0; i < participants.size(); ++i) {
                        final Participant record = new Participant((RecordSet) participants.elementAt(i));
                        if (record != null && !record.isWebAccount()) {
                            this.sendMenu.includeChild(this.sendOtherItem);
                            break;
                        }
                    }
                }
                if (!hasVideos) {
                    this.mainMenu.includeChild(this.rotateItem);
                }
            } else if ((isFileEditable && isMultipleFullyValid) || isMultipleAllowed) {
                if (isMultipleFullyValid && isMultipleAllowed && !hasVideos) {
                    this.mainMenu.includeChild(this.rotateItem);
                } else if (isMultipleAllowed && !isMultipleFullyValid) {
                    final Vector participants = this.controller.listEntries(1537L);
                    if (participants.size() != 0) {
                        for (int i = 0; i < participants.size(); ++i) {
                            final Participant record = new Participant((RecordSet) participants.elementAt(i));
                            if (record.isWebAccount() && (record.supportsVideo() || !hasVideos) && (record.supportsPhotos() || !hasPhotos) && this.getCount() > 0) {
                                this.mainMenu.includeChild(this.sendToWebItem);
                            }
                        }
                    } else {
                        this.mainMenu.includeChild(this.sendToWebItem);
                    }
                }
            } else if (this.getFocusedIndex() >= 0) {
                final Vector participants = this.controller.listEntries(1537L);
                if (participants.size() != 0) {
                    for (int i = 0; i < participants.size(); ++i) {
                        final Participant record = new Participant((RecordSet) participants.elementAt(i));
                        if (record != null && !record.isWebAccount()) {
                            this.sendMenu.includeChild(this.sendOtherItem);
                        }
                        if (record.isWebAccount() && (record.supportsVideo() || !hasVideos) && (record.supportsPhotos() || !hasPhotos) && this.getCount() > 0) {
                            this.mainMenu.includeChild(this.addDetailItem);
                            this.mainMenu.includeChild(this.sendToWebItem);
                        }
                    }
                } else if (this.getCount() > 0) {
                    this.mainMenu.includeChild(this.addDetailItem);
                    this.mainMenu.includeChild(this.sendToWebItem);
                }
            }
        }
        this.menuDisplay.setMenu(this.mainMenu);
    }

    /**
     * A directory row reloads the list. A file row opens a PhotoView titled with the row text, or
     * with the name up to its last dot (46 is '.'), so holiday.jpg becomes holiday. Saved rows
     * pass their type-113 metadata to the viewer. The progress form gets the viewer as its next
     * screen if it has none, then closes.
     */
    private void openFile() {
        final int index = this.getFocusedIndex();
        if (index >= 0) {
            final String name = this.getItemValue(index);
            final String alias = this.getItemText(index);
            if (name.endsWith(ItemListCanvas.fileSeparator)) {
                try {
                    this.reloadList();
                } catch (Exception ex) {
                    this.midlet.handleException(ex);
                }
            } else {
                this.progressDialog = new ProgressForm(SnapMIDlet.resources.getString("title"), SnapMIDlet.resources.getString("reading") + name, 10, this.midlet.getDisplay(), null, true);
                this.progressDialog.show();
                final String fname = this.getItemDetail(index) + name;
                final Long id = (Long) this.getItemData(index);
                PhotoMetadata prMeta = null;
                if (id != null) {
                    prMeta = new PhotoMetadata(this.controller.findEntry(113L, id.longValue()));
                }
                this.viewer = new PhotoView(this, this.midlet.getDisplay(), this, fname, (alias == null) ? name.substring(0, name.lastIndexOf(46)) : alias, prMeta);
                if (this.progressDialog.getNextScreen() == null) {
                    this.progressDialog.setNextScreen(this.viewer);
                }
                if (this.progressDialog != null) {
                    this.progressDialog.close();
                    this.menuDisplay.setScreen(this.viewer);
                }
            }
        }
    }

    public static void clearFileCache() {
        FileListScreen.fileList = null;
    }

    /**
     * Only photo rows (kind 0) with a record id are rotated; videos and unsaved files are skipped.
     * Each checked row handled is passed to removeChecked, and with nothing checked the focused
     * row is used. Every rotation sends task 5 with the updated metadata.
     */
    private void rotateSelected(final int dir) {
        final int[] sels = this.getCheckedIndices();
        Long id = null;
        ListItem li = null;
        PhotoMetadata prMeta = null;
        RecordSet rs = null;
        if (sels.length > 0) {
            for (int i = 0; i < sels.length; ++i) {
                if (this.getItem(sels[i]).getKind() == 0 && (id = (Long) this.getItemData(sels[i])) != null) {
                    li = this.getItem(sels[i]);
                    this.removeChecked(sels[i]);
                    rs = this.controller.findEntry(113L, id.longValue());
                    prMeta = new PhotoMetadata(rs);
                    prMeta.setRotation(this.applyRotation(li, dir, prMeta));
                    this.controller.dispatchTask(new TaggedValue(5, prMeta.toRecord()));
                }
            }
            return;
        }
        if (this.getItem(this.getFocusedIndex()).getKind() == 0 && (id = (Long) this.getItemData(this.getFocusedIndex())) != null) {
            li = this.getItem(this.getFocusedIndex());
            rs = this.controller.findEntry(113L, id.longValue());
            prMeta = new PhotoMetadata(rs);
            prMeta.setRotation(this.applyRotation(li, dir, prMeta));
            this.controller.dispatchTask(new TaggedValue(5, prMeta.toRecord()));
        }
    }

    private void rotateLeft() {
        this.rotateSelected(-1);
    }

    private void rotateRight() {
        this.rotateSelected(1);
    }

    /**
     * Counts checked rows whose id indexOfRecord finds at a position above 0, then adds the
     * focused row if it passes the same test.
     */
    private int countChangedSelected() {
        int count = 0;
        final int[] sels = this.getCheckedIndices();
        Object id = null;
        for (int i = 0; i < sels.length; ++i) {
            if ((id = this.getItemData(sels[i])) != null && this.controller.indexOfRecord(((Long) id).longValue()) > 0) {
                ++count;
            }
        }
        if ((id = this.getItemData(this.getFocusedIndex())) != null && this.controller.indexOfRecord(((Long) id).longValue()) > 0) {
            ++count;
        }
        return count;
    }

    /**
     * Sends only the focused row; with more than one checked, a timed warning appears first. An
     * unsaved row is saved first, and if that fails the failedsend message is shown. The share
     * record carries the mode (0 email, 1 MMS, 2 postcard, from the callers below), the message
     * and the comma-separated recipients.
     */
    private void sendFileWithMode(final long mode, final ServerAddress sa) {
        if (this.getCheckedCount() > 1) {
            this.midlet.showTimedAlert(SnapMIDlet.resources.getString("multiplewarn"), 5000, this);
        }
        final int index = this.getFocusedIndex();
        Long id = (Long) this.getItemData(index);
        if (id == null) {
            // With shared false, saveItem stores the file without a share record, so only the
            // record below targets the recipients.
            final long newId = this.saveItem(this.getItemValue(index), this.getItemDetail(index), false);
            // saveItem returns -1 when the file was not stored
            if (newId != -1L) {
                id = new Long(newId);
            }
        }
        TaggedValue data = null;
        if (id != null) {
            final ShareRecord sr = new ShareRecord(this.controller.nextId(), ServerConnection.serviceId);
            sr.setTargetId(mode);
            sr.setMessage(sa.getMessage());
            sr.setItemIds(new String[]{id.toString()});
            sr.setRecipients(StringSplitter.split(sa.getRecipients(), ','));
            sr.setExtras(new String[]{""});
            data = new TaggedValue(3, sr.toRecord());
            this.controller.dispatchTask(data);
        } else {
            this.midlet.showMessage(SnapMIDlet.resources.getString("failedsend"));
        }
    }

    /**
     * Stores a file that passes checkSizeLimit as new metadata and returns its id, or -1 when the
     * check fails. The date is the file timestamp, or now when it reads 0, shifted to local time.
     * When shared, a share record follows, targeting the first web-account participant, the last
     * participant if none is one, or 983040 when there are none.
     */
    private long saveItem(final String name, final String path, final boolean shared) {
        final long size = FileUtils.getFileSize(path + name);
        if (this.checkSizeLimit(size, name)) {
            final long id = this.controller.nextId();
            final PhotoMetadata prMeta = new PhotoMetadata(id, ServerConnection.serviceId);
            prMeta.setFile(name, size, 1L, path);
            prMeta.setTitle(name);
            final long timestamp = ImageUtils.getFileTimestamp(path + name);
            final Calendar cal = Calendar.getInstance();
            prMeta.setDate((timestamp == 0L) ? toLocalTime(cal.getTime().getTime()) : toLocalTime(timestamp));
            if (shared) {
                boolean noParticipants = false;
                final Vector participants = this.controller.listEntries(1537L);
                Participant p = null;
                if (participants.size() == 0) {
                    noParticipants = true;
                }
                for (int i = 0; i < participants.size(); ++i) {
                    p = new Participant((RecordSet) participants.elementAt(i));
                    if (p.isWebAccount()) {
                        break;
                    }
                }
                // Uploads gets the target's name, a dash and the current time; with no
                // participants, the sendtoweb text is used in place of a name.
                prMeta.setUploads((noParticipants ? SnapMIDlet.resources.getString("sendtoweb") : p.getName()) + "-" + Calendar.getInstance().getTime());
                TaggedValue data = new TaggedValue(3, prMeta.toRecord());
                this.controller.dispatchTask(data);
                final ShareRecord sr = new ShareRecord(this.controller.nextId(), ServerConnection.serviceId);
                sr.setItemIds(new String[]{Long.toString(id)});
                if (noParticipants) {
                    sr.setTargetId(983040L);
                } else {
                    sr.setTargetId(p.getId());
                }
                data = new TaggedValue(3, sr.toRecord());
                this.controller.dispatchTask(data);
                return id;
            }
            prMeta.setUploads(SnapMIDlet.resources.getString("sendother") + "-" + Calendar.getInstance().getTime());
            final TaggedValue data = new TaggedValue(3, prMeta.toRecord());
            this.controller.dispatchTask(data);
            return id;
        }
        return -1L;
    }

    private long saveFile(final String name, final String path) {
        return this.saveItem(name, path, true);
    }

    /**
     * Queues saves while the session is paused, and resumes it afterwards only if this method
     * paused it. Unsaved rows are saved as new shared items, saved rows go through resendItem, and
     * each checked row is passed to removeChecked. With 5 checked and 3 saved, the message starts
     * with 2.
     */
    private void saveSelected() {
        boolean wasPaused = false;
        int saved = 0;
        if (!this.controller.isPaused()) {
            wasPaused = true;
            this.controller.pauseWork();
        }
        final int[] sels = this.getCheckedIndices();
        Long id = null;
        if (sels.length > 0) {
            for (int i = 0; i < sels.length; ++i) {
                if ((id = (Long) this.getItemData(sels[i])) == null) {
                    this.saveFile(this.getItemValue(sels[i]), this.getItemDetail(sels[i]));
                    ++saved;
                } else if (this.resendItem(sels[i], id)) {
                    ++saved;
                }
                this.removeChecked(sels[i]);
            }
            if (saved == 0) {
                this.midlet.showMessage(SnapMIDlet.resources.getString("nothingsaved"));
            } else if (sels.length - saved > 0) {
                this.midlet.showMessage(Integer.toString(sels.length - saved) + SnapMIDlet.resources.getString("itemsnotsaved"));
            }
        } else {
            if ((id = (Long) this.getItemData(this.selectedIndex)) == null) {
                this.saveFile(this.getItemValue(this.selectedIndex), this.getItemDetail(this.selectedIndex));
                saved = 1;
            } else if (this.resendItem(this.selectedIndex, id)) {
                saved = 1;
            } else {
                this.midlet.showMessage(SnapMIDlet.resources.getString("nothingsaved"));
            }
        }
        if (saved != 0) {
            this.mainMenu.includeChild(this.cancelSaveItem);
        }
        if (wasPaused) {
            this.controller.resumeWork();
        }
        this.repaint();
    }

    /**
     * Overwrites title, description and tags only with non-empty values that differ ignoring case,
     * then sends task 5; a row without an id is left alone. A new title also updates the row text.
     */
    private void updateDetails(final DetailsData dd) {
        final ListItem item = this.getItem(this.getFocusedIndex());
        Long id = null;
        if ((id = (Long) item.getId()) != null) {
            final PhotoMetadata pr = new PhotoMetadata(this.controller.findEntry(113L, id.longValue()));
            if (dd.getTitle() != null && dd.getTitle().length() != 0 && !pr.getTitle().equalsIgnoreCase(dd.getTitle())) {
                pr.setTitle(dd.getTitle());
                this.setItemText(this.getFocusedIndex(), dd.getTitle(), true);
            }
            if (dd.getDescription() != null && dd.getDescription().length() != 0 && !pr.getDescription().equalsIgnoreCase(dd.getDescription())) {
                pr.setDescription(dd.getDescription());
            }
            if (dd.getTags() != null && dd.getTags().length() != 0 && !pr.getTags().equalsIgnoreCase(dd.getTags())) {
                pr.setTags(dd.getTags());
            }
            final TaggedValue data = new TaggedValue(5, pr.toRecord());
            this.controller.dispatchTask(data);
            this.mainMenu.includeChild(this.cancelSaveItem);
        }
    }

    /**
     * Works like a shared saveItem, but takes title, description and tags from the form, with the
     * file name as the default title. The upload entry is appended after a comma and dated from
     * the file timestamp.
     */
    private void saveNewDetails(final DetailsData dd) {
        final ListItem item = this.getItem(this.getFocusedIndex());
        final String name = item.getLabel();
        final String path = item.getPath();
        final long size = FileUtils.getFileSize(path + name);
        final long id = this.controller.nextId();
        boolean noParticipants = false;
        if (this.checkSizeLimit(size, name)) {
            final PhotoMetadata pr = new PhotoMetadata(id, ServerConnection.serviceId);
            pr.setFile(name, size, 1L, path);
            if (dd.getTitle() != null && dd.getTitle().length() != 0) {
                pr.setTitle(dd.getTitle());
            } else {
                pr.setTitle(name);
            }
            if (dd.getDescription() != null && dd.getDescription().length() != 0) {
                pr.setDescription(dd.getDescription());
            }
            if (dd.getTags() != null && dd.getTags().length() != 0) {
                pr.setTags(dd.getTags());
            }
            final Vector participants = this.controller.listEntries(1537L);
            if (participants.size() == 0) {
                noParticipants = true;
            }
            Participant p = null;
            for (int i = 0; i < participants.size(); ++i) {
                p = new Participant((RecordSet) participants.elementAt(i));
                if (p.isWebAccount()) {
                    break;
                }
            }
            final long timestamp = ImageUtils.getFileTimestamp(path + name);
            final Calendar cal = Calendar.getInstance();
            pr.setDate((timestamp == 0L) ? toLocalTime(cal.getTime().getTime()) : toLocalTime(timestamp));
            pr.setUploads(pr.getUploads() + "," + (noParticipants ? SnapMIDlet.resources.getString("sendtoweb") : p.getName()) + "-" + new Date(timestamp));
            TaggedValue data = new TaggedValue(3, pr.toRecord());
            this.controller.dispatchTask(data);
            final ShareRecord sr = new ShareRecord(this.controller.nextId(), ServerConnection.serviceId);
            sr.setItemIds(new String[]{Long.toString(id)});
            if (noParticipants) {
                sr.setTargetId(983040L);
            } else {
                sr.setTargetId(p.getId());
            }
            data = new TaggedValue(3, sr.toRecord());
            this.controller.dispatchTask(data);
            this.mainMenu.includeChild(this.cancelSaveItem);
        }
    }

    /**
     * Shares with the participant whose name matches the form's contact, ignoring case. If none
     * matches, the last participant is used, and with no participants nothing happens. A row
     * without an id is first stored as new metadata, but only if it passes the size check.
     */
    private void saveDetails(final DetailsData dd) {
        final Vector participants = this.controller.listEntries(1537L);
        if (participants.size() == 0) {
            return;
        }
        Participant p = null;
        for (int i = 0; i < participants.size(); ++i) {
            p = new Participant((RecordSet) participants.elementAt(i));
            if (p.getName().equalsIgnoreCase(dd.getContact())) {
                break;
            }
        }
        final ListItem item = this.getItem(this.getFocusedIndex());
        final String name = item.getLabel();
        final String path = item.getPath();
        final long lastModified = ImageUtils.getFileTimestamp(path + name);
        final Long id = (Long) this.getItemData(this.getFocusedIndex());
        if (id != null) {
            this.storeDetail(dd, p, id);
            final PhotoMetadata prAssoc = new PhotoMetadata(this.controller.findEntry(113L, id.longValue()));
            prAssoc.setUploads(prAssoc.getUploads() + "," + p.getName() + "-" + new Date(lastModified));
            this.controller.updateEntry(prAssoc.toRecord(), true);
        } else {
            final long size = FileUtils.getFileSize(path + name);
            if (this.checkSizeLimit(size, name)) {
                final Long newId = new Long(this.controller.nextId());
                final PhotoMetadata pr = new PhotoMetadata(newId.longValue(), ServerConnection.serviceId);
                pr.setFile(name, size, 1L, path);
                pr.setTitle(name);
                final Calendar cal = Calendar.getInstance();
                pr.setDate((lastModified == 0L) ? toLocalTime(cal.getTime().getTime()) : toLocalTime(lastModified));
                pr.setUploads(p.getName() + "-" + new Date(lastModified));
                final TaggedValue data = new TaggedValue(3, pr.toRecord());
                this.controller.dispatchTask(data);
                this.storeDetail(dd, p, newId);
            }
        }
        this.mainMenu.includeChild(this.cancelSaveItem);
    }

    /**
     * Builds the share record from the form fields; empty tags become one empty string rather than
     * an empty array.
     */
    private void storeDetail(final DetailsData dd, final Participant p, final Long id) {
        final ShareRecord sr = new ShareRecord(this.controller.nextId(), ServerConnection.serviceId);
        sr.setTargetId(p.getId());
        sr.setMessage(dd.getDescription());
        sr.setItemIds(new String[]{id.toString()});
        sr.setSubject(dd.getTitle());
        sr.setTags((dd.getTags().length() > 0) ? StringSplitter.split(dd.getTags(), ',') : new String[]{""});
        final TaggedValue data = new TaggedValue(3, sr.toRecord());
        this.controller.dispatchTask(data);
    }

    /**
     * Returns false without sending for a synced row. Otherwise it appends an upload entry naming
     * the chosen participant, or sendtoweb when none exist. It then saves the metadata and
     * dispatches a new share record, picking the target as saveItem does.
     */
    private boolean resendItem(final int index, final Long id) {
        final PhotoMetadata pr = new PhotoMetadata(this.controller.findEntry(113L, id.longValue()));
        boolean noParticipants = false;
        if (this.getItem(index).isSynced()) {
            return false;
        }
        final Vector participants = this.controller.listEntries(1537L);
        if (participants.size() == 0) {
            noParticipants = true;
        }
        Participant p = null;
        for (int i = 0; i < participants.size(); ++i) {
            p = new Participant((RecordSet) participants.elementAt(i));
            if (p.isWebAccount()) {
                break;
            }
        }
        pr.setUploads(pr.getUploads() + "," + (noParticipants ? SnapMIDlet.resources.getString("sendtoweb") : p.getName()) + "-" + Calendar.getInstance().getTime());
        this.controller.updateEntry(pr.toRecord(), true);
        final ShareRecord sr = new ShareRecord(this.controller.nextId(), ServerConnection.serviceId);
        sr.setItemIds(new String[]{id.toString()});
        if (noParticipants) {
            sr.setTargetId(983040L);
        } else {
            sr.setTargetId(p.getId());
        }
        this.controller.dispatchTask(new TaggedValue(3, sr.toRecord()));
        return true;
    }

    private void sendByEmail(final ServerAddress sa) {
        this.sendFileWithMode(0L, sa);
    }

    private void sendByMms(final ServerAddress sa) {
        this.sendFileWithMode(1L, sa);
    }

    private void sendByPostcard(final ServerAddress sa) {
        this.sendFileWithMode(2L, sa);
    }

    /**
     * Runs for event 11 (select and mark): passes the focused row to removeChecked, then redraws
     * and refreshes the ticker.
     */
    private void toggleCurrent() {
        final int index = this.getFocusedIndex();
        if (index >= 0) {
            this.removeChecked(index);
            this.repaint();
            this.updateTicker();
        }
    }

    /**
     * Passes each row that is not checked to removeChecked, then redraws and refreshes the ticker.
     */
    private void selectAll() {
        for (int i = 0; i < this.getItems().size(); ++i) {
            if (!this.isChecked(i)) {
                this.removeChecked(i);
            }
        }
        this.repaint();
        this.updateTicker();
    }

    /**
     * With 3 of 12 rows checked, the ticker reads 3, the of string, 12 and the fileticker text;
     * with none, it is emptied.
     */
    private void updateTicker() {
        int selCount = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.isChecked(i)) {
                ++selCount;
            }
        }
        if (selCount > 0) {
            this.ticker.setString(Integer.toString(selCount) + SnapMIDlet.resources.getString("of") + this.items.size() + this.tickerText);
        } else {
            this.ticker.setString("");
        }
    }

    private void unselectCurrent() {
        final int index = this.getFocusedIndex();
        if (index >= 0) {
            if (this.isChecked(index)) {
                this.removeChecked(index);
            }
            this.repaint();
            this.updateTicker();
        }
    }

    private void unselectAll() {
        int i = 0;
        while (i < this.getItems().size()) {
            if (this.isChecked(i)) {
                this.removeChecked(i);
            }
            ++i;
        }
        this.repaint();
        this.updateTicker();
    }

    /**
     * Closes any progress form, stops the request queue, drops the file cache so the next screen
     * rescans, and unregisters from the session.
     */
    public void cleanup() {
        if (this.progressDialog != null) {
            this.progressDialog.close();
        }
        this.requestQueue.shutdown();
        clearFileCache();
        this.controller.removeListener(this);
    }

    /**
     * Starts a contact restore when contacts are allowed and the session's value 4 is nonzero;
     * otherwise dispatches task 7. Any exception is dropped.
     */
    public static void startSync(final SyncService controller) {
        try {
            if (SyncService.isContactsAllowed() && controller.getLongValue(4) != 0L) {
                ContactSync.startRestore(true);
            } else {
                controller.dispatchTask(new TaggedValue(7, null));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Handles the action codes this screen queued. For most of them, a null value runs the first
     * step (a confirmation, dialog or address request), and a non-null value carries the answer or
     * data and performs the action.
     */
    @Override
    public void onEvent(final int type, final Object value) {
        switch (type) {
            case 2: {
                // Event 2 finishes the setup queued by the constructor and creates and starts the
                // request queue before reloadList uses it. On platform 2, a set
                // SyncService.enabled flag resumes work once and is then cleared.
                if (this.rootPath == null) {
                    this.rootPath = MediaPaths.getPhotosPath();
                }
                this.loadRoots();
                this.requestQueue = new PostStatusThread(this, this.controller);
                this.requestQueue.start();
                this.reloadList();
                if (SyncService.getPlatformId() == 2 && SyncService.enabled) {
                    this.controller.resumeWork();
                    SyncService.enabled = false;
                }
                break;
            }
            case 3: {
                this.openFile();
                break;
            }
            case 4: {
                if (value != null) {
                    this.deleteSelected();
                    break;
                }
                this.confirmDelete();
                break;
            }
            case 5: {
                if (value != null) {
                    this.saveSelected();
                    break;
                }
                this.confirmSend(false);
                break;
            }
            case 6: {
                if (value != null) {
                    final ServerAddress sa = (ServerAddress) value;
                    // An address without a phone number goes back to the address dialog; the email
                    // and postal cases below follow the same rule.
                    if (sa.getPhone() == null) {
                        this.showAddressDialog(sa, type);
                        break;
                    }
                    this.sendByMms(sa);
                    break;
                } else {
                    this.showShareDialog(type);
                    break;
                }
            }
            case 7: {
                if (value != null) {
                    final ServerAddress sa = (ServerAddress) value;
                    if (sa.getEmail() == null) {
                        this.showAddressDialog(sa, type);
                        break;
                    }
                    this.sendByEmail(sa);
                    break;
                } else {
                    this.showShareDialog(type);
                    break;
                }
            }
            case 8: {
                if (value != null) {
                    final ServerAddress sa = (ServerAddress) value;
                    if (sa.getPostal() == null) {
                        this.showAddressDialog(sa, type);
                        break;
                    }
                    this.sendByPostcard(sa);
                    break;
                } else {
                    this.showShareDialog(type);
                    break;
                }
            }
            case 11: {
                this.toggleCurrent();
                break;
            }
            case 22: {
                this.rotateLeft();
                break;
            }
            case 23: {
                this.rotateRight();
                break;
            }
            case 21: {
                if (value != null) {
                    this.saveNewDetails((DetailsData) value);
                    break;
                }
                this.dispatchAction(21, "");
                break;
            }
            case 28: {
                if (value != null) {
                    this.updateDetails((DetailsData) value);
                    break;
                }
                this.dispatchAction(28, "");
                break;
            }
            case 24: {
                // Event 24 has three forms: DetailsData saves details for a contact, a String
                // opens the details screen with it, and null asks the midlet.
                if (value != null) {
                    if (value instanceof DetailsData) {
                        this.saveDetails((DetailsData) value);
                    } else {
                        this.dispatchAction(24, (String) value);
                    }
                } else {
                    this.notifyMidlet(type);
                }
                break;
            }
            case 25: {
                this.selectAll();
                break;
            }
            case 27: {
                this.unselectAll();
                break;
            }
            case 26: {
                this.unselectCurrent();
                break;
            }
            case 12: {
                // Transfers go to screen 8 and unregister from the session.
                this.midlet.switchScreen(8, false);
                this.controller.removeListener(this);
                break;
            }
            case 14: {
                if (value != null) {
                    this.cancelSave();
                    break;
                }
                this.showCancelSaveDialog();
                break;
            }
        }
    }

    static {
        // Default system font, shared by all instances through getFont.
        FileListScreen.font = Font.getFont(0, 0, 0);
    }
}
