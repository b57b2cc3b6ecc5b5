/*
 * Shows the app's start list, with an all-files row plus a comments row when configuration records
 * exist, and a tree menu opened by the More command. The constructor builds that menu, registers
 * the screen as a SyncService listener and fills the list. Open, list selection and the Transfers
 * entry hand over to another midlet screen and unregister the listener; other entries show help,
 * about or contact options, start a sync or exit. Menu entries are told apart by their localized
 * label text.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class RootScreen extends ItemListCanvas implements
		CommandListener, Callback, ItemSelectListener {

	/**
	 * Each constructor call replaces these static images with copies scaled to the current icon
	 * size.
	 */
	private static Image rootIcon = SnapMIDlet
			.loadImage("/resources/root.png");
	private static Image commentsIcon = SnapMIDlet
			.loadImage("/resources/visitorcomments.png");
	private static Image newCommentIcon = SnapMIDlet
			.loadImage("/resources/newvisitorcomment.png");

	private SnapMIDlet midlet;

	/**
	 * commandAction compares commands by identity, so these exact objects must be the ones added
	 * to the screen.
	 */
	private final Command openCommand = new Command(SnapMIDlet.texts.getText("open"), Command.OK, 1);
	private final Command moreCommand = new Command(SnapMIDlet.texts.getText("more"), Command.CANCEL, 1);

	private MenuScreen navigator = null;
	/**
	 * transfersItem is kept so it can be relabelled with the queue size each time the menu opens.
	 */
	private TreeNode mainMenu = null, transfersItem = null;

	private SyncService dataStore = null;
	ProgressForm peer = null;

    public RootScreen(SnapMIDlet midlet, SyncService dataStore, String title) {
		super(title, 4, true, true);

		this.midlet = midlet;
		this.dataStore = dataStore;

		rootIcon = ImageUtils.scaleImageNearest(rootIcon, iconWidth, iconHeight);
		commentsIcon = ImageUtils.scaleImageNearest(commentsIcon, iconWidth,
				iconHeight);
		// The badge for new comments is half the icon width and height.
		newCommentIcon = ImageUtils.scaleImageNearest(newCommentIcon,
				iconWidth / 2, iconHeight / 2);

		navigator = new MenuScreen(this.midlet.getDisplay());
		mainMenu = new TreeNode(this, SnapMIDlet.texts.getText("mainm"), null, null, null);

		TreeNode appendTo = null;

		mainMenu.appendChild(new TreeNode(1, null,
				SnapMIDlet.texts.getText("open"), null, null, this));

		// The settings submenu gets transfers, contacts when allowed, and ping; it is passed as
		// the last argument of the main menu's settings entry.
		appendTo = new TreeNode(mainMenu, SnapMIDlet.texts.getText("settings"), null, null, null);
		transfersItem = new TreeNode(null, SnapMIDlet.texts.getText("transfers"), null, null, this);
		appendTo.appendChild(transfersItem);
		if (SyncService.isContactsAllowed()) {
			appendTo.appendChild(new TreeNode(null, SnapMIDlet.texts.getText("contacts"), null, null, this));
		}
		appendTo.appendChild(new TreeNode(null, SnapMIDlet.texts.getText("ping"), null, null, this));
		mainMenu.appendChild(new TreeNode(2, null,
				SnapMIDlet.texts.getText("settings"), null, null, appendTo));

		mainMenu.appendChild(new TreeNode(3, null,
				SnapMIDlet.texts.getText("about"), null, null, this));

		mainMenu.appendChild(new TreeNode(4, null,
				SnapMIDlet.texts.getText("help"), null, null, this));

		mainMenu.appendChild(new TreeNode(4, null,
				SnapMIDlet.texts.getText("exit"), null, null, this));

		addCommand(openCommand);
		addCommand(moreCommand);
		setCommandListener(this);

		this.dataStore.addListener(this);

		populateEntries();
	}

	public void commandAction(Command command, Displayable disp) {
		if (command == openCommand || command == List.SELECT_COMMAND) {
			// Row 0 is the all-files row that populateEntries adds first; the other row is the
			// comments row.
			if (selectedIndex == 0) {
				midlet.showScreen(5, false);
				dataStore.removeListener(this);
			} else {
				midlet.showScreen(10, false);
				dataStore.removeListener(this);
			}

        } else if (command == moreCommand) {
			if (dataStore.getQueueSize() > 0) {
				// Example: with three queued transfers the entry reads as the transfers text
				// followed by " [3]".
				transfersItem.setLabel(SnapMIDlet.texts.getText("transfers") + " [" + dataStore.getQueueSize() + "]");
			} else {
				transfersItem.setLabel(SnapMIDlet.texts.getText("transfers"));
			}

			navigator.showMenu(mainMenu);
		}
	}

	public void onResult(int aKey, Object aResult, Object aData) {
	}

    private void populateEntries() {
		int filecount = FileListScreen.getStorageTotal();

		textAlign = 1;
		// The file count only shows when above 1; a count of 0 or 1 leaves the second text empty.
		addItem(new ListItem(rootIcon, SnapMIDlet.texts.getText("allfiles"),
				(filecount > 1) ? Integer.toString(filecount) + SnapMIDlet.texts.getText("files") : ""));

		Vector configs = dataStore.listEntries(1363L);
		Vector records = dataStore.listEntries(1362L);
		if (configs == null || configs.size() == 0) {
			return;
		}
		
		// The config found with a null key serves as the main config.
		ConfigRecord mainConf = new ConfigRecord(ConfigRecord.findRecord(configs, null));

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(mainConf.getTimestamp2()));
		
		// Hour comes from the 12-hour HOUR field, no part is zero-padded, and MONTH is zero-based,
		// hence the +1.
		String endTime = cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE) + " " + cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
		ListItem commentsItem = new ListItem(commentsIcon, SnapMIDlet.texts.getText("comments"), endTime);
		
		// The badge appears when the main config is active or any comment record has a non-zero
		// field 2.
		if (mainConf.isActive() || CommentRecord.anyFlagged(records)) {
			commentsItem.addImage(newCommentIcon);
		}
		addItem(commentsItem);
	}

	/*
	 * Public class methods
	 */

	public static boolean hasUnreadComments(SyncService dataStore) {
		// Any count above zero of records with the comment class id gives true.
		return dataStore.countEntries(1362L) > 0;
	}

	public void onItemSelected(TreeNode item) {
		if (item.getLabel().equals(SnapMIDlet.texts.getText("help")) ) {
			midlet.showHelp(false, this);
		} else if ( item.getLabel().equals(SnapMIDlet.texts.getText("about")) ) {
			SnapMIDlet.showAbout(this);
		} else if ( item.getLabel().equals(SnapMIDlet.texts.getText("exit")) ) {
			midlet.exitApp(false);
		} else if ( item.getLabel().equals(SnapMIDlet.texts.getText("contacts")) ) {
			OptionForm.show(midlet, dataStore, this);
		} else if ( item.getLabel().equals(SnapMIDlet.texts.getText("ping")) ) {
			FileListScreen.startSync(dataStore);
		} else if ( item.getLabel().equals(SnapMIDlet.texts.getText("open")) ) {
			if (selectedIndex == 0) {
				midlet.showScreen(5, false);
				dataStore.removeListener(this);
			} else {
				midlet.showScreen(10, false);
				dataStore.removeListener(this);
			}
		} else if ( item.getLabel().startsWith(SnapMIDlet.texts.getText("transfers")) ) {
			midlet.showScreen(8, false);
			dataStore.removeListener(this);
		}
	}

    public void onEvent(int aCode, Object aParam) {
    }
}
