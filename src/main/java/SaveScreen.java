/*
 * Lists photos newer than a stored sync stamp as a strip of thumbnails, lets the user check them,
 * and queues each checked file for upload to the active photo destination. Work is driven by
 * ActionEvent codes that the screen posts to the sync service and handles in onEvent: 1 imports
 * the new files, 0 toggles the focused row, 2 starts sending, 3 closes, and 4 saves. Sending goes
 * through one or two OptionForm confirmations, whose answers arrive in onResult. saveAndClose then
 * switches to screen 5 and runs run() on the display thread to enqueue the records. Preview loads
 * share a Timer with onSelectionChanged, and cleanup cancels that timer and unregisters from the
 * service.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public class SaveScreen extends ThumbnailCanvas implements CommandListener, TaskListener, ResultListener, MenuListener, Runnable
{
    /**
     * Static, so every instance shares it; the constructor replaces it with a copy resized to
     * imageWidth by itemHeight.
     */
    private static Image placeholderIcon = PagedListCanvas.placeholderImage;

    private CogSyncService storage;
    private StorageConnection connection;
    MenuItem doneItem;

    ProgressForm progress;

    /**
     * Compared with ListItem.getSize() of index entries. needsSync loads it from scratch slot 2
     * and leaves the value from before its update here, so the list still shows what that update
     * counted as new.
     */
    private static long lastSyncTime = 0L;
    private MenuItem mainMenu = null;
    private final Command moreCommand;
    private MenuScreen navigator = null;
    private ShoZu midlet;
    private final Command selectCommand;
    private Ticker ticker;
    /**
     * Appended after the "n of m" counts in the ticker text.
     */
    String ofLabel;
    OptionForm confirmDialog;

    // Runs ImageLoaderTask, which loads the preview of the focused photo.
    private Timer loaderTimer;
    private ImageLoaderTask loaderTask = null;

	public SaveScreen(ShoZu midlet, CogSyncService ss)
	{
		super( ShoZu.localizer.getString( "savenew" ));

		selectCommand = ShoZu.makePositiveCommand(ShoZu.localizer.getString("select"));

		moreCommand = ShoZu.getOptionsCommand();

		ticker = new Ticker("");
		setTicker(ticker);

		progress = null;

		confirmDialog = null;

		ofLabel = ShoZu.localizer.getString("newfileticker");

		doneItem = null;

		// Resized only after super() has set imageWidth and itemHeight, because the placeholder
		// must match the thumbnail cells.
		placeholderIcon = ImageLoader.resizeImage(PagedListCanvas.placeholderImage, imageWidth, itemHeight, false);
		this.storage = ss;
		this.midlet = midlet;
		// Paired with removeListener in cleanup.
		ss.addListener(this);
		loaderTimer = new Timer();
		navigator = new MenuScreen(midlet.getDisplay());
		navigator.setOverlay(this);
		// Menu ids 0 to 4 are the cases of onMenuAction. doneItem is kept out of the tree here;
		// commandAction inserts it only while something is checked.
		mainMenu = new MenuItem(this, ShoZu.localizer.getString("mainm"), null, null, null );
		doneItem =  new MenuItem(0, 0, null, ShoZu.localizer.getString("done"), null, null, this);
		mainMenu.addChild(new MenuItem(1, 1, null, ShoZu.localizer.getString("newfilec"), null, null, this));
		mainMenu.addChild(new MenuItem(2, 2, null, ShoZu.localizer.getString("about"), null, null, this));
		mainMenu.addChild(new MenuItem(3, 3, null, ShoZu.localizer.getString("help"), null, null, this));
		mainMenu.addChild(new MenuItem(4, 4, null, ShoZu.localizer.getString("exit"), null, null, this));


		addCommand(selectCommand);
		addCommand(moreCommand);
		setCommandListener(this);

		// Posts event 1, which onEvent turns into startSync, so the list fills after construction.
		ss.addObserver(new ActionEvent(1));
	}

	/**
	 * Returns the position found by indexOf, which for a newly appended element is the last index
	 * unless an equal element comes before it.
	 */
	public int addItem(ListItem li)
	{
		items.addElement(li);
		return items.indexOf(li);
	}

	/**
	 * Sums the file sizes of the checked rows. Each path is the row's data (its folder) followed
	 * by its label. With nothing checked it returns 0.
	 */
	private int totalSize()
	{
		int[] checkedIndices = this.getSelectedIndices();
		int totalSize = 0;

		if (checkedIndices.length > 0)
		{
			for (int i = 0; i < checkedIndices.length; i++)
				totalSize += FileStore.fileSize( getItemData(checkedIndices[i]) + getItemLabel(checkedIndices[i]) );

			return totalSize;
		}
		else
			return totalSize;
	}

	private boolean checkSizeLimit(long size, String filePath)
	{
		// Same test and "continueerr" alert as the file browser's send.
		return FileBrowser.isWithinSizeLimit(size, filePath);
	}

	public void commandAction(Command c, Displayable d)
	{
		if ((c == List.SELECT_COMMAND) || (c == this.selectCommand))
		{
			// Event 0 toggles the focused row through toggleCurrent.
			storage.addObserver(new ActionEvent(0));
		}
		else if (c == moreCommand) {
			if (this.countSelected() > 0)
				mainMenu.insertChild(doneItem);
			else
				mainMenu.removeChild(doneItem);

			this.navigator.show(mainMenu);
		}
	}

	/**
	 * Picks the next step. If the total is over the "sizelimitwarn" setting and not yet confirmed,
	 * it asks about the size. Otherwise, with something checked, it asks to send. With nothing
	 * checked, it closes to screen 5.
	 */
	private void sendItems(boolean sizeConfirmed)
	{
		int total = totalSize();
		int warningSize = ShoZu.settingsStore.getInt( "sizelimitwarn" );
		int numSelected = this.countSelected();

		if ((total > warningSize) && (!sizeConfirmed))
		{
			// The "S" tag marks the size question: onResult sends a positive answer with that
			// sender back here as sendItems(true).
			confirmDialog = new OptionForm(midlet);
			if (numSelected > 1)
				confirmDialog.configure("S", this, ShoZu.localizer.getString("confirmsendtitle"), ShoZu.localizer.getString("muploadsizewarn"), this, this, true);
			else
				confirmDialog.configure("S", this, ShoZu.localizer.getString("confirmsendtitle"), ShoZu.localizer.format("uploadsizewarn", new String[] { getItemLabel(getSelectedIndices()[0]) }, new int[] { }) + ShoZu.localizer.getString("continueq"), this, this, true);
			midlet.setScreen(confirmDialog);
		}
		else
			if (countSelected() > 0)
			{
				confirmDialog = new OptionForm(midlet);
				// Shows the count and total in KB by integer division, e.g. 3000 bytes gives 2.
				// Its positive answer becomes event 4, and then saveAndClose.
				confirmDialog.configure(null, this, "", ShoZu.localizer.format("nitemstoweb", new String[] { }, new int[] { countSelected(), totalSize() / 1024 }), this, this, true);
				midlet.setScreen(confirmDialog);
			}
			else
			{
				cleanup();
				midlet.createScreen(5, false);
			}
	}

	public void onEventWithData(int code, Object result1, Object result2) {

	}

	/**
	 * Walks the file index in its stored order. It adds type 0 entries, giving each row a
	 * placeholder icon and its path as data. It stops at the first type 0 entry not newer than
	 * lastSyncTime. A null index adds nothing but still repaints and resets the ticker.
	 */
	private void importNewItems()
	{
		FileBrowser.loadFileIndex(this);
		ListItem[] lci = FileBrowser.fileIndex.getElements();

		if (lci != null)
		{
			int index = 0;
			for (int i = 0; i < lci.length; ++i) {
				ListItem li = lci[i];

				if (li.getMediaType() == 0) {
					if (li.getSize() <= lastSyncTime)
						break;

					index = addItem(new ListItem(li.getName(), placeholderIcon, placeholderIcon));
					setItemData(index, li.getPath());
				}

				// stops once the last added item sits at the platform's limit index
				if ((CogSyncService.getDeviceType() == 3))
				{
					// Index 7 is the eighth row, so device type 3 lists up to eight photos; other
					// devices list up to four (index 3).
					if (index == 7)
					break;
				}
				else
				{
					if (index == 3)
					break;
				}
			}
		}

		repaint();
		updateCountTicker();
	}

	private long toLocalTime(long lms)
	{
		// The same local time as the file browser gives its rows
		return FileBrowser.toLocalTime(lms);
	}

	/**
	 * onSelectionChanged follows the import so that the focused photo's preview is scheduled.
	 */
	private void startSync()
	{
		importNewItems();
		onSelectionChanged();
	}

	// Moves the stamp to the newest file at once; lastSyncTime keeps the old one for the list.
	public static boolean needsSync(CogSyncService storage)
	{
		// Reloads the index without a screen to report to, so the stamp is compared with the files
		// now present.
		FileBrowser.clearFileIndex();
		FileBrowser.loadFileIndex(null);

		try {
			lastSyncTime = storage.getScratchLong(2);
		} catch (Exception e) {
			// An unreadable stamp is treated as never synced.
			lastSyncTime = 0L;
		}

		SortableVector sa = FileBrowser.fileIndex;

		if( sa == null || sa.getCount() == 0 ) {
			return false;
		}

		// On the first run the stamp becomes the first entry's value, so the test below fails and
		// nothing counts as new.
		if ( lastSyncTime == 0L ) {
			try {
				lastSyncTime = sa.getFirst().getSize();

				storage.setScratchLong(2, lastSyncTime);
			} catch (Exception e) {

			}
		}

		// The stamp is moved before the scan, so later calls see this run's files as old. Example:
		// with a stamp of 100, [video 300, photo 200] returns true; [video 300, photo 50] returns
		// false but still stores 300.
		if ( lastSyncTime < sa.getFirst().getSize() ) {
			try {
				storage.setScratchLong(2, sa.getFirst().getSize());
			} catch (Exception e) {

			}

			ListItem lci[] = sa.getElements();

			int count = 0;
			for (int i = 0; i < lci.length; ++i) {
				ListItem li = lci[i];

				if( li.getMediaType() != 0 ) {
					continue;
				}
				
				if (li.getSize() <= lastSyncTime) {
					break;
				}

				++count;
				// Stops at the first newer photo, so count is at most 1.
				break;
			}

			if ( count > 0 ) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	public void onMenuAction(MenuItem node)
	{
		// By id, not by label: the labels all read "Bundle Error" while a bundle is missing.
		switch (node.getId())
		{
			case 0: // done
				// Event 2 starts sendItems without a size confirmation.
				storage.addObserver(new ActionEvent(2));
				break;
			case 1: // newfilec
				// Event 3 closes to screen 5 without saving.
				storage.addObserver(new ActionEvent(3));
				break;
			case 2: // about
				midlet.showAbout(this);
				break;
			case 3: // help
				midlet.openHelp(false, this);
				break;
			case 4: // exit
				midlet.exitApp(false);
				break;
		}
	}

	void onSelectionChanged() {
		int index = getSelectedIndexOrMinusOne();
		// The neighbours wrap: with 5 items and focus 0, rows 4 and 1 get the placeholder back,
		// which drops their loaded previews.
		setItemSelectedIcon( (index - 1 >= 0 ? index - 1 : getItemCount() - 1), placeholderIcon );
		setItemSelectedIcon( (index + 1 < getItemCount() ? index+1 : 0), placeholderIcon );

		System.gc();
		// Only the latest selection is loaded: a load still waiting is dropped.
		synchronized (this) {
			// A null timer means cleanup has run, and nothing more may be scheduled.
			if (loaderTimer == null)
				return;
			if (loaderTask != null)
				loaderTask.cancel();
			loaderTask = new ImageLoaderTask(this);
			loaderTimer.schedule(loaderTask, 100);
		}
	}

	/**
	 * The queue that runs the preview loads (ImageLoaderTask calls this before each load).
	 */
	static Timer getQueue(SaveScreen screen) {
		return screen.loaderTimer;
	}

	/**
	 * Rejects files over the size limit first. It then builds an item record dated from the image
	 * stamp, or from now when that stamp is 0. It returns quietly when no type 1537 destination or
	 * no one-click photo destination exists.
	 */
	private void saveFile(String folderPath, String fileName)
	{
		long fileSize = FileStore.fileSize( folderPath + fileName);

		long fileId = storage.nextId();
		Vector destinations = null;
		DestinationRecord dest = null;

		if (!this.checkSizeLimit(fileSize, fileName))
			return;

		ItemRecord meta = new ItemRecord(fileId, SyncProtocol.serviceId );
		meta.setFile(fileName, fileSize, 0L, folderPath);
		meta.setTitle(fileName);
		long fileMtime = ImageLoader.readImageStamp(folderPath + fileName);
		Calendar calendar = Calendar.getInstance();

		meta.setDate(fileMtime == 0L ? toLocalTime(calendar.getTime().getTime()) : toLocalTime(fileMtime));

		destinations = storage.getObjectsOfType(1537L);

		if (destinations.size() == 0)
			return;

		// Photos go to the active destination, as the file browser's automatic send does.
		dest = DestinationRecord.findOneClickPhotos(destinations);

		if (dest == null)
			return;

		// The same cid goes into the uploads text and becomes the send record's id, which ties the
		// two records together.
		long cid = storage.nextId();
		meta.setUploads(dest.getName() + "-" + Calendar.getInstance().getTime() + ",pid=" + Long.toString(dest.getObjectId()) + ",cid=" + Long.toString(cid));

		// The item record is enqueued before the send record that names fileId.
		DataEvent tv = new DataEvent(3, meta.getRecord());

		storage.enqueue(tv);

		PropertyRecord sr = new PropertyRecord(cid, SyncProtocol.serviceId);
		sr.setItemIds(new String[]{Long.toString(fileId)});
		sr.setTargetId(dest.getObjectId());
		sr.setSubject(fileName);
		tv = new DataEvent(3, sr.getRecord());

		storage.enqueue(tv);
	}

	private void saveAndClose()
	{
		confirmDialog = null;
		this.progress = new ProgressForm(ShoZu.localizer.getString("title"), ShoZu.localizer.getString("pleasewaitsave"), 10, midlet.getDisplay(), null, false);
		this.midlet.setScreen(this.progress);
		// cleanup keeps the rows and their checks, so run can still read them after the screen is
		// closed.
		cleanup();
		midlet.createScreen( 5, false);
		// The checked photos are saved (run) once the browser is shown, so that a size alert
		// ("continueerr") comes over the browser and is not covered by it.
		midlet.getDisplay().callSerially(this);
	}

	/**
	 * Pauses the service only if it was running, and restores it only in that case, so a service
	 * paused elsewhere stays paused. Device type 2 is restored by setting the enabled flag instead
	 * of calling resumeWork.
	 */
	public void run()
	{
		int[] checkedIndices = this.getSelectedIndices();
		boolean paused = false;

		if (!storage.isPaused())
		{
			paused = true;
			storage.pause();
		}

		for (int i = 0; i < checkedIndices.length; i++)
		{
			String fileName = getItemLabel(checkedIndices[i]);
			this.saveFile((String) getItemData(checkedIndices[i]), fileName);
		}

		if (paused)
			if (CogSyncService.getDeviceType() == 2)
				CogSyncService.enabled = true;
			else
				storage.resumeWork();
	}

	private void toggleCurrent()
	{
		int index = getSelectedIndexOrMinusOne();

		// -1 means no row has focus.
		if (index >= 0)
		{
			toggleItemSelected(index);
			this.updateCountTicker(); 
			this.repaint();
		}
	}

	private void updateCountTicker()
	{
		int counter = 0;

		for(int i = 0; i < this.items.size(); i++)
			if(this.isItemSelected(i))
				counter++;

		// With 2 of 5 rows checked, this gives "2", the "of" text, "5" and ofLabel.
		this.ticker.setString(new StringBuffer().append(counter).append(ShoZu.localizer.getString("of")).append(this.items.size()).append(this.ofLabel).toString());
	}

	// The MIDlet's destroyApp closes the screen this way.
	public void closeScreen()
	{
		cleanup();
	}

	public void cleanup()
	{
		// On device type 2, a running and enabled service is paused when the screen closes.
		if (CogSyncService.getDeviceType() == 2)
		{
			if ((!storage.isPaused()) && (CogSyncService.enabled))
				storage.pause();
		}
		
		// Shares the lock with onSelectionChanged, so no task is scheduled on a timer this block
		// has cancelled; Timer.schedule would throw in that case.
		synchronized (this) {
			if (this.loaderTimer != null) {
				this.loaderTimer.cancel();
				this.loaderTimer = null;
			}
			this.loaderTask = null;
		}

		if (this.connection != null)
		{
			// If close throws, connection keeps its value.
			try {
				this.connection.close();
				this.connection = null;
			} catch (IOException e) {
			}
		}

		this.progress = null;
		storage.removeListener(this);
	}

	/**
	 * Handles the codes posted as ActionEvents in the constructor, commandAction, onMenuAction and
	 * onResult.
	 */
	public void onEvent(int type, Object obj)
	{
		switch( type )
		{
			case 0:
			{
				toggleCurrent();
				break;
			}
			case 1:
			{
				startSync();
				break;
			}
			case 2:
			{
				sendItems(false);
				break;
			}
			case 3:
			{
				cleanup();
				midlet.createScreen(5, false);
				break;
			}
			case 4:
			{
				saveAndClose();
				break;
			}
		}
	}

	/**
	 * A positive answer with the "S" sender repeats sendItems with the size confirmed. Any other
	 * positive answer posts event 4 to save. A negative answer closes to screen 5.
	 */
	public void onResult(boolean flag, Object sender) {
	if (flag) {
		if (!"S".equals(sender)) {
		storage.addObserver(new ActionEvent(4));
		}
		else
		sendItems(true);
	} else {
		cleanup();
		this.midlet.createScreen(5, false);
	}
	}

}
