import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list canvas of service destinations.
 */

public class DestinationScreen extends PagedListCanvas implements
		CommandListener, MenuListener, QueueCallback, TaskListener {

	/** The send command. */
	private Command sendCommand = null;
	
	/** The back command. */
	private Command leaveCommand = null;
	
	/** The menu command. */
	private final Command menuCommand = ShoZu.getOptionsCommand();
	
	/** The menu. */
	private MenuScreen menu = null;
	
	/** The main menu. */
	private MenuItem mainMenu = null;
	
	/** The edit detail command. */
	private MenuItem editDetailCommand = new MenuItem(3, null, ShoZu.localizer
			.getString("editdetail"), null, null, this);
	
	/** The delete command. */
	private MenuItem deleteCommand = new MenuItem(4, null, ShoZu.localizer
			.getString("delete"), null, null, this);
	
	/** The one-click photos command. */
	private MenuItem oneClickPhotosCommand = new MenuItem(5, null, ShoZu.localizer
			.getString("oneclicki"), null, null, this);
	
	/** The one-click videos command. */
	private MenuItem oneClickVideosCommand = new MenuItem(6, null, ShoZu.localizer
			.getString("oneclickv"), null, null, this);

	/** The progress dialog. */
	private ProgressForm progressDialog;

	/** The app. */
	private ShoZu app;
	
	/** The selection listener. */
	private QueueCallback selectionListener = null;
	
	/** The store. */
	private CogSyncService store;
	
	/** The mode. */
	private int mode = 0;
	
	/** The pending action. */
	private int pendingAction = 0;

	/** The destination picker. */
	private PageListMenu destinationPicker;
	
	/** The editor. */
	private DestinationForm editor;
	
	/** The filter. */
	private ServiceRecord filter;

	/**
	 * Instantiates a new destination screen.
	 * 
	 * @param _app the app
	 * @param _store the store
	 * @param title the title
	 * @param _filter the filter
	 * @param _mode the mode
	 */
	public DestinationScreen(ShoZu _app, CogSyncService _store,
			String title, ServiceRecord _filter, int _mode) {
		// Label width and thumbnail height start at 75% of the row height (row height 40 gives
		// 30); event 3848 later resizes them from the loader's icon size.
		super(title, 5, false, true);

		app = _app;
		mode = _mode;
		store = _store;
		filter = _filter;
		super.noItemsText = ShoZu.localizer.getString("dstnodsts");
		super.labelWidth = (int) (super.itemHeight * .75);
		super.thumbHeight = (int) (super.itemHeight * .75);

		menu = new MenuScreen(_app.getDisplay());
		menu.setOverlay(this);

		mainMenu = new MenuItem(this, ShoZu.localizer.getString("mainm"), null, null,
				null);
		// Mode 24 lists only what can be picked and sent: it gets a send command and a back or
		// cancel command instead of the options menu.
		if (mode == 24) {
			sendCommand = ShoZu.makeDefaultCommand(ShoZu.localizer
					.getString("send"));
			addCommand(sendCommand);
			leaveCommand = ShoZu.getBackCommand();
			// On devices where isSemcDevice is true, the back slot holds a cancel command instead.
			if (StorageLocations.isSemcDevice())
				leaveCommand = ShoZu.getCancelCommand();
		} else {

			mainMenu.addChild(new MenuItem(1, null, ShoZu.localizer
					.getString("adddest"), null, null, this));
			mainMenu.addChild(new MenuItem(7, null, ShoZu.localizer
					.getString("back"), null, null, this));
			mainMenu.addChild(new MenuItem(8, null, ShoZu.localizer
					.getString("about"), null, null, this));
			mainMenu.addChild(new MenuItem(9, null, ShoZu.localizer
					.getString("help"), null, null, this));
			mainMenu.addChild(new MenuItem(10, null, ShoZu.localizer
					.getString("exit"), null, null, this));
			addCommand(menuCommand);
			leaveCommand = ShoZu.makePositiveCommand(ShoZu.localizer
					.getString("back")); // "Back"
		}

		// Only mode 24 adds leaveCommand; other modes fill this slot with a positive command that
		// has an empty label.
		if (mode != 24)
			addCommand(ShoZu.makePositiveCommand(""));
		else
			addCommand(leaveCommand);

		setCommandListener(this);

		// The list is not filled here. Event 3848 is handled in onEvent, which creates imageLoader
		// before the first reloadList; outside mode 24, reloadList and onEventWithData rely on
		// that loader.
		store.addListener(this);
		store.addObserver(new ActionEvent(3848));
	}

	/**
	 * Instantiates a new destination screen that reports the chosen
	 * destination to a callback.
	 * 
	 * @param _app the app
	 * @param _store the store
	 * @param title the title
	 * @param _filter the filter
	 * @param _mode the mode
	 * @param callback the selection callback
	 */
	public DestinationScreen(ShoZu _app, CogSyncService _store, String title,
			ServiceRecord _filter, int _mode, QueueCallback callback) {
		// selectionListener stays null until the delegated constructor returns, so events handled
		// inside it see no callback.
		this(_app, _store, title, _filter, _mode);
		selectionListener = callback;
	}

	/**
	 * Show saving dialog.
	 */
	private void showSavingDialog() {
		// Only device types 5, 10 and 1 get a saving dialog; on others progressDialog keeps its
		// previous value.
		if (store.getDeviceType() == 5 || store.getDeviceType() == 10||store.getDeviceType() == 1) {
			progressDialog = new ProgressForm(
					ShoZu.localizer.getString("title"), ShoZu.localizer
							.getString("pleasewaitsave"),
					10, app.getDisplay(), this,
					false);
		}
	}

	/**
	 * Reload list.
	 */
	private void reloadList() {
		this.clearItems();
		this.setNoItems(false);
		ListItem item = null;
		Vector destinations = null;

		// load Destinations
		CogObject tempObj = null;
		DestinationRecord dest;
		destinations = store.getObjectsOfType(1537L);

		// In mode 24 an empty store shows a warning form. pendingAction 3840 makes reportFailure
		// open the destination picker when errorType is 0, and close this screen on any other
		// error.
		if ((destinations == null || destinations.size() == 0)
				&& (mode == 24)) {
			this.setNoItems(true);
			removeCommand(sendCommand);
			pendingAction = 3840;
			InputForm form = new InputForm(
					ShoZu.localizer.getString("title"), app, this, null);
			form.setContent(ShoZu.localizer.getString("dstwarn"), "");
			form.setCommands(0);
			Display.getDisplay(app).setCurrent(form);
			return;
		}
		SortableVector values = new SortableVector();

		for (int i = 0; i < destinations.size(); i++) {
			tempObj = (CogObject) destinations.elementAt(i);
			dest = new DestinationRecord(tempObj);
			// Mode 24 lists only entries of status 0. With a filter, a photo filter drops entries
			// that do not accept photos and a video filter drops entries that do not accept videos.
			if (mode == 24
					&& (dest.getStatus() != 0L || (filter != null
							&& ((filter.acceptsPhotos() && !dest.acceptsPhotos()) || (filter
									.acceptsVideos() && !dest.acceptsVideos()))))) {
				continue;
			}

			item = new ListItem(dest.getName());
			// The tag holds the record only until sorting; the loop below swaps it for the timestamp.
			// Every other method casts item data to Long and uses it as the findObject key.
			item.setTag(dest);
			item.setTrimAtDot(false);
			values.addElement(item);
		}
		values.sortByKey(0);
		// now populate the final listBox references to images as well as
		// references to the listitems

		if (values.getCount() == 0) {
			this.setNoItems(true);
			if (mode == 24)
				removeCommand(sendCommand);
			// If nothing passes the filter, event 3840 opens the destination picker.
			store.addObserver(new ActionEvent(3840));
		} else {

			ListItem items[] = values.getElements();
			for (int i = 0; i < items.length; i++) {
				item = items[i];
				dest = (DestinationRecord) item.getTag();
				item.setTag(new Long(dest.getObjectId()));
				addItem(item);

				// The loader gets list index i, so items must be added in the sorted order used
				// here.
				if (mode != 24)
					imageLoader.enqueue(new NamedValue(dest, i));
			}
		}

		repaint();
	}

	/**
	 * Apply one click change.
	 * 
	 * @param applyAction the apply action
	 */
	private void applyOneClickChange(int applyAction) {
		int index = this.getSelectedIndexOrMinusOne();

		DestinationRecord record = null;
		store.getObjectsOfType(1537L);

		if (index > -1) {

			record = new DestinationRecord(store.findObject(1537L,
					((Long) this.getItemData(index)).longValue()));
			// XOR toggles the flag bit, and it runs only when the guard holds. The update below is
			// still sent when nothing changed.
			if (applyAction == 3845) {
				if (!record.isOneClickVideos() && record.acceptsVideos()) {
					record.setFlags(record.getFlags()
							^ 2L);
				}
			} else if (applyAction == 3846) {

				if (!record.isOneClickPhotos() && record.acceptsPhotos()) {
					record.setFlags(record.getFlags()
							^ 1L);
				}

			}

			store.enqueue(new DataEvent(5, record
					.getRecord()));

			// Every other entry that has flags and is the one-click video (or, for 3846, photo) entry has
			// the same bit toggled. The one-click choice is taken from them and moves to the
			// selected entry.
			for (int i = 0; i < this.countItems(); i++) {
				if (i != index) {
					// Update the items

					record = new DestinationRecord(store.findObject(
							1537L, ((Long) this.getItemData(i))
									.longValue()));
					if (record.hasFlags()) {
						if (applyAction == 3845) {
							if (record.isOneClickVideos()) {
								record.setFlags(record.getFlags()
										^ 2L);
							}
						} else if (applyAction == 3846) {
							if (record.isOneClickPhotos()) {
								record.setFlags(record.getFlags()
										^ 1L);
							}
						}
						store.enqueue(new DataEvent(5, record
								.getRecord()));
					}

				}
			}
			// Rebuilds the list so menus and rows reflect the queued flag changes.
			reloadList();
		}
	}

	/**
	 * Hands the selected destination to the selection listener, or shows it.
	 */
	public void selectDestination() {
		int index = this.getSelectedIndexOrMinusOne();

		if (index > -1) {
			Long key = (Long) this.getItemData(index);
			DestinationRecord record = new DestinationRecord(store.findObject(
					1537L, key.longValue()));
			// The store listener and thumbnail loader stop before control passes to the callback
			// or the data view.
			closeScreen();

			if (selectionListener != null) {
				// The callback gets the chosen record and this screen's mode as the message.
				selectionListener.reportItemFailure(record, mode);
			} else {
				app.showData(record);
			}
		}
	}

	/**
	 * Delete selected.
	 */
	public void deleteSelected() {
		int index = this.getSelectedIndexOrMinusOne();

		if (index > -1) {
			Long key = (Long) this.getItemData(index);
			if (key != null) {
				// A delete request needs only the key and the device type, so a fresh record is
				// built instead of a lookup.
				DestinationRecord data = new DestinationRecord(key.longValue(),
						SyncProtocol.serviceId);
				store.enqueue(new DataEvent(4, data
						.getRecord()));
			}
		}

		// The row is removed at once, without waiting for the store or calling reloadList.
		if (this.isValidIndex(index))
			this.removeItem(index);

		if (this.countItems() == 0)
			this.setNoItems(true);

		progressDialog = null;
		this.repaint();
		// Brings this screen back in front of any saving dialog shown before the delete.
		app.setScreen(this);

	}

	/**
	 * {@inheritDoc}
	 */
	public void onMenuAction(MenuItem item) {
		DestinationRecord record = null;

		// Items are matched by localized label text. After "adddest" the chain below still runs,
		// but no branch matches.
		if (item.getLabel().equals(
				ShoZu.localizer.getString("adddest"))) {
			store.addObserver(new ActionEvent(3840));
		}

		if (item.getLabel().equals(
				ShoZu.localizer.getString("delete"))) {
			store
					.addObserver(new ActionEvent(
							3842));
		} else if (item.getLabel().equals(
				ShoZu.localizer.getString("editdetail"))) {
			store
					.addObserver(new ActionEvent(
							3841));
		} else if (item.getLabel().equals(
				ShoZu.localizer.getString("oneclicki"))) {

			// pendingAction is set before the confirmation form, because reportFailure replays it
			// when errorType is 0. With no selection, it is set but no form appears.
			pendingAction = 3846;
			record = getSelectedDestination();
			if (record != null) {
				InputForm form = new InputForm(
						ShoZu.localizer.getString("title"), app, this,
						null);
				form.setContent(ShoZu.localizer.format("dstwarn5",
						new String[] { record.getName() }, new int[] {}), "");
				form.setCommands(0);
				Display.getDisplay(app).setCurrent(form);
			}

		} else if (item.getLabel().equals(
				ShoZu.localizer.getString("oneclickv"))) {

			pendingAction = 3845;

			record = getSelectedDestination();

			if (record != null) {
				InputForm form = new InputForm(
						ShoZu.localizer.getString("title"), app, this,
						null);
				form.setContent(ShoZu.localizer.format("dstwarn6",
						new String[] { record.getName() }, new int[] {}), "");
				form.setCommands(0);
				Display.getDisplay(app).setCurrent(form);
			}

		} else if (item.getLabel().equals(
				ShoZu.localizer.getString("back"))) {
			closeScreen();
			// Back returns to the file browser if that came before this screen, otherwise to the
			// result screen.
			if (app.getPreviousScreen() instanceof FileBrowser)
				app.restorePrevious();
			else
				app.restoreResultScreen();
		} else if (item.getLabel().equals(
				ShoZu.localizer.getString("exit"))) {
			app.exitApp(false);
		} else if (item.getLabel().equals(
				ShoZu.localizer.getString("help"))) {
			app.openHelp(true, this);
		} else if (item.getLabel().equals(
				ShoZu.localizer.getString("about"))) {
			app.showAbout(this);
		}

	}

	/**
	 * Gets the selected destination.
	 * 
	 * @return the selected destination
	 */
	private DestinationRecord getSelectedDestination() {
		int index = this.getSelectedIndexOrMinusOne();
		if (index > -1) {
			return new DestinationRecord(store.findObject(1537L,
					((Long) this.getItemData(index)).longValue()));
		}
		return null;
	}

	/**
	 * Open editor.
	 */
	private void openEditor() {
		this.getSelectedIndexOrMinusOne();

		Vector accounts = null;
		ServiceRecord account = null;
		DestinationRecord dest = null;
		dest = getSelectedDestination();
		if (dest != null) {
			accounts = store.getObjectsOfType(1538L);
			
			account = ServiceRecord.findByKey(dest, accounts);
		}
		
		if(account!=null && dest!=null && dest.getFieldValues()!=null){
			editor = new DestinationForm(app, store, account,
					dest, this, 3841);
			app.setScreen(editor);
		}
	}

	/**
	 * Close screen.
	 */
	private void closeScreen() {
		store.removeListener(this);
		if (imageLoader != null)
			imageLoader.shutdown();
		imageLoader = null;
	}

	/**
	 * Update menu.
	 */
	private void updateMenu() {

		int index = this.getSelectedIndexOrMinusOne();
		long key = 0;
		DestinationRecord destination;

		// Remove all at first, then build up
		mainMenu.removeChild(editDetailCommand);
		mainMenu.removeChild(deleteCommand);
		mainMenu.removeChild(oneClickVideosCommand);
		mainMenu.removeChild(oneClickPhotosCommand);

		if (this.countItems() > 0 && mode != 24)
			mainMenu.insertChild(deleteCommand);

		if (index > -1) {
			key = ((Long) this.getItemData(index)).longValue();
			destination = new DestinationRecord(store.findObject(1537L, key));

			if (mode != 24) {
				// Status 0 entries can be edited and switched to one-click; status 2 entries can
				// only be edited, and only when they have field values.
				if (destination.getStatus() == 0) {
					if (destination.getFieldValues().length > 0)
						mainMenu.insertChild(editDetailCommand);

					if (destination.acceptsVideos() && !destination.isOneClickVideos())
						mainMenu.insertChild(oneClickVideosCommand);

					if (destination.acceptsPhotos() && !destination.isOneClickPhotos())
						mainMenu.insertChild(oneClickPhotosCommand);

				} else if (destination.getStatus() == 2 && destination.getFieldValues().length > 0) {
					mainMenu.insertChild(editDetailCommand);
				}
			}
		}

		// Device types 5 and 10 use the two-argument show with false.
		if (store.getDeviceType() == 5 || store.getDeviceType() == 10)
			menu.show(mainMenu, false);
		else {
			menu.show(mainMenu);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void commandAction(Command c, Displayable s) {

		if (c == menuCommand) {
			updateMenu();
		} else if (c == sendCommand) {
			store.addObserver(new ActionEvent(3843));
		} else if (c == leaveCommand || c == super.backCommand) {

			closeScreen();
			if (app.getPreviousScreen() instanceof FileBrowser)
				app.restorePrevious();
			else
				app.restoreResultScreen();
		} else if (c == List.SELECT_COMMAND && mode != 24) {
			store.addObserver(new ActionEvent(3840));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onEventWithData(int eventId, Object caller, Object object) {
		// Event 7 with a class 1537 object queues a thumbnail for it, with no list index. This
		// happens only outside mode 24, where imageLoader exists.
		if (eventId == 7 && object != null) {
			if (((CogObject) object).getClassId() == 1537L) {
				if (mode != 24) {

					imageLoader.enqueue(new NamedValue(
							new DestinationRecord((CogObject) object)));
				}
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void onEvent(int eventId, Object arg) {
		switch (eventId) {
		case 3840:
			showSavingDialog();
			destinationPicker = new PageListMenu(app, store,
					ShoZu.localizer.getString("dsttitle3"), this);
			app.setScreen(destinationPicker);
			break;
		case 3846:
			applyOneClickChange(3846);
			break;
		case 3845:
			applyOneClickChange(3845);
			break;
		case 3843:
			selectDestination();
			break;
		case 3842:
			showSavingDialog();
			deleteSelected();
			break;
		case 3841:
			showSavingDialog();
			openEditor();
			break;
		case 3848:
			imageLoader = new ThumbnailLoader(this, store);
			imageLoader.start();
			// The sizes follow the loader's icons: a 48-pixel icon gives 48*0.75+4 = 40.
			labelWidth = (int) (imageLoader.iconWidth * .75) + 4;
			thumbHeight = (int) (imageLoader.iconHeight * .75) + 4;
			reloadList();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void reportItemFailure(Object item, int message) {
		progressDialog = null;
		destinationPicker = null; // remove reference
		editor = null;// remove reference
		setCommandListener(this);
		app.setScreen(this);
		if (mode == 24) {

			closeScreen();
			if (app.getPreviousScreen() instanceof FileBrowser)
				app.restorePrevious();
			else
				app.restoreResultScreen();
		}

		DestinationRecord record = null;
		if (message == 3840) {
			record = (DestinationRecord) item;
			ListItem dItem = null;

			dItem = new ListItem(record.getName());
			dItem.setTag(new Long(record.getObjectId()));
			// The added row is rebuilt anyway by reloadList below; the tag keeps the Long
			// timestamp rule.
			addItem(dItem);
		} else if (message == 3841) {
			record = (DestinationRecord) item;
			for (int i = 0; i < this.countItems(); i++) {
				if (record.getObjectId() == ((Long) this.getItemData(i))
						.longValue()) {
					this.setItemSubtitle(i, record.getName());
					break;
				}
			}
		}

		// In mode 24 this runs after closeScreen, and reloadList does not use imageLoader in that
		// mode.
		this.reloadList();
	}

	/**
	 * {@inheritDoc}
	 */
	public void onComplete() {
		setCommandListener(this);
		progressDialog = null;
		destinationPicker = null; // remove reference
		editor = null;// remove reference
		app.setScreen(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void reportFailure(String text, int errorType) {
		setCommandListener(this);

		// errorType 0 continues the pending action; if neither one-click action is pending, it
		// opens the destination picker.
		if (errorType == 0) {

			Display.getDisplay(app).setCurrent(this);

			if (pendingAction == 3846)
				store.addObserver(new ActionEvent(
						3846));
			else if (pendingAction == 3845)
				store.addObserver(new ActionEvent(
						3845));
			else
				store.addObserver(new ActionEvent(3840));

		}

		// On error while a destination creation is pending the screen closes
		else if (pendingAction == 3840) {

			closeScreen();
			if (app.getPreviousScreen() instanceof FileBrowser)
				app.restorePrevious();
			else
				app.restoreResultScreen();
		} else {
			Display.getDisplay(app).setCurrent(this);
		}

	}

}
