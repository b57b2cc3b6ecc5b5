/*
 * Edits an item's comma-separated tag list, shown as one row per tag. The rows are loaded from the
 * record with class id 113 and the given itemId. An options menu opens text boxes, a removal
 * confirmation and a recent-tags picker. Their answers return through reportFailure, where mode 0
 * adds a tag, mode 1 renames or removes the selected tag, and mode 2 merges a list. onResult
 * handles the confirmation. Each added or renamed tag is put at the front of the recent list in
 * scratch string 3. OK joins all rows and passes them to resultListener with mode 1, or shows them
 * through app.showData when there is no listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TagEditScreen extends PagedListCanvas implements CommandListener, MenuListener, ResultListener, QueueCallback {
  private final Command okCommand = ShoZu.getOkCommand();
  private final Command cancelCommand = ShoZu.getCancelCommand();

  private final Command menuCommand = ShoZu.getOptionsCommand();
  private MenuScreen menuScreen = null;
  private MenuItem mainMenu = null;

  private MenuItem addRecentItem = null;

  private MenuItem editItem = null;
  private MenuItem removeItem = null;

  private CogSyncService dataSource = null;

  private ShoZu app;

    /**
     * -1 means the item has no stored record, so the list starts empty.
     */
    private long itemId = 0;
    
   /**
    * When null, OK shows the tags through app.showData and cancel calls restorePrevious. Otherwise
    * both report to this listener, with mode 1 for save and mode 0 with an empty string for
    * cancel.
    */
   QueueCallback resultListener = null;

    public TagEditScreen(ShoZu app, CogSyncService dataSource, String title, QueueCallback resultListener, long itemId) {
    super(title, 6, false, false);
    this.app = app;
    this.dataSource = dataSource;
    this.resultListener = resultListener;
    this.itemId=itemId;

    this.noItemsText = ShoZu.localizer.getString("notags");


    // Tags are loaded before the menu is built, so countItems decides whether edit and remove are
    // added at first.
    loadTags();
    menuScreen = new MenuScreen(app.getDisplay());
    mainMenu = new MenuItem(this, ShoZu.localizer.getString("mainm"), null, null, null);
    this.addCommand(okCommand);
    // onMenuAction chooses the action by comparing the item's label with localized strings, so
    // each label here must match the one checked there.
    mainMenu.addChild(new MenuItem(1, null, ShoZu.localizer.getString("addnt"), null, null, this));
    addRecentItem= new MenuItem(2, null, ShoZu.localizer.getString("addr"), null, null, this);
    editItem = new MenuItem(3,null,  ShoZu.localizer.getString("edit"), null, null, this);
    removeItem = new MenuItem(4,null,  ShoZu.localizer.getString("remove"), null, null, this);    
    if (this.countItems() != 0) {
    	mainMenu.addChild(editItem);
    	mainMenu.addChild(removeItem);
    }
    mainMenu.addChild(new MenuItem(5, null, ShoZu.localizer.getString("cancel"), null, null, this));
    mainMenu.addChild(new MenuItem(6, null, ShoZu.localizer.getString("about"), null, null, this));
    mainMenu.addChild(new MenuItem(7, null, ShoZu.localizer.getString("help"), null, null, this));
    mainMenu.addChild(new MenuItem(8, null, ShoZu.localizer.getString("exit"), null, null, this));
    this.addCommand(menuCommand);

    this.setCommandListener(this);
    this.repaint();
  }

  public void addTags(String list) {
    appendTags(list, false);
  }

   public void loadTags() {
	   ItemRecord record = null;
	   	   
       // An itemId of -1 means there is no stored record and the list starts empty.
       if (itemId != -1) {
           record = new ItemRecord(dataSource.findObject(113L, itemId));
           appendTags(record.getTags(), false);
       } else {
    	   setNoItems(true);
       }
   }

  /**
   * Exact, case-sensitive comparison against every row label.
   */
  private final boolean hasTag(String value) {
    int size = this.countItems();
    for (int i = 0; i < size; i++) {
      if (this.getItemLabel(i).equals(value)) {
    	return true;
      }
    }
    return false;
  }
  
  /**
   * Splits on commas and adds one row per piece; with matchRequired set, pieces already present
   * are skipped, including repeats within the same list. With existing row x, the list x,y,y adds
   * only y, and a trailing comma as in a,b, adds just a and b. Afterwards the last row is
   * selected, or the empty state is shown when there are no rows.
   */
  private void appendTags(String list, boolean matchRequired) {
    int startIndex = 0;
	int stopIndex = 0;
    ListItem item;

    while (startIndex < list.length()) {
        stopIndex = list.indexOf(',', startIndex);
        if (stopIndex == -1) {
        	stopIndex = list.length();
        }
        
        if (! matchRequired) {
        	item = new ListItem(list.substring(startIndex, stopIndex), null, null);
            item.setTrimAtDot(false);
        	this.addItem(item);
        } else {
      	  String tag =list.substring(startIndex, stopIndex);
        	
      	  if (! hasTag(tag)) {
        	item = new ListItem(tag, null, null);
        	item.setTrimAtDot(false);
        	this.addItem(item);
          }
        }
        startIndex = stopIndex + 1;
      }

    if (this.countItems() == 0) {
      setNoItems(true);

    } else {
      this.setSelectedIndex(this.countItems() - 1);

    }
  }

  public void onMenuAction(MenuItem item) {
    if (item.getLabel().equals(ShoZu.localizer.getString("addnt"))) {
    	TextInputBox box = new TextInputBox(ShoZu.localizer.getString("addnttitle"),"",app,this,0 );
    	app.setScreen(box);
    } else if (item.getLabel().equals(ShoZu.localizer.getString("edit"))) {
    	// The text box starts with the selected tag, and its answer arrives through reportFailure
    	// with mode 1.
    	TextInputBox box = new TextInputBox(ShoZu.localizer.getString("edittagtitle"),this.getItemLabel(this.getSelectedIndexOrMinusOne()),app,this,1 );
    	app.setScreen(box);
    } else if (item.getLabel().equals(ShoZu.localizer.getString("remove"))) {
        OptionForm form = new OptionForm(app);
        // The confirmation names the selected tag, and its answer arrives through onResult.
        form.configure( null, this, "", ShoZu.localizer.format("tagremovewarn", new String[]{this.getItemLabel(this.getSelectedIndexOrMinusOne())}, new int[0]), null, null ,true);
        app.setScreen(form);
    } else if (item.getLabel().equals(ShoZu.localizer.getString("addr"))) {
        
      ChoiceListScreen recentPicker = new ChoiceListScreen(app, dataSource, ShoZu.localizer.getString("addrtitle"), this, 2);
      app.setScreen(recentPicker);
      
    } else if (item.getLabel().equals(ShoZu.localizer.getString("help"))) {
        app.openHelp(false, this);

    } else if (item.getLabel().equals(ShoZu.localizer.getString("about"))) {
        app.showAbout(this);

    } else if (item.getLabel().equals(ShoZu.localizer.getString("cancel"))) {
    	goBack();
    } else if (item.getLabel().equals(ShoZu.localizer.getString("exit"))) {
        app.exitApp(false);

    } else if (item.getLabel().equals(ShoZu.localizer.getString("ok"))) {
        saveTags();

      
    }
  }
  
  private void goBack() {
	  if (resultListener == null) {
		  app.restorePrevious();
      } else {
      	// cancel
      	resultListener.reportFailure("", 0);
      }
  }

  public void commandAction(Command command, Displayable d) {
    if (command == okCommand) {
     	saveTags();
    } else if (command == menuCommand) {
    	// Removed and reinserted on every open, so edit, remove and the recent tags entry appear only
    	// when they apply.
    	mainMenu.removeChild(addRecentItem);
    	mainMenu.removeChild(editItem);
    	mainMenu.removeChild(removeItem);
    	
    	if (this.countItems() > 0) {
        	mainMenu.insertChild(editItem);
        	mainMenu.insertChild(removeItem);
        }
        

        // The recent-tags entry is offered only when ChoiceListScreen.hasItems reports entries for
        // dataSource.
        if (ChoiceListScreen.hasItems(dataSource)) {
            mainMenu.insertChild(addRecentItem);
        }    	
        
        menuScreen.show(mainMenu);
    } else if (command == List.SELECT_COMMAND) {
        this.toggleItemSelected(this.getSelectedIndexOrMinusOne());
        this.repaint();
    } else if (command == cancelCommand) {
    	goBack();
    }

  }

  /**
   * Rows sun and beach give sun,beach; with no rows the text is empty.
   */
  private void saveTags() {
      // compile a comma separated list of the tags
      StringBuffer buffer = new StringBuffer();
      
      for (int i=0; i < this.countItems(); i++) {
        if (i > 0) {
          buffer.append(",");

        }
        buffer.append(this.getItemLabel(i));
      }
      if (resultListener == null) {
          app.showData(new ItemInfo("", "", buffer.toString()));
      } else {
    	resultListener.reportFailure(buffer.toString(), 1);
      }
  }

