/*
 * Shows stored comment entries as a list and, for the selected one, builds a scrolling detail view
 * of its image and replies, read from the sync service. The constructor loads the entries, builds
 * a menu tree and registers with the service. Commands, menu picks and item events all lead into
 * openEntry, commandAction and onItemSelected. openEntry moves the menu's parent to the detail
 * view and swaps the open and post menu items, and the replies-back command reverses that. Posting
 * a reply hands a share task to the service, stores a local reply record and shows a confirmation
 * form.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class CommentScreen extends ItemListCanvas
		implements CommandListener, Callback, ItemSelectListener,
		PaintableScreen, TextSubmitListener
{
	/**
	 * Added only to the detail view; choosing it restores this list as the current screen and as
	 * the menu's parent.
	 */
	private final Command repliesBackCommand = new Command(SnapMIDlet.resources.getString("back"),
			Command.OK, 1);

	/**
	 * Created in the constructor with CANCEL type and added to both the list and each detail view,
	 * where it opens the main menu.
	 */
	private final Command moreCommand;

	private final Command okCommand = new Command(SnapMIDlet.resources.getString("ok"),
		Command.OK, 1);

	private final Command openCommand = new Command(SnapMIDlet.resources.getString("open"), 
			Command.OK, 1);

	/**
	 * Present in the menu while the list is shown, and removed while a detail view is open.
	 */
	private TreeNode openItem;

	/**
	 * Added to the menu only in the detail view, and only when hasPendingPost is true.
	 */
	private TreeNode postItem;

	/**
	 * Label is refreshed each time the more command opens the menu, e.g. the transfers text
	 * followed by " [3]" when three items are queued.
	 */
	private TreeNode transfersItem;

	/**
	 * Shared by all instances; the constructor scales it to half the icon width and height.
	 */
	private static Image newCommentIcon = SnapMIDlet.loadImage("/resources/newvisitorcomment.png");

	private MenuScreen navigator = null;

	private TreeNode mainMenu = null;

	/**
	 * Rebuilt on every openEntry; an empty submitted reply returns to it.
	 */
	private ScrollableCanvas commentView = null;

	private SyncService storage = null;
	
	private Vector entries = null;

	private Vector replies = null;

	private SnapMIDlet midlet;

	/**
	 * Non-null while the wait form from openEntry may be open; onEvent clears it after closing the
	 * form.
	 */
	private ProgressForm progress = null;

	/**
	 * Font for the left and right arrow marks drawn over the detail view.
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public CommentScreen(SnapMIDlet midlet, SyncService ss, String title)
	{
		super( title, 5, true, true );

		moreCommand = new Command(SnapMIDlet.resources.getString("more"),
				Command.CANCEL, 1);

		this.midlet = midlet;
		this.storage = ss;

		// Icons are scaled here, before loadEntries adds any item, so items get list-sized icons.
		fileIcon = ImageUtils.scaleImageNearest(fileIcon, iconWidth, iconHeight);
		// The shift halves each size, e.g. a 32 by 32 icon size gives a 16 by 16 badge.
		newCommentIcon = ImageUtils.scaleImageNearest( newCommentIcon, iconWidth >> 1, iconHeight >> 1 );

		navigator = new MenuScreen( midlet.getDisplay() );
		navigator.setListener( this );
		mainMenu = new TreeNode(this, SnapMIDlet.resources.getString("mainm"), null, null, null);
		openItem = new TreeNode(0, null, SnapMIDlet.resources.getString("open"), null, null, this);
		mainMenu.appendChild( openItem );
		postItem = new TreeNode(0, null, SnapMIDlet.resources.getString("postcomment"), null, null, this);
		
		// Submenu reached through the settings entry appended to the main menu below.
		TreeNode settingsItem = new TreeNode( mainMenu, SnapMIDlet.resources.getString("settings"), null, null, null );
		transfersItem = new TreeNode(null, SnapMIDlet.resources.getString("transfers"), null, null, this);
		settingsItem.appendChild( new TreeNode( null, SnapMIDlet.resources.getString("transfers"), null, null, this ));

		// The contacts entry is offered only when the service allows contacts.
		if (SyncService.isContactsAllowed())
			settingsItem.appendChild(new TreeNode(null, SnapMIDlet.resources.getString("contacts"), null, null, this));

		settingsItem.appendChild(new TreeNode(null, SnapMIDlet.resources.getString("ping"), null, null, this));
		mainMenu.appendChild( new TreeNode(1, null, SnapMIDlet.resources.getString("back"), null, null, this));
		mainMenu.appendChild( new TreeNode(2, null, SnapMIDlet.resources.getString("settings"), null, null, settingsItem));
		mainMenu.appendChild( new TreeNode(3, null, SnapMIDlet.resources.getString("about"), null, null, this));
		mainMenu.appendChild( new TreeNode(4, null, SnapMIDlet.resources.getString("help"), null, null, this));
		mainMenu.appendChild( new TreeNode(5, null, SnapMIDlet.resources.getString("exit"), null, null, this));

		addCommand( openCommand );
		addCommand( moreCommand );
		setCommandListener( this );

		// Entries are loaded before the screen registers with the service as a listener.
		loadEntries();
		this.progress = null;
		storage.addListener(this);
	}

	/**
	 * Over a detail view, only the side arrows are painted, and only when there is more than one
	 * entry to step to; over any other parent the whole list is painted.
	 */
	public void paintDisplayable(Graphics g, Displayable parent)
	{
		if (!(parent instanceof ScrollableCanvas)) {
			paint( g );
			return;
		}

		if( getCount() <= 1 )
			return;

		g.setFont( font );
		g.setColor( 0 );
		g.drawChar( '<', 0, getHeight() >> 1,
			Graphics.TOP | Graphics.LEFT );

		// The right arrow sits 5 pixels in from the edge, e.g. a width of 240 and a 6-pixel glyph
		// place it at x 229.
		g.drawChar( '>', getWidth() - font.charWidth( '>' ) - 5,
			getHeight() >> 1, Graphics.TOP | Graphics.LEFT );
	}

	public void commandAction(Command command, Displayable parent)
	{
		// The open, select and inherited picture commands all open the selected item.
		if( command == SET_PIMAGE_COMMAND || command == openCommand
				|| command == List.SELECT_COMMAND )
			openEntry( getItem( selectedIndex ));
		else if( command == backCommand )
			midlet.navigateTo( 9, false );
		else if( command == repliesBackCommand )
		{
			// Acts only when invoked from the detail view: the listener and menu parent return to
			// this list and the open item goes back into the menu.
			if( parent instanceof ScrollableCanvas ) {
				this.navigator.setListener( this );
				mainMenu.setParent( this );
				Display.getDisplay( midlet ).setCurrent( this );
				refresh();
				mainMenu.addChild( openItem );

				// Undoes the post item added by openEntry under the same test.
				if( this.hasPendingPost() )
					mainMenu.removeChild( postItem );
			}
		}
		else if( command == moreCommand )
		{
			// A non-empty queue adds its size in brackets to the transfers label.
			if(storage.getQueueSize() > 0)
				transfersItem.setLabel((new StringBuffer()).append(SnapMIDlet.resources.getString("transfers")).append(" [").append(storage.getQueueSize()).append("]").toString());
			else
				transfersItem.setLabel(SnapMIDlet.resources.getString("transfers"));

			navigator.showMenu(mainMenu);
		}
		else if(command == okCommand)
			openEntry(getItem(selectedIndex));
	}

	/**
	 * Results from this callback are ignored.
	 */
	public void onResult(int id, Object result1, Object result2) {}

	/**
	 * Builds list items from entries of kind 1362 paired with replies of kind 1363. It starts the
	 * inherited request queue and adds each item with the file icon.
	 */
	private void loadEntries() {
		this.entries = storage.listEntries( 1362L );
		replies = storage.listEntries( 1363L );
		ListItem items[] = CommentRecord.toItems( entries, replies, newCommentIcon );
		// With nothing to convert, the list stays empty and the request queue is not started.
		if( items == null )
			return;

		requestQueue = new PostStatusThread(this, storage);
		requestQueue.start();

		for( int i = 0; i < items.length; ++i )
		{
			ListItem item = items[i];

			item.setIcon( fileIcon );
			addItem( item );
			// Removes from the request queue a key built from the item's index and path.
			requestQueue.removeMessage( new ItemKey( i, items[i].getPath(), null, 0L ));
		}

		items = null;
	}

	/**
	 * Looks up the item's entry by the Long in its userData. It then builds a fresh detail view of
	 * the item's image and replies and makes that view the menu's parent. A null item or a missing
	 * entry returns before anything is shown.
	 */
	private void openEntry( ListItem item )
	{
		if( item == null )
			return;

		Long id = (Long) item.userData;

		RecordSet commentObject = storage.findEntry( 1362L, id.longValue() );
		if( commentObject == null )
			return;

		// The wait form is shown before the replies are read; onEvent closes it later.
		this.progress = new ProgressForm(SnapMIDlet.resources.getString("title"), SnapMIDlet.resources.getString("reading"), 1000, midlet.getDisplay(), null, true);
		progress.show();

		CommentRecord comment = new CommentRecord( commentObject );
		String shareId = comment.getText();

		// The flag change is saved before the view is built, so it persists even when no replies
		// are found.
		if( comment.isRead() ) {
			comment.setRead( false );
			storage.updateEntry( commentObject, true );
			item.setImage( (Image) null );
		}

		// The arrow glyph widths become the view's side margins.
		Font font = Font.getDefaultFont();
		int leftMarkWidth = font.charWidth( '<' );
		int rightMarkWidth = font.charWidth( '>' );
		
		commentView = new ScrollableCanvas( this, leftMarkWidth, rightMarkWidth, 0, 10 );

		// Replies are read again on every open, instead of reusing the list loaded at
		// construction.
		replies = storage.listEntries( 1363L );
		ListItem[] comments = ConfigRecord.collectRecords( replies, shareId, storage );
		
		if( comments == null || comments.length == 0 ) {
			// nothing to show: back to the list in place of the wait dialog
			commandAction( repliesBackCommand, commentView );
			// The back path has already made this list current, over the wait form; dropping
			// progress stops onEvent from closing anything later.
			progress = null;
			return;
		}

		Font smallBold = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		Font small = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		Font dateFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );

		commentView.setTitle( item.label );
		commentView.addCommand( repliesBackCommand );
		commentView.addCommand( moreCommand );
		commentView.setCommandListener( this );
		navigator.showMenu( commentView );
		// Makes the menu return to the detail view instead of the list.
		mainMenu.setParent( commentView );

		Image image = ImageUtils.loadImageStream(item.path);
		// Leaves room for two arrow marks and the scrollbar, with a 4:3 box, e.g. width 240, mark
		// 6 and scrollbar 8 give 220 by 165.
		int maximumWidth = getWidth() - (leftMarkWidth * 2) - scrollbarWidth;
		int maximumHeight = maximumWidth * 3 / 4;

		if( image != null )
			commentView.addImage(ImageUtils.resizeImage(image, maximumWidth, maximumHeight), 2);
		else
			commentView.addImage( fileIcon, 2 );

		// Adds replies in reverse array order. Each gets a bold author line, its text, and a
		// "Posted" line built from the order field read as milliseconds.
		for(int i = comments.length - 1; i >= 0; i--) {
			ListItem li = comments[i];

			commentView.addText(li.altName, 2, smallBold,
				255 );
			commentView.addText(li.label, 2, small,
				0 );
			commentView.addText(new StringBuffer().append("Posted ").append(new Date( li.order ).toString()).toString(),
				4, dateFont, 11184810);
		}

		comments = null;
		
		if (this.hasPendingPost())
			this.mainMenu.addChild(postItem);

		this.mainMenu.removeChild(openItem);
		// The return target is set only when none was given, so closing the wait form lands on the
		// detail view.
		if ( progress.getReturnTo() == null )
			progress.setReturnTo( commentView );

		storage.enqueueAction(new ActionMessage(0));
	}

	/**
	 * True only when the first record of kind 114 reads as a hidden account; an empty list gives
	 * false.
	 */
	private boolean hasPendingPost()
	{
		Vector items = storage.listEntries(114L);

		if (items.size() > 0) {
			AccountRecord ar = new AccountRecord((RecordSet) items.firstElement());

			if (ar.isHidden())
				return true;
		}

		return false;
	}

	/**
	 * Events 2 and 5 from the detail view step to the previous or next list item and open it,
	 * which builds a new view; other events and parents are ignored.
	 */
	public void onItemEvent(int eventType, boolean hasItems, Displayable parent)
	{
		switch(eventType) {
			case 2: {
				if( parent instanceof ScrollableCanvas ) {
					movePrevious( false );
					openEntry( getItem( selectedIndex ));
				}
				break;
			}
			case 5: {
				if( parent instanceof ScrollableCanvas ) {
					moveNext( false );
					openEntry( getItem( selectedIndex ));
				}
				break;
			}
		}
	}

	/**
	 * Dispatches on the menu label compared with resource strings, so both transfers nodes act
	 * alike and a label matching none does nothing.
	 */
	public void onItemSelected(TreeNode item)
	{
		if( item.getLabel().equals(SnapMIDlet.resources.getString("help"))) {
			this.midlet.showDialog(false, this);
		} else if( item.getLabel().equals(SnapMIDlet.resources.getString("about"))) {
			midlet.showAbout(this);

		} else if( item.getLabel().equals(SnapMIDlet.resources.getString("exit"))) {
			midlet.requestExit(false);

		} else if( item.getLabel().equals(SnapMIDlet.resources.getString("ping"))) {
			FileListScreen.startSync(storage);

		} else if (item.getLabel().equals(SnapMIDlet.resources.getString("open"))) {
			openEntry(getItem(selectedIndex));

		} else if (item.getLabel().equals(SnapMIDlet.resources.getString("back"))) {
			this.midlet.navigateTo(9, false);

		} else if (item.getLabel().equals(SnapMIDlet.resources.getString("contacts"))) {
			OptionForm.show(midlet, this.storage, this);
		} else if( item.getLabel().equals( SnapMIDlet.resources.getString( "postcomment" ))) {
			// This screen is passed to the text box as its listener, so the entered text reaches
			// onSubmit.
			TitledTextBox commentTextBox = new TitledTextBox( SnapMIDlet.resources.getString( "postcomment" ), "", midlet, this, 0);

			commentTextBox.hasCallback = true;
			midlet.showDisplayable( commentTextBox );

		} else if (item.getLabel().equals(SnapMIDlet.resources.getString("transfers"))) {
			this.midlet.navigateTo( 8, false );
		}
	}

	/**
	 * Closes any open wait form, stops the request queue and unregisters from the service.
	 */
	public void release() {
			if( progress != null )
				progress.goBack();

			requestQueue.shutdown();
			storage.removeListener(this);
	}

	/**
	 * Posts the text as a reply to the selected entry: a share task for the service, a local reply
	 * record, and a confirmation form whose OK reopens the entry.
	 */
	public void onSubmit( String text, int param )
	{
		// Empty text posts nothing and goes back to the detail view.
		if( text.equals( "" )) {
			Display.getDisplay( midlet ).setCurrent( commentView );
			return;
		}

		ListItem item = getItem( selectedIndex );
		if( item == null )
			return;

		Long id = (Long) item.userData;

		RecordSet commentRecord = storage.findEntry(
				1362L, id.longValue() );

		if( commentRecord == null )
			return;

		// The share names the entry id as its only item, with one empty recipient and one empty
		// extra.
		ShareRecord sr = new ShareRecord( storage.nextId(), ServerConnection.serviceId );
		sr.setTargetId(4L);
		sr.setMessage(text);
		sr.setItemIds(new String[]{id.toString()});
		sr.setRecipients(new String[]{""});
		sr.setExtras(new String[]{""});

		TaggedValue tv = new TaggedValue( 3, sr.toDescriptor());
		storage.dispatchTask( tv );

		CommentRecord comment = new CommentRecord( commentRecord );
		
		// The local copy takes "Me" as first name, the reply text as last name, and the entry's
		// text as username, which is the same value openEntry passes to collectRecords.
		ConfigRecord cr = new ConfigRecord( storage.nextId(), ServerConnection.serviceId );
		cr.setFirstName( "Me" );
		cr.setUsername( comment.getText() );
		cr.setLastName( text );
		cr.setTimestamp( System.currentTimeMillis() );

		storage.storeEntry( cr.toDescriptor(), true );
		
		Form postList = new Form(SnapMIDlet.resources.getString("title"));
		Vector items = storage.listEntries(1537L);
		Participant p = null;

		// Stops at the first participant with flag E. If none has it, p is the last one read; p is
		// null only when the list is empty.
		for (int i = 0; i < items.size(); i++) {
			p = new Participant((RecordSet) items.elementAt(i));

			if (!p.isFlagE())
				continue;
			else
				break;
		}

		String postCommentOkText = SnapMIDlet.resources.getString( "postcommentok" );
		// A result of -1 means the word is absent, and then the form gets no text.
		int flickrIndex = -1;

		if (postCommentOkText != null)
			flickrIndex = postCommentOkText.indexOf("Flickr");

		// the service name in the message is replaced by the account's site name
		if (p == null)
		{
			if (postCommentOkText != null && flickrIndex != -1)
			postList.append(new StringBuffer().append(postCommentOkText.substring(0, flickrIndex)).append("your sharing site").append(postCommentOkText.substring(flickrIndex + 6, postCommentOkText.length())).toString());
		}
		else if (postCommentOkText != null && flickrIndex != -1)
			postList.append(new StringBuffer().append(postCommentOkText.substring(0, flickrIndex)).append(p.getTextValue()).append(postCommentOkText.substring(flickrIndex + 6, postCommentOkText.length())).toString());

		postList.addCommand(this.okCommand);
		postList.setCommandListener(this);
		Display.getDisplay(this.midlet).setCurrent(postList);
	}
	/**
	 * A type-0 event closes the wait form once; later events find progress null.
	 */
	public void onEvent(int type, Object obj) {
		if ((type == 0) && (progress != null))
		{
			progress.goBack();
			progress = null;
		}
	}
}
