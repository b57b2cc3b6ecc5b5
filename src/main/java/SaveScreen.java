import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public class SendScreen extends ThumbnailGridScreen implements CommandListener, Callback, ResultListener, ItemSelectListener
{
    private static Image fileIcon2 = SnapMIDlet.loadImage("/resources/file.png");

    private SyncService storage;
    private StorageFileConnection connection;
    TreeNode doneItem;

    ProgressForm progress;

    private static long lastSyncTime = 0L;
    private TreeNode mainMenu = null;
    private final Command moreCommand;
    private MenuScreen navigator = null;
    private SnapMIDlet midlet;
    Vector items2;
    private final Command selectCommand;
    private static Hashtable cache = null;
    private Ticker ticker;
    String ofLabel;
    ConfirmForm confirmDialog;

	public SendScreen(SnapMIDlet midlet, SyncService ss)
	{
		super( SnapMIDlet.resources.getString( "savenew" ));

		selectCommand = new Command(SnapMIDlet.resources.getString("select"),
				Command.OK, 1);

		moreCommand = new Command(SnapMIDlet.resources.getString("more"),
				Command.CANCEL, 1);

		ticker = new Ticker("");

		progress = null;

		confirmDialog = null;

		ofLabel = SnapMIDlet.resources.getString("newfileticker");

		doneItem = null;

		fileIcon2 = ImageUtils.scaleImageNearest(fileIcon2, iconWidth, iconHeight);
		this.storage = ss;
		this.midlet = midlet;
		ss.addListener(this);
		items2 = ss.listEntries(113L);
		navigator = new MenuScreen(midlet.getDisplay());
		navigator.setListener(this);
		mainMenu = new TreeNode(this, SnapMIDlet.resources.getString("mainm"), null, null, null );
		doneItem =  new TreeNode(0, null, SnapMIDlet.resources.getString("done"), null, null, this);
		mainMenu.appendChild(new TreeNode(1, null, SnapMIDlet.resources.getString("newfilec"), null, null, this));
		mainMenu.appendChild(new TreeNode(2, null, SnapMIDlet.resources.getString("about"), null, null, this));
		mainMenu.appendChild(new TreeNode(3, null, SnapMIDlet.resources.getString("help"), null, null, this));
		mainMenu.appendChild(new TreeNode(4, null, SnapMIDlet.resources.getString("exit"), null, null, this));


		addCommand(selectCommand);
		addCommand(moreCommand);
		setCommandListener(this);

		if (SyncService.getPlatformId() == 2)
			showPage(0);

		ss.enqueueAction(new ActionMessage(1));
	}

	public int addItem(ListItem li)
	{
		items.addElement(li);
		return items.indexOf(li);
	}

	private int totalSize()
	{
		int[] checkedIndices = this.getCheckedIndices();
		int totalSize = 0;

		if (checkedIndices.length > 0)
		{
			for (int i = 0; i < checkedIndices.length; i++)
				totalSize += FileStore.getSize( getItemData(checkedIndices[i]) + getItemValue(checkedIndices[i]) );

			return totalSize;
		}
		else
			return totalSize;
	}

	private boolean checkSizeLimit(long size, String filePath)
	{
		int sizeLimit = SnapMIDlet.baseResources.getInt( "sizelimit" );

		if (size > 0L && size < sizeLimit)
			return true;
		else if (size >= sizeLimit)
			this.midlet.showError(new StringBuffer().append(SnapMIDlet.resources.getString("continueerr")).append(filePath).append(" (").append(size / 1024L).append("Kb) ").append(SnapMIDlet.resources.getString("uploadsizeerr")).append(sizeLimit / 1024).append("Kb").toString());

		return false;
	}

	public void commandAction(Command c, Displayable d)
	{
		if ((c == List.SELECT_COMMAND) || (c == this.selectCommand))
		{
			storage.enqueueAction(new ActionMessage(0));
		}
		else if (c == moreCommand) {
			if (this.getCheckedCount() > 0)
				mainMenu.addChild(doneItem);
			else
				mainMenu.removeChild(doneItem);

			this.navigator.showMenu(mainMenu);
		}
	}

	private void sendItems(boolean style)
	{
		int total = totalSize();
		int warningSize = SnapMIDlet.baseResources.getInt( "sizelimitwarn" );
		int numSelected = this.getCheckedCount();

		if ((total > warningSize) && (!style))
		{
			confirmDialog = new ConfirmForm(midlet);
			if (numSelected > 1)
				confirmDialog.configure("S", this, SnapMIDlet.resources.getString("confirmsendtitle"), SnapMIDlet.resources.getString("muploadsizewarn"), this, this, true);
			else
				confirmDialog.configure("S", this, SnapMIDlet.resources.getString("confirmsendtitle"), new StringBuffer().append(SnapMIDlet.resources.getString("uploadsizewarn")).append(getItemValue(getCheckedIndices()[0])).append(". ").append(SnapMIDlet.resources.getString("continueq")).toString(), this, this, true);
		}
		else
			if (getCheckedCount() > 0)
			{
				confirmDialog = new ConfirmForm(midlet);
				confirmDialog.configure(null, this, "", new StringBuffer().append(SnapMIDlet.resources.getString("senditems")).append(getCheckedCount()).append(" (").append(totalSize() / 1024).append("Kb)").append(SnapMIDlet.resources.getString("itemstoweb")).toString(),this, this, true);
				midlet.showDisplayable(confirmDialog);
			}
			else
			{
				cleanup();
				midlet.navigateTo(5, false);
			}
	}

	public void onResult(int code, Object result1, Object result2) {

	}

	private void importNewItems()
	{
		ListItem[] lci = Constants.listItems.getSorted();

		if (lci != null)
		{
			int index = 0;
			for (int i = 0; i < lci.length; ++i) {
				ListItem li = lci[i];

				if (li.getKind() == 0) {
					if (li.getOrder() <= lastSyncTime)
						break;

					index = addItem(new ListItem(li.getLabel(), fileIcon2, fileIcon2));
					setItemPath(index, li.getPath());
					requestQueue.removeMessage(new ItemKey(index, li.getPath(), li.getLabel(), li.getOrder()));
				}

				// stops once the last added item sits at the platform's limit index
				if ((SyncService.getPlatformId() == 3))
				{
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
		Calendar calendar = Calendar.getInstance();

		if (calendar.getTimeZone().useDaylightTime())
			return lms + 3600000L + calendar.getTimeZone().getRawOffset();
		else
			return lms + calendar.getTimeZone().getRawOffset();
	}

	private void startSync()
	{
		this.requestQueue = new PostStatusThread(this, storage);
		requestQueue.start();

		importNewItems();
		onSelectionChanged();
	}

	public static boolean hasNewItems(SyncService storage)
	{
		Constants.clearFileCache();
		Constants.initFileCache((ItemListCanvas) null);

		try {
			lastSyncTime = storage.getLongValue(2);
		} catch (Exception e) {
			lastSyncTime = 0L;
		}

		SortableVector sa = Constants.listItems;

		if( sa == null || sa.getSortedCount() == 0 ) {
			return false;
		}

		if ( lastSyncTime == 0L ) {
			try {
				lastSyncTime = sa.peekFirst().getOrder();

				storage.putLongKey(2, lastSyncTime);
			} catch (Exception e) {

			}
		}

		if ( lastSyncTime < sa.peekFirst().getOrder() ) {
			try {
				storage.putLongKey(2, sa.peekFirst().getOrder());
			} catch (Exception e) {

			}

			ListItem lci[] = sa.getSorted();

			int count = 0;
			for (int i = 0; i < lci.length; ++i) {
				ListItem li = lci[i];

				if( li.getKind() != 0 ) {
					continue;
				}
				
				if (li.getOrder() <= lastSyncTime) {
					break;
				}

				++count;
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

	public void onItemSelected(TreeNode node)
	{

		if( node.getLabel().equals(SnapMIDlet.resources.getString("done")))
		{
			storage.enqueueAction(new ActionMessage(2));
		}
		else
			if( node.getLabel().equals(SnapMIDlet.resources.getString("newfilec")))
			{
				storage.enqueueAction(new ActionMessage(3));
			}
			else
				if (node.getLabel().equals(SnapMIDlet.resources.getString("about")))
				{
					midlet.showAbout(this);
				}
				else
					if (node.getLabel().equals(SnapMIDlet.resources.getString("help")))
					{
						midlet.showDialog(false, this);
					}
					else if (node.getLabel().equals(SnapMIDlet.resources.getString("exit")))
					{
						midlet.requestExit(false);
					}
	}

	void onSelectionChanged() {
		int index = getFocusedIndex();
		setItemSideImage( (index - 1 >= 0 ? index - 1 : getItemCount() - 1), fileIcon2 );
		setItemSideImage( (index + 1 < getItemCount() ? index+1 : 0), fileIcon2 );

		System.gc();
		ListItem li = getItem( index );
		requestQueue.addMessage(new ItemKey(index, (String) getItemData(this.selectedIndex), li.getLabel(), -2L));
	}

	private void saveFile(String folderPath, String filePath)
	{
		long fileSize = FileStore.getSize( folderPath + filePath);

		long fileId = storage.nextId();
		Vector items = null;
		Participant p = null;

		if (!this.checkSizeLimit(fileSize, filePath))
			return;

		PhotoMetadata meta = new PhotoMetadata(fileId, ServerConnection.serviceId );
		meta.addEntry(filePath, fileSize, 1L, folderPath);
		meta.setTitle(filePath);
		long fileMtime = ImageUtils.getFileTimestamp(folderPath + filePath);
		Calendar calendar = Calendar.getInstance();

		meta.setSize(fileMtime == 0L ? toLocalTime(calendar.getTime().getTime()) : toLocalTime(fileMtime));

		items = storage.listEntries(1537L);

		if (items.size() == 0)
			return;

		for (int j = 0; j < items.size(); j++) {
			p = new Participant((RecordSet) items.elementAt(j));

			if (!p.isFlagE())
				continue;
			else
				break;
		}

		meta.setUploads(new StringBuffer().append(p.getTextValue()).append("-").append(Calendar.getInstance().getTime()).toString());

		TaggedValue tv = new TaggedValue(3, meta.toDescriptor());

		storage.dispatchTask(tv);

		ShareRecord sr = new ShareRecord(storage.nextId(), ServerConnection.serviceId);
		sr.setPaths(new String[]{Long.toString(fileId)});
		sr.setName(p.getValueB());
		tv = new TaggedValue(3, sr.toDescriptor());

		storage.dispatchTask(tv);
	}

	private void saveAndClose()
	{
		Object filePath = null;
		Object fileSize = null;
		confirmDialog = null;
		this.progress = new ProgressForm(SnapMIDlet.resources.getString("title"), SnapMIDlet.resources.getString("pleasewaitsave"), 10, midlet.getDisplay(), null, false);
		this.midlet.showDisplayable(this.progress);
		int[] checkedIndices = this.getCheckedIndices();
		boolean paused = false;

		if (!storage.isPaused())
		{
			paused = true;
			storage.pauseWork();
		}

		for (int i = 0; i < checkedIndices.length; i++)
		{
			String FilePath = getItemValue(checkedIndices[i]);
			this.saveFile((String) getItemData(checkedIndices[i]), FilePath);
		}

		if (paused)
			if (SyncService.getPlatformId() == 2)
				SyncService.enabled = true;
			else
				storage.resumeWork();

		cleanup();

		midlet.navigateTo( 5, false);
	}

	private void deleteCurrent()
	{
		int index = getFocusedIndex();

		if (index >= 0)
		{
			toggleChecked(index);
			this.updateCountTicker(); 
			this.repaint();
		}
	}

	private void updateCountTicker()
	{
		int counter = 0;

		for(int i = 0; i < this.items.size(); i++)
			if(this.isChecked(i))
				counter++;

		this.ticker.setString(new StringBuffer().append(counter).append(SnapMIDlet.resources.getString("of")).append(this.items.size()).append(this.ofLabel).toString());
	}

	public void cleanup()
	{
		if (SyncService.getPlatformId() == 2)
		{
			if ((!storage.isPaused()) && (SyncService.enabled))
				storage.pauseWork();
		}
		
		this.requestQueue.shutdown();

		if (this.connection != null)
		{
			try {
				this.connection.close();
				this.connection = null;
			} catch (IOException e) {
			}
		}

		this.progress = null;
		storage.removeListener(this);
	}

	public void onEvent(int type, Object obj)
	{
		switch( type )
		{
			case 0:
			{
				deleteCurrent();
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
				midlet.navigateTo(5, false);
				break;
			}
			case 4:
			{
				saveAndClose();
				break;
			}
		}
	}

	public void onResult(boolean flag, Object sender) {
	if (flag) {
		if (sender != "S") {
		storage.enqueueAction(new ActionMessage(4));
		}
		else
		sendItems(true);
	} else {
		cleanup();
		this.midlet.navigateTo(5, false);
	}
	}

}