/**
 * On confirmation the selected row is removed through mode 1 with an empty tag, and this screen is
 * shown again either way.
 */
public void onResult(boolean success, Object result) {

	if (success) {
		reportFailure("", 1);
	}
    
    app.setScreen(this);
}

public void reportItemFailure(Object item, int prevErrorCode) {
	
}
public void onComplete() {
	
}

public void reportFailure(String tag, int mode) {

	boolean modified=false;
	
	// An empty tag in mode 0 adds nothing and leaves modified false.
	if (mode == 0) {
		if (tag.length() != 0) {
			ListItem item = new ListItem(tag, null, null);
			item.setTrimAtDot(false);		
			this.addItem(item);
			this.setSelectedIndex(this.countItems() - 1);
			modified=true;
		}
	} else if (mode == 1) {
		if (tag.length() != 0) {
			// Only a changed name counts as a modification, so renaming a tag to itself leaves the
			// recent list alone.
			if (! this.getItemLabel(this.getSelectedIndexOrMinusOne()).equals(tag)){
				this.getItem(this.getSelectedIndexOrMinusOne()).setName(tag);
				modified=true;
			}
		} else {
			// An empty answer in mode 1 removes the selected row without touching the recent list.
			this.removeItem(this.getSelectedIndexOrMinusOne());
		}
		
	} else if (mode == 2) {
			if (tag.length() != 0) {
				// Merged lists never set modified, so they are not added to the recent list.
				appendTags(tag, true);
			}
	}
	
	if (modified) {
	
	// store the new tag first, followed by up to 9 of the recent tags
	try {
		String recentList = dataSource.getScratchString(3);
		StringBuffer buffer = new StringBuffer();
		buffer.append(tag);
		
        if (recentList.length() != 0) {
          buffer.append(",");
        } 

        int position = 0;
        int nextPosition = 0;

        int addedTags = 0;
        // With recent list a,b and tag x, the buffer grows from x, to x,a, and then x,a,b. The
        // loop stops after 9 old entries, so at most 10 are kept.
        while (position < recentList.length()) {
          nextPosition = recentList.indexOf(',', position) + 1;
          if (nextPosition == 0) {
        	  // last tag returned
        	  nextPosition = recentList.length();
          }
          buffer.append(recentList.substring(position,nextPosition));
          position = nextPosition;
          if (++addedTags == 9) {
        	  break;
          } 
        }
		dataSource.setScratchString(3,buffer.toString());
	} catch (Exception e) {
		// If the scratch string cannot be read or written, the method returns before this screen
		// is shown again.
		return;
	}
	}
    app.setScreen(this);
}


}
