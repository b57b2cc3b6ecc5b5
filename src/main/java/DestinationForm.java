/*
 * Lets the user create or edit a destination record for a service. Mode 0xf01 edits the given
 * entry. Any other mode starts with an introduction page, followed by a form with one text field
 * per service setting, and proposes the service name suffixed with the next free number. On send,
 * validateAndSave checks the input, writes a DestinationRecord and queues data events on the
 * session. Private services then show a confirmation page before the callback is told; other
 * services tell the callback at once. Cancel, from the command or the menu, calls
 * callback.onComplete.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class DestinationForm extends Form implements CommandListener, MenuListener, ItemStateListener, ItemCommandListener
{
	MenuScreen navigator = null;
	MenuItem mainMenu = null;
	
	/**
	 * buildFields creates one entry per element of service.getFields(), in the same order. Index i
	 * therefore pairs a field with settings[i] in validateAndSave and with getFieldValues()[i]
	 * when editing.
	 */
	TextField fieldInputs[] = null;
	boolean fieldEdited[] = null;
	TextField destNameField = new TextField(ShoZu.localizer.getString("dstname"), "", 2000, TextField.ANY);
	/**
	 * Set only in create mode; it is the name proposed for a new entry.
	 */
	String baseName = null;
	/**
	 * Holds the entry's name when editing, so the duplicate check accepts an unchanged name.
	 */
	String originalName = null;
	
	StringItem warningItem = new StringItem(MarkupForm.labelPrefix, "");
	
	ServiceRecord service = null;
	DestinationRecord entry = null;
	
	ShoZu app = null;
	CogSyncService session = null;
	int mode; // 0xf01 - edit an existing entry, anything else - create a new one
	
	QueueCallback callback = null;

	private final Command menuCommand = ShoZu.getOptionsCommand();
	private final Command editCommand = ShoZu.getOkCommand();
	private final Command confirmCommand = ShoZu.getOkCommand();
	private final Command cancelCommand = ShoZu.makePositiveCommand(ShoZu.localizer.getString("cancel"));
	
	public DestinationForm( ShoZu app, CogSyncService session, ServiceRecord service, DestinationRecord entry, QueueCallback callback, int mode)
	{
		super(service.getName());
		
		this.app = app;
		this.session = session;
		this.service = service;
		this.entry = entry;
		this.mode = mode;
		this.callback = callback;
		
		this.navigator = new MenuScreen(app.getDisplay());

		// onMenuAction dispatches these items by comparing their localized labels, not by the
		// numeric ids given here.
		mainMenu = new MenuItem( this, ShoZu.localizer.getString("mainm"), null, null, null);
		mainMenu.addChild( new MenuItem( 1, null, 
				ShoZu.localizer.getString("send"), null, null, this) );
		
		mainMenu.addChild( new MenuItem( 4, null, 
				ShoZu.localizer.getString("about"), null, null, this) );
		
		mainMenu.addChild( new MenuItem( 5, null,
				ShoZu.localizer.getString("help"), null, null, this) );
		
		mainMenu.addChild( new MenuItem( 6, null, 
				ShoZu.localizer.getString("exit"), null, null, this) );
		
		setCommandListener(this);
		
		if (mode == 0xf01 && entry != null) {
			originalName = entry.getName();
		}
		
		if (mode != 0xf01) {

			baseName = service.getName();
			
      // Finds the highest number already used after the base name among this service's
      // destinations. For example, with base name "Blog" and existing names "Blog" and "Blog 3",
      // nExisting becomes 3 and the proposal is "Blog 4". With only "Blog", the proposal is "Blog
      // 2".
      Vector entries = DestinationRecord.filterByService(service, session.getObjectsOfType( 1537L));
      int nExisting = 0;
      
      for (int i = 0; i < entries.size(); i++) {
      
      	DestinationRecord record = (DestinationRecord)entries.elementAt(i);
      	if (record == null) 
      		continue;
      	
      	String name = record.getName();
      	
      	// indexOf matches anywhere in the name, so "My Blog 5" also counts as 5. A non-numeric
      	// suffix makes parseInt throw, and the catch then skips that name.
      	int index = name.indexOf(baseName);
    		int nValue = 0;
      	
      	try {
      		if (index != -1) {
      		  
      			index += baseName.length();
      			
      			if (index == name.length()) {
      				nValue = 1;
      			}
      			else
      			  nValue = Integer.parseInt(name.substring(index).trim());
      			
      			if (nValue > nExisting)
      				nExisting = nValue;
      		}
      	}
      	catch (Throwable t) {}
      }
      
      if (nExisting != 0) {
      	
      	baseName = baseName + " " + (nExisting+1);
      }
      
      warningItem.setFont( PagedListCanvas.smallPlainFont);
			
      // A service with a field list gets its description and Edit/Cancel. A service without one
      // gets a formatted notice plus the account's login details, and Edit there just completes
      // through the callback.
      if (service.getFieldList().length() != 0)
      {
	      warningItem.setText( service.getDescription());
	      append( warningItem);
	
	      addCommand( editCommand);
	      addCommand( cancelCommand);
      }
      else 
      {
      	warningItem.setText( ShoZu.localizer.format("dstwebsu", new String[] { service.getName(), service.getName() }, new int[0]));
	      
	      append( warningItem);
	      
	      Vector vAccounts = session.getObjectsOfType( 1400L);
	      
	      if (vAccounts != null && vAccounts.size() > 0)
	      {
		      AccountRecord account = new AccountRecord((CogObject)vAccounts.firstElement());
		      
		      append( new Spacer( getWidth(), PagedListCanvas.plainFont.getHeight()/4));
		      
		      MarkupForm.appendLine( this, ShoZu.localizer.getString("username") + ":");
		      MarkupForm.appendLine( this, account.getUsername());
		      MarkupForm.appendLine( this, ShoZu.localizer.getString("password") + ":");
		      MarkupForm.appendLine( this, account.getPassword().length() == 0 ? "******" : account.getPassword());
	      }
	      
	      addCommand( editCommand);
      }  
		}
		else
		{
			// Edit mode skips the introduction page, builds the field form at once and adds Cancel
			// to the menu.
			buildFields();
			
			mainMenu.insertChild( new MenuItem( 3, null, 
					ShoZu.localizer.getString("cancel"), null, null, this));
			
	    // On some devices a positive command with an empty label is added. The same check repeats
	    // in commandAction after Edit.
	    if (StorageLocations.isUsingCameraDir() || CogSyncService.getSonyEricssonRelease() > 3)
	    {
	    	addCommand( ShoZu.makePositiveCommand(""));
	    }
		}
	}
	
	/**
	 * Replaces the form content with the confirmation page for a private service. Its OK command
	 * calls callback.reportItemFailure, the same call that non-private services get right after
	 * saving.
	 */
	private void showConfirmation() {
		
		deleteAll();
		
		removeCommand(cancelCommand);
		removeCommand(menuCommand);
		addCommand(confirmCommand);
		
		setTitle(ShoZu.localizer.getString("dsttitle2"));
		
		append(ShoZu.localizer.format("dstwarn7", new String[] { entry.getName(), service.getName() }, new int[0]));
		append(ShoZu.localizer.getString("dstwarn4"));
	}
	
	/**
	 * Shows an alert and returns false without saving in four cases: the name is empty, a
	 * destination already has the name, a setting marked enabled is empty, or a kind 2 or 5 value
	 * is not a valid address. Empty optional fields stay null in values.
	 */
	private boolean validateAndSave()
	{
		String name = destNameField.getString();
		String values[] = new String[ fieldInputs.length];
		TaggedSetting settings[] = service.getFields();
		String value = null;
		
		if (name == null || name.length() == 0) 
		{
			app.alert( ShoZu.localizer.getString("emptyfield"), this);
			return false;
		}
		
		// Scans all destinations, not only this service's. When editing, keeping the original name
		// passes, but a new name equal to any existing one fails.
		Vector vEntries = session.getObjectsOfType(1537L);
		
		for ( int i = 0; i < vEntries.size(); i++) 
		{
			DestinationRecord record = new DestinationRecord((CogObject)vEntries.elementAt(i));
			if ( record.getName().equals(name) && (originalName == null || !name.equals(originalName))) 
			{
				app.alert( ShoZu.localizer.getString("samefield"), this);
				return false;
			}
		}
		
		for (int i = 0; i < fieldInputs.length; i++) 
		{
			value = fieldInputs[i].getString();
			TaggedSetting setting = settings[i];
			
			if ( value.length() == 0 ) 
			{
				if ( setting.isEnabled() )
				{
					app.alert( ShoZu.localizer.getString("emptyfield"), this);
					return false;
				}
			}
			else 
			{
				// kinds 5 and 2 hold an address that must be valid
				if ((setting.getKind() == 5 || setting.getKind() == 2) && !StringUtil.isValidEmail(value))
				{
					app.alert( ShoZu.localizer.getString("emptyaddresse"), this);
					return false;
				}
				else
					values[i] = value.trim();
			}
		}
		
	  // save settings
				
		if ( mode != 0xf01 )	
		{
			// Create mode makes a new record with the session's next id. Edit mode updates the
			// entry passed to the constructor.
			entry = new DestinationRecord( session.nextId(), SyncProtocol.serviceId);
		}
		
		// Status is 1 for private destinations and 0 otherwise.
		entry.setStatus( service.isPrivate() ? 1 : 0);
		
		// Service-derived attributes are copied only on creation. Editing changes only the name
		// and the field values.
		if (mode != 0xf01) {
			
		  entry.setName( destNameField.getString());
		  entry.setLocked( service.isLocked());
		  entry.setHasLocation( service.hasLocation());
		  // The service id goes into the upper bits. For example, id 3 gives a key of 0x30000 (196608).
		  entry.setServiceKey( service.getServiceId() << 16);
		  entry.setVerified( service.isVerified());
		  entry.setAcceptsPhotos( service.acceptsPhotos());
		  entry.setAcceptsVideos( service.acceptsVideos());	
		}
		else {
			
			if (!entry.getName().equals( destNameField.getString()))
			{
			  entry.setName( destNameField.getString());
			}
		}
		
		entry.setFieldValues( values);
		
		if (mode != 0xf01) {
			
			Vector vEntries2 = session.getObjectsOfType(1537L);
		
			if (vEntries2 != null) {
				
		    // Only on creation: bit 1 is set when no entry takes one-click photos yet and the service
		    // accepts photos. Bit 2 works the same way for videos.
		    if (DestinationRecord.findOneClickPhotos(vEntries2, false) == null && service.acceptsPhotos()) 
		    {
		    	entry.setFlags( entry.getFlags() | 1L);
		    }
		    
		    if (DestinationRecord.findOneClickVideos(vEntries2, false) == null && service.acceptsVideos()) 
		    {
		    	entry.setFlags( entry.getFlags() | 2L);
		    }
			}
		}
		
		// Queues event kind 5 for an edit or 3 for a new record. A kind 7 event follows, carrying
		// 10000 when the session is not paused and null when it is.
		session.enqueue( new DataEvent( mode == 0xf01 ? 5 : 3, entry.getRecord()));

		if (!session.isPaused()) {
		  session.enqueue( new DataEvent( 7, new Long( 10000)));
		}
		else 
		{
		  session.enqueue( new DataEvent( 7, null));
		}
		
		return true;
	}
	
	/**
	 * Fills the form with the name field and one field per server setting. The name comes from the
	 * entry, else from the suffixed base name, else from the service name.
	 */
	private void buildFields()
	{

	    if ( entry != null )
	    {
	    	destNameField.setString( entry.getName());
	    }
	    else if ( baseName != null )
	    {
	    	destNameField.setString( baseName);
	    }
	    else
	    {
	    	destNameField.setString( service.getName()); 
	    }
	    
			// Stays null on other devices; it is used only as the focus target in the device 2/17
			// branch.
			Item cmdItem = null;
			
	    // device types 2 and 17 get separate label items and a menu line per field
	    if (CogSyncService.getDeviceType() == 2
	    		|| CogSyncService.getDeviceType() == 17)
	    {
	    	destNameField.setLabel("");
		
	    	StringItem label = new StringItem("", 
	    			ShoZu.localizer.getString("dstname") + ":");

	    	label.setFont( PagedListCanvas.boldFont);
	    	append( label);

	    	cmdItem = new StringItem("", "\r");
	    	cmdItem.addCommand(menuCommand);
	    	cmdItem.setItemCommandListener(this);
	    	append(cmdItem);
	    }

	    append( destNameField);
	    
	    TaggedSetting settings[] = service.getFields();
	    
	    fieldInputs = new TextField[settings.length];
	    fieldEdited = new boolean[settings.length];
	    
	    for (int i = 0; i < settings.length; i++) 
	    {
	    	String title = settings[i].getName();
	    	settings[i].getText();
	    	
	    	// Kinds 2 and 5 use the email constraint except on device type 14. Kind 1 is a masked
	    	// field capped at 50 characters, and kind 3 is a URL field. Every other kind gets a
	    	// plain field of up to 2000 characters.
	    	switch ( settings[i].getKind())
	    	{
	    	case 0:
	    	{
	    		fieldInputs[i] = new TextField( title, "", 2000, TextField.NON_PREDICTIVE);
	    		break;
	    	}
	    	case 1:
	    	{
	    		fieldInputs[i] = new TextField( title, "", 50, TextField.PASSWORD | TextField.NON_PREDICTIVE);
	    		break;
	    	}
	    	case 2:
	    	{	
	    		if ( CogSyncService.getDeviceType() != 14)
	    		{
	    			fieldInputs[i] = new TextField( title, "", 2000, TextField.EMAILADDR | TextField.NON_PREDICTIVE);
	    			break;
	    		}
	    		
	    		fieldInputs[i] = new TextField( title, "", 2000, TextField.NON_PREDICTIVE);
	    		break;
	    	}
	    	case 3:
	    	{
	    		fieldInputs[i] = new TextField( title, "", 2000, TextField.URL | TextField.NON_PREDICTIVE);
	    		break;
	    	}
	    	case 4:
	    	{
	    		fieldInputs[i] = new TextField( title, "", 2000, TextField.NON_PREDICTIVE);
	    		break;
	    	}
	    	case 5:
	    	{	
	    		if ( CogSyncService.getDeviceType() != 14)
	    		{
	    			fieldInputs[i] = new TextField( title, "", 2000, TextField.EMAILADDR | TextField.NON_PREDICTIVE);
	    			break;
	    		}
	    		
	    		fieldInputs[i] = new TextField( title, "", 2000, TextField.NON_PREDICTIVE);
	    		break;
	    	}
	    	default:
	    	{
	    		fieldInputs[i] = new TextField( title, "", 2000, TextField.NON_PREDICTIVE);
	    		break;
	    	}
	    		
	    	}
	    	
	    	// Stored values are copied in by index. setString throws IllegalArgumentException when
	    	// a value breaks the field's constraint or size, and the field then stays empty.
	    	if ( mode == 0xf01 ) {
	    		
	    		fieldEdited[i] = false;
	    		
	    		try {
	    		fieldInputs[i].setString( entry.getFieldValues()[i]);
	    	  }
	    	  catch (IllegalArgumentException e) {}
	    	}
	    	
	    	if (CogSyncService.getDeviceType() == 2
	    			|| CogSyncService.getDeviceType() == 17)
	    	{
	    		fieldInputs[i].setLabel(""); 
	    		
	    		StringItem label = new StringItem("", title + ":");
	    		label.setFont( PagedListCanvas.boldFont);
	    		
	    		append( label);

	    		Item fieldCmdItem = new StringItem("", "\r");
	    		fieldCmdItem.addCommand(menuCommand);
	    		fieldCmdItem.setItemCommandListener(this);
	    		append(fieldCmdItem);
	    	}
	    	
	    	append( fieldInputs[i]);
	    }
	    
	    // Other devices get the menu as a screen command, with focus on the name field. Devices 2
	    // and 17 reach the menu through the item commands appended between fields.
	    if (CogSyncService.getDeviceType() != 2
	    		&& CogSyncService.getDeviceType() != 17)
	    {
	    	addCommand( menuCommand);
	    	app.getDisplay().setCurrentItem(destNameField);
	    }
	    else
	    {
	    	Item lastCmdItem = new StringItem("", "\r");
	    	lastCmdItem.addCommand(menuCommand);
	    	lastCmdItem.setItemCommandListener(this);
	    	append(lastCmdItem);
	    	
	    	app.getDisplay().setCurrentItem(cmdItem);
	    }
	}
 
	
	public void itemStateChanged(Item item)
	{
	}

	
	/**
	 * Item commands from the carriage-return items open the same menu as the screen command.
	 */
	public void commandAction(Command command, Item item) 
	{
		if ( command == menuCommand )
		{
			navigator.show( mainMenu);
		}
	}
	
	// from CommandListener interface
	
	public void commandAction(Command c, Displayable d) 
	{
		if ( c == menuCommand )
		{
			navigator.show( mainMenu);
		}
		else if ( c == editCommand )
		{
			// A service without fields has nothing to edit, so Edit completes through the
			// callback.
			if (service.getFieldList().length() == 0) {
				callback.onComplete();
				return;
			}
			
			// The introduction content and its commands are removed first, so buildFields appends
			// the inputs to an empty form.
			deleteAll();
			removeCommand( editCommand);
			removeCommand( cancelCommand);
			
			buildFields();
			mainMenu.insertChild( new MenuItem( 3, null, 
					ShoZu.localizer.getString("cancel"),
					null, null, this));
	    if (StorageLocations.isUsingCameraDir() || CogSyncService.getSonyEricssonRelease() > 3)
	    {
	    	addCommand( ShoZu.makePositiveCommand(""));
	    }
		}
		else if ( c == cancelCommand ) 
		{
			callback.onComplete();
		}
		else if ( c == confirmCommand ) 
		{
			callback.reportItemFailure( entry, mode);
		}
	}
	
	// from MenuListener interface
	
	public void onMenuAction(MenuItem item)
	{
		// Two items sharing a label would both take the first matching branch.
		if ( item.getLabel().equals( ShoZu.localizer.getString("exit")))
		{
			app.exitApp( false);
		}
		else if ( item.getLabel().equals( ShoZu.localizer.getString("about")))
		{
			app.showAbout(this);
		}
		else if ( item.getLabel().equals( ShoZu.localizer.getString("help")))
		{
			app.openHelp(false, this);
		}
		else if ( item.getLabel().equals( ShoZu.localizer.getString("cancel")))
		{
			callback.onComplete();
		}
		else if ( item.getLabel().equals( ShoZu.localizer.getString("send")))
		{
			// A failed validation leaves the form as it is; validateAndSave has already shown the
			// alert.
			if (!validateAndSave())
				return;

			if (service.isPrivate()) {
				showConfirmation();
			}
			else {
			  callback.reportItemFailure( entry, mode);
			}
		}
	}

}
