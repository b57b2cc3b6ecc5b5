import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * CommentsScreen lists the visitor comments and shows their replies.
 */
public class CommentsScreen extends PagedListCanvas
                            implements CommandListener,
                                       TaskListener,
                                       MenuListener,
                                       ScreenListener,
                                       QueueCallback {

    /** Variable <code>returnCommand</code> command to leave the confirmation form. */
    private final Command returnCommand = ShoZu.getOkCommand();

    /** Variable <code>openCommand</code> command to open an item. */
    private final Command openCommand = ShoZu.makePositiveCommand(
                            ShoZu.localizer.getString("open"));

    /** Variable <code>repliesBackCommand</code> command to return from the replies to the list. */
    private final Command repliesBackCommand = ShoZu.makePositiveCommand(
                            ShoZu.localizer.getString("back"));

    /** Variable <code>leaveCommand</code> command for leaving the screen. */
    private final Command leaveCommand = ShoZu.makePositiveCommand(
                            ShoZu.localizer.getString("back"));

    /** Variable <code>menuCommand</code> command to load menu screen. */
    private final Command menuCommand = ShoZu.getOptionsCommand();

    /** Variable <code>midlet</code> main midlet instance. */
    private ShoZu midlet;

    /** Variable <code>menuDisplay</code> screen showing the menu. */
    private MenuScreen menuDisplay = null;

    /** Variable <code>mainMenu</code> top level menu item. */
    private MenuItem mainMenu = null;

    /** Variable <code>transfersItem</code> transfers menu item. */
    private MenuItem transfersItem = null;

    /** Variable <code>postCommentItem</code> post comment menu item. */
    private MenuItem postCommentItem = null;

    /** Variable <code>openItem</code> open menu item. */
    private MenuItem openItem = null;

    /** Variable <code>settingsItem</code> settings menu item. */
    private MenuItem settingsItem = null;

    /** Variable <code>accountItem</code> account details menu item. */
    private MenuItem accountItem = null;

    /** Variable <code>commentList</code> shows the replies of a comment. */
    private ScrollPanel commentList = null;

    /** Variable <code>dataStore</code> main model container and event router. */
    private CogSyncService dataStore = null;

    /** Variable <code>commentRecords</code> storage for comment records. */
    private Vector commentRecords = null;

    /** Variable <code>replyRecords</code> storage for reply records. */
    private Vector replyRecords = null;

    /** Variable <code>loadingDialog</code> display busy state. */
    private ProgressForm loadingDialog = null;

    /** Variable <code>commentsIcon</code> single icon for comments. */
    private Image commentsIcon = ShoZu.loadImage("/resources/NewVisitorComments.png");

    /** Variable <code>pendingAction</code> current action to be performed. */
    private int pendingAction = 0;

    /**
     * Method <code>CommentsScreen</code>
     * 
     * @param midlet the main midlet
     * @param dataStore the data store
     * @param label the screen title
     */
    public CommentsScreen(ShoZu midlet, CogSyncService dataStore, String label) {
        super(label, CogSyncService.getScreenClass() != 0 ? 5 : 4, true, true);
        super.textAlign = 1;
 
        this.midlet = midlet;
        this.dataStore = dataStore;

        int scaledImageWidth = computeImageWidth(5);
        int scaledImageHeight = computeRowHeight(5);

        // Resize the placeholder thumbnail to the layout
        placeholderImage = ImageLoader.scaleDownToHeight(placeholderImage, scaledImageWidth, scaledImageHeight);

        // use the half-sized icon when the full-sized one does not fit
        labelWidth = (getWidth() - imageWidth - computeImageWidth(5))
                          / ListItem.getTextFont().charWidth(' ') > 20 ? commentsIcon.getWidth() : (commentsIcon.getWidth() >> 1);
        thumbHeight = (getWidth() - imageWidth - computeRowHeight(5))
                      / ListItem.getTextFont().charWidth(' ') > 20 ? commentsIcon.getHeight() : (commentsIcon.getHeight() >> 1);

        commentsIcon = ImageLoader.scaleDownToHeight(commentsIcon, labelWidth, thumbHeight);

        labelWidth = commentsIcon.getWidth();
        thumbHeight = commentsIcon.getHeight();

        menuDisplay = new MenuScreen(midlet.getDisplay());
        menuDisplay.setOverlay(this);

        // set up the menu
        mainMenu = new MenuItem(this,
                                ShoZu.localizer.getString("mainm"),null,null,null);

        // set up the Open item
        openItem = new MenuItem(0,
                            null,
                            ShoZu.localizer.getString("open"),
                            null,
                            null,
                            this);

        mainMenu.addChild(openItem);

        // set up the Post Comment item
        postCommentItem = new MenuItem(0,
                            null,
                            ShoZu.localizer.getString("postcomment"),
                            null,
                            null,
                            this);

        MenuItem settingsSubmenu = new MenuItem(mainMenu,
                                ShoZu.localizer.getString("settings"),null,null,null);

        transfersItem = new MenuItem(1,
                            null,
                            ShoZu.localizer.getString("transfers"),
                            null,
                            null,
                            this);

        settingsSubmenu.addChild(transfersItem);

        // set up the Ping 
        MenuItem pingItem = new MenuItem(2,
                            null,
                            ShoZu.localizer.getString("ping"),
                            null,
                            null,
                            this);

        settingsSubmenu.addChild(pingItem);

        accountItem = new MenuItem(3,
                            null,
                            ShoZu.localizer.getString("accountdetails"),
                            null,
                            null,
                            this);

        settingsSubmenu.addChild(accountItem);

        settingsItem = new MenuItem(1,
                            null,
                            ShoZu.localizer.getString("settings"),
                            null,
                            null,
                            settingsSubmenu);

        mainMenu.addChild(settingsItem);

        // set up the Close 
        MenuItem closeItem = new MenuItem(2,
                            null,
                            ShoZu.localizer.getString("back"),
                            null,
                            null,
                            this);

        mainMenu.addChild(closeItem);
           
        // set up the About Screen         
        MenuItem aboutItem = new MenuItem(3,
                            null,
                            ShoZu.localizer.getString("about"),
                            null,
                            null,
                            this);    
        mainMenu.addChild(aboutItem);

        // set up the Help Screen         
        MenuItem helpItem = new MenuItem(4,
                            null,
                            ShoZu.localizer.getString("help"),
                            null,
                            null,
                            this);    
        mainMenu.addChild(helpItem);

        // set up the Exit         
        MenuItem exitItem = new MenuItem(5,
                            null,
                            ShoZu.localizer.getString("exit"),
                            null,
                            null,
                            this);

        mainMenu.addChild(exitItem);

        addCommand(openCommand);
        mainMenu.removeChild(openItem);
        addCommand(menuCommand);

        setCommandListener(this);

        loadingDialog = null;

        dataStore.addListener(this);

        dataStore.addObserver(
            new ActionEvent(0));
    }

    private boolean hasPostedComment(long timestamp) {
        boolean hasPosted = false;

		ServiceRecord account = ServiceRecord.findById(
			timestamp, 
			dataStore.getObjectsOfType(1538L));

		if (null != account) {

			if (account.getLocation() == 2L) {

				hasPosted = true;
			}
		}
		return hasPosted;
    }

    private void loadComments() {
        commentRecords = dataStore.getObjectsOfType(1362L);
        replyRecords = dataStore.getObjectsOfType(1363L);

        Vector visitors = dataStore.getObjectsOfType(1537L);
        Vector accountDetails = dataStore.getObjectsOfType(1538L);

        String censoredPseudonym = ShoZu.localizer.getString("noname");

        // build the list items from the stored records
        ListItem[] commentArray = EntryRecord.buildEntries(commentRecords,
                            replyRecords,
                            visitors,
                            accountDetails,
                            commentsIcon,
                            censoredPseudonym);

        if (null != commentArray) {

            for (int i = 0; i < commentArray.length; i++) {

                // show the placeholder until the thumbnail is loaded
                commentArray[i].setIcon(PagedListCanvas.placeholderImage);
                commentArray[i].setTrimAtDot(false);

                addItem(commentArray[i]);

                // add an image loading task to the queue
                imageLoader.enqueue(new NamedValue(i,
                                    commentArray[i].getPath(),null,0L));
            }
        }
        commentArray = null;
    }

    /**
     * Method <code>startPostComment</code> creates a screen for
     * posting a comment.
     * 
     * @param selectedItem the currently active item.
     */
    private void startPostComment(ListItem selectedItem) {
        boolean enabled = false;

        EntryRecord record = null;

        if (null != selectedItem) {
            Long timestamp = (Long) selectedItem.tag;

            CogObject object = dataStore.findObject(1362L,
                                                    timestamp.longValue());
      
            if (null != object) {
                record = new EntryRecord(object);

                enabled = hasPostedComment(record.getServiceKey());
            }
        }
        else { // in visitor menu
            enabled = true;
        }

        if (enabled) {
            TextInputBox commentInputBox = null;

            commentInputBox = new TextInputBox(ShoZu.localizer.getString("postcomment"),
                                                            "",
                                                            midlet,
                                                            this,
                                                            0);

            // input box will send notification
            commentInputBox.usesListener = true;

            // Switch to the new screen
            midlet.setScreen(commentInputBox);
        }
    }

    private void openThread(ListItem item) {

        if (null == item) {

            return;
        }

        // show the please wait progress indicator
        loadingDialog = new ProgressForm(ShoZu.localizer.getString("title"),
                        ShoZu.localizer.getString("reading"),
                        1000,
                        midlet.getDisplay(),
                        null,
                        true);
  
        loadingDialog.show();

        // relay the command
        dataStore.addObserver(
            new ActionEvent(
                item, 1));
    }

    private void showComments(ListItem item) {

        Long timestamp = (Long) item.tag;

        // look up the entry record
        CogObject record = dataStore.findObject(1362L,
                            timestamp.longValue());

        if (null == record) {

            return;
        }

        // mark as read
        EntryRecord entryRecord = new EntryRecord(record);
    
        String replyName = entryRecord.getThreadKey();

        if (entryRecord.isUnread()) {
    
            entryRecord.setUnread(false);
    
            dataStore.updateObject(record,true);
        }

        item.setFirstImage(null);

        Font font = Font.getDefaultFont();

        // have comment record
        commentList = new ScrollPanel(this, // pass surface
                            font.charWidth('<'),
                            font.charWidth('>'),
                            0,
                            10);

        // collect the replies of the entry
        replyRecords = dataStore.getObjectsOfType(1363L);

        ListItem[] replyArray = Record.collectMatches(
                replyRecords, // category with matches
                replyName,
                entryRecord.getServiceKey(),
                dataStore);

        if (null == replyArray || 0 == replyArray.length) {

            // nothing to show: back to the list in place of the wait dialog
            returnToMenu(commentList);
            loadingDialog = null;
            return;
        }

        Font nameFont = PagedListCanvas.smallBoldFont;
        Font replyFont = PagedListCanvas.smallPlainFont;
        Font timestampFont = PagedListCanvas.smallBoldFont;

        commentList.setTitle(item.name);

        if (! StorageLocations.isSemcDevice()) {
            commentList.addCommand(repliesBackCommand);
        }
        else {
            commentList.addCommand(
                ShoZu.makePositiveCommand(""));
        }
        commentList.addCommand(menuCommand);
        commentList.setCommandListener(this);

        menuDisplay.setOverlay(commentList);
        mainMenu.setParent(commentList);
 
        int width = getWidth() - (font.charWidth('<') << 1) - scrollbarWidth;

        int height = width * 3 / 4;

        // Load the item's image
        Image source = ImageLoader.loadRemoteImage(item.path, width, height);

        // Without an image use the placeholder
        if (null != source) {
            commentList.addImage(
                ImageLoader.resizeImageSafe(source, width, height),
                2);
        }
        else {
            commentList.addImage(PagedListCanvas.placeholderImage,
                                2);
        }

        StringBuffer buffer = null;

        for (int i = (replyArray.length - 1); i >= 0 ; i--) {
            commentList.addText(replyArray[i].displayName,
                                2,
                                nameFont,
                                0xFF);
            commentList.addText(replyArray[i].name,
                                2,
                                replyFont,
                                0);
            buffer = new StringBuffer();
            buffer.append("Posted ");
            buffer.append(new Date(replyArray[i].size).toString());
            commentList.addText(buffer.toString(),
                                4,
                                timestampFont,
                                0xAAAAAA);
        }

        // release resources
        replyArray = null;

        if (hasPostedComment(entryRecord.getServiceKey())) {
            mainMenu.insertChild(postCommentItem);
        }
        mainMenu.removeChild(openItem);
        mainMenu.removeChild(settingsItem);

        if (null != loadingDialog && null == loadingDialog.getReturnScreen()) {
            loadingDialog.setReturnScreen(commentList);
        }
        if (null != loadingDialog) {
            loadingDialog.goBack();
        }
        loadingDialog = null;

        commentList.repaint();
    }

    public void onMenuAction(MenuItem item) {

        // evaluate the current selected Menu 
        if ( item.getLabel().equals(ShoZu.localizer.getString("help"))) {
            midlet.openHelp(false,
                            this);
        }
        else if ( item.getLabel().equals(ShoZu.localizer.getString("about"))) {
            midlet.showAbout(this);
        }
        else if ( item.getLabel().equals(ShoZu.localizer.getString("exit"))) {
            midlet.exitApp(false);
        }
        else if ( item.getLabel().equals(ShoZu.localizer.getString("accountdetails"))) {
            // stop running controllers
            dataStore.removeListener(this);
            // switch to a different screen
            midlet.createScreen(11,
                                false);
        }
        else if ( item.getLabel().equals(ShoZu.localizer.getString("ping"))) {
            pendingAction = 2;

            InputForm form = new InputForm(ShoZu.localizer.getString("title"),
                                                                midlet,
                                                                this,
                                                                this);
            form.setContent(ShoZu.localizer.getString("pingwarn"),"");
            form.setCommands(0);

            Display.getDisplay(midlet).setCurrent(form);
        }
        else if ( item.getLabel().equals(ShoZu.localizer.getString("open"))) {
            openThread(getItem(selectedIndex));
        }
        else if ( item.getLabel().equals(ShoZu.localizer.getString("back"))) {
    
            if (null != commentList) {
                // Go back to the main menu
                returnToMenu(commentList);
            }
            else {
                // from the content list    
                // stop running controllers
                dataStore.removeListener(this);
                // switch to a different screen
                midlet.createScreen(9,false);
            }
        }
        else if ( item.getLabel().equals(ShoZu.localizer.getString("postcomment"))) {
            startPostComment(null);//do not expose selectedItem
        }
        else if ( item.getLabel().startsWith(ShoZu.localizer.getString("transfers"))) {
            // stop running controllers
            dataStore.removeListener(this);
            // switch to a different screen
            midlet.createScreen(8,
                                false);
        }
    }

    /**
     * Implementation of the CommandListener interface method.
     * 
     *<ul>
     *<li>Handle return to menu commands
     *<li>Delegate command event to another screen
     *</ul>
     *
     * @param cmd a <code>Command</code> value abstracting the command type
     * @param disp a <code>Displayable</code> value menu or source display
     */
    public void commandAction(Command cmd, Displayable disp) {

        if (cmd == rightCommand
                     || cmd == openCommand
                     || cmd == List.SELECT_COMMAND) {

            openThread(getItem(selectedIndex));
        }
        else if ((cmd == leftCommand) ||
                             cmd == backCommand) {

            // stop running controllers
            dataStore.removeListener(this);
            // switch to a different screen
            midlet.createScreen(9,false);
        }
        else if (cmd == repliesBackCommand) {
    
            // Go back to the main menu
            returnToMenu(disp);
        }
        else if (cmd == menuCommand) { // show the options menu
            int pendingCount =
                    dataStore.countPending(
                            113L);
    
        if (pendingCount > 0) {
            transfersItem.setLabel(
                ShoZu.localizer.format("transfersn",
                                           new String[0],
                                           new int[] {
                                    pendingCount}) );
        }
        else {
            transfersItem.setLabel(
                ShoZu.localizer.getString("transfers"));
        }
        // offer account details only when that data is present
        if (! dataStore.hasObjectType(1400L)) {
           settingsItem.removeChild(accountItem);
        }
        else {
            settingsItem.insertChild(accountItem);
        }
        menuDisplay.show(
                mainMenu);
        }
        else if (cmd == returnCommand) {
    
            returnToMenu(commentList);
        }
        else if (cmd == leaveCommand) {

        // stop running controllers
        dataStore.removeListener(this);
        // switch to a different screen
        midlet.createScreen(9,false);
        }
    } 

    /**
     * Method <code>onEvent</code>
     *<br> 
     * Implementation of the TaskListener interface method
     *<ul>
     *<li>Event 0 initializes the screen
     *<li>Event 1 shows the replies of the given item
     *</ul>
     *
     * @param topic an <code>int</code> value
     * @param data a <code>Object</code> value
     */
    public void onEvent(int topic, Object data) {

       if (topic == 0) {

           // fill the list box with logo thumbnails
           imageLoader = new ThumbnailLoader(this, dataStore);
        
           // start the thumbnail loader
           imageLoader.start();

            // now fill the list
            loadComments();
       }
       else if (topic == 1) {

           showComments((ListItem) data);
       }
    }

    public void onEventWithData(int type,
					Object topic,
					Object data) {
    }

    /**
     * Report the failure of an item.
     *
     * @param key an <code>Object</code> value abstracting an object identifier
     * @param reason an <code>int</code> value
     */
    public void reportItemFailure(Object key, int reason) {
    }

    /**
     * Report finished condition.
     */
    public void onComplete() {
    }

    /**
     * Handles the text entered in the ping confirmation or comment input.
     */
    public void reportFailure(String reason, int type) {

        if (pendingAction == 2) {
            pendingAction = 0;

            if (type == 0) {
                FileBrowser.requestStatus(dataStore);
            }
            return;
        }

        if (! reason.equals("")) {

            ListItem item = getItem(selectedIndex);
            if (null == item) {
                return;
            }

            Long tag = (Long) item.tag;
 
            CogObject record = dataStore.findObject(
                    1362L,
                    tag.longValue());

            if (null == record) {
                return;
            }

            PropertyRecord propertyRecord = new PropertyRecord(
                                    dataStore.nextId(),
                                    SyncProtocol.serviceId);
            
            propertyRecord.setTargetId(4L);
            propertyRecord.setMessage(reason);
            propertyRecord.setItemIds(new String[] {tag.toString()});
            propertyRecord.setRecipients(new String[] {""});
            propertyRecord.setExtras(new String[] {""});

            // notify alert dispatcher
            DataEvent event = new DataEvent(
                    3, 
                    propertyRecord.getRecord());

            dataStore.enqueue(event);

            EntryRecord entryRecord = new EntryRecord(record);

            // store a reply reference
            Record replyRecord = new Record(dataStore.nextId(),
                                        SyncProtocol.serviceId);

            long timeStamp = entryRecord.getServiceKey();    

            DestinationRecord author = null;

            Vector authorRecords = dataStore.getObjectsOfType(
                                                1537L);

            CogObject authorObject = null;
            for (int j = 0; j < authorRecords.size(); j++) {
                authorObject = (CogObject) authorRecords.elementAt(j);

                if (timeStamp == RecordBase.readLong(
                                    0,
                                    authorObject)) {

                    author = new DestinationRecord(authorObject);

                    break;
                }
            }
            if (null == author) {

                replyRecord.setAuthor(ShoZu.localizer.getString("dfauthor"));
            }
            else {
                String[] names = author.getFieldValues();

                if (names.length > 0) {
                    replyRecord.setAuthor(names[0]);    
                }
                else {
    
                    replyRecord.setAuthor(ShoZu.localizer.getString("dfauthor"));
                }
            }
            replyRecord.setThreadKey(entryRecord.getThreadKey());

            replyRecord.setText(reason);
        
            replyRecord.setServiceKey(timeStamp);//parent entry

            Calendar.getInstance();
            replyRecord.setTimestamp(System.currentTimeMillis());

            dataStore.persistObjectSilently(replyRecord.getRecord(),true);

            dataStore.deleteObject(replyRecord.getRecord());

            dataStore.enqueue(new DataEvent(7, null));

            // display notice to user
            Form form = new Form(ShoZu.localizer.getString("title"));

            dataStore.getObjectsOfType(1537L);
    
            form.append(ShoZu.localizer.getString("postcommentok"));
    
            form.addCommand(returnCommand);
            form.setCommandListener(this);

            Display.getDisplay(midlet).setCurrent(form);
        }
        else {//empty comment entry
    
            // return to list
            Display.getDisplay(midlet).setCurrent(commentList);
        }
    }

    /** 
     * Paints the comment list markers or the list itself.
     *
     * @param g a <code>Graphics</code> value
     * @param pub a <code>Displayable</code> value
     */
    public void paint2(Graphics g, Displayable pub) {
        // Handle the comment list
        if (pub instanceof ScrollPanel) {
    
            // Paint the directional markers
            if (countItems() > 1 ) {
    
                g.setFont(boldFont);    
                g.setColor(0x000000);
                g.drawChar('<',0,getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                g.drawChar('>',getWidth()
                        - boldFont.charWidth('>') - 5,
                          getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            // Handle main list
            paint(g);
        }
    } 

    /** 
     * Handles keypad navigation.
     *
     * @param typedKey a <code>int</code> value
     * @param longPress a <code>boolean</code> value
     * @param pub a <code>Displayable</code> value
     */
    public void handleKey(int typedKey, boolean longPress, Displayable pub) {

        switch (typedKey) {
   
           case Canvas.LEFT:

              if (pub instanceof ScrollPanel) {

                  // Open the neighbouring entry
                  moveUp(false);

                  openThread(getItem(selectedIndex));
              }
              break;

           case Canvas.UP:
           case Canvas.DOWN:
              break;

           case Canvas.RIGHT:

              if (pub instanceof ScrollPanel) {

                  // Open the neighbouring entry
                  moveDown(false);

                  openThread(getItem(selectedIndex));
              }
              break;
   
           case Canvas.FIRE:

              if (pub instanceof ScrollPanel) {

                startPostComment(getItem(selectedIndex));
              }
              break;
   
            default:
    
              if (StorageLocations.isSemcDevice()) {

                  returnToMenu(pub);
              }
        }
    }

    /**
     * Method <code>returnToMenu</code> back button handler.
     * 
     * @param pub the screen to leave
     */
    public void returnToMenu(Displayable pub) {

        if (pub instanceof ScrollPanel) {
    
            // Go back to the main menu
            menuDisplay.setOverlay(this);
            mainMenu.setParent(this);
            Display.getDisplay(midlet).setCurrent(this);
            refresh();
            // remove the conditional menu item
            mainMenu.insertChild(settingsItem);
            mainMenu.removeChild(postCommentItem);
            commentList = null;
        }
    }

    /**
     * Method <code>cleanup</code> destroys the associated screen.
     *  
     */
    public void cleanup() {
        
        if (null != loadingDialog) {
            loadingDialog.goBack();
        }
        if (null != imageLoader) {
            imageLoader.shutdown();
        }
        dataStore.removeListener(this);
    }
}
