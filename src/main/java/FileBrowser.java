/*
 * Lists the photo and video files found in the device's storage folders on a paged canvas. A
 * context menu lets the user open, mark, rotate, delete, describe and upload those files through
 * the sync engine. Most menu picks are posted to the engine as an ActionEvent, and onEvent does
 * the work for that action code. For several codes a null eventData opens a confirmation or editor
 * screen, and data reposted by dispatchAction carries the action out. Each uploaded file is tied
 * to its row by a Long id held in the row's data. That id names a class-113 item record whose
 * comma-separated uploads string holds "name-date,pid=...,cid=..." groups and an "r=N" rotation
 * entry. Directory scans are cached in the shared static fileIndex between loadFileIndex and
 * refreshList, and thumbnail requests go to the loader between -9 and -99 entries.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public class FileBrowser extends PagedListCanvas
	implements CommandListener, TaskListener, MenuListener, QueueCallback {

	/**
	 * Commands are created once per browser, and commandAction matches the incoming command
	 * against these fields by identity.
	 */
	private final Command openCommand = 
		ShoZu.makePositiveCommand(ShoZu.localizer.getString("open"));
	private final Command leaveCommand = 
		ShoZu.makePositiveCommand(ShoZu.localizer.getString("back"));
	private final Command menuCommand = ShoZu.getOptionsCommand();
	private final Command exitCommand =
		ShoZu.makePositiveCommand(ShoZu.localizer.getString("exit"));
	private final ShoZu midlet;
	/**
	 * Hosts the main menu; its overlay is switched between this canvas and the preview screen so
	 * the menu draws over whichever one is showing.
	 */
	private MenuScreen menuHolder = null;
	/**
	 * Shared scan result, built lazily by loadFileIndex while it is null; refreshList sets it back
	 * to null after copying its items into the rows.
	 */
	public static SortableVector fileIndex = null;
	/**
	 * Wait dialog for the action in progress. Each path that finishes an action closes it with
	 * goBack and sets it to null, and dispatchAction shows it instead of the list while it is set.
	 */
	private ProgressForm progressDialog;
	private CogSyncService engine;
	private Ticker ticker = new Ticker("");
	/**
	 * Preview screen while a file is open, null otherwise; onEvent releases it for every action
	 * except the two rotations.
	 */
	private MediaPreviewScreen viewer;
	/**
	 * Defaulted to the photo directory when the list first loads if no path was given; the listing
	 * itself scans the fixed storage locations.
	 */
	private String rootPath = null;
	
	/**
	 * Menu items are kept as fields because updateCommands, refreshList and the send and delete
	 * paths add and remove them as the rows and the selection change.
	 */
	MenuItem mainMenu = null;
	MenuItem openItem = null;
	MenuItem backItem = null;
 	MenuItem cancelSaveItem = null;
	MenuItem transfersItem = null;
	MenuItem accountDetailsItem = null;
	MenuItem settingsMenu = null;
	MenuItem sendToWebItem = null;
	MenuItem deleteItem = null;
	MenuItem addDetailItem = null;
	MenuItem editDetailItem = null;
	MenuItem sendOtherMenu = null;
	MenuItem sendMenu = null;
	MenuItem destinationItem = null;
	MenuItem rotateMenu = null;
	MenuItem markMenu = null;
	MenuItem markUnmarkMenu = null;
	MenuItem markItem = null;
	MenuItem unmarkItem = null;
	/**
	 * Destination objects of class 1537 read from the engine; they are searched for the one-click
	 * photo and video targets and reloaded whenever a 1537 object arrives in onEventWithData.
	 */
	Vector targets = null;
	
	/**
	 * Builds the whole menu tree and the commands, registers with the engine, and finally posts
	 * action 2 so that the list is filled later through onEvent.
	 */
	public FileBrowser(ShoZu midlet, CogSyncService engine,
			String rootPath) {
		super(ShoZu.localizer.getString("allfiles"), 5, true, true);
		// The shared placeholder and video icons are scaled to the icon size computed from the
		// same row count that is passed to the superclass.
		int iconWidth = computeImageWidth(5);
		int iconHeight = computeRowHeight(5);
		placeholderImage = ImageLoader.scaleDownToHeight(placeholderImage,
														 iconWidth, iconHeight);
		videoImage = ImageLoader.scaleDownToHeight(videoImage, iconWidth,
												   iconHeight);
		this.rootPath = rootPath;
		this.engine = engine;
		this.midlet = midlet;
		// Registration comes before anything is posted so that engine callbacks reach this
		// browser; updateCommands does nothing once this listener has been removed.
		engine.addListener(this);
		
		// A fresh record of each kind is merged into the engine before any objects are queried, as
		// getObjectsOfType does right after.
		engine.mergeObject(new PropertyRecord(SyncProtocol.serviceId).getRecord());
		engine.mergeObject(new SettingsRecord(SyncProtocol.serviceId).getRecord());
		engine.mergeObject(new AccountRecord(SyncProtocol.serviceId).getRecord());
		engine.mergeObject(new ItemRecord(SyncProtocol.serviceId).getRecord());
		engine.mergeObject(new ServiceRecord(SyncProtocol.serviceId).getRecord());
		engine.mergeObject(new DestinationRecord(SyncProtocol.serviceId).getRecord());
		engine.mergeObject(new EntryRecord(SyncProtocol.serviceId).getRecord());
		engine.mergeObject(new Record(SyncProtocol.serviceId).getRecord());
		engine.mergeObject(new TitledRecord(SyncProtocol.serviceId).getRecord());
		targets = engine.getObjectsOfType(1537L);

		menuHolder = new MenuScreen(midlet.getDisplay());
		menuHolder.setOverlay(this); 

		mainMenu = new MenuItem(this, ShoZu.localizer.getString("mainm"),
								null, null, null);
		MenuItem rotateSubMenu = 
			new MenuItem(mainMenu, ShoZu.localizer.getString("rotate"),
						 null, null, null);
		// The second argument is the id that onMenuAction switches on; ids without a case there
		// are posted to the engine unchanged and handled in onEvent.
		rotateSubMenu.addChild(new MenuItem(0, 22, null,
											ShoZu.localizer
											.getString("rotateleft"), null,
											null, this));
		rotateSubMenu.addChild(new MenuItem(0, 23, null,
											ShoZu.localizer
											.getString("rotateright"), null,
											null, this));
		markUnmarkMenu = 
			new MenuItem(mainMenu, ShoZu.localizer.getString("markunmark"),
						 null, null, null);
		// This item is replaced with unmark if the file is selected.
		markItem = new MenuItem(0, 11,
						  null, ShoZu.localizer.getString("mark"), null, 
						  null, this);
		markUnmarkMenu.addChild(markItem);
		markUnmarkMenu.addChild(new MenuItem(1, 25, null,
									   ShoZu.localizer.getString("markall"),
									   null, null, this));
		// This item is replaced with mark if the file is unselected.
		unmarkItem = new MenuItem(2, 26, null,
							   ShoZu.localizer.getString("unmark"),
							   null, null, this);
		markUnmarkMenu.addChild(unmarkItem);  
		markUnmarkMenu.addChild(new MenuItem(3, 27, null,
										ShoZu.localizer.getString("unmarkall"),
										null, null, this));
		sendMenu = 
			new MenuItem(mainMenu, 
						 ShoZu.localizer.getString("sendother"),
						 null, null, null);
		// Email, MMS and postcard entries are added only when their setting is on. The destination
		// entry is always added here, but updateCommands takes it out while no class-1538 object
		// exists.
		if (ShoZu.settingsStore.getBoolean("email")) {
			sendMenu.addChild(new MenuItem(0, 7,
										   null,
										   ShoZu.localizer.getString("sende"),
										   null, null, this));
		}
		destinationItem = new MenuItem(1, 24,
									null,
									ShoZu.localizer.getString("destination"),
									null, null, this);
		sendMenu.addChild(destinationItem);
		
		if (ShoZu.settingsStore.getBoolean("mms")) {
			sendMenu.addChild(new MenuItem(1, 6,
										   null,
										   ShoZu.localizer.getString("sendp"),
										   null, null, this));
		}
		if (ShoZu.settingsStore.getBoolean("postcard")) {
			sendMenu.addChild(new MenuItem(2, 8,
										   null,
										   ShoZu.localizer.getString("sendpst"),
										   null, null, this));
		}
		openItem = new MenuItem(0, 3, null,
							 ShoZu.localizer.getString("open"),
							 null, null, this);
		sendToWebItem = new MenuItem(2, 5, null,
									 ShoZu.localizer.getString("sendtoweb"),
									  null, null, this);
		cancelSaveItem = new MenuItem(3, 14, null,
									  ShoZu.localizer.getString("cancelsave"),
									  null, null, this);
		// Cancel save is offered when the queue holds entries that are not all of type 2. For
		// example, a queue of 3 with 1 of type 2 adds the entry, and a queue of 3 with 3 of type 2
		// does not.
		int changeLogSize = engine.getQueueSize();
		if (changeLogSize > 0 && engine.countQueued(2) != changeLogSize) {
			mainMenu.addChild(cancelSaveItem);    
		}
		sendOtherMenu = new MenuItem(4, null, ShoZu.localizer.
									 getString("sendother"), null, null, sendMenu);
		rotateMenu = new MenuItem(7, null,
								  ShoZu.localizer.getString("rotate"), null, null,
								  rotateSubMenu);
		markMenu = new MenuItem(8, null, ShoZu.localizer.getString("markunmark"),
							    null, null, markUnmarkMenu);
		mainMenu.addChild(sendOtherMenu);
		mainMenu.addChild(rotateMenu);
		addDetailItem = new MenuItem(5, 21, null,
									 ShoZu.localizer.getString("adddetail"),
									 null, null, this);
		editDetailItem = new MenuItem(5, 28, null,
									  ShoZu.localizer.getString("editdetail"),
									  null, null, this);
		deleteItem = new MenuItem(6, 4,
							   null, ShoZu.localizer.getString("delete"),
							   null, null, this);
		mainMenu.addChild(deleteItem);  
		mainMenu.addChild(markMenu);
		settingsMenu = new MenuItem(mainMenu, ShoZu.localizer.getString("settings"),
							   null, null, null);
		MenuItem settingsEntry = new MenuItem(9, mainMenu,
								 ShoZu.localizer.getString("settings"), null,
								 null, settingsMenu);
		transfersItem = new MenuItem(0, 12, null,
									 ShoZu.localizer.getString("transfers"), null, null,
									 this);
		settingsMenu.addChild(transfersItem);  
		settingsMenu.addChild(new MenuItem(1, 31, null,
								  ShoZu.localizer.getString("ping"), null, null, this));
		accountDetailsItem = new MenuItem(2, 30,
								   null, ShoZu.localizer.getString("accountdetails"),
								   null, null, this);
		settingsMenu.addChild(accountDetailsItem);
		mainMenu.addChild(settingsEntry);
		// The same two device types also get the two-argument menuHolder.show call in
		// updateCommands.
		if (CogSyncService.getDeviceType() == 10 || 
			CogSyncService.getDeviceType() == 5) {
			mainMenu.addChild(new MenuItem(10, 33, null, 
						  ShoZu.localizer.getString("refresh"), null, null, this));
		}
		backItem = new MenuItem(11, 15, null,
								ShoZu.localizer.getString("back"), null, null, this);
		mainMenu.addChild(backItem);  
		mainMenu.addChild(new MenuItem(12, 34, null,
								 ShoZu.localizer.getString("about"), null, null, this));
		mainMenu.addChild(new MenuItem(13, 35, null,
								 ShoZu.localizer.getString("help"), null, null, this));
		mainMenu.addChild(new MenuItem(14, 36, null,			
								 ShoZu.localizer.getString("exit"), null, null, this));
		addCommand(openCommand);
		addCommand(menuCommand);
		setCommandListener(this);
		setTicker(ticker);
		// Loads the list.
		engine.addObserver(new ActionEvent(2));
	}
  
	/**
	 * A few ids are handled at once on the UI side; every other id becomes an ActionEvent whose
	 * work runs later in onEvent under the same code.
	 */
	public void onMenuAction(MenuItem item) {
		switch (item.getId()) {
		case -1: //branches only
			break;
		case 3: // open
			// readFile only shows the reading dialog; the viewer opens when action 3 comes back
			// through onEvent.
			readFile();
			engine.addObserver(new ActionEvent(3));
			break;
		case 15: // back
			// Back from an open preview returns to the screen that opened it and forgets the
			// viewer; from the list it leaves for screen 9.
			if (viewer != null) {
				viewer.returnToPrevious();
				viewer = null;
			} else {
				returnToBrowser(); 
			}
			break;
		case 31: // ping
			// Ping shows a warning form with command set 0, and this browser is passed as both its
			// listener arguments.
			InputForm pinger = new InputForm(ShoZu.localizer.getString("title"),
											midlet, this, this);
			pinger.setContent(ShoZu.localizer.getString("pingwarn"), "");
			pinger.setCommands(0);
			Display.getDisplay(midlet).setCurrent(pinger);
			break;
		case 33: // refresh
			// The cached index is dropped first so that refreshList rescans storage rather than
			// reusing an earlier scan.
			clearFileIndex();
			refreshList();
			break;
		case 34: // about
			midlet.showAbout(this);
			break;
		case 35: // help
			midlet.openHelp(false, this);
			break;
		case 36: // exit
			midlet.exitApp(false);
			break;
		default:
			engine.addObserver(new ActionEvent(item.getId())); 
			break;
		}
	}
  
	public void commandAction(Command cmd, Displayable screen) {
		// Open and the list's select command behave like the open menu item: reading dialog first,
		// then action 3.
		if (cmd == openCommand || cmd == List.SELECT_COMMAND) {
			readFile();
			engine.addObserver(new ActionEvent(3));
		} else if (cmd == super.rightCommand || cmd == super.leftCommand) {
			// Toggles the mark of the current item.
			engine.addObserver(new ActionEvent(11));
		} else if (cmd == menuCommand) {
			// The options command reparents the main menu to this canvas and rebuilds its
			// context-dependent entries before showing it.
			mainMenu.setParent(this);
			updateCommands();
		} else if (cmd == leaveCommand || cmd == super.backCommand) {
			returnToBrowser();
		} else if (cmd == exitCommand) {
			midlet.exitApp(false);
		}
	}
  
	/**
	 * Rebuilds the context menu for the current rows and selection and shows it. It returns early
	 * once this browser is no longer an engine listener, so a browser that has been left cannot
	 * pop up its menu.
	 */
	private void updateCommands() {
		if (engine.getListeners().indexOf(this) == -1) {
			return;
		}
		// The mark submenu is hidden while the preview is current, and in the list it comes back
		// only when there are rows.
		if (Display.getDisplay(midlet).getCurrent()
			instanceof MediaPreviewScreen) {
			mainMenu.removeChild(markMenu);
		} else if (countItems() > 0) {
			mainMenu.insertChild(markMenu);
		}
		// The transfers label carries the number of pending class-113 objects; for example, 3
		// pending gives the "transfersn" text formatted with 3, and 0 gives the plain label.
		int pendingUploads = engine.countPending(113L);
		if (pendingUploads > 0) {
			transfersItem.setLabel(ShoZu.localizer.format("transfersn",
									new String [] { }, new int [] {pendingUploads}));
		} else {
			transfersItem.setLabel(ShoZu.localizer.getString("transfers"));
		}
		if (!engine.hasObjectType(1400L)) {
			settingsMenu.removeChild(accountDetailsItem);
		} else {
			settingsMenu.insertChild(accountDetailsItem);
		}
		if (!engine.hasObjectType(1538L)) {
			sendMenu.removeChild(destinationItem);
		} else {
			sendMenu.insertChild(destinationItem);
		}
		// The per-selection part runs only when there are rows and one of them has focus.
		if (getItems().size() > 0 && getSelectedIndexOrMinusOne() != -1) {
			// With more than one marked row the menu title shows the count. Otherwise it shows the
			// focused file's name, except for folder entries ending in the separator, which leave
			// the title as it was.
			if (countSelected() > 1) {
				mainMenu.setLabel(ShoZu.localizer.format("filesselected",
										new String [] { }, new int [] 
										{countSelected()}));
			} else {
				String fileName = getItemLabel(getSelectedIndexOrMinusOne());
				if (!fileName.endsWith(fileSeparator)) {
					mainMenu.setLabel(fileName);
				}
			}
			// Exactly one of mark and unmark is shown, chosen by the focused row's own mark.
			boolean fileSelected = isItemSelected(getSelectedIndex());
			if (fileSelected) {
				markUnmarkMenu.removeChild(markItem);
				markUnmarkMenu.insertChild(unmarkItem); 
			} else {
				markUnmarkMenu.insertChild(markItem);
				markUnmarkMenu.removeChild(unmarkItem); 
			}
			// isMultiple is set when any row is marked, even just one. hasPhotos and hasFiles
			// record whether the marked rows include media type 0 or 1, and a row counts as linked
			// when its data holds an item id.
			boolean isMultiple = false;
			boolean allCogLinked = true; 
			boolean cogLinked = true;
			boolean hasFiles = false;
			boolean hasPhotos = false;
			int [] selectedIndices = getSelectedIndices();
			if (selectedIndices.length > 0) {
				isMultiple = true;
				hasPhotos = containsMediaType(0, selectedIndices);
				hasFiles = containsMediaType(1, selectedIndices);
			}
			// allCogLinked can only be lowered by marked rows, and cogLinked only by the focused
			// row when nothing is marked.
			if (selectedIndices.length > 0) {
				for (int i = 0; i < selectedIndices.length; i++) {
					if (getItemData(selectedIndices[i]) == null) {
						allCogLinked = false;
						break;
					}
				}
			} else if (getSelectedIndexOrMinusOne() != -1) {
				if (getItemData(getSelectedIndexOrMinusOne()) == null) {
					cogLinked = false; 
				}
			}
			// Building context sensitive menu:
			mainMenu.removeChild(addDetailItem);
			// All four context entries are removed first and only the ones that apply are inserted
			// again, so no entry survives from the previous selection; the send label is also
			// reset to its plain text.
			mainMenu.removeChild(sendToWebItem);
			sendToWebItem.setLabel(ShoZu.localizer.getString("sendtoweb"));
			mainMenu.removeChild(editDetailItem);
			mainMenu.removeChild(rotateMenu);
			// For a single file, a linked row gets edit detail, plus rotate when it is a photo,
			// and an unlinked row gets add detail.
			if (!isMultiple) {
				int selectedIndex = getSelectedIndexOrMinusOne();
				if (cogLinked) {
					if (countItems() > 0) {
						mainMenu.insertChild(editDetailItem);
						if (getItem(selectedIndex).getMediaType() == 0) {
							mainMenu.insertChild(rotateMenu);
						}
					}
				} else {
					if (countItems() > 0) {
						mainMenu.insertChild(addDetailItem);
					}
				}
				// Send to web is offered only when a one-click target exists for the focused row's
				// media type, and it is labelled with that target's name.
				if (selectedIndex >= 0) {
					DestinationRecord targetRecord = null;
					if (getItem(selectedIndex).getMediaType() == 0) {
						targetRecord = DestinationRecord.findOneClickPhotos(targets);
					} else {
						targetRecord = DestinationRecord.findOneClickVideos(targets);
					}
					if (targetRecord != null &&
						targets.size() != 0 &&
						countItems() > 0) {
						sendToWebItem.setLabel(ShoZu.localizer.
											   format("sendtox",
													  new String[] { targetRecord.getName() },
													  new int[] { }));
						mainMenu.insertChild(sendToWebItem);
					}
				}
			} else {
				if (countItems() > 0) {
					DestinationRecord primaryRecord = DestinationRecord.findOneClickPhotos(targets);
					DestinationRecord archiveRecord = DestinationRecord.findOneClickVideos(targets);
					// Send to web appears only if each kind among the marked rows has its target:
					// tag 0 needs the one-click photo one and tag 1 the one-click video one.
					if ((primaryRecord != null || !hasPhotos) &&
						(archiveRecord != null || !hasFiles)) {
						// With both kinds marked, the label names the photo target only when both
						// targets share a service key; otherwise the plain send-to-web label set
						// above is kept.
						if (hasPhotos && hasFiles) {
							boolean sameServiceKey = primaryRecord.getServiceKey() == archiveRecord.getServiceKey();
							if (sameServiceKey) {
								sendToWebItem.setLabel(ShoZu.localizer.format("sendtox",
																				  new String [] { primaryRecord.getName() }, new int [] { }));
							}
						} else if (hasPhotos) {
							sendToWebItem.setLabel(ShoZu.localizer.format("sendtox",
																			  new String [] { primaryRecord.getName() }, new int [] { }));      
						} else {
							sendToWebItem.setLabel(ShoZu.localizer.format("sendtox",
																			  new String [] { archiveRecord.getName() }, new int [] { }));
						}
						mainMenu.insertChild(sendToWebItem);
					}
					// Rotate for a marked set also needs every marked row to be linked and none of
					// them to be of media type 1.
					if (allCogLinked && !hasFiles) {
						// If allCogLinked is true there was at least one item selected.
						mainMenu.insertChild(rotateMenu);
					}
				}   
			}
		}
		// Device types 5 and 10 use the two-argument show with false; all others use the
		// one-argument form.
		if (CogSyncService.getDeviceType() == 5 ||
			CogSyncService.getDeviceType() == 10) {
			menuHolder.show(mainMenu, false);
		} else {
			menuHolder.show(mainMenu);
		}
	}
  
	/**
	 * Runs when the browser is hidden: it closes any wait dialog, stops the thumbnail loader and
	 * detaches from the engine. With collect false it also drops the rows and the cached index and
	 * asks for a garbage collection.
	 */
	public void onHide(boolean collect) {
		if (progressDialog != null) {
			progressDialog.goBack();
			progressDialog = null;
		}
		if (null != imageLoader) {
			imageLoader.shutdown();
		}
		engine.removeListener(this);
		viewer = null;
		if (!collect) {
			clearItems();
			clearFileIndex();
			System.gc();
		}
	}
  
	public void clearProgress() {
		// Forgets the dialog without closing it.
		progressDialog = null;
	}
  
	private synchronized void returnToBrowser() {
		// The menu loses its owner and the listener is removed before screen 9 is created, so
		// later engine callbacks and updateCommands no longer act on this browser.
		mainMenu.setOwner((MenuScreen) null);
		engine.removeListener(this);
		midlet.createScreen(9, false);  
	}
  
	/**
	 * Receives the result of a confirmation or editor screen. It brings back the pending wait
	 * dialog, or this list if there is none, then reposts the action with its object so onEvent
	 * runs the second stage. Codes not listed are dropped without being posted.
	 */
	public void dispatchAction(Object o, int action) {
		if (progressDialog != null) {
			midlet.setScreen(progressDialog);
		} else {
			midlet.setScreen(this);
		}
		switch (action) {
			case 1: engine.addObserver(new ActionEvent(o, 1));
			break;
			case 4: engine.addObserver(new ActionEvent(o, 4));
			break;
			case 5: engine.addObserver(new ActionEvent(o, 5));
			break;
			case 6: engine.addObserver(new ActionEvent(o, 6));
			break;
			case 7: engine.addObserver(new ActionEvent(o, 7));
			break;
			case 8: engine.addObserver(new ActionEvent(o, 8));
			break;
			case 14: engine.addObserver(new ActionEvent(o, 14));
			break;
			case 21: engine.addObserver(new ActionEvent(o, 21));
			break;
			case 24: engine.addObserver(new ActionEvent(o, 24));
			break;
			case 28: engine.addObserver(new ActionEvent(o, 28));
			break;
			case 37: engine.addObserver(new ActionEvent(o, 37));
			break;
			default:
			break;
		} 
	}
  
	/**
	 * Counts the marked rows across all items. For example, 2 marked rows show the "fileticker"
	 * text formatted with 2, and none clears the ticker.
	 */
	private void updateTicker() {		
		int numSelected = 0;
		for (int i = 0; i < items.size(); i++) { 
			if (isItemSelected(i)) {
				numSelected++;
			}
		}
		if (numSelected > 0) {
			ticker.setString(ShoZu.localizer.format("fileticker",
						 new String [] {}, new int [] {numSelected}));
		} else {
			ticker.setString(""); 
		}    
	} 
  
	public void onEventWithData(int event, Object conversationId, 
								Object eventData) {
		// The cancel-save entry is removed as soon as no class-113 objects are pending, before the
		// null check, so this also happens for events without data.
		if (engine.countPending(113L) == 0) {
			mainMenu.removeChild(cancelSaveItem);
		}
		if (eventData == null) {
			return;
		}
		// Events 6, 7, 9 and 10 carry an engine object. A class-115 object redraws the related
		// thumbnail, a class-1536 object titled "0" reloads the locale strings, and a class-1537
		// object reloads the targets.
		if (event == 6 ||
			event == 9 || 
			event == 7 ||
			event == 10) {
			CogObject responseObj = (CogObject) eventData;
			handleFileResponse(null, responseObj);
			if (responseObj.getClassId() == 1536L) {
				TitledRecord titledRecord = new TitledRecord(responseObj);
				if (titledRecord.getTitle().equals("0")) {
					ShoZu.localizer.loadLocales(engine);
					// The send item is replaced by a new one so its label uses the reloaded
					// strings; updateCommands puts the new item in when it applies.
					mainMenu.removeChild(sendToWebItem);
					sendToWebItem = new MenuItem(1, 5,
												 null,
												 ShoZu.localizer.getString("sendtoweb"),
												 null, null, this);
				}
			} else if (responseObj.getClassId() == 1537L) {
				targets = engine.getObjectsOfType(1537L);
			} else if (responseObj.getClassId() == 1362L) {
			}
		}
		// Event 8 unlinks each row whose item id matches the object's id, clearing both its
		// selected icon and its data.
		if (event == 8) {
			CogObject cancel = (CogObject) eventData;
			for (int i = 0; i < countItems(); i++) {
				Long rid = (Long) getItemData(i);
				if (rid != null && cancel.getObjectId() == rid.longValue()) {
					setItemSelectedIcon(i, null);
					setItemData(i, null);
					repaint();
				}
			}
		}
	}
  
	/**
	 * For a class-115 response it finds the file to redraw: the given object, or the class-113
	 * object named by the response's first item id. It then queues that file between -9 and -99
	 * entries. Objects of other classes are ignored, and a non-numeric item id throws
	 * NumberFormatException to the caller.
	 */
	private void handleFileResponse(CogObject s, CogObject r) 
		throws NumberFormatException {
		if (r.getClassId() == 115L) {
			CogObject request = null;
			PropertyRecord properties = new PropertyRecord(r);
			if (s == null) {
				request = engine.findObject(113L, 
					Long.parseLong(properties.getItemIds()[0]));
			} else {
				request = s;
			}
			FileAttachment file = (FileAttachment) request.getProperty(1L);
			if (imageLoader != null) {
				imageLoader.enqueue(new NamedValue(-9, null, null));
				imageLoader.enqueue(new NamedValue(-1, file.getPath(),
												   file.getName(), file.getFileSize()));
				imageLoader.enqueue(new NamedValue(-99, null,
												   null));
			}
		}
	}
	
	/**
	 * Flips the mark of the focused row and refreshes the ticker; nothing happens when no row has
	 * focus.
	 */
	private void toggleSelection() {
		int index = getSelectedIndexOrMinusOne();
		if (index >= 0) {
			toggleItemSelected(index);
			repaint();
			updateTicker();
		}    
	}
	
	/**
	 * Only unmarked rows are toggled, so rows that are already marked stay marked.
	 */
	private void markAll() {
		for (int i = 0; i < getItems().size(); i++) {
			if (!isItemSelected(i)) {
				toggleItemSelected(i);
			}
		}
		repaint();
		updateTicker();
	}
	
	/**
	 * Removes the focused row's mark if it has one; an unmarked row is left as it is, but the list
	 * and ticker are still refreshed.
	 */
	private void unmarkCurrent() {
		int index = getSelectedIndexOrMinusOne();
		if (index >= 0) {
			if (isItemSelected(index)) {
				toggleItemSelected(index);
			}
			repaint();
			updateTicker();
		}
	}
	
	/**
	 * Only marked rows are toggled, so every row ends up unmarked.
	 */
	private void unmarkAll() {
		for (int i = 0; i < getItems().size(); i++) {
			if (isItemSelected(i)) {
				toggleItemSelected(i);
			}
		}
		repaint();
		updateTicker();
	}

	/**
	 * The confirmation screen is tagged with action 14, the code that dispatchAction reposts and
	 * onEvent turns into finishSave.
	 */
	private void confirmCancelSave() {
		showWaitDialog();
		midlet.showInputScreen(ShoZu.localizer.getString("cancelsavetitle"),
			ShoZu.localizer.getString("cancelsavetitle"),
			"", 0, 14);
	}

	/**
	 * The dialog is created only on device types 5, 10 and 1. Elsewhere progressDialog is left as
	 * it was, and each later goBack is guarded by a null check.
	 */
	private void showWaitDialog() {
		if (CogSyncService.getDeviceType() == 5 ||
			CogSyncService.getDeviceType() == 10 ||
			CogSyncService.getDeviceType() == 1) {

			progressDialog = new ProgressForm(ShoZu.localizer.getString("title"),
				  ShoZu.localizer.getString("pleasewaitsave"),
				  10,
				  midlet.getDisplay(), this, false);
		}
	}
	
	/**
	 * The engine is paused around cancelUploads only if it was running, and resumed only in that
	 * case, so an engine paused elsewhere stays paused. The list is then rebuilt and cancel save
	 * removed.
	 */
	private void finishSave() {
		boolean paused = false;
		if (!engine.isPaused()) {
			paused = true;
			engine.pause();
		}
		engine.cancelUploads();
		if (paused) {
			engine.resumeWork();
		}
		mainMenu.removeChild(cancelSaveItem);
		refreshList();
		if (progressDialog != null) {
			progressDialog.goBack();
			progressDialog = null; 
		}
	}
	
	/**
	 * Folder rows cannot be deleted: the alert replaces the confirmation and the dialog reference
	 * is dropped. Otherwise the confirmation either gives how many rows are still queued or how
	 * many will be deleted, and with nothing marked that count is 1 for the focused row.
	 */
	private void confirmDelete() {
		showWaitDialog();
		int index = getSelectedIndexOrMinusOne();
		if (index >= 0) {
			String fileName = getItemLabel(index);
			if (fileName.endsWith(fileSeparator)) {
				midlet.alert(ShoZu.localizer.getString("deldir"));
				progressDialog = null;
				return;
			}
			int queued = countInChangelog();
			if (queued > 0) {
				midlet.showInputScreen(ShoZu.localizer.getString("deletetitle"),
					ShoZu.localizer
					.format("deleteinchangelog", new String[] { },
							new int[] { queued }),
					"", 0, 4);
			} else {
				int selectedCount = countSelected();
				if (selectedCount == 0) {
					//There are no selected items.
					selectedCount = 1;
				}
				midlet.showInputScreen(ShoZu.localizer.getString("deletetitle"),
					ShoZu.localizer.format("deleteitems",
											  new String []{},
											  new int [] {selectedCount}),
					"", 0, 4);
			}
		}
	}
	
	/**
	 * Counts the linked rows whose id has a queued type above 0, checking the marked rows first
	 * and then the focused row.
	 */
	private int countInChangelog() {
		int result = 0;    
		int[] selected = getSelectedIndices();
		Long rid = null;
		int numSelected = selected.length;
		for (int i = 0; i < numSelected; i++) {
			rid = (Long) getItemData(selected[i]);
			if (rid != null && engine.getQueuedType(rid.longValue()) > 0) {
				result++;
			} 
		}
		rid = (Long) getItemData(getSelectedIndexOrMinusOne());
		if (rid != null && engine.getQueuedType(rid.longValue()) > 0) {
			result++;
		}
		return result;
	}
  
	/**
	 * With marked rows, each one is dequeued if queued and its file deleted, then the list is
	 * rebuilt from storage. With none marked, the focused row's id is dequeued without a queue
	 * check and only that row is removed. Afterwards the file actions are shown or hidden by
	 * whether any rows remain.
	 */
	private void deleteSelected() {
		int[] selected = getSelectedIndices();
		Long rid = null;
		if (selected.length > 0) {
			int numSelected = selected.length;
			for (int i = 0; i < numSelected; i++) {
				rid = (Long) getItemData(selected[i]);
				if (rid != null && engine.getQueuedType(rid.longValue()) > 0) { 
					engine.removeFromQueue(rid.longValue());
				}
				deleteLocalFile(selected[i]);
			}
			refreshList();
		} else {
			rid = (Long) getItemData(getSelectedIndexOrMinusOne());
			if (rid != null) {
				engine.removeFromQueue(rid.longValue());
			}
			deleteLocalFile(selectedIndex);
			removeItem(selectedIndex);
			refresh();
		}
		if (countItems() > 0) {
			mainMenu.insertChild(sendOtherMenu);
			mainMenu.insertChild(deleteItem);
			updateTicker();
		} else {
			mainMenu.removeChild(openItem);
			mainMenu.removeChild(sendOtherMenu);
			mainMenu.removeChild(rotateMenu);
			mainMenu.removeChild(deleteItem);
			mainMenu.removeChild(markMenu);
		}  
		if (progressDialog != null) {
			progressDialog.goBack();
			progressDialog = null; 
		}  
	}
	
	/**
	 * Acts only when exists() reports true for the entry; otherwise a "notexist" alert names
	 * it. Any exception ends the method quietly.
	 */
	private void deleteLocalFile(int selectedIndex) {
		StorageConnection fc = null;
		try {
			fc = (StorageConnection) StorageLocations.openConnection
				(getItemPath(selectedIndex) + 
				 getItemLabel(selectedIndex),
				 Connector.READ_WRITE);        
			if (fc.exists()) {
				fc.delete();
				// The first connection is closed here so the variable can be reused; the finally
				// block closes whichever connection is still held.
				fc.close();
				// After the file is gone, a linked row's item record is enqueued as event 4.
				Long rid = (Long) getItemData(selectedIndex);
				if (rid != null) {
					engine.enqueue(new DataEvent(4, 
						new ItemRecord(rid.longValue(), 
					SyncProtocol.serviceId).getRecord()));
				}
				// The thumbnail sits in thumb/ beside the file, named by the part before the first
				// dot plus ".cpg"; for example, "IMG1.JPG" gives "thumb/IMG1.cpg". A name without
				// a dot makes substring throw, and the catch then ends the method after the main
				// file is already deleted.
				String thumb = getItemLabel(selectedIndex);
				String subDir = thumb.substring(0, thumb.indexOf("."));
				fc = (StorageConnection) StorageLocations.openConnection
					(getItemPath(selectedIndex) + "thumb/" + 
					 subDir + ".cpg", Connector.READ_WRITE);
				if (fc.exists()) {
					fc.delete();
				}
			} else {
				midlet.alert(ShoZu.localizer.format("notexist",
										new String[] {fc.getName() }, new int[] { }));
			}
		} catch(Exception e) {
			return;
		} finally { 
			if (fc != null) { 
				try { 
					fc.close(); 
				} catch(IOException e) {
					//Some io error.
				}
			}
		}    
	}
	
	/**
	 * Shows the wait dialog, then opens the detail editor of the given type (21 to add, 28 to
	 * edit) for the focused row.
	 */
	private void startTransfer(int type, long timeStamp) {
		int selectedIndex = getSelectedIndexOrMinusOne();
		if (selectedIndex >= 0) {
			showWaitDialog();
			midlet.showEditor(type, getItem(selectedIndex));
		}  
	}
	
	/**
	 * Builds the flags for the destination picker: bit 1 when a marked row has media type 0 and
	 * bit 2 when one has type 1, so both kinds give 3. With nothing marked the focused row
	 * decides, and any type other than 0 gives 2.
	 */
	private void startSendWithFlags(int action) {
		if (getSelectedIndexOrMinusOne() >= 0) {
			int[] selectedIndices = getSelectedIndices();
			ServiceRecord flagRecord = new ServiceRecord(0L, 0L);
			int target = 0;
			if (containsMediaType(0, selectedIndices)) {
				target |= 1;
			}
			if (containsMediaType(1, selectedIndices)) {
				target |= 2;
			}
			if (selectedIndices.length == 0) {
				if (selectedIndex != -1 && getItem(selectedIndex).mediaType == 0) {
					target |= 1;
				} else {
					target |= 2;
				}
			}
			flagRecord.setFlags(target);
			midlet.showDestinations(action, flagRecord);
		}
	}
	
	/**
	 * MMS and postcard first ask for text, with the action code attached to the input box; email
	 * opens the editor with code 7.
	 */
	private void startSendByType(int action) {
		int selectedIndex = getSelectedIndexOrMinusOne(); 
		if (selectedIndex >= 0) {
			switch (action) {
			case 6:
				midlet.showTextInputBox(ShoZu.localizer.getString("amms"),
									   "", 6);
				break;
			case 7:	
				midlet.showEditor(7, getItem(selectedIndex));
				break;
			case 8:
				midlet.showTextInputBox(ShoZu.localizer.getString("apostcard"),
									   "", 8);
				break;
			default:
				break;
			}
		}    
	}

	/**
	 * Enqueues event 7 with no data, and any exception from the engine is ignored.
	 */
	public static void requestStatus(CogSyncService engine) {
		try {
			engine.enqueue(new DataEvent(7, null));
		} catch(Exception e) {
		}
	}
  
	/**
	 * Sends the focused file with folder 0 and the recipient options that came back from the input
	 * screen.
	 */
	private void sendWithOptions(ServerIdentity options) {                 
		sendFiles(0, options);
	} 
	
	/**
	 * Only the focused row is sent; when more than one row is marked, a warning alert is shown
	 * first. An unlinked row is first stored as a new item without a property record, and the
	 * method stops there if the size check fails. The send itself is a property record carrying
	 * the message, the item id and the recipients.
	 */
	private void sendFiles(long folder, ServerIdentity options) {
		if (countSelected() > 1) {
			midlet.showAlert(
				ShoZu.localizer.getString("multiplewarn"), 5000, this);
		}
		int selectedIndex = getSelectedIndexOrMinusOne(); 
		Long rid = (Long) getItemData(selectedIndex);
		if (rid == null) {
			rid = new Long(sendNew(folder, ShoZu.localizer.getString("dstemail"), 
							getItemLabel(selectedIndex), 
							getItemPath(selectedIndex), true));
			if (rid.longValue() == -1) {
				return;
			}
		} else {
			ItemRecord uploadDetails = 
				new ItemRecord(engine.findObject(113L,
												 rid.longValue()));
			// The appended entry has only a name and the current time, with no pid or cid, so
			// saveDetails and rotateItem never pick it up.
			uploadDetails.setUploads(uploadDetails.getUploads() + "," +
								   ShoZu.localizer.getString("dstemail") + "-" + 
								   Calendar.getInstance().getTime());
			engine.updateObject(uploadDetails.getRecord(), true);
		}
		PropertyRecord edit = new PropertyRecord(engine.nextId(),
				SyncProtocol.serviceId);
		edit.setTargetId(folder);
		edit.setMessage(options.getName());
		edit.setItemIds(new String [] { rid.toString() });
		// The options key is split at commas into the recipients list.
		edit.setRecipients(StringUtil.split(options.getKey(), ','));
		edit.setExtras(new String [] {""});
		DataEvent sendEvent = new DataEvent(3, 
											edit.getRecord());
		engine.enqueue(sendEvent); 
		mainMenu.insertChild(cancelSaveItem);
		if (progressDialog != null) {
			progressDialog.goBack();
			progressDialog = null; 
		}    
	}
	
	/**
	 * Applies the edited title, description and tags to the focused row's item record. Each field
	 * changes only when the new value is non-empty and differs ignoring case, and a new title also
	 * relabels the row.
	 */
	private void saveDetails(ItemInfo editInfo) {
		ListItem selected =
			getItem(getSelectedIndexOrMinusOne());
		Long rid = (Long) selected.getTag();
		if (rid != null) {
			ItemRecord uploadDetails = 
				new ItemRecord(engine.findObject(113L, rid.longValue()));
			DestinationRecord target = (DestinationRecord) editInfo.getTag();
			if (editInfo.getKey() != null &&
				editInfo.getKey().length() != 0) {
				if (!uploadDetails.getTitle().equalsIgnoreCase(editInfo.getKey())) {
					uploadDetails.setTitle(editInfo.getKey());
					setItemLabel(getSelectedIndexOrMinusOne(), editInfo.getKey(), true);
				}
			}
			if (editInfo.getLabel() != null &&
				editInfo.getLabel().length() != 0) {
				if (!uploadDetails.getDescription().equalsIgnoreCase(editInfo.getLabel())) {
					uploadDetails.setDescription(editInfo.getLabel());
				}
			}
			if (editInfo.getValues() != null &&
				editInfo.getValues().length() != 0) {
				if (!uploadDetails.getTags().equalsIgnoreCase(editInfo.getValues())) {
					uploadDetails.setTags(editInfo.getValues());
				}
			}
			engine.updateObject(uploadDetails.getRecord(), true);
			PropertyRecord item = null;
			try {
				String ts = Long.toString(target.getObjectId());
				int tsInd = -1;
				// The uploads hold one "name-date,pid=P,cid=C" group per send. The last "pid="
				// equal to the target's timestamp wins, and the record right after it is read as
				// its cid.
				String [] records = StringUtil.split(uploadDetails.getUploads(), ',');
				for (int i = 0; i < records.length; i++) {
					if (records[i].startsWith("pid=") &&
						records[i].substring(4).equals(ts)) {
						if (i > tsInd) {
							tsInd = i;
						}
					}
				}
				if (tsInd != -1) {
					// For example, uploads "A-d1,pid=42,cid=77" with target id 42 put tsInd on
					// "pid=42", and 77 is read from the next record. A matching pid at the very
					// end has no following record; the exception is swallowed and item stays null.
					ts = records[tsInd + 1].substring(4);
					long cid = Long.parseLong(ts);
					CogObject tmp = engine.findObject(115L, cid);
					if (tmp != null) {
						item = new PropertyRecord(tmp);
					}
				}
			} catch (Throwable e) {
			}
			// An existing property record is edited in place as event 5. Without one, a fresh
			// property record is sent through sendExisting, which also appends another pid/cid
			// group to the uploads.
			if (item != null) {
				item.setSubject(editInfo.getKey());
				item.setMessage(editInfo.getLabel());
				item.setTags(editInfo.getValueList());
				DataEvent edit = new DataEvent(5, item.getRecord());
				engine.enqueue(edit);
			} else {
				sendExisting(target.getObjectId(), target.getName(), rid);
			}
		}
		if (progressDialog != null) {
			progressDialog.goBack();
			progressDialog = null; 
		}    
	}
  
	/**
	 * Two ids are drawn, the item's and the property's. The property's id goes into the uploads as
	 * cid so that saveDetails and rotateItem can find it later. If the size check fails, nothing
	 * is queued but the dialog still closes.
	 */
	private void uploadNew(ItemInfo editInfo) {
		ListItem selected =
			getItem(getSelectedIndexOrMinusOne());
		String fileName = selected.getName();
		String subDir = selected.getPath();
		// The size is read from storage now; isWithinSizeLimit both rejects and alerts when the
		// file is too large.
		long length = FileStore.fileSize(subDir + fileName);
		long rid = engine.nextId();
		if (isWithinSizeLimit(length, fileName)) {
			ItemRecord uploadDetails = new ItemRecord(rid, SyncProtocol.serviceId);
			PropertyRecord item = new PropertyRecord(engine.nextId(),
													 SyncProtocol.serviceId);
			DestinationRecord target = (DestinationRecord) editInfo.getTag();
			item.setItemIds(new String [] { Long.toString(rid) });
			item.setTargetId(target.getObjectId());
			uploadDetails.setFile(fileName, length, 0L, subDir);
			if (editInfo.getKey() != null && 
				editInfo.getKey().length() != 0) {
				uploadDetails.setTitle(editInfo.getKey());
				item.setSubject(editInfo.getKey());
			} else {
				// Title and subject fall back to the file name when no key was given.
				uploadDetails.setTitle(fileName);
				item.setSubject(fileName);
			}
			if (editInfo.getLabel() != null &&
				editInfo.getLabel().length() != 0) {
				uploadDetails.setDescription(editInfo.getLabel());
				item.setMessage(editInfo.getLabel());
			}
			if ((editInfo.getValues() != null) &&
				(editInfo.getValues().length() != 0)) {
				uploadDetails.setTags(editInfo.getValues());
				item.setTags(editInfo.getValueList());
			}
			long exifStamp = ImageLoader.readImageStamp(subDir + fileName);
			Calendar calendar = Calendar.getInstance();
			// A stamp of -1 means none was read, so the current time is used instead; either value
			// goes through toLocalTime.
			uploadDetails.setDate(exifStamp <= 0 ?
									 toLocalTime(calendar.getTime().getTime()) :
									 toLocalTime(exifStamp));
			uploadDetails.setUploads(uploadDetails.getUploads() + "," +
									target.getName() + "-" + 
									new Date(exifStamp) +
									",pid=" +
									Long.toString(target.getObjectId()) +
									",cid=" +
									Long.toString(item.getObjectId()));
			// The item record is enqueued before the property record that names it by id.
			DataEvent send = new DataEvent(3, 
													uploadDetails.getRecord());
			engine.enqueue(send);
			send = new DataEvent(3,
									  item.getRecord());
			engine.enqueue(send);
		}
		if (progressDialog != null) {
			progressDialog.goBack();
			progressDialog = null; 
		}    
	}
	
	/**
	 * Marked photos are rotated one at a time. Each one gets the placeholder icon and is unmarked
	 * until its new thumbnail loads, while unlinked rows and other media types are skipped and
	 * stay marked.
	 */
	private void rotateSelected(int orientation) {
		int[] selected = getSelectedIndices();
		Long rid = null;
		ListItem selectedItem;
		if (selected.length > 0) {
			for (int i = 0; i < selected.length; i++) {
				// Only photos are rotated.
				if (getItem(selected[i]).getMediaType() != 0) {
					continue;
				}
				rid = (Long) getItemData(selected[i]);
				if (rid == null) {
					continue;
				}
				selectedItem = getItem(selected[i]);
				selectedItem.setIcon(PagedListCanvas.placeholderImage);
				toggleItemSelected(selected[i]);
				rotateItem(rid, selectedItem, orientation, selected[i]);
			}
		} else {
			// With nothing marked, only a linked focused photo is rotated, and its mark and icon
			// are left alone.
			if (getItem(getSelectedIndexOrMinusOne()).getMediaType() == 0) {
				rid = (Long) getItemData(getSelectedIndexOrMinusOne());
				if (rid != null) {
					rotateItem(rid, getItem(getSelectedIndexOrMinusOne()), orientation,
					getSelectedIndexOrMinusOne());
				}
			}
			if (viewer != null) {
				// Reopen the viewer to show the rotated image.
				viewer.releaseMedia();
				viewer = null;
				readFile();
				openViewer();
			}  
		}  
	}
	
	private void rotateRight() {
		// Direction 1 steps the stored rotation up, and applyRotation treats any other value as a
		// step down.
		rotateSelected(1);
	}
	
	private void rotateLeft() {
		rotateSelected(-1);
	}

	/**
	 * Saves the new rotation on the item record and enqueues it as event 5. It then re-enqueues
	 * every property record named by a "cid=" entry, with its message set to itself. A failure
	 * while parsing or looking up these is ignored.
	 */
	private void rotateItem(Long rid, ListItem item, int direction, int listIndex) {
		long newRotation;
		CogObject itemHead = engine.findObject(113L, rid.longValue());
		ItemRecord uploadDetails = new ItemRecord(itemHead);
		newRotation = applyRotation(item, direction, uploadDetails, listIndex);
		uploadDetails.setRotation(newRotation);
		engine.enqueue(new DataEvent(5,
			uploadDetails.getRecord()));
		try {
			String [] records = StringUtil.split(uploadDetails.getUploads(), ',');
			for (int i = 0; i < records.length; i++) {
				if (records[i].startsWith("cid=")) {
					long propId = Long.parseLong(records[i].substring(4));
					itemHead = engine.findObject(115L, propId);
					if (itemHead != null) {
						PropertyRecord properties = new PropertyRecord(itemHead);
						properties.setMessage(properties.getMessage());
						engine.enqueue(new DataEvent(5, properties.getRecord()));
					}
				}
			}
		} catch (Throwable e) {	}	
	}

	/**
	 * Rotation is kept in the item's comma-separated uploads as an "r=N" record with N in 0..3.
	 * Direction 1 steps up and any other value steps down, wrapping at both ends. Example: "r=3"
	 * turned right becomes "r=0", and "r=0" turned left becomes "r=3". Only the first record
	 * containing "r=" is changed.
	 */
	private long applyRotation(ListItem selectedItem, int direction,
							   ItemRecord uploadDetails, int listIndex) throws NumberFormatException {
		long newRotation = -1;
		String [] records = StringUtil.split(uploadDetails.getUploads(), ',');
		boolean found = false;
		for (int k = 0; k < records.length; k++) {
			if (records[k].indexOf("r=") > -1) {
				newRotation = Integer.parseInt(records[k].substring(2));
				newRotation += direction == 1 ? 1 : -1;
				if (newRotation > 3) {
					newRotation = 0;
				}
				if (newRotation < 0) {
					newRotation = 3;
				}
				records[k] = "r=" + newRotation;
				found = true;
				break;
			}
		}
		if (found) {
			StringBuffer buffer = new StringBuffer();
			for (int k = 0; k < records.length; k++) {
				if (k > 0) {
					buffer.append(',');
				}
				buffer.append(records[k]);
			}
			uploadDetails.setUploads(buffer.toString());
		} else {
			// With no rotation record yet, the start is taken as 0, so right gives 1 and left
			// gives 3. The new record is appended to the end of the uploads.
			newRotation = direction == 1 ? 1 : 3;
			uploadDetails.setUploads(uploadDetails.getUploads()+ ",r=" + 
								 newRotation);
		}
		// The record is saved to the engine and property 18 refreshed before the thumbnail at this
		// list index is queued for reload.
		engine.updateObject(uploadDetails.getRecord(), true);
		uploadDetails.getRecord().refreshProperty(18);
		imageLoader.enqueue(new NamedValue(listIndex, 
			selectedItem.getPath(), selectedItem.getName(), 
			selectedItem.getSize()));
		imageLoader.enqueue(new NamedValue(-99, null,
										   null));
		return newRotation;
	}
	
	/**
	 * Runs the checks before a send. Folder rows are refused, and for type 5 the user is asked
	 * first if a row has already gone to the current one-click target. Sizes above the warning
	 * limit ask or refuse, and several marked rows ask for a final confirmation with action 5. A
	 * single row that passes is sent straight away through sendToTarget.
	 */
	private void sendSelected(boolean overwrite, int type) {
		int selectedIndex = getSelectedIndexOrMinusOne(); 
		int warn = ShoZu.settingsStore.getInt("sizelimitwarn");
		int max = ShoZu.settingsStore.getInt("sizelimit");
		if (selectedIndex >= 0) {
			String fileName = getItemLabel(selectedIndex);
			if (fileName.endsWith(fileSeparator)) {
				midlet.alert(ShoZu.localizer.getString("senddir"));
				return;
			}
			int[] selected = getSelectedIndices();
			int selectedCount = selected.length;
			// Only type 5 looks for rows whose uploads already contain the active target's
			// timestamp. A match asks for confirmation instead of sending.
			if (type == 5) {
				Long rid = null;
				DestinationRecord primary = DestinationRecord.findOneClickPhotos(targets);
				String pid = primary != null ? Long.toString(primary.getObjectId()) : "";
				DestinationRecord archive = DestinationRecord.findOneClickVideos(targets);
				String cid = archive != null ? Long.toString(archive.getObjectId()) : "";
				boolean alreadySent = false;
				ItemRecord details;
				ListItem item;
				if (selectedCount == 0) {
					item = getItem(this.selectedIndex);
					rid = (Long) item.getTag();
					if (rid != null) {
						details = new ItemRecord(engine.findObject(113L, rid.longValue()));
						if (details.getUploads().indexOf(item.mediaType == 0 ? pid : cid) != -1) {
							alreadySent = true;
						}
					}
				} else {
					if (selected.length > 0) {
						for (int i = 0; i < selected.length; i++) {
							item = getItem(selected[i]);
							rid = (Long) item.getTag();
							if (rid != null) {
								details = new ItemRecord(engine.findObject(113L, rid.longValue()));
								if (details.getUploads().indexOf(item.mediaType == 0 ? pid : cid) != -1) {
									alreadySent = true;
									break;
								}
							} 
						}
					}
				}
				if (alreadySent) {
					midlet.showInputScreen(ShoZu.localizer
									.getString("confirmsendtitle"),
									ShoZu.localizer.getString("dstsameup"),
									"", 0, 37);
					return;
				}
			}    
			// The size check is skipped when overwrite is true. For example, with warn 512000 and
			// max 1048576, a single 700000-byte file asks to continue, and a 2097152-byte one is
			// refused with 2048 and 1024 KB. Several marked rows above the warn limit always ask.
			int savedSize = totalSize(selected);
			if (savedSize > warn && !overwrite) {
				if (selectedCount > 1) {
					midlet.showInputScreen(ShoZu.localizer.getString("confirmsendtitle"), 
						ShoZu.localizer.getString("muploadsizewarn"), 
						"", 0, 5);
				} else {
					if (savedSize < max) {
						midlet.showInputScreen(ShoZu.localizer.getString("confirmsendtitle"),
							ShoZu.localizer.format("uploadsizewarn",
								new String[] { fileName }, new int[] { }) +
							ShoZu.localizer.getString("continueq"),
									"", 0, 5);
					} else {
						midlet.alert(ShoZu.localizer.format("continueerr",
							new String[] { fileName },
							new int[] { savedSize/1024, max/1024 }));
					}
				}
				return;
			}
			showWaitDialog();
			if (selectedCount > 1) {
				if (selectedCount == 0) {
					selectedCount = 1;
				}
				// With several rows the confirmation gives the count and the total size in KB; a
				// total of zero alerts that nothing was saved instead.
				if (savedSize == 0) {
					midlet.alert(ShoZu.localizer.getString("nothingsaved"));
				} else {
					midlet.showInputScreen(ShoZu.localizer.getString("confirmsendtitle"),
								ShoZu.localizer.format("nitemstoweb",
										new String [] { },
										new int[] { selectedCount, savedSize/1024 }),
								   "", 0, 5);
				}
			} else {
				// A single row shows the wait dialog on device types 5, 10 and 1 before it is
				// sent.
				if (CogSyncService.getDeviceType() == 5 || 
					CogSyncService.getDeviceType() == 10) {
					midlet.setScreen(progressDialog);
				} else if (CogSyncService.getDeviceType() == 1) {
					midlet.setScreen(progressDialog);
				}
				sendToTarget(null);
			}
		}    
	}
  
	/**
	 * Sums the stored sizes of the marked rows, or of the row in the selectedIndex field when
	 * nothing is marked; the sum is an int.
	 */
	private int totalSize(int[] selected) {
		int savedSize = 0;
		if (selected.length > 0) {
			for (int i = 0; i < selected.length; i++) {
				savedSize += FileStore.fileSize(
					getItemPath(selected[i]) + 
					getItemLabel(selected[i]));
			}
		} else {
			savedSize += FileStore.fileSize(
				getItemPath(selectedIndex) + 
				getItemLabel(selectedIndex));
		}    
		return savedSize;
	}
	
	/**
	 * A null destination means automatic choice: rows of media type 1 go to the video target
	 * and all others to the photo one. The engine is paused while records are enqueued and
	 * resumed only if this method paused it; an engine that was already paused stays paused.
	 */
	private void sendToTarget(DestinationRecord uploadDestination) {
		boolean paused = false;
		boolean autoUpload = uploadDestination == null;
		int sent = 0;
		if (!engine.isPaused()) {
			paused = true;
			engine.pause();
		}
		int[] selected = getSelectedIndices();
		Long rid = null;
		DestinationRecord autoPrimary = null;
		DestinationRecord autoArchive = null;
		if (uploadDestination == null) {
			autoPrimary = DestinationRecord.findOneClickPhotos(targets);
			autoArchive = DestinationRecord.findOneClickVideos(targets);
			uploadDestination = autoPrimary;
		}
		// The name falls back to the send-to-web text when there is no destination or its name is
		// empty.
		String targetName = uploadDestination == null || uploadDestination.getName().length() == 0 ? 
			ShoZu.localizer.getString("sendtoweb") : uploadDestination.getName();
		if (selected.length > 0) {
			for (int j = 0; j < selected.length; j++) {
				rid = (Long) getItemData(selected[j]);
				// Each row, linked or not, goes to the destination of its own kind.
				if (autoUpload) {
					if (getItem(selected[j]).getMediaType() == 1) {
						uploadDestination = autoArchive;
					} else {
						uploadDestination = autoPrimary;
					}
					targetName = uploadDestination.getName();
				}
				// An unlinked row is sent as a new item only when the destination fits its media
				// type: one-click video or photo for automatic sends, acceptsVideos or
				// acceptsPhotos for a chosen one. A linked row counts as sent, since sendExisting
				// always returns true.
				if (rid == null) {
					if ((autoUpload && uploadDestination.isOneClickVideos() && getItem(selected[j]).getMediaType() == 1) ||
						(autoUpload && uploadDestination.isOneClickPhotos() && getItem(selected[j]).getMediaType() == 0) ||
						(!autoUpload && uploadDestination.acceptsVideos() && getItem(selected[j]).getMediaType() == 1) ||
						(!autoUpload && uploadDestination.acceptsPhotos() && getItem(selected[j]).getMediaType() == 0)) {
						sendNew(uploadDestination.getObjectId(), targetName,
								getItemLabel(selected[j]),
								getItemPath(selected[j]), false);
						sent++;
					}
				} else {
					if (sendExisting(uploadDestination.getObjectId(), targetName, rid)) {
						sent++;
					}
				}
				// Every marked row is unmarked, whether or not it was sent.
				toggleItemSelected(selected[j]);
			}
			// For example, 5 marked and 3 sent alerts that 2 were not saved, and 0 sent alerts
			// that nothing was saved.
			if (sent == 0) {
				midlet.alert(ShoZu.localizer.getString("nothingsaved"));
			} else {
				if (selected.length - sent > 0) {
					midlet.alert(ShoZu.localizer.format("itemsnotsaved", new String [] {}, 
						new int[] { selected.length - sent }));
				}
			}
		} else {
			if (autoUpload) {
				if (getItem(selectedIndex).getMediaType() == 1) {
					uploadDestination = autoArchive;
				} else {
					uploadDestination = autoPrimary;
				}
				targetName = uploadDestination.getName();
			}
			rid = (Long) getItemData(selectedIndex);
			if (rid == null) {
				// For the focused row, the one-click checks accept the row for a chosen
				// destination as well as an automatic one.
				if ((uploadDestination.isOneClickVideos() && getItem(selectedIndex).getMediaType() == 1) ||
						(uploadDestination.isOneClickPhotos() && getItem(selectedIndex).getMediaType() == 0) ||
						(!autoUpload && uploadDestination.acceptsVideos() && getItem(selectedIndex).getMediaType() == 1) ||
						(!autoUpload && uploadDestination.acceptsPhotos() && getItem(selectedIndex).getMediaType() == 0)) {
					sendNew(uploadDestination.getObjectId(), targetName,
						getItemLabel(selectedIndex),
						getItemPath(selectedIndex), false);
					sent = 1;
				}
			} else {
				if (sendExisting(uploadDestination.getObjectId(), targetName, rid)) {
					sent = 1;
				} else {
					midlet.alert(ShoZu.localizer.getString("nothingsaved"));
				}
			}
		}
		// Cancel save becomes available as soon as anything has been queued.
		if (sent != 0) {
			mainMenu.insertChild(cancelSaveItem);
		}
		if (paused) {
			engine.resumeWork();
		}
		repaint();
		if (progressDialog != null) {
			progressDialog.goBack();
			progressDialog = null; 
		}
	}
	
	/**
	 * Returns true only for a length above 0 and below the sizelimit setting. With a limit of
	 * 1048576, a length of 0 fails without an alert, and 2097152 fails with an alert giving 2048
	 * and 1024 KB.
	 */
	public static boolean isWithinSizeLimit(long length, String fileName) {
		// Alerting if file size is over the limit as well.
		int max = ShoZu.settingsStore.getInt("sizelimit");
		if (length > 0 && length < max) {
			return true;
		}
		if (length >= max) {
			ShoZu.getInstance().alert(ShoZu.localizer.format("continueerr",
							 new String[] { fileName },
							 new int[] { (int) length/1024, max/1024 }));
		}
		return false;
	}
  
	/**
	 * Appends another "name-date,pid=folder,cid=id" group to the existing uploads. It then sends a
	 * fresh property record copying the title, the description and the comma-split tags. Always
	 * returns true.
	 */
	private boolean sendExisting(long folder, String folderName, Long rid) {
		ItemRecord uploadDetails =
			new ItemRecord(engine.findObject(113L, rid.longValue()));
		// A fresh id serves as the property record's id and is written into the cid entry before
		// the record is built.
		long cid = engine.nextId();
		uploadDetails.setUploads(uploadDetails.getUploads() + "," +
							  folderName + "-" +
							  Calendar.getInstance().getTime() +
							  ",pid=" +  
							  Long.toString(folder) +
							  ",cid=" + 
							  Long.toString(cid));
		engine.updateObject(uploadDetails.getRecord(), true);
		PropertyRecord item = new PropertyRecord(cid, SyncProtocol.serviceId);
		item.setItemIds(new String [] { rid.toString() });
		item.setTargetId(folder);
		item.setSubject(uploadDetails.getTitle());
		item.setMessage(uploadDetails.getDescription());
		item.setTags(StringUtil.split(uploadDetails.getTags(), ','));
		DataEvent send = new DataEvent(3,
											item.getRecord());
		engine.enqueue(send);
		return true;
	}
  
	/**
	 * Adds the zone's offset at that instant: the raw offset, plus the daylight hour only while
	 * daylight saving is in effect. Example: a raw offset of +1 h gives utc + 2 h in summer and
	 * utc + 1 h in winter; a zone without daylight saving gives utc + 1 h.
	 */
	public static long toLocalTime(long utc) {
		Calendar calendar = Calendar.getInstance();
		if (calendar.getTimeZone().useDaylightTime()) {
			// The zone's offset on that date, asked with the date in the zone's standard time
			// (era 1 is AD).
			long standard = utc + calendar.getTimeZone().getRawOffset();
			Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			date.setTime(new Date(standard));
			return utc + calendar.getTimeZone().getOffset(1, date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
				date.get(Calendar.DAY_OF_WEEK), (int) (standard % 86400000L));
		} else {
			// Without daylight saving only the raw offset is added; for example, raw +1 h turns
			// 12:00 UTC into 13:00.
			return utc + calendar.getTimeZone().getRawOffset();
		}
	}
		
	/**
	 * Returns the new item record id, or -1 when isWithinSizeLimit rejects the file; nothing is
	 * enqueued in that case. Two ids are drawn: one for the item record and one for the property
	 * record named in its uploads.
	 */
	private long sendNew(long folder, String folderName, String fileName,
						String subDir, boolean overwrite) {
		long length = FileStore.fileSize(subDir + fileName);
		if (isWithinSizeLimit(length, fileName)) {
			ItemRecord uploadDetails = null;
			long rid = engine.nextId();
			uploadDetails = new ItemRecord(rid, SyncProtocol.serviceId);
			uploadDetails.setFile(fileName, length, 0L, subDir);
			uploadDetails.setTitle(fileName);
			// The record date is the image stamp when a value above 0 is read, and the current
			// time otherwise, both shifted to local time.
			long exifStamp = ImageLoader.readImageStamp(subDir + fileName);
			Calendar calendar = Calendar.getInstance();
			uploadDetails.setDate(exifStamp <= 0 ?
							toLocalTime(calendar.getTime().getTime()) : 
									 toLocalTime(exifStamp));
			long cid = engine.nextId();
			// The uploads are set, not appended, so a new item starts with exactly one
			// "name-date,pid=folder,cid=id" group.
			uploadDetails.setUploads(folderName + "-" + Calendar.getInstance().getTime() + 
								   ",pid=" + Long.toString(folder) + ",cid=" + Long.toString(cid));
			DataEvent sendItem = new DataEvent(3, uploadDetails.getRecord());
			engine.enqueue(sendItem);
			// With overwrite true the id is returned after only the item record has been queued.
			if (overwrite) {
				// Only the item is sent, without a property record.
				return rid;
			}
			PropertyRecord item = new PropertyRecord(cid, SyncProtocol.serviceId);
			item.setItemIds(new String [] { Long.toString(rid) });
			item.setTargetId(folder);
			item.setSubject(fileName);
			// The item record is passed in directly, so the thumbnail loader is asked for this
			// file without an engine lookup.
			handleFileResponse(uploadDetails.getRecord(), item.getRecord());
			DataEvent sendProperty = new DataEvent(3,
											item.getRecord());
			engine.enqueue(sendProperty);					
			return rid;
		}
		return -1;
	}
	
	/**
	 * Shows a "reading" dialog naming the focused file; openViewer later opens the file and clears
	 * the dialog reference.
	 */
	private void readFile() {
		int selectedIndex = getSelectedIndexOrMinusOne(); 
		if (selectedIndex >= 0) {
			String fileName = getItemLabel(selectedIndex);
			progressDialog = new ProgressForm(ShoZu.localizer.getString("title"),
		  			ShoZu.localizer.getString("reading") + fileName,
	  				10,
	  				midlet.getDisplay(), null, true);
	  		progressDialog.show();
		}
	}
	
	/**
	 * Opens the preview for the focused row, titled by the row's detail or, when that is null, by
	 * the file name up to its last dot (for example, "IMG1.JPG" gives "IMG1"). A linked row also
	 * passes its item record. On any failure the media is released and the list is shown again
	 * with the menu over it.
	 */
	private void openViewer() {
		int selectedIndex = getSelectedIndexOrMinusOne(); 
		if (selectedIndex >= 0) {
			String fileName = getItemLabel(selectedIndex);
			String title = getItemDetail(selectedIndex);
			String subDir = getItemPath(selectedIndex);
			String fullPath = subDir + fileName;
			Long rid = (Long) getItemData(selectedIndex);
			ItemRecord uploadDetails = null; 
			MediaPreviewScreen imageViewer = null;
			if (rid != null) {
				uploadDetails = new ItemRecord(engine.findObject(113L,
																 rid.longValue()));
			}
			try {
				imageViewer = new MediaPreviewScreen(this, midlet.getDisplay(), this, fullPath,
													 title != null ? title : 
													 fileName.substring(0, fileName.lastIndexOf('.')),
													 uploadDetails);
				imageViewer.showMedia();
			} catch (Throwable e) {
				if (imageViewer != null) {
					imageViewer.releaseMedia();
				}
				menuHolder.setOverlay(this); 
				midlet.getDisplay().setCurrent(this);
				viewer = null;
	    		progressDialog = null; 
				return;
			}
			// On success the menu overlay moves to the preview so the options draw over it.
			menuHolder.setOverlay(imageViewer);
			midlet.getDisplay().setCurrent(imageViewer);
			viewer = imageViewer;
			progressDialog = null;
		}
	}

	/**
	 * Returns the storage photo directory rather than the rootPath field.
	 */
	public String getRootPath() {
		return StorageLocations.getPhotoDir();
	}
  
	/**
	 * Adds a ListItem for each entry of media type 0 or 1 in subDir, recursing into subfolders
	 * other than thumb/ when deep is true. Each item's size is set to the image stamp read from
	 * its file. An empty path, a missing folder or any failure to open it adds nothing.
	 */
	public static void collectFiles(Vector index, String subDir, 
									boolean deep) {
		if (subDir == null || subDir.length() == 0) {
			return;
		}
		StorageConnection dir = null;
		Enumeration entries = null;
		try {
			dir = (StorageConnection) StorageLocations.openConnection(
				subDir, Connector.READ);
			if (dir == null || !dir.exists()) {
				return; 
			}
			entries = dir.listEntries();
			// The path reported by the connection becomes the base for child paths and for each
			// item's folder.
			subDir = dir.getPath();
			dir.close();
		} catch (Exception e) {
			return;
		}
		if (entries == null) {
			return;
		}
		int baseLength = subDir.length();
		StringBuffer pathBuffer = new StringBuffer(subDir.length() + 32);
		pathBuffer.append(subDir);
		String fileName = null;
		ListItem item = null;
		int elementType;
		while (entries.hasMoreElements()) {
			fileName = (String) entries.nextElement();
			// One buffer is reused for every entry: it is cut back to the folder path and the
			// entry name appended, so base "dir/" and "a.jpg" give "dir/a.jpg".
			pathBuffer.setLength(baseLength);
			pathBuffer.append(fileName);
			item = new ListItem(fileName, subDir);
			elementType = item.getMediaType();
			if (elementType == 0 || elementType == 1) {
				item.setSize(ImageLoader.readImageStamp(pathBuffer.toString()));
				index.addElement(item);
			} else if (deep) {
				if (fileName.endsWith("/") && !fileName.endsWith("thumb/")) {
					collectFiles(index, pathBuffer.toString(), true);
				}
			}
		}
	}  
	
	/**
	 * Counts entries whose media type is not 2, adding the counts of subfolders other than thumb/
	 * when deep is true. A missing folder or a failure counts 0.
	 */
	public static int countFiles(String subDir, boolean deep) {
		StorageConnection dir = null;
		Enumeration entries = null;
		try {
			dir = (StorageConnection) StorageLocations.openConnection
				(subDir, Connector.READ);
			if (!dir.exists()) {
				return 0;
			}
			entries = dir.listEntries();
			subDir = dir.getPath();
			dir.close();
		} catch (Exception e) {
			return 0;
		}
		if (entries == null) {
			return 0;
		}
		int numFiles = 0;
		String fileName = null;
		while (entries.hasMoreElements()) {
			fileName = (String) entries.nextElement();
			if (ListItem.detectMediaType(fileName) != 2) {
				numFiles++;
			} else if (deep) {
				if (fileName.endsWith("/") && !fileName.endsWith("thumb/")) {
					numFiles += countFiles(subDir + fileName, true);
				}
			}
		}
		return numFiles;
	}
  
	/**
	 * Counts the photo and external photo folders, then each video folder only when it differs
	 * from the photo folder paired with it, so a shared folder is not counted twice.
	 */
	public static int countAllFiles() {
		String originalPhotoLocation = StorageLocations.getPhotoDir();
		String filePhotoLocation = StorageLocations.getExtPhotoDir();
		int numFiles = countFiles(originalPhotoLocation, true);
		numFiles += countFiles(filePhotoLocation, true);
		String dcimLocation = StorageLocations.getVideoDir();
		String videoLocation = StorageLocations.getExtVideoDir();
		if (!dcimLocation.equals(originalPhotoLocation)) {
			numFiles += countFiles(dcimLocation, true);
		}
		if (!videoLocation.equals(filePhotoLocation)) {
			numFiles += countFiles(StorageLocations.getExtVideoDir(), true);
		}
		return numFiles;
	}
	
	/**
	 * Builds the shared index only while it is null, from the same four locations and pairing rule
	 * as countAllFiles, then sorts it by key 1. Any failure is reported through showInfo and
	 * leaves whatever was built so far.
	 */
	public static void loadFileIndex(PagedListCanvas parent) {
		try {
			if (fileIndex == null) {
				fileIndex = new SortableVector();
				String originalPhotoLocation = StorageLocations.getPhotoDir();
				String filePhotoLocation = StorageLocations.getExtPhotoDir();
				collectFiles(fileIndex, originalPhotoLocation, true);
				collectFiles(fileIndex, filePhotoLocation, true);
				String dcimLocation = StorageLocations.getVideoDir();
				String videoLocation = StorageLocations.getExtVideoDir();
				if (!dcimLocation.equals(originalPhotoLocation)) {
					collectFiles(fileIndex, dcimLocation, true);
				}
				if (!videoLocation.equals(filePhotoLocation)) {
					collectFiles(fileIndex, StorageLocations.getExtVideoDir(), true);
				}
				fileIndex.sortByKey(1);
			}
		} catch(Throwable e) {
			ShoZu.showInfo(e.toString());
		}
	}
	
	/**
	 * Drops the cached scan so that the next loadFileIndex rescans storage.
	 */
	public static void clearFileIndex() {
		fileIndex = null;
	}


	/**
	 * Rebuilds the rows: it flushes pending thumbnail work, reloads the index, adds all photos and
	 * then all videos, and queues thumbnail requests between a -9 and a -99 entry. The file menu
	 * entries and the open command then follow whether any rows exist.
	 */
	public void refreshList() {
		try {
			imageLoader.flushQueue();
			imageLoader.enqueue(new NamedValue(-9, null, 
					   null));
			clearItems();
			int itemIndex = 0;
			loadFileIndex(this);
			noItems = fileIndex.getCount() == 0;
			if (!noItems) {
				ListItem [] elements = fileIndex.getElements();
				int startIndex = selectedIndex - pageSize;
				int endIndex = selectedIndex + pageSize;
				for (int i = 0; i < elements.length; i++) {
					if (elements[i].getMediaType() == 0) {
						elements[i].setIcon(PagedListCanvas.placeholderImage);
						itemIndex = addItem(elements[i]);
						// The first five photo rows also get a request that carries the stored
						// size value; every photo then gets the plain request.
						if (itemIndex < 5) {
							imageLoader.enqueue(new NamedValue(itemIndex, elements[i].getPath(),
											   elements[i].getName(), elements[i].getSize()));
						}
						imageLoader.enqueue(new NamedValue(itemIndex, elements[i].getPath(), 
													   elements[i].getName()));
					}
					// Repaints whenever the last added index is a multiple of 5, so rows appear
					// while the list is still loading.
					if (itemIndex%5 == 0) {
						repaint();
					}
				}
				for (int i = 0; i < elements.length; i++) {
					if (elements[i].getMediaType() == 1) {
					   	elements[i].setIcon(PagedListCanvas.videoImage);
					   	itemIndex = addItem(elements[i]);
					   	imageLoader.enqueue(new NamedValue(itemIndex, elements[i].getPath(),
															  elements[i].getName()));
					}
					if (itemIndex%5 == 0) {
						repaint();
					}
				}
				// Dropping the index here means each later refresh scans storage again.
				fileIndex = null;
			}
			imageLoader.enqueue(new NamedValue(-99, null,
					   null));
			if (countItems() == 0) {
				noItems = true;
			}
			repaint();
		} catch (Throwable e) {
			// System is out of memory.
			ShoZu.showInfo(ShoZu.localizer.getString("outofmem"));
		} 
		// Cancel save is shown exactly while class-113 objects are pending.
		if (engine.countPending(113L) != 0) {
			mainMenu.insertChild(cancelSaveItem);
		} else {
			mainMenu.removeChild(cancelSaveItem);
		}
		if (countItems() > 0) {
			// On devices where isSemcDevice is true, open is a command; elsewhere it is a menu
			// entry.
			if (StorageLocations.isSemcDevice()) {
				addCommand(openCommand); 
			} else {
				mainMenu.insertChild(openItem);
			}
			mainMenu.insertChild(sendOtherMenu);
			mainMenu.insertChild(deleteItem);    
			mainMenu.insertChild(markMenu); 
			updateTicker();     
		} else {
			mainMenu.removeChild(openItem);
			mainMenu.removeChild(sendOtherMenu);
			mainMenu.removeChild(rotateMenu);
			removeCommand(openCommand);
			mainMenu.removeChild(deleteItem);   
		}    
	}
  
	/**
	 * Does the work for a posted action code. For confirmed actions, eventData is the object that
	 * dispatchAction reposted, and a null value starts the confirmation or editor step instead.
	 */
	public void onEvent(int action, Object eventData) {
		// Rotation keeps the viewer open.
		if (viewer != null && action != 22 && action != 23) {
			menuHolder.setOverlay(this); 
			viewer.releaseMedia();
			viewer = null;
		}
		switch(action) {
		case 2: // load list
			// Loading creates and starts a new thumbnail loader and sizes the rows from its icons
			// plus a 4-pixel margin before filling the list.
			if (rootPath == null) {
				rootPath = StorageLocations.getPhotoDir();
			}
			imageLoader = new ThumbnailLoader(this, engine);
			imageWidth = imageLoader.iconWidth + 4;
			rowHeight = imageLoader.iconHeight + 4;
			imageLoader.start();
			refreshList();
			// On device types 2 and 17, a set enabled flag resumes engine work once and is then
			// cleared.
			if ((CogSyncService.getDeviceType() == 2 ||
				CogSyncService.getDeviceType() == 17) &&
				CogSyncService.enabled) {
				engine.resumeWork();
				CogSyncService.enabled = false;
			}
			break;
		case 3: // open
			openViewer();
			break;
		case 4: // delete
			// Delete and cancel save first ask for confirmation when eventData is null, and act
			// when it is set.
			if (eventData != null) {
				deleteSelected();
			} else {
				confirmDelete();
			}
			break;
		case 5: // send to web
			// Send to web with data sends with automatic targets; without data, sendSelected runs
			// its checks first.
			if (eventData != null) {
				sendToTarget(null);
			} else {
				sendSelected(false, 5);
			}
			break;
		case 6: // send by MMS
		case 8: // send as a postcard
		case 7: // send by e-mail
			if (eventData != null) {
				sendWithOptions((ServerIdentity) eventData);    
			} else {
				startSendByType(action);
			}
			break;
		case 11: // mark
			toggleSelection();
			break;
		case 12: // transfers
			// The listener is removed before switching screens so that callbacks stop reaching
			// this browser.
			engine.removeListener(this);
			midlet.createScreen(8, false);
			break;
		case 14: // cancel save
			if (eventData != null) {
				finishSave();
			} else {
				confirmCancelSave();
			}
			break;
		case 21: // add detail
			if (eventData != null) {
				uploadNew((ItemInfo) eventData);
			} else {
				startTransfer(21, -1L);
			}
			break;
		case 22: // rotate left
			rotateLeft();
			break;
		case 23: // rotate right
			rotateRight();
			break;
		case 24: // destination
			// Destination without data opens the picker with media flags; with a chosen
			// destination the rows are sent to it.
			if (eventData == null) {
				startSendWithFlags(action);
			} else {
				sendToTarget((DestinationRecord) eventData);
			}
			break;
		case 25: // mark all
			markAll();
			break;
		case 26: // unmark
			unmarkCurrent();
			break;
		case 27: // unmark all
			unmarkAll();
			break;
		case 28: // edit detail
			if (eventData != null) {
				saveDetails((ItemInfo) eventData);
			} else {
				startTransfer(28, -1L);
			}
			break;
		case 30: // account details
			engine.removeListener(this);
			midlet.createScreen(11, false);
			break;
		case 37: // send again to the same destination
			// Type 37 is not 5, so sendSelected skips the already-sent check this time.
			sendSelected(false, 37);
			break;
		default:
			break;
		}
	}

	public void reportItemFailure(Object cid, int error) {
	}	
  
	public void onComplete() {
	}
	
	public void reportFailure(String reason, int status) {
	  	// A failure with status 0 asks the engine for status through requestStatus.
	  	if (status == 0) {
			requestStatus(engine);
		}
	}

	// Accessors for the media preview, which works on the browser that opened it.
	static CogSyncService getConnector(FileBrowser browser) {
		return browser.engine;
	}

	static MediaPreviewScreen getViewer(FileBrowser browser) {
		return browser.viewer;
	}

	static void setViewer(FileBrowser browser, MediaPreviewScreen viewer) {
		browser.viewer = viewer;
	}

	static ShoZu getMidlet(FileBrowser browser) {
		return browser.midlet;
	}

	static MenuScreen getMenuHolder(FileBrowser browser) {
		return browser.menuHolder;
	}

	static void reopenFile(FileBrowser browser) {
		// Shows the reading dialog again for the focused row, as before a reopen.
		browser.readFile();
	}

	static void refreshCommands(FileBrowser browser) {
		// Lets the preview rebuild and show this browser's menu; this still does nothing once the
		// browser has left the engine.
		browser.updateCommands();
	}
}
